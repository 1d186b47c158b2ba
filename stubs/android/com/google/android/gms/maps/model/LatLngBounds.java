// Stand-in for Google Play services' Maps LatLngBounds, which no reachable registry serves: the box the
// camera is fitted to (nothing is drawn, so the points given to its Builder are not kept).
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    LatLngBounds() {
    }

    public static final class Builder {

        public Builder include(LatLng point) {
            return this;
        }

        /**
         * Builds with no points; Maps throws IllegalStateException then.
         */
        public LatLngBounds build() {
            return new LatLngBounds();
        }
    }
}
