// Stand-in for Google Play services' Maps BitmapDescriptor, which no reachable registry serves: names the
// image a marker is drawn with (here the drawable resource id, as nothing is drawn).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
