/*
 * Wraps a GoogleApiClient for the fused location provider: the owner connects it, onConnected
 * requests high-accuracy updates, and each fix is passed to the notifier given at construction.
 * disconnectGoogleApiClient removes the update request before disconnecting. showGpsAlert works
 * apart from the client and only opens the system location settings when GPS is off, with a
 * request code the screen can match in onActivityResult.
 */
package com.soltaren.driver.utility;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Fused location updates for a screen: once connected, each fix goes to the LocationNotifier on
 * the main thread.
 */
public class LocationUtil implements GoogleApiClient.ConnectionCallbacks, LocationListener {

    /**
     * Request code of the location settings screen; the screens check it in onActivityResult.
     */
    public static final int REQUEST_CHECK_SETTINGS = 1000;

    private final Activity activity;
    private final LocationNotifier notifier;
    private final GoogleApiClient googleApiClient;

    public LocationUtil(Activity activity) {
        this(activity, null);
    }

    public LocationUtil(Activity activity, LocationNotifier notifier) {
        this.activity = activity;
        this.notifier = notifier;
        googleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
    }

    public void connectGoogleApiClient() {
        googleApiClient.connect();
    }

    public void disconnectGoogleApiClient() {
        // Updates can only be removed while connected; a client that never finished connecting
        // skips this step and is just disconnected.
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
        googleApiClient.disconnect();
    }

    public boolean isGoogleAPIConnected() {
        return googleApiClient.isConnected();
    }

    /**
     * With GPS off, opens the location settings for the driver to turn it on.
     */
    public void showGpsAlert() {
        if (!Utility.isGpsEnabled(activity)) {
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CHECK_SETTINGS);
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // 3000 ms, a new fix about every 3 seconds.
        locationRequest.setInterval(3000);
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        } catch (SecurityException e) {
            notifier.locationFailed(e.getMessage());
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onLocationChanged(Location location) {
        notifier.locationUpdates(location);
    }
}
