// Stand-in for Google Play services' Maps GoogleMap, which no reachable registry serves. Nothing is drawn
// and nothing is kept: markers, camera moves and settings are taken and dropped.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

    private final UiSettings uiSettings = new UiSettings();

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker();
    }

    public void clear() {
    }

    public void moveCamera(CameraUpdate update) {
    }

    public void animateCamera(CameraUpdate update) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * No permission check; Maps throws SecurityException without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /** No map is shown to tap, so the listener is never called. */
    public void setOnMapClickListener(OnMapClickListener listener) {
    }

    public interface OnMapClickListener {

        void onMapClick(LatLng point);
    }
}
