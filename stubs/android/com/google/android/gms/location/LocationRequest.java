// Stand-in for Google Play services' LocationRequest, which no reachable registry serves: how often and
// after how much movement location updates are wanted.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * Defaults to 0; Play services' default is one hour.
     */
    long interval;
    float smallestDisplacement;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** Not kept: the stand-in always asks both the GPS and the network provider. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    /** Milliseconds between updates. */
    public LocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    /** Metres moved before the next update. */
    public LocationRequest setSmallestDisplacement(float smallestDisplacement) {
        this.smallestDisplacement = smallestDisplacement;
        return this;
    }
}
