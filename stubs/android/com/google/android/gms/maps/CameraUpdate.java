// Stand-in for Google Play services' Maps CameraUpdate, which no reachable registry serves: a camera move
// a GoogleMap is asked to make (nothing is drawn, so it holds nothing).
package com.google.android.gms.maps;

public final class CameraUpdate {

    CameraUpdate() {
    }
}
