// Stand-in for Google Play services' Maps MarkerOptions, which no reachable registry serves: what a marker
// is added with (nothing is drawn, so nothing is kept).
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions title(String title) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }
}
