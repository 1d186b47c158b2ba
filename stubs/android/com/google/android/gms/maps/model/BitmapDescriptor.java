// Stand-in for Google Play services' Maps BitmapDescriptor, which no reachable registry serves: the image a
// marker is drawn with (nothing is drawn, so it holds nothing).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
