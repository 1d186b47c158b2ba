// Stand-in for Google Play services' Maps Marker, which no reachable registry serves: a marker on the map.
// Nothing is drawn, so its moves are taken and dropped.
package com.google.android.gms.maps.model;

public final class Marker {

    public void setPosition(LatLng position) {
    }

    public void setAnchor(float anchorU, float anchorV) {
    }

    public void setRotation(float rotation) {
    }
}
