/*
 * Reports the driver's position to the server for as long as the service runs. The first start
 * connects a Google Play services location client and starts a repeating timer. Location callbacks
 * store the latest latitude and longitude as strings in `SessionManager`. Each timer tick reads
 * them back with the driver's session details, posts them as JSON and, on failure, alerts the
 * driver and stops the service. The listener and the publisher share no fields, only the session
 * store, so each post sends whatever position was last saved, even one from an earlier run.
 */
package com.soltaren.driver.utility;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.soltaren.driver.R;
import com.soltaren.driver.home.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MyService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "MyService";
    private static final String KILOMETER = "Kilometers";
    private static final String NAUTICAL_MILES = "nauticalMiles";
    private static final String MILES = "miles";
    private static final String METER = "meters";
    private MyPubnub myPubnub;
    /**
     * Set to zero here and never read or written again in this class.
     */
    private double previousLat=0, previousLng=0;
    private double currentLat, currentLng;
    /**
     * Starts at zero and is never updated in this class.
     */
    private double totalDistance = 0;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Guards `onStart` so that repeated start requests do not reconnect the client or schedule a
     * second timer; `onDestroy` clears it again.
     */
    private boolean isMyServiceStarted;
    private SessionManager sessionMgr;

    public MyService() {

        Log.i("MyPubnubTest MyService", "constructor ");
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        Log.i("MyPubnubTest MyService", "oncreate called ");
         // Created before anything else because the location listener and the timer task both read
         // and write driver data through it.
         sessionMgr=new SessionManager(this);
        myPubnub = MyPubnub.getInstance(this);
        buildGoogleApiClient();
    }

    //----------------- google api client build method---------------
    protected synchronized void buildGoogleApiClient() {

        // Building the client only registers the callbacks; nothing connects until `onStart` calls
        // `connect()`, and location updates are requested only from `onConnected`.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

    }

    //----------onStart()----------------------------------------------------------------------
    public void onStart(Intent intent, int startId) {
        // Let it continue running until it is stopped

        if (!isMyServiceStarted) {
            isMyServiceStarted = true;
            // Connection is asynchronous; location updates begin later in `onConnected`, not here.
            mGoogleApiClient.connect();
            // Runs right after `connect()` without waiting for a fix, so early ticks post the
            // position already held in the session store.
            startPublishingWithTimer();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(3000); // Update location every three seconds
        // Smallest displacement is in metres, so a fix every three seconds is delivered only after
        // the device has moved at least 20 m; a parked driver produces no new values.
        mLocationRequest.setSmallestDisplacement(20);
        try
        {
            // Either fine or coarse permission is enough; with neither, no updates are requested
            // and the stored latitude and longitude keep their previous values.
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
            {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, new LocationListener() {
                @Override
                public void onLocationChanged(Location currentLoc) {

                    currentLat = (currentLoc.getLatitude());
                    currentLng = (currentLoc.getLongitude());
                    // Stored as strings by concatenating with an empty string, e.g. 12.5 becomes
                    // "12.5"; `publishLocation` sends these strings, not numbers.
                    sessionMgr.setDriverCurrentLat("" + currentLat);
                    sessionMgr.setDriverCurrentLng("" + currentLng);
                }
            });
        }
        }catch(Exception e)
        {
            e.printStackTrace();
            Log.i(TAG, "onConnected Exception: " + e);
        }

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    TimerTask myTimerTask_publish;
    Timer myTimer_publish;

    private void startPublishingWithTimer() {
        // A null check keeps a second call from creating another timer while one already exists.
        if (myTimer_publish == null) {
            myTimer_publish = new Timer();

            myTimerTask_publish = new TimerTask() {

                @Override
                public void run() {

                    Log.d(TAG, "run: Service running");

                    // A tick with no network is skipped without retrying, so that interval simply
                    // sends nothing.
                    if (Utility.isNetworkAvailable(MyService.this)) {

                        publishLocation();
                    }
                }
            };

            // the stored update time is in seconds
            long timer = (Long.parseLong(sessionMgr.getLocationUpdateTime()) * 1000);
            // The first post runs at once (zero delay) and repeats every `timer` ms; a stored
            // value of "5" gives 5000 ms. A non-numeric value makes `Long.parseLong` throw, and a
            // period of zero or less makes `Timer.schedule` throw.
            myTimer_publish.schedule(myTimerTask_publish, 0l, timer);
        }
    }

    public boolean stopService(Intent name) {

        Log.i("MyPubnubTest MyService", "stopService()");

        return super.stopService(name);
    }

    //-----------onDestroy()------------------------------------------------------------------------------
    public void onDestroy() {

        Log.i("MyPubnubTest MyService", "onDestroy() ==> myPubnub.unsubscribePubnub() called");

        mGoogleApiClient.disconnect();
        // Both the task and the `Timer` are cancelled; cancelling the `Timer` also ends its
        // background thread so no later tick runs.
        myTimerTask_publish.cancel();
        myTimer_publish.cancel();
        // Resets the guard so a later start of this instance would connect and schedule again.
        isMyServiceStarted = false;
    }

    //-------------------------publishLocation()----------------------------------------------------------------
    public void publishLocation() {

        // Runs on the `Timer` thread, not the main thread, and builds one fresh payload per tick
        // from the session store only.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("a", sessionMgr.getDriverStatusOnBooking());

            jsonObject.put("bid", sessionMgr.getLastBookingIDChannel());


            jsonObject.put("chn", sessionMgr.getDriverChannel());
            jsonObject.put("driverid", sessionMgr.getDriverId());
            jsonObject.put("e_id", sessionMgr.getDriverEmailId());
            jsonObject.put("fname", sessionMgr.getDriverFirstName());
            // Longitude and latitude go out as the strings saved by the location listener.
            jsonObject.put("lg", sessionMgr.getDriverCurrentLng());
            jsonObject.put("lt", sessionMgr.getDriverCurrentLat());
            jsonObject.put("phone", sessionMgr.getDriverPhoneNo());
            jsonObject.put("profilePic", sessionMgr.getDriverProfilePicUrl());
            jsonObject.put("flag", 0);

            Log.d(TAG, "publishLocation: location request " + jsonObject);

            // The request token comes from the session store on every tick, so a token refreshed
            // elsewhere is picked up on the next post.
            OkHttp3UpdateLocation.doOkHttp3Connection(ServiceUrls.CONTINUOUS_LATLNG, sessionMgr.getSessionToken(), OkHttp3UpdateLocation.Request_type.POST, jsonObject, new OkHttp3UpdateLocation.OkHttp3RequestCallback() {
                @Override
                public void onSuccess(String result) {

                    Log.d("publishLocation", "onSucess: continuous " + result);
                }

                @Override
                public void onError(String error) {

                    Log.d("publishLocation", "onError: continuous " + error);

                    // If the app is in the background the driver gets a notification; if it is in
                    // the foreground, a broadcast is sent only while the driver is on a job;
                    // otherwise nothing is shown.
                    if(Utility.isApplicationSentToBackground(MyService.this)) {
                        sendNotification();
                    }
                    else if(sessionMgr.getIsDriverOnJob())
                        {
                        // Action 4 is sent as an extra to whichever receiver listens for this
                        // action string.
                        Intent intent = new Intent("com.jaiecom.ideliver_driver.nonetwork");
                        intent.putExtra("action",4);
                        sendBroadcast(intent);
                    }

                    // Any single failed post stops the service, and `onDestroy` then cancels the
                    // timer, so publishing ends until the service is started again.
                    stopSelf();

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("publishLocation", "exception: ");
        }
    }

    private void sendNotification() {

        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification ;
        String title = this.getString(R.string.app_name);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        String ticker = this.getString(R.string.locationUpdateErrorMsg);
        String msg = this.getString(R.string.locationUpdateErrorMsg) + " "+ this.getString(R.string.youAreOffinenow);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // `CLEAR_TOP` with `SINGLE_TOP` brings an existing `MainActivity` to the front instead of
        // stacking a new copy.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With `FLAG_ONE_SHOT` the intent can fire only once; `FLAG_UPDATE_CURRENT` replaces the
        // extras of any matching pending intent with this one's.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        notification = new NotificationCompat.Builder(this)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSmallIcon(icon)
                .setTicker(ticker)
                .setWhen(when)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setVibrate(new long[]{1000, 1000, 1000, 1000})
                .setSound(alarmSound)
                .setContentTitle(title)
                .setContentText(msg)
                .setPriority(Notification.PRIORITY_MAX)
                .build();

        // A fixed id of 0 means each new failure notification replaces the one before, so at most
        // one is shown.
        notificationManager.notify(0, notification);


    }

}
