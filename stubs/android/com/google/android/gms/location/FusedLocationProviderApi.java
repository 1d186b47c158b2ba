// Stand-in for Google Play services' FusedLocationProviderApi, which no reachable registry serves. The
// updates come from the platform LocationManager's GPS and network providers, on the main thread. A
// request ends with removeLocationUpdates, or when its client has disconnected (at the next fix).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {

    /** The app's listeners with the platform listeners that serve them. */
    private final Map<LocationListener, android.location.LocationListener> requests = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /** Needs a location permission, as the platform does (SecurityException without). */
    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        // Takes a client not yet connected, unlike Play services, which throws
        // IllegalStateException.
        removeLocationUpdates(client, listener);
        final LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                } else {
                    locationManager.removeUpdates(this);
                    if (requests.get(listener) == this) {
                        requests.remove(listener);
                    }
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        requests.put(listener, platformListener);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.getAllProviders().contains(provider)) {
                locationManager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement,
                        platformListener, Looper.getMainLooper());
            }
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platformListener = requests.remove(listener);
        if (platformListener != null) {
            ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(platformListener);
        }
    }
}
