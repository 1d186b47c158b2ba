// Stand-in for Google Play services' Maps UiSettings, which no reachable registry serves: the map controls
// the code turns on or off (no map is drawn, so none is shown or kept).
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
