/*
 * Driver home screen: a map with the driver's car marker, an on/off-job toggle, and intake of new
 * booking offers. New orders arrive through the PubNub and FCM notifier callbacks, or from
 * SessionManager when a booking was received under 30 seconds before attach. Each is posted to the
 * main looper and checked against the server's CHECK_TIME endpoint before NewJobAlertActivity
 * opens. On resume the fragment asks the server for the driver's status, syncs the toggle, and, if
 * an order is in progress, opens the screen for its status. State is shared through SessionManager
 * flags (on-job, new booking, receipt time, order channel) and the calledTime retry counter, which
 * onResume resets.
 */
package com.soltaren.driver.home;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.soltaren.driver.R;
import com.soltaren.driver.fcm.MyFcmListenerService;
import com.soltaren.driver.pojo.AppointmentDetails;
import com.soltaren.driver.pojo.NewBookingData;
import com.soltaren.driver.pojo.Orderdata;
import com.soltaren.driver.utility.ApplicationController;
import com.soltaren.driver.utility.LocationUtil;
import com.soltaren.driver.utility.MyAlertDialogs;
import com.soltaren.driver.utility.MyProgressDialog;
import com.soltaren.driver.utility.MyPubnub;
import com.soltaren.driver.utility.MyService;
import com.soltaren.driver.utility.OkHttp3Connection;
import com.soltaren.driver.utility.ServiceUrls;
import com.soltaren.driver.utility.SessionManager;
import com.soltaren.driver.utility.Utility;
import com.soltaren.driver.utility.VariableConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements GoogleMap.OnMapClickListener, View.OnClickListener, OnMapReadyCallback {
    private static final String TAG = "HomeFragment";
    ImageView ivMyLocation;
    private TextView tvBookingId, tvStoreName, tvStoreAdrs, tvDropUpAddress, tvDeliverFee, tvDeliveryFeeTitle, tvPBarRemainTime, tvOnJob, tvOffJob;
    private Button btnAccept, btnReject;
    private ImageView ivOnTheJob, ivOffTheJob;
    private LinearLayout llOnTheJob, llOffTheJob, llDropUpDetails, llOnOffJob, llAcceptReject;
    private RelativeLayout rlBookingDetails, rlPBarCircularTimer;
    private ProgressBar pBarCircularTimer;
    private MainActivity mainActivity;
    private Typeface oswaldLight;
    private View view;
    /**
     * deviceId and sessionTokenHomeFrag are read from SessionManager in onCreate, and the token is
     * re-read on a refresh broadcast; isValuesFetched checks these fields, not the session, before
     * any status request is sent. orderChannel holds the order id of the latest booking passed to
     * initBookingDetails, and is stored as the last booking channel when the driver accepts or
     * rejects.
     */
    private String deviceId = "", sessionTokenHomeFrag = "", orderChannel = "";
    private SessionManager sessionMgr;
    private Marker markerDriverCurLatLng;
    private GoogleMap googleMap;
    private BroadcastReceiver receiver;
    private IntentFilter filter;
    /**
     * Created by moveMapToMyLocation; location updates move and rotate it only after it exists, so
     * fixes that arrive before the map is ready are dropped.
     */
    Marker currentDriverMarker;
    LatLng updatingLatlng;
    Activity mActivity;
    float maxVolume, volume, actVolume;
    AudioManager audioManager;
    private SoundPool soundPool;
    private int soundID;
    private boolean loaded = false;
    private int soundStreamID;
    private boolean plays = false;
    /**
     * The two most recent fixes; the bearing from previous to current sets the marker's rotation.
     */
    Location currentRouteLocation, previousRouteLocation;
    AlertDialog alertDialog;
    private CountDownTimer countDownTimer;
    private MyAlertDialogs myAlertDialogs;
    Window window;
    NotificationManager notificationManager;
    /**
     * Set from the status response when the server reports an order in progress; it is the order
     * passed to startNxtActivity.
     */
    Orderdata orderdata = null;
    Handler bookingCheckHandler;
    private MyFcmListenerService myFcmListenerService;
    private int type;
    private MyPubnub myPubnub;
    NewBookingData newBookingData;
    /**
     * Number of checkBookingTime attempts for the current booking; retries stop once it reaches 3,
     * and onResume resets it to 0.
     */
    int calledTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host activity to be MainActivity, because this fragment registers
        // callbacks on it.
        mainActivity = (MainActivity) getActivity();
        mActivity = getActivity();
        sessionMgr = new SessionManager(getActivity());
        myPubnub = MyPubnub.getInstance(getActivity());
        // The token is captured once here and only refreshed by the refresh-token broadcast
        // handled below.
        sessionTokenHomeFrag = sessionMgr.getSessionToken();
        deviceId = sessionMgr.getDeviceId();
        myAlertDialogs = MyAlertDialogs.getInstance();
        alertDialog = MyAlertDialogs.adEnableGPS(getActivity());
        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = getActivity().getIntent();
        Log.d("PushNotificatin", "onCreate: " + intent);
        Log.d("PushNotificatin", "onCreate: " + intent.getExtras());
        // The callback does not assume which thread it runs on. A Handler bound to the main looper
        // moves initBookingDetails, which changes window flags and starts an activity, onto the UI
        // thread.
        myPubnub.setNewOrderNotifier(new NewOrderNotifier() {
            @Override
            public void onNewOrderReceived(final NewBookingData newBookingData) {
                Handler mHandler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        initBookingDetails(newBookingData);
                    }
                };
                // An empty message is enough: its only role is to make handleMessage run once on
                // the main thread.
                Message messages = mHandler.obtainMessage();
                mHandler.sendMessage(messages);
            }
        });
        // The setter is called on the class, so the FCM listener is registered class-wide rather
        // than on an instance; the main-looper hop matches the PubNub path above.
        MyFcmListenerService.setNewOrderNotifier(new NewOrderNotifier() {
            @Override
            public void onNewOrderReceived(final NewBookingData newBookingData) {
                Handler mHandler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        initBookingDetails(newBookingData);
                    }
                };
                Message messages = mHandler.obtainMessage();
                mHandler.sendMessage(messages);
            }
        });
        // Registered through a static setter on MainActivity; each new fix is applied only while
        // both the map and the driver marker exist.
        MainActivity.setHomeFragmentLocationUpdates(new HomeFragmentLocationUpdates() {
            @Override
            public void locationUpdates(Location location) {
                if (googleMap != null) {
                    float bearing = 0;
                    if (currentDriverMarker != null) {
                        // On the first fix, previous and current are the same location, so
                        // bearingTo returns 0 and the icon keeps its default rotation. After that,
                        // moving due east from the prior fix gives a bearing of 90 degrees, so the
                        // icon turns by 90.
                        if (currentRouteLocation != null) {
                            previousRouteLocation = currentRouteLocation;
                        } else {
                            previousRouteLocation = location;
                        }
                        updatingLatlng = new LatLng(location.getLatitude(), location.getLongitude());
                        currentRouteLocation = location;
                        bearing = previousRouteLocation.bearingTo(currentRouteLocation);
                        currentDriverMarker.setPosition(updatingLatlng);
                        // Anchoring at the centre makes the rotation pivot around the middle of
                        // the car icon instead of its bottom edge.
                        currentDriverMarker.setAnchor(0.5f, 0.5f);
                        currentDriverMarker.setRotation(bearing);
                    }

                }
            }
        });
        // The receiver is registered in onResume and unregistered in onPause, so these broadcasts
        // are handled only while the fragment is in front.
        filter = new IntentFilter();
        filter.addAction("com.jaiecom.ideliver_driver.nonetwork");
        filter.addAction("com.ideliver.refreshtoken");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // After a token refresh, the stored token is re-read before the status request,
                // because isValuesFetched rejects an empty token.
                if (intent.getAction().equals("com.ideliver.refreshtoken")) {
                    sessionTokenHomeFrag = sessionMgr.getSessionToken();
                    getDriverStatus();
                } else {
                    // The action defaults to 2 when the extra is absent. 1 shows the driver as off
                    // job; 2 sends status 4 (off) only if the driver is on job; 3 sends status 3
                    // (on) only if the driver is off; 4 shows the driver as off job and warns that
                    // location updates failed.
                    int action = intent.getIntExtra("action", 2);
                    if (1 == action) {
                        setOnOffJobSelection(false);
                    } else if (2 == action) {
                        if (sessionMgr.getIsDriverOnJob())
                            makeOnlineOffline(4);
                    } else if (3 == action) {
                        if (!sessionMgr.getIsDriverOnJob())
                            makeOnlineOffline(3);
                    } else if (4 == action) {
                        setOnOffJobSelection(false);
                        MyAlertDialogs.showWarningMessage(getActivity(), getString(R.string.locationUpdateErrorMsg));
                    }
                }
            }
        };
    }

    /**
     * Records the order id both in the field and in SessionManager, then, on devices older than
     * Lollipop, lifts the keyguard and sets window flags so the alert can appear over a locked
     * screen. Last, it starts the server time check. On that older path, window must already be
     * set; onAttach and onCreateView set it.
     */
    public void initBookingDetails(NewBookingData newBookingData) {
        orderChannel = newBookingData.getOrderid();
        sessionMgr.setOrderIdChannel(orderChannel);

        Log.d(TAG, "initBookingDetails: unlockingggg");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            KeyguardManager. KeyguardLock kgl;
            KeyguardManager kgm = (KeyguardManager) mActivity.getSystemService(Context.KEYGUARD_SERVICE);
            // The keyguard is disabled only when it is actually shown.
            boolean isKeyguardUp = kgm.inKeyguardRestrictedInputMode();
            kgl = kgm.newKeyguardLock("UNLOCK");
            if ( isKeyguardUp  )
                kgl.disableKeyguard();

            // These flags let the activity window show above the lock screen, turn the display on,
            // dismiss the keyguard and keep the screen lit while the offer is handled.
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The alert screen is never opened directly; it opens only after the server's time check
        // reports success.
        checkBookingTime(newBookingData);
    }

    /**
     * Posts an empty JSON body to CHECK_TIME. When the response's errFlag is "0", it opens
     * NewJobAlertActivity with the booking serialized under the key "new"; any other errFlag
     * leaves the offer unshown. An exception while parsing the response, or while starting the
     * request, calls this method again while calledTime is below 3. A network error from onError
     * is not retried.
     */
    private void checkBookingTime(final NewBookingData newBookingData) {
        // Worked count: the first call makes calledTime 1, a failure retries with 2, and a second
        // failure retries with 3. A third failure then stops, so at most three attempts are made
        // per resume.
        calledTime += 1;

        JSONObject jsonObject = new JSONObject();
        try {
            MyProgressDialog.showProgressDialog(mActivity, getString(R.string.pleaseWait));
            Log.d("mura", "checkTimeStamp: " + jsonObject);
            OkHttp3Connection.doOkHttp3Connection(ServiceUrls.CHECK_TIME,
                    sessionMgr.getSessionToken(), OkHttp3Connection.Request_type.POST, jsonObject,

                    new OkHttp3Connection.OkHttp3RequestCallback() {
                        @Override
                        public void onSuccess(String result) {
                            Log.d("mura", "onSucess: CheckTime REsponce " + result);
                            try {
                                // The dialog is dismissed before parsing, so a malformed response
                                // still clears it before the retry shows a new one.
                                MyProgressDialog.dismissProgressDialog();
                                JSONObject jobj = new JSONObject(result);
                                // getString throws JSONException when errFlag is absent or the
                                // body is not JSON; the catch below treats that as a failed
                                // attempt.
                                if (jobj.getString("errFlag").equals("0")) {
                                    Intent intent = new Intent(mActivity, NewJobAlertActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("new", newBookingData);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            } catch (Exception e) {
                                Log.d(TAG, "onSuccess: Caught 1" + calledTime + "  " + e);
                                if (calledTime < 3) {
                                    Log.d(TAG, "onSuccess: again checking" + calledTime);
                                    checkBookingTime(newBookingData);
                                }
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(String error) {
                            // The offer is dropped here: the error is logged and no retry is made.
                            MyProgressDialog.dismissProgressDialog();
                            Utility.printLog("mura", "onFailure CheckTime REsponse" + error);

                        }
                    });

        } catch (Exception e) {
            // This covers failures before the request is sent, such as getString when the fragment
            // has no context, and retries under the same three-attempt limit.
            MyProgressDialog.dismissProgressDialog();
            Log.d(TAG, "onSuccess: Caught 2" + calledTime + "  " + e);
            if (calledTime < 3) {
                Log.d(TAG, "onSuccess: again checking" + calledTime);
                checkBookingTime(newBookingData);
            }
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The font must be loaded before initializeViews, which applies it to every text view and
        // button, and the window is captured for initBookingDetails.
        view = inflater.inflate(R.layout.frag_homescreen, null);
        oswaldLight = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Oswald-Light.ttf");
        window = getActivity().getWindow();
        initGoogleMap();
        initializeViews();
        return view;
    }

    private void initGoogleMap() {
        // The map fragment is looked up in this fragment's child manager after inflation.
        // getMapAsync calls onMapReady later, so googleMap stays null until then and each user
        // checks it for null.
        SupportMapFragment sMapFrag = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        sMapFrag.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.setOnMapClickListener(this);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        moveMapToMyLocation();
    }

    /**
     * Clears the map, which removes any earlier marker, then centres the camera at zoom 16 on the
     * coordinates stored in SessionManager and adds a fresh car marker as currentDriverMarker. It
     * is called from onMapReady, from the first-location callback, and from onResume after a
     * one-second delay.
     */
    public void moveMapToMyLocation() {
        if (googleMap != null) {
            googleMap.clear();
        }
        // The block runs only when the map exists and either location permission is granted or
        // there is no activity to check against; a null mActivity skips the permission check
        // entirely.
        if (googleMap != null && (mActivity == null || ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            // The built-in my-location dot is turned off because the car marker, moved by
            // locationUpdates, shows the driver's position instead.
            googleMap.setMyLocationEnabled(false);
            LatLng latLng = new LatLng(sessionMgr.getDriverCurrentLat(), sessionMgr.getDriverCurrentLng());
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.0f));
            currentDriverMarker = googleMap.addMarker(new MarkerOptions().position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.car_icon_yellow)));
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {

    }

    /**
     * Finds the screen's views, applies the Oswald font, and wires the buttons to onClick. The
     * booking details, countdown ring and accept/reject bar start hidden and the on/off toggle
     * starts visible; hideNewAptDtlsView restores this same layout.
     */
    private void initializeViews() {
        rlBookingDetails = (RelativeLayout) view.findViewById(R.id.rlBookingDetails);
        rlBookingDetails.setVisibility(View.GONE);
        llDropUpDetails = (LinearLayout) view.findViewById(R.id.llDropUpDetails);
        tvBookingId = (TextView) view.findViewById(R.id.tvBookingId);
        tvBookingId.setTypeface(oswaldLight);
        tvStoreName = (TextView) view.findViewById(R.id.tvStoreName);
        tvStoreName.setTypeface(oswaldLight);
        tvStoreAdrs = (TextView) view.findViewById(R.id.tvStoreAdrs);
        tvStoreAdrs.setTypeface(oswaldLight);
        tvDropUpAddress = (TextView) view.findViewById(R.id.tvDropUpAddress);
        tvDropUpAddress.setTypeface(oswaldLight);
        tvDeliverFee = (TextView) view.findViewById(R.id.tvDeliverFee);
        tvDeliverFee.setTypeface(oswaldLight);
        tvDeliveryFeeTitle = (TextView) view.findViewById(R.id.tvDeliveryFeeTitle);
        tvDeliveryFeeTitle.setTypeface(oswaldLight);
        rlPBarCircularTimer = (RelativeLayout) view.findViewById(R.id.rlPBarCircularTimer);
        rlPBarCircularTimer.setVisibility(View.GONE);
        pBarCircularTimer = (ProgressBar) view.findViewById(R.id.pBarCircularTimer);
        tvPBarRemainTime = (TextView) view.findViewById(R.id.tvRemainTime);
        tvPBarRemainTime.setTypeface(oswaldLight);
        llAcceptReject = (LinearLayout) view.findViewById(R.id.llAcceptReject);
        llAcceptReject.setVisibility(View.GONE);
        btnAccept = (Button) view.findViewById(R.id.btnAccept);
        btnAccept.setTypeface(oswaldLight);
        btnAccept.setOnClickListener(this);
        btnReject = (Button) view.findViewById(R.id.btnReject);
        btnReject.setTypeface(oswaldLight);
        btnReject.setOnClickListener(this);
        llOnOffJob = (LinearLayout) view.findViewById(R.id.llOnOffJob);
        llOnOffJob.setVisibility(View.VISIBLE);
        llOnTheJob = (LinearLayout) view.findViewById(R.id.llOnTheJob);
        llOnTheJob.setOnClickListener(this);
        llOffTheJob = (LinearLayout) view.findViewById(R.id.llOffTheJob);
        llOffTheJob.setOnClickListener(this);
        tvOnJob = (TextView) view.findViewById(R.id.tvOnJob);
        tvOnJob.setTypeface(oswaldLight);
        tvOffJob = (TextView) view.findViewById(R.id.tvOffJob);
        tvOffJob.setTypeface(oswaldLight);
        ivOnTheJob = (ImageView) view.findViewById(R.id.ivOnTheJob);
        ivOffTheJob = (ImageView) view.findViewById(R.id.ivOffTheJob);
        ivMyLocation = (ImageView) view.findViewById(R.id.ivMyLocation);
        ivMyLocation.setOnClickListener(this);
        // When MainActivity reports the first location fix, the camera and marker move to it,
        // because the stored coordinates used at map-ready time may predate it.
        mainActivity.setLocationNotifierFirstTime(new LocationNotifierFirstTime() {
            @Override
            public void onLocationFindFirstTime(boolean isLocationFound) {
                moveMapToMyLocation();
            }
        });
    }

    /**
     * Returns true only when both deviceId and sessionTokenHomeFrag are non-null and non-empty. A
     * null deviceId is normalized to "" so later string concatenation does not produce "null".
     * getDriverStatus and makeOnlineOffline do nothing beyond logging when this is false.
     */
    private boolean isValuesFetched() {
        boolean isFetched = false;
        Log.d("HomeFrag", " isValuesFetched not found DeviceId: " + sessionMgr.getDeviceId());
        Log.d("HomeFrag", " isValuesFetched not found DeviceId: " + deviceId);
        if (deviceId == null || "".equals(deviceId)) {
            isFetched = false;
            deviceId = "";
            Log.d("HomeFrag", " isValuesFetched not found DeviceId: " + deviceId);
        } else {
            if (sessionTokenHomeFrag == null || "".equals(sessionTokenHomeFrag)) {
                isFetched = false;
                Log.d("HomeFrag", " isValuesFetched not found sessionTokenHomeFrag: " + sessionTokenHomeFrag);
            } else {
                isFetched = true;
            }
        }
        return isFetched;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume gets a fresh budget of three booking-time checks.
        calledTime = 0;
        bookingCheckHandler = new Handler();
        sessionMgr.setIsHomeFragIsOpend(true);
        Handler handler = new Handler();
        // The one-second delay gives MainActivity time to obtain a fix; the marker is recentred
        // only if VariableConstants reports that a location was found.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (VariableConstants.IS_LOCATION_FIND) {
                    moveMapToMyLocation();
                }
            }
        }, 1000);

        if (receiver != null && mActivity != null) {
            Utility.registerAppReceiver(mActivity, receiver, filter);
        } else {
            Log.i("HomeFrag", " onResume oAnimation actio receiver Null");
        }

        // For example, a booking received 12,000 ms ago with the new-booking flag still set skips
        // the block below. At 30,000 ms or more, or once the flag is cleared, the last booking id
        // is reset and the driver's status is requested. Accept and reject set the receipt time to
        // 0, which makes the difference far above 30,000.
        long timeSinceBookingRcvd = System.currentTimeMillis() - sessionMgr.getRcvdSysMiliSec();
        Log.d("MURA", "onResume: " + timeSinceBookingRcvd + "\n" + sessionMgr.getIsNewBooking());
        // A booking received less than 30 seconds ago is handled in onAttach
        if (timeSinceBookingRcvd >= 30000 || !sessionMgr.getIsNewBooking()) {
            sessionMgr.setLastBookingId("");
            // With GPS off the driver is shown as off job without asking the server; with GPS on
            // but no network, an alert is shown instead.
            if (Utility.isGpsEnabled(mainActivity) && mActivity != null) {
                try {
                    if (Utility.isNetworkAvailable(mActivity)) {
                        getDriverStatus();
                    } else {
                        MyAlertDialogs.adNotificationAlert(mActivity, getString(R.string.oops), getString(R.string.noNetwork), false);
                    }
                } catch (Exception e) {
                }
            } else {
                setOnOffJobSelection(false);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
        if (sessionMgr == null) {
            sessionMgr = new SessionManager(mActivity);
        }
        // The window is captured here, before initBookingDetails may need it on pre-Lollipop
        // devices.
        window = getActivity().getWindow();
        long timeSinceBookingRcvd = System.currentTimeMillis() - sessionMgr.getRcvdSysMiliSec();
        Log.d("MURA", "onAttach: " + timeSinceBookingRcvd + "\n" + sessionMgr.getIsNewBooking());
        // For example, a booking received 25,000 ms ago with the flag set is shown. The flag is
        // cleared first so it is handled only once, and a later onResume sees the cleared flag and
        // requests the driver status. At 31,000 ms the stored booking is ignored.
        if (timeSinceBookingRcvd < 30000 && sessionMgr.getIsNewBooking()) {
            sessionMgr.setIsNewBooking(false);
            newBookingData = sessionMgr.getNewBookingData();
            if (newBookingData != null)
                initBookingDetails(newBookingData);
        }
    }

    /**
     * Sends a GET to GET_DRIVER_STATUS with the device id appended as a path segment. A response
     * is passed to getDriverStatusHandler; a network error shows a toast and marks the driver off
     * job. Nothing is sent when the device id or token is empty.
     */
    private void getDriverStatus() {
        try {
            if (isValuesFetched()) {
                MyProgressDialog.showProgressDialog(mActivity, getString(R.string.pleaseWait));
                JSONObject jsonObject = new JSONObject();
                Log.d("mura", "getDriverStatus: " + jsonObject);
                OkHttp3Connection.doOkHttp3Connection(ServiceUrls.GET_DRIVER_STATUS + "/" + deviceId,
                        sessionMgr.getSessionToken(), OkHttp3Connection.Request_type.GET, jsonObject,

                        new OkHttp3Connection.OkHttp3RequestCallback() {
                            @Override
                            public void onSuccess(String result) {
                                Log.d("mura", "onSucess: Master DriverStatus REsponce " + result);
                                MyProgressDialog.dismissProgressDialog();
                                getDriverStatusHandler(result);
                            }

                            @Override
                            public void onError(String error) {
                                MyProgressDialog.dismissProgressDialog();
                                Toast.makeText(mActivity, error, Toast.LENGTH_SHORT).show();
                                setOnOffJobSelection(false);
                                Utility.printLog("mura", "onFailure Master DriverStatus REsponse" + error);

                            }
                        });
            } else {
                Log.i("HomeFrag", " getDriverStatus ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An errFlag of "1" goes to the shared API error handler. Otherwise the type of "orderdata"
     * decides the path: a JSON array means no active order, so the last booking details are
     * cleared and only the on/off state is synced. An object is parsed with Gson into
     * AppointmentDetails, the state is synced, and, with errFlag 0, the order's status picks the
     * next screen.
     */
    private void getDriverStatusHandler(String rcvdJsonResponse) {
        // This dismisses the progress dialog a second time, which also covers callers that did not
        // dismiss it themselves.
        MyProgressDialog.dismissProgressDialog();
        if (rcvdJsonResponse != null && !"".equals(rcvdJsonResponse)) {
            try {
                JSONObject jsonObject = new JSONObject(rcvdJsonResponse);
                if (jsonObject.getString("errFlag").equals("1")) {
                    Utility.apiErrorResponseHandler(mActivity, Integer.parseInt(jsonObject.getString("errNum")),
                            jsonObject.getString("errMsg"), true);
                } else {
                    // get throws when the key is missing; the catch at the end logs that case and
                    // leaves the screen unchanged.
                    Object checkingOrderdata = jsonObject.get("orderdata");
                    if (checkingOrderdata instanceof JSONArray) {
                        Utility.clearLastBookingDtls(sessionMgr);
                        if (3 == jsonObject.getInt("status")) {
                            setOnOffJobSelection(true);
                        } else {
                            // If the server reports a status other than 3 while the local flag
                            // says on job, the flag is cleared and status 3 is sent.
                            // makeOnlineOfflineHandler then sees the flag as false and shows the
                            // driver on job, restoring the local state on the server.
                            if (sessionMgr.getIsDriverOnJob()) {
                                sessionMgr.setIsDriverOnJob(false);
                                makeOnlineOffline(3);
                            } else {
                                setOnOffJobSelection(false);
                            }
                        }
                    } else {
                        Gson gson = new Gson();
                        AppointmentDetails appointmentDetails = gson.fromJson(rcvdJsonResponse, AppointmentDetails.class);
                        int errFlag = appointmentDetails.getErrFlag();
                        int errNum = appointmentDetails.getErrNum();
                        String errMsg = appointmentDetails.getErrMsg();
                        if (3 == appointmentDetails.getStatus()) {
                            setOnOffJobSelection(true);
                        } else {
                            if (sessionMgr.getIsDriverOnJob()) {
                                sessionMgr.setIsDriverOnJob(false);
                                makeOnlineOffline(3);
                            } else {
                                setOnOffJobSelection(false);
                            }
                        }

                        if (errFlag == 0) {
                            if (appointmentDetails.getOrderdata() != null) {
                                orderdata = appointmentDetails.getOrderdata();
                                // Integer.parseInt throws for a non-numeric status, which skips
                                // routing. Statuses 7, 10, 11 and 12 open the matching screen; any
                                // other value keeps the driver on the home screen.
                                int jobStatus = Integer.parseInt(orderdata.getStatus());
                                switch (jobStatus) {
                                    case 7:
                                        sessionMgr.setDriverStatusOnBooking("7");
                                        startNxtActivity(JobAcceptedActivity.class, orderdata);
                                        break;
                                    case 10:
                                        sessionMgr.setDriverStatusOnBooking("10");
                                        // Order type "4" uses the shipping variant of the
                                        // reached-store screen; every other type uses the regular
                                        // one.
                                        if (orderdata.getOrderType().equals("4")) {
                                            startNxtActivity(ReachedStoreShipping.class, orderdata);
                                        } else {
                                            startNxtActivity(ReachedStore.class, orderdata);
                                        }
                                        break;
                                    case 11:
                                        sessionMgr.setDriverStatusOnBooking("11");
                                        startNxtActivity(OrderPickedActivity.class, orderdata);
                                        break;
                                    case 12:
                                        sessionMgr.setDriverStatusOnBooking("12");
                                        // At status 12 the signature screen opens when
                                        // SessionManager says a signature was taken, and the
                                        // invoice screen opens otherwise.
                                        if (sessionMgr.getIsSignatureTaken()) {
                                            startNxtActivity(SignatureActivity.class, orderdata);
                                        } else {
                                            startNxtActivity(InvoiceActivity.class, orderdata);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (errFlag == 1) {
                            // errNum 49 only clears the stored booking details, with no error
                            // shown; other error numbers go to the shared handler.
                            if (errNum == 49) {
                                Utility.clearLastBookingDtls(sessionMgr);
                            } else {
                                Utility.apiErrorResponseHandler(mActivity, errNum, errMsg, true);
                            }
                        } else {
                            Utility.showToastForError(mActivity);
                        }
                    }
                }
            } catch (Exception e) {
                Log.i("HomeFrag", " getDriverStatusHandler exception : " + e);
                e.printStackTrace();
            }
        } else {
            Log.i("HomeFrag", " loginResponseHandler rcvdJsonResponse == null or empty");
        }
    }

    /**
     * Besides the two session flags, this sets the global pub/push cancel flag and stores the
     * order id as both the current and last booking channel. It then opens the given screen with
     * the order under "appointmentDetails" and isFromBookings set to false. The transition
     * animation is overridden right after startActivity, so it applies to this launch.
     */
    private void startNxtActivity(Class<?> nxtActivityClass, Orderdata orderdata) {
        // mark the order as started and the job as accepted before opening the next screen
        sessionMgr.setIsOrderStarted(true);
        sessionMgr.setIsJobAccepted(true);
        VariableConstants.IS_JOB_CANCELLED_APPROVED_BY_PUB_PUSH = true;
        sessionMgr.setOrderIdChannel(orderdata.getOrderId());
        sessionMgr.setLastBookingIDChannel(orderdata.getOrderId());
        Log.d("OrderChannel", "startNxtActivity: " + sessionMgr.getOrderIdChannel());
        Bundle nxtActivityBundle = new Bundle();
        nxtActivityBundle.putBoolean("isFromBookings", false);
        nxtActivityBundle.putSerializable("appointmentDetails", orderdata);
        Intent intent = new Intent(mActivity, nxtActivityClass);
        intent.putExtras(nxtActivityBundle);
        startActivity(intent);
        mActivity.overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
    }

    @Override
    public void onClick(View view) {
        // The location button animates rather than jumps to the stored position at the same zoom
        // 16 used by moveMapToMyLocation.
        switch (view.getId()) {
            case R.id.ivMyLocation:
                LatLng latLng = new LatLng(sessionMgr.getDriverCurrentLat(), sessionMgr.getDriverCurrentLng());
                if (googleMap != null)
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.0f));
                break;
            case R.id.btnAccept:
                if (soundPool != null)
                    soundPool.stop(soundID);
                VariableConstants.IS_BOOKING_STATE = false;
                soundPool = null;
                // Zeroing the receipt time puts the booking outside the 30-second window checked
                // in onAttach and onResume, so it is not offered again.
                sessionMgr.setRcvdSysMiliSec(0);
                hideNewAptDtlsView();
                notificationManager.cancelAll();
                sessionMgr.setJobAcceptedTime(Utility.getCurrentGmtTime());
                // "7" is the accepted status and "8" the rejected one; the accepted time is stored
                // first, in GMT, through Utility.
                initDataToUpdateOrderStatus("7");


                break;
            case R.id.btnReject:
                if (soundPool != null)
                    soundPool.stop(soundID);
                VariableConstants.IS_BOOKING_STATE = false;
                soundPool = null;
                sessionMgr.setRcvdSysMiliSec(0);
                hideNewAptDtlsView();
                notificationManager.cancelAll();
                initDataToUpdateOrderStatus("8");
                break;
            case R.id.llOnTheJob:
                // Going on job requires GPS; without it the location-settings prompt is shown. The
                // request is sent only when the driver is currently off, so repeated taps do not
                // resend status 3.
                if (Utility.isGpsEnabled(mActivity)) {
                    if (!sessionMgr.getIsDriverOnJob()) {
                        sessionMgr.setIsOffClicked(false);
                        makeOnlineOffline(3);
                    }
                } else {
                    LocationUtil locationUtil = new LocationUtil(mActivity);
                    locationUtil.showGpsAlert();
                }
                break;
            case R.id.llOffTheJob:
                // Going off job is sent as status 4, and only when the driver is currently on job.
                // The off-clicked flag records that the driver chose it.
                if (sessionMgr.getIsDriverOnJob()) {
                    sessionMgr.setIsOffClicked(true);
                    makeOnlineOffline(4);
                }
                break;
        }
    }

    /**
     * Stores orderChannel as the last booking channel, clears the last booking id, and sends the
     * given status through UpdateOrderStatus. On success for "7", a two-second loading dialog is
     * followed by getDriverStatus, so the accepted order can be routed by getDriverStatusHandler,
     * where status 7 opens JobAcceptedActivity. For other statuses, only the channel is stored
     * again.
     */
    public void initDataToUpdateOrderStatus(final String orderStatus) {
        Log.d("mura", "initDataToUpdateOrderStatus: called");

        sessionMgr.setLastBookingIDChannel(orderChannel);
        sessionMgr.setLastBookingId("");
        UpdateOrderStatus updateOrderStatus = new UpdateOrderStatus(mActivity, orderStatus, "", new UpdateApiResponseNotifier() {
            @Override
            public void successResponseNotifier() {
                if (orderStatus.equals("7")) {
                    MyProgressDialog.showProgressDialog(mActivity, "Loading...");
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MyProgressDialog.dismissProgressDialog();
                            getDriverStatus();
                        }
                    }, 2000);
                } else {
                    sessionMgr.setLastBookingIDChannel(orderChannel);
                }
            }
        });
        updateOrderStatus.updateOrderStatusApi("");


    }


    /**
     * Posts the device id, the requested status and the current GMT time to MAKE_ONLINE_OFFLINE;
     * callers use 3 for on job and 4 for off job. A JSONException while building the body is only
     * printed and the request is still sent. Missing device id or token only logs, and no network
     * shows an alert.
     */
    private void makeOnlineOffline(int masterStatus) {
        if (isValuesFetched()) {
            if (Utility.isNetworkAvailable(mActivity)) {
                MyProgressDialog.showProgressDialog(mActivity, getString(R.string.updatingStatus));
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("DeviceId", deviceId);
                    jsonObject.put("status", masterStatus);
                    jsonObject.put("LastOnline", Utility.getCurrentGmtTime());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                OkHttp3Connection.doOkHttp3Connection(ServiceUrls.MAKE_ONLINE_OFFLINE,
                        sessionMgr.getSessionToken(), OkHttp3Connection.Request_type.POST, jsonObject,

                        new OkHttp3Connection.OkHttp3RequestCallback() {
                            @Override
                            public void onSuccess(String result) {
                                Log.d("mura", "onSucess: makeOnlineOffline REsponse" + result);
                                MyProgressDialog.dismissProgressDialog();
                                makeOnlineOfflineHandler(result);
                            }

                            @Override
                            public void onError(String error) {
                                MyProgressDialog.dismissProgressDialog();
                                Toast.makeText(mActivity, error, Toast.LENGTH_SHORT).show();
                                Utility.printLog("mura", "onFailure makeOnlineOffline REsponse" + error);

                            }
                        });
            } else {
                MyAlertDialogs.adNotificationAlert(mActivity, getString(R.string.oops), getString(R.string.noNetwork), false);
            }
        } else {
            Log.i("HomeFrag", " makeOnlineOffline Values not fetched: ");
        }
    }

    /**
     * On errFlag 0 the toggle is set to the opposite of the current on-job flag, and
     * setOnOffJobSelection then stores that new value. For example, a driver who was off (flag
     * false) and sent status 3 ends up shown on job with the flag true. errFlag, errNum and errMsg
     * must all be present; a missing one throws and is only logged, so the toggle stays as it was.
     */
    private void makeOnlineOfflineHandler(String rcvdJsonResponse) {
        if (rcvdJsonResponse != null && !"".equals(rcvdJsonResponse)) {
            try {
                JSONObject jsnResponse = new JSONObject(rcvdJsonResponse);
                int errorNum = Integer.parseInt(jsnResponse.getString("errNum"));
                String errorMsg = jsnResponse.getString("errMsg");
                int errorFlag = Integer.parseInt(jsnResponse.getString("errFlag"));
                if (errorFlag == 0) {
                    if (sessionMgr.getIsDriverOnJob()) {
                        setOnOffJobSelection(false);
                    } else {
                        setOnOffJobSelection(true);
                    }
                } else if (errorFlag == 1) {
                    Utility.apiErrorResponseHandler(mActivity, errorNum, errorMsg, true);
                } else {
                    Utility.showToastForError(mActivity);
                }
            } catch (Exception e) {
                Log.i("HomeFrag", " updateMasterStatusHandler exception : " + e);
            }
        } else {
            Log.i("HomeFrag", " updateMasterStatusHandler rcvdJsonResponse == null or empty");
        }
    }

    /**
     * The booking panels are hidden only when the countdown ring is visible, and the on/off toggle
     * is always made visible. The timer is cancelled and set to null so a second call does nothing
     * to it.
     */
    private void hideNewAptDtlsView() {
        if (rlPBarCircularTimer.getVisibility() == View.VISIBLE) {
            rlPBarCircularTimer.setVisibility(View.GONE);
            rlBookingDetails.setVisibility(View.GONE);
            llAcceptReject.setVisibility(View.GONE);
        }
        if (llOnOffJob.getVisibility() == View.GONE) {
            llOnOffJob.setVisibility(View.VISIBLE);
        }

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any open progress dialog is closed so none stays on screen while the fragment is not in
        // front.
        MyProgressDialog.dismissProgressDialog();
        sessionMgr.setIsHomeFragIsOpend(false);
        if (receiver != null) {
            // Paired with the registration in onResume.
            mActivity.unregisterReceiver(receiver);
        }
        if (googleMap != null) {
            // Clearing removes the car marker; onResume's delayed moveMapToMyLocation adds a new
            // one when a location has been found.
            googleMap.clear();
        }
        hideNewAptDtlsView();
    }

    /**
     * Besides setting the two toggle views, this stores the on-job flag, subscribes to or
     * unsubscribes from PubNub, and starts or stops MyService. The running-service check keeps it
     * from starting a second copy or stopping one that is not running.
     */
    private void setOnOffJobSelection(boolean isOnJob) {
        if (isOnJob) {
            ivOnTheJob.setVisibility(View.VISIBLE);
            llOnTheJob.setSelected(true);
            ivOffTheJob.setVisibility(View.INVISIBLE);
            llOffTheJob.setSelected(false);
            sessionMgr.setIsDriverOnJob(true);

            myPubnub.subscribe();
            if (!Utility.isMyServiceRunning(getActivity(), MyService.class)) {
                mActivity.startService(ApplicationController.getMyServiceIntent());
            }
        } else {
            ivOnTheJob.setVisibility(View.INVISIBLE);
            llOnTheJob.setSelected(false);
            ivOffTheJob.setVisibility(View.VISIBLE);
            llOffTheJob.setSelected(true);
            sessionMgr.setIsDriverOnJob(false);

            myPubnub.unsubscribePubnub();
            if (Utility.isMyServiceRunning(getActivity(), MyService.class)) {
                mActivity.stopService(ApplicationController.getMyServiceIntent());
            }

        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen ends the booking state and stops the offer sound; the pool is set to
        // null so a later stop on accept or reject is skipped.
        VariableConstants.IS_BOOKING_STATE = false;
        if (soundPool != null)
            soundPool.stop(soundStreamID);
        soundPool = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("HomeFragment", "onActivityResult: " + requestCode);
        Log.d("HomeFragment", "onActivityResult: " + resultCode);
        if (requestCode == LocationUtil.REQUEST_CHECK_SETTINGS) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Log.d("HomeFragment", "onActivityResult: Ok");
                    break;
                case Activity.RESULT_CANCELED:
                    Log.d("HomeFragment", "onActivityResult: Cancelled");
                    if (alertDialog != null && !alertDialog.isShowing()) {
                        alertDialog.show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    //location updates to map markers
    interface HomeFragmentLocationUpdates {
        /**
         * Implemented in onCreate and passed to MainActivity's static setter, which delivers each
         * new fix here.
         */
        void locationUpdates(Location rcvdLocation);
    }

    // notifies the fragment of new orders received through PubNub or FCM
    public interface NewOrderNotifier {

        /**
         * The implementations in onCreate post the data to the main looper before touching views
         * or starting activities, so callers need not invoke this on the UI thread.
         */
        void onNewOrderReceived(NewBookingData newBookingData);
    }
}
