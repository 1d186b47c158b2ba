// Stand-in for Google Play services' Maps OnMapReadyCallback, which no reachable registry serves.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
