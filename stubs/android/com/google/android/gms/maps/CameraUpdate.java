// Stand-in for Google Play services' Maps CameraUpdate, which no reachable registry serves: the camera
// move a GoogleMap is asked to make.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    /** NaN keeps the map's current zoom (a bounds update: nothing is drawn, so no zoom is fitted). */
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
