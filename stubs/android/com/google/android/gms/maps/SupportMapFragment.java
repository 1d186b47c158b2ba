// Stand-in for Google Play services' Maps SupportMapFragment, which no reachable registry serves: a support
// Fragment whose view is a plain View (no map is drawn) and which hands its GoogleMap to the callbacks.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final GoogleMap googleMap = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    /** Hands the map to the callback on the main thread, after the caller's current work, as the map is ready. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // Any thread may call this; Maps requires the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(googleMap);
            }
        });
    }
}
