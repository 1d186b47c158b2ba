/*
 * Shows the delivery leg of an order that has already been picked up: a map with the driver and
 * customer markers, a running timer since pickup, customer contact, hand-offs to external
 * navigation, and a slide control that reports arrival and moves on to the invoice screen.
 * onCreate reads the order from the launching intent, starts the location client (after a
 * permission check on API 23+) and builds the views; onMapReady then plots the markers from the
 * driver position kept in SessionManager, which locationUpdates keeps refreshing. The timer's
 * elapsed seconds and the pause timestamp are written to SessionManager on pause and added back on
 * resume, so time spent away from the screen still counts. A broadcast receiver, registered only
 * between onResume and onPause, reacts to cancel, unassign and chat actions, and network and GPS
 * state are rechecked whenever the window regains focus.
 */
package com.soltaren.driver.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.soltaren.driver.R;
import com.soltaren.driver.pojo.Orderdata;
import com.soltaren.driver.utility.DistanceCalculation;
import com.soltaren.driver.utility.LocationNotifier;
import com.soltaren.driver.utility.LocationUtil;
import com.soltaren.driver.utility.MyAlertDialogs;
import com.soltaren.driver.utility.MyPubnub;
import com.soltaren.driver.utility.PermissionsChecker;
import com.soltaren.driver.utility.SessionManager;
import com.soltaren.driver.utility.Utility;
import com.soltaren.driver.utility.VariableConstants;

import java.util.ArrayList;
import java.util.Locale;

// class implements LocationNotifier for getting current latlngs
public class OrderPickedActivity extends FragmentActivity implements View.OnClickListener, LocationNotifier, OnMapReadyCallback {
    private static final String TAG = "OrderPickedActivity";
    private RelativeLayout rlAbarCancelOrderPicked;
    private TextView tvAbarTitleOrdrPickd, tvCstmrAdrsOrdrPickd, tvDistanceOrdrPickd;
    private ImageView ivCallOrdrPickd;

    private TextView tvJobIdOrdrPickd, tvDistanceUnitOrdrPickd, tvTimerOrdrPickd;
    private Intent dialIntent;
    /**
     * Set to true only by plotPath when a nonzero driver position is known; it is still false when
     * onCreate tests it, so onCreate calls setupMap there.
     */
    private boolean isFirsttime = false;

    /**
     * Customer drop point and the driver position used for the driver marker when addMarkers draws
     * it.
     */
    private LatLng destLatLng, driverCrntlatLng;
    /**
     * markerDriverCurLoc stays null until the layout listener in addMarkers runs, so location
     * updates that arrive earlier change no marker.
     */
    private Marker markerDestLatLng, markerDriverCurLoc;
    private Marker markerCustomerLatLng;
    // variable to check if app is resumed and handler is working or not
    boolean isResume;
    private GoogleMap googleMap;
    private SupportMapFragment sMapFrag;
    private TextView tvCstmrNameOrdrPickd;
    private RelativeLayout rlNavGMap, rlNavWaze;
    private TextView tvIHvArvd;
    private SeekBar seekBarIHvArvd;
    // timeAtActPausedOrdrPickd stores time at which activity paused, timeConsumedShopToDeliver stores time consumed from shop to deliver
    private String timeAtActPausedOrdrPickd = "";
    /**
     * Seconds since pickup, shown by the timer and persisted through SessionManager across pauses.
     */
    private int timeConsumedShopToDeliver = 0;
    /**
     * Cleared by onPause so the running timer runnable stops at its next tick; onResume sets it
     * again before starting a new loop.
     */
    private boolean runTimerOrdrPickd = true;
    /**
     * Generation counter for timer loops; each timerOrdrPickd call bumps it, and a runnable whose
     * captured value no longer matches ends silently.
     */
    private int timerOrdrPickdLoop;
    private IntentFilter filter;
    /**
     * Registered in onResume and unregistered in onPause, so it only handles broadcasts while the
     * screen is in front.
     */
    private BroadcastReceiver receiver;
    TextView tvStoreNameJobAcpt,tvStoreAdrJobAcpt;

    private MyAlertDialogs myAlertDialogs;
    /**
     * The last two fixes from locationUpdates; their bearing sets the rotation of the driver
     * marker.
     */
    Location currentRouteLocation;
    Location previousRouteLocation;
    /**
     * Main-thread handler used for the delayed network checks; the timer creates its own handler
     * per loop.
     */
    Handler handler;
    MyPubnub myPubnub;
    AlertDialog alertDialogGps, alertDialogNetwork;
    private double pickupLat;
    private double pickupLng;
    private double dropLat;
    private double dropLong;
    private double driverCrntLat;
    private double driverCrntLng;
    /**
     * Shared by every permission request on this screen; onCreate fills it with three permissions
     * and onMapReady replaces them with the two location ones, so a re-request sends whatever the
     * list holds at that moment.
     */
    private ArrayList<PermissionsChecker.MyPermissionConstants> myPermissionConstantsArrayList;
    Orderdata orderdata;
    private SessionManager sessionMgr;
    /**
     * Request codes that let onRequestPermissionsResult tell the combined, location and call
     * permission flows apart.
     */
    private final int REQUEST_CODE_PERMISSION_MULTIPLE = 123, REQUEST_CODE_PERMISSION_LOCATION = 456, REQUEST_CODE_PERMISSION_CALL = 789;
    private Typeface openSansRegular;
    ImageView ivMyLocation,ivMsg;
    /**
     * Unread chat count, raised by action 27 broadcasts and reset to zero when the chat screen is
     * opened; ringtone plays on each such broadcast.
     */
    int msgCount = 0; TextView tvMsgCount;Ringtone ringtone;
    /**
     * On API 23+ this stays null until the permissions are granted, which is why every use checks
     * for null first.
     */
    private LocationUtil locationUtilObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_pickedup);
        // initialize bundle
        orderdata = (Orderdata) getIntent().getExtras().getSerializable("appointmentDetails");
        myAlertDialogs = MyAlertDialogs.getInstance();
        // set ArrayList with list of permissions
        myPermissionConstantsArrayList = new ArrayList<>();
        // check version >= 23 to check required permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The three permissions are asked for together; if they are not all granted yet, the
            // LocationUtil is created later in onRequestPermissionsResult instead of here.
            myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_READ_PHONE_STATE);

            myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_ACCESS_FINE_LOCATION);

            myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_ACCESS_COARSE_LOCATION);
            // check for permissions
            if (PermissionsChecker.checkPermission(this, myPermissionConstantsArrayList, REQUEST_CODE_PERMISSION_MULTIPLE)) {
                // The activity is passed both as the context and as the LocationNotifier that
                // receives locationUpdates and locationFailed.
                locationUtilObj = new LocationUtil(this, this);
                if (locationUtilObj != null && !locationUtilObj.isGoogleAPIConnected()) locationUtilObj.connectGoogleApiClient();
            }
        }
        // if age of device is below marshmallow
        else {
            locationUtilObj = new LocationUtil(this, this);
            if (locationUtilObj != null && !locationUtilObj.isGoogleAPIConnected()) locationUtilObj.connectGoogleApiClient();
        }
        // Must exist before initializeViews and setupMap, both of which read the language, the
        // stored driver position and flags from it.
        sessionMgr = new SessionManager(this);
        alertDialogGps = MyAlertDialogs.adEnableGPS(this);
        alertDialogNetwork = MyAlertDialogs.adEnableNetwork(this);
        // Created on the UI thread, so the runnables posted through it run on the main thread and
        // may touch views and dialogs.
        handler = new Handler();

        myPubnub = MyPubnub.getInstance(this);
        initializeViews();
        // googleMap is still null at this point, so plotPath can add no marker here; onMapReady
        // runs setupMap again once the map exists.
        if (!isFirsttime) setupMap();
        filter = new IntentFilter();
        // Only broadcasts with this action reach the receiver; the action code inside the intent
        // picks the reaction.
        filter.addAction("com.jaiecom.ideliver_driver.customercancel");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String result = "";

                // A missing extra gives 0, which matches none of the branches below, so such a
                // broadcast is ignored.
                int action = intent.getIntExtra("action", 0);
                if (23 == action) {
                    // order cancelled by customer
                    result = getString(R.string.customerCancelMsg);
                    myAlertDialogs.adFinishCrntActivity(OrderPickedActivity.this,
                            getResources().getString(R.string.messagetitle), result);
                }
                // Same finishing dialog as action 23, only with the unassign message.
                if (25 == action) {
                    result=getString(R.string.orderunassignmsg);
                    myAlertDialogs.adFinishCrntActivity(OrderPickedActivity.this,
                            getResources().getString(R.string.messagetitle), result);
                }
                // ringtone is assigned at the end of onCreate, before onResume registers the
                // receiver, so it is set whenever this branch runs.
                if(27==action) {
                    msgCount++;
                    tvMsgCount.setText(""+msgCount);
                    ringtone.play();
                }
            }
        };

        // The device's default notification sound, played for each incoming chat broadcast.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);

    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus gain, so returning from a dialog or another app repeats the
        // location, GPS and network checks, and each gain schedules its own delayed network check.
        super.onWindowFocusChanged(hasFocus);

        // check pubnub subscription
        if (hasFocus) {
            // check google api client and if not connected then make it connect
            if (locationUtilObj != null && !locationUtilObj.isGoogleAPIConnected()) locationUtilObj.connectGoogleApiClient();

            // check gps
            if (!Utility.isGpsEnabled(this)) {
                // With GPS off, the prompt comes from LocationUtil; once GPS is back on, a GPS
                // dialog still on screen is dismissed instead.
                if (locationUtilObj != null) locationUtilObj.showGpsAlert();
            } else if (alertDialogGps != null && alertDialogGps.isShowing()) {
                alertDialogGps.dismiss();
            }
            // delay of 3.5 seconds and check network connection
            handler.postDelayed(new Runnable() {
                // While offline and resumed, this runnable reposts itself every 2 seconds; once
                // the screen is paused it stops reposting, and a later focus gain starts a new
                // check.
                public void run() {
                    // no need to check network connectivity if now app is paused
                    if (isResume) {
                        // if network connection is not available then show enable network alert
                        if (!Utility.isNetworkAvailable(OrderPickedActivity.this)) {
							                    /*
							                     * setting delay after which handler will check for internet
												 * connection
												 */
                            handler.postDelayed(this, 2000);
                            if (alertDialogNetwork != null && !alertDialogNetwork.isShowing()) {
                                // Marking the subscription as lost makes the first online pass
                                // below call subscribe again.
                                sessionMgr.setIsPubnubSubscribed(false);
                                alertDialogNetwork.show();
                            }
                        } else {
                            if (alertDialogNetwork != null && alertDialogNetwork.isShowing()) {
                                alertDialogNetwork.dismiss();
                            }
                            // Resubscribes only when the flag says the subscription is down, so
                            // repeated online passes do not subscribe twice.
                            if (!sessionMgr.getIsPubnubSubscribed()) {
                                if (myPubnub != null) myPubnub.subscribe();
                            }
                        }
                    }
                }
            }, 3500);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // isDenied turns true if any entry is not granted; an empty grantResults array leaves it
        // false, so the granted branch runs.
        boolean isDenied = false;
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_MULTIPLE:
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) isDenied = true;
                }

                // A refusal asks again with the same list and request code, so the location client
                // is created only after every requested permission is granted.
                if (isDenied) PermissionsChecker.checkPermission(this, myPermissionConstantsArrayList, REQUEST_CODE_PERMISSION_MULTIPLE);
                else {
                    // This is where LocationUtil is created on API 23+ when onCreate had to wait
                    // for the user's answer.
                    locationUtilObj = new LocationUtil(this, this);
                    if (locationUtilObj != null && !locationUtilObj.isGoogleAPIConnected()) locationUtilObj.connectGoogleApiClient();
                }
                break;
            case REQUEST_CODE_PERMISSION_LOCATION:
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) isDenied = true;
                }
                if (isDenied) {
                    // Re-requests with the list as onMapReady left it, that is, the two location
                    // permissions.
                    PermissionsChecker.checkPermission(this, myPermissionConstantsArrayList, REQUEST_CODE_PERMISSION_LOCATION);
                } else {
                    // if google api client is not connected and permission for current location is returned
                    if (locationUtilObj != null && !locationUtilObj.isGoogleAPIConnected()) locationUtilObj.connectGoogleApiClient();
                }
                break;
            case REQUEST_CODE_PERMISSION_CALL:
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) isDenied = true;
                }
                if (isDenied) {
                    PermissionsChecker.checkPermission(this, myPermissionConstantsArrayList, REQUEST_CODE_PERMISSION_CALL);
                } else {
                    // call
                    if (dialIntent != null) startActivity(dialIntent);
                }
                break;

            default:
                // Unknown request codes go to the framework's default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Needs sessionMgr and orderdata to be set already, so onCreate calls it only after both
     * exist.
     */
    private void initializeViews() {
        // check for arabic language
        if (sessionMgr.getSelectedLanguage() != null && sessionMgr.getSelectedLanguage().equals("ar") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // setLayoutDirection exists only from API 17, hence the version test alongside the
            // language check.
            this.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        // Loaded once here and shared by all the text views set up below.
        openSansRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");

        // button to cancel the order
        rlAbarCancelOrderPicked = (RelativeLayout) findViewById(R.id.rlAbarCancelOrderPicked);
        rlAbarCancelOrderPicked.setOnClickListener(this);

        // title of activity
        tvAbarTitleOrdrPickd = (TextView) findViewById(R.id.tvAbarTitleOrdrPickd);
        tvAbarTitleOrdrPickd.setTypeface(openSansRegular);

        tvCstmrNameOrdrPickd = (TextView) findViewById(R.id.tvCstmrNameOrdrPickd);
        tvCstmrNameOrdrPickd.setTypeface(openSansRegular);
        tvCstmrNameOrdrPickd.setText(orderdata.getCustomerName());

        ivCallOrdrPickd = (ImageView) findViewById(R.id.ivCallOrdrPickd);
        ivCallOrdrPickd.setOnClickListener(this);

        // customer address
        tvCstmrAdrsOrdrPickd = (TextView) findViewById(R.id.tvCstmrAdrsOrdrPickd);
        tvCstmrAdrsOrdrPickd.setTypeface(openSansRegular);
        // trim assumes the order always carries a non-null address line.
        tvCstmrAdrsOrdrPickd.setText(orderdata.getAddress1().trim());

        tvDistanceOrdrPickd = (TextView) findViewById(R.id.tvDistanceOrdrPickd);
        tvDistanceOrdrPickd.setTypeface(openSansRegular);
        // The distance is requested from the stored driver position to the customer coordinates,
        // and the distance view is passed along with the URL.
        String url = DistanceCalculation.makeURL(sessionMgr.getDriverCurrentLat(), sessionMgr.getDriverCurrentLng(), orderdata.getCustomerlat(), orderdata.getCustomerlng());
        DistanceCalculation.calculateDistance(url, tvDistanceOrdrPickd);

        tvDistanceUnitOrdrPickd = (TextView) findViewById(R.id.tvDistanceUnitOrdrPickd);
        tvDistanceUnitOrdrPickd.setTypeface(openSansRegular);

        // booking id text
        tvJobIdOrdrPickd = (TextView) findViewById(R.id.tvJobIdOrdrPickd);
        tvJobIdOrdrPickd.setTypeface(openSansRegular);
        tvJobIdOrdrPickd.setText(getResources().getString(R.string.bookingID) + ": " + orderdata.getOrderseqId());

        // timer for activity
        tvTimerOrdrPickd = (TextView) findViewById(R.id.tvTimerOrdrPickd);
        // Filled each second by timerOrdrPickd; it stays as laid out until the first tick, one
        // second after the loop starts.
        tvTimerOrdrPickd.setTypeface(openSansRegular);

        // navigation in google map
        rlNavGMap = (RelativeLayout) findViewById(R.id.rlNavGMap);
        rlNavGMap.setOnClickListener(this);

        // navigate in waze map
        rlNavWaze = (RelativeLayout) findViewById(R.id.rlNavWaze);
        rlNavWaze.setOnClickListener(this);

        // textview i have arrived
        tvIHvArvd = (TextView) findViewById(R.id.tvIHvArvd);
        tvIHvArvd.setTypeface(openSansRegular);


        // google map
        sMapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called later with the map; googleMap stays null until then.
        sMapFrag.getMapAsync(this);

        ivMyLocation=(ImageView)findViewById(R.id.ivMyLocation);
        ivMyLocation.setOnClickListener(this);

        tvStoreNameJobAcpt = (TextView) findViewById(R.id.tvStoreNameJobAcpt);
        tvStoreAdrJobAcpt=(TextView)findViewById(R.id.tvStoreAdrJobAcpt);
        // The store name replaces the layout's text only when the order has a non-empty one.
        if(orderdata.getStoreName() != null &&!orderdata.getStoreName().equals(""))
            tvStoreNameJobAcpt.setText(orderdata.getStoreName());
        TextView tvStoreNameLabel = (TextView) findViewById(R.id.tvStoreNameLabel);
        // Order type "4" switches the label to the pickup-address string; getOrderType must not
        // return null here.
        if(orderdata.getOrderType().equals("4")){
            tvStoreNameLabel.setText(getString(R.string.pickupAddress));
        }
        tvStoreAdrJobAcpt.setText(orderdata.getStoreaddress());

        tvMsgCount=(TextView)findViewById(R.id.tvMsgCount);
        ivMsg=(ImageView)findViewById(R.id.ivMsg);
        // Opening the chat clears the unread badge and the counter together.
        ivMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                msgCount=0;
                tvMsgCount.setText("");
                startActivity(new Intent(OrderPickedActivity.this,ChatActivity.class));
            }
        });
        initSeekbar();
    }

    private void initSeekbar() {
        seekBarIHvArvd = (SeekBar) findViewById(R.id.seekBarIHvArvd);
        // Builds the status update with status "12" and the order's user id; on a successful
        // response the callback opens InvoiceActivity with the same order and isFromBookings
        // false.
        UpdateOrderStatus updateOrderStatus = new UpdateOrderStatus(this, "12",orderdata.getUserId(), new UpdateApiResponseNotifier() {
            @Override
            public void successResponseNotifier() {
                Intent intentOnDeliveryAct = new Intent(OrderPickedActivity.this, InvoiceActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("isFromBookings", false);
                bundle.putSerializable("appointmentDetails", orderdata);
                intentOnDeliveryAct.putExtras(bundle);
                startActivity(intentOnDeliveryAct);
                overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                // Finishing here removes this screen from the back stack, so returning from the
                // invoice does not land on it again.
                finish();


            }
        });
        // The update is driven by the seek bar, so sliding it is the only way this screen reaches
        // the invoice.
        updateOrderStatus.setSeekBarListener(seekBarIHvArvd);
    }

    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // check for sdk > 22
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Clearing the list means any later re-request in onRequestPermissionsResult,
            // whichever code it carries, asks only for these two permissions.
            myPermissionConstantsArrayList.clear();
            myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_ACCESS_FINE_LOCATION);
            myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_ACCESS_COARSE_LOCATION);
            if (PermissionsChecker.checkPermission(this, myPermissionConstantsArrayList, REQUEST_CODE_PERMISSION_LOCATION)) {
                // The built-in my-location button stays off; recentering is done through
                // ivMyLocation in onClick.
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            }
        }
        // if sdk is < marshmallow
        else {
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        }
        // Second run of setupMap, now with googleMap set, so plotPath can draw markers.
        setupMap();

    }

    private void setupMap() {
        // The drop point comes from the order, the driver point from the last position saved in
        // the session by locationUpdates.
        dropLat = orderdata.getCustomerlat();
        dropLong = orderdata.getCustomerlng();
        driverCrntLat = sessionMgr.getDriverCurrentLat();
        driverCrntLng = sessionMgr.getDriverCurrentLng();
        plotPath(driverCrntLat, driverCrntLng, dropLat, dropLong);

    }


    private void plotPath(double driverLat, double driverLng, double dropLat, double dropLong) {
        // A coordinate of exactly 0 counts as unknown: for example driver (0.0, 77.5) takes the
        // else branch and only the customer is marked, with a toast.
        if (driverLat != 0 && driverLng != 0) {
            Utility.printLog("OrderPickedAct plotPath in if scope: ");
            // Records that a real driver position was found and the two-marker path is being
            // drawn.
            isFirsttime = true;
            driverCrntlatLng = new LatLng(driverLat, driverLng);
            destLatLng = new LatLng(dropLat, dropLong);
            addMarkers(destLatLng);
        } else {
            Utility.printLog("OrderPickedAct plotPath in else scope: ");
            driverCrntlatLng = new LatLng(driverLat, driverLng);
            // Reloads the drop point from the order into the parameters; these are the same values
            // setupMap passed in.
            dropLat = orderdata.getCustomerlat();
            dropLong = orderdata.getCustomerlng();
            // The marker sits at the customer's location.
            LatLng dropLatLng = new LatLng(dropLat, dropLong);
            // to show single location if not in drop off status
            MarkerOptions options = new MarkerOptions();
            // setting marker position
            options.position(dropLatLng);
            // plotting source marker if not in drop off status
            if (googleMap != null) googleMap.addMarker(options);
            // Shown on every pass through this branch, including the one from onCreate before the
            // map exists.
            Toast.makeText(OrderPickedActivity.this, "Appointment location  not found", Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Drawing waits for the map view's layout pass, since camera bounds with padding need the view
     * to have a size.
     */
    @SuppressLint("NewApi")
    private void addMarkers(final LatLng destLatLng) {
        if (googleMap != null) {
            final View mapView = sMapFrag.getView();
            if (mapView.getViewTreeObserver().isAlive()) {
                mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onGlobalLayout() {
                        /**
                         * for zooming inbetween two markers used bounds
                         */
                        LatLngBounds.Builder bld = new LatLngBounds.Builder();
                        // The bounds use the driver position read from the session at layout time,
                        // while the marker uses driverCrntlatLng set earlier by plotPath; a
                        // location update in between can make them differ.
                        double crntLat = sessionMgr.getDriverCurrentLat();
                        double crntLng = sessionMgr.getDriverCurrentLng();
                        LatLng crntlatLng = new LatLng(crntLat, crntLng);
                        bld.include(crntlatLng);

                        // Kept so locationUpdates can later move and rotate this marker.
                        markerDriverCurLoc = googleMap.addMarker(new MarkerOptions()
                                .position(driverCrntlatLng).title(getResources().getString(R.string.crntLoc))
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.car_icon_yellow)));
                        bld.include(destLatLng);

                        markerCustomerLatLng = googleMap.addMarker(new MarkerOptions()
                                .position(destLatLng).title(getResources().getString(R.string.customer))
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.job_accepted_red_spot_icon)));

                        LatLngBounds bounds = bld.build();
                        // 70 is the padding in pixels between the two markers and the map edges.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 70));

                        // Without removing itself, every later layout pass would add another pair
                        // of markers and reset the camera.
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    }
                });
            }
        }
    }

    /**
     * Latest driver position built by locationUpdates.
     */
    LatLng updatingLatlng;

    /**
     * Required by LocationNotifier; this screen does nothing with the info text.
     */
    @Override
    public void updatedInfo(String info) {

    }

    @Override
    public void locationUpdates(Location location) {
        driverCrntLat = location.getLatitude();
        driverCrntLng = location.getLongitude();
        // Saved as strings into the session so navigation, recentering and later plotting read the
        // latest fix.
        sessionMgr.setDriverCurrentLat("" + driverCrntLat);
        sessionMgr.setDriverCurrentLng("" + driverCrntLng);

        updatingLatlng = new LatLng(driverCrntLat, driverCrntLng);
        // On the first fix the previous location is the same fix, so the bearing from a point to
        // itself gives 0 degrees.
        if (currentRouteLocation != null)
            previousRouteLocation = currentRouteLocation;
        else
            previousRouteLocation = location;
        currentRouteLocation = location;
        float bearing = previousRouteLocation.bearingTo(currentRouteLocation);
        // Published through a static field so code outside this activity can read the driver's
        // heading.
        VariableConstants.driverCurrentBearing = bearing;
        if (markerDriverCurLoc != null) {
            markerDriverCurLoc.setPosition(updatingLatlng);
            // Centre anchor makes the rotation turn the car icon about its middle instead of its
            // bottom edge.
            markerDriverCurLoc.setAnchor(0.5f, 0.5f);
            markerDriverCurLoc.setRotation(bearing);
        }
    }

    /**
     * Failures from LocationUtil get no reaction on this screen.
     */
    @Override
    public void locationFailed(String message) {

    }


    @Override
    protected void onStart() {
        super.onStart();
        // Reconnects the location client that onStop disconnected.
        if (locationUtilObj != null && !locationUtilObj.isGoogleAPIConnected()) locationUtilObj.connectGoogleApiClient();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets the delayed network checks run again.
        isResume = true;
        if (receiver != null)
            Utility.registerAppReceiver(this, receiver, filter);

        // The pickup flag, set outside this screen, starts a fresh timer from the current value,
        // which is 0 in a new activity; clearing it makes later resumes take the restore path.
        if (sessionMgr.getIsOrdrPickd()) {
            timerOrdrPickd();
            sessionMgr.setIsOrdrPickd(false);
        }
        // executed on back press from next activity
        else {
            // to check pause-resume situation (if timer value set[greater than or equals to 0])
            if (sessionMgr.getElapsedTimeShopToDeliver() >= 0) {
                timeAtActPausedOrdrPickd = sessionMgr.getTimeAtActPausedOrdrPickd();
                // executed when app is resumed from background
                if (!"-1".equals(timeAtActPausedOrdrPickd)) {
                    // to convert value to long after parsing from 'String' type
                    long timeAtActPaused_tempOrdrPickd = Long.parseLong(timeAtActPausedOrdrPickd);
                    // Example: paused at 1,000,000 ms and resumed at 1,045,400 ms gives 45,400 ms;
                    // divided by 1000 and rounded that is 45, so a saved 120 seconds becomes 165
                    // and the first tick shows 166.
                    long timeWhileActPausedOrdrPickd = System.currentTimeMillis() - timeAtActPaused_tempOrdrPickd;
                    Utility.printLog("OrderPickedAct TIME ELAPSED EQUALS: " + timeWhileActPausedOrdrPickd);
                    // to convert elapsed time from 'int' to 'long' data type and addition result in 'int' type data
                    // adds time elapsed after resume from pause to the time which was elapsed before pause
                    timeConsumedShopToDeliver = sessionMgr.getElapsedTimeShopToDeliver();
                    timeConsumedShopToDeliver += Math.round(timeWhileActPausedOrdrPickd / (float) 1000);
                } else {
                    timeConsumedShopToDeliver = 0;
                    Utility.printLog("OrderPickedAct something went wrong bcz timeConsumedShopToDeliver == 0");
                }
            } else {
                timeConsumedShopToDeliver = 0;
                Utility.printLog("OrderPickedAct outer else something went wrong bcz timeConsumedShopToDeliver == 0");
            }
            // Must be true before the new loop starts, or its first tick would save and stop at
            // once.
            runTimerOrdrPickd = true;
            timerOrdrPickd();
        }
    }

    private void timerOrdrPickd() {
        // to display time consumed between shop and deliver
        final Handler handler = new Handler();
        // Bumping the counter makes any earlier runnable still pending see a mismatch on its next
        // tick and stop without touching the session.
        final int loop = ++timerOrdrPickdLoop;
        handler.postDelayed(new Runnable() {
            public void run() {
                // onPause saves the pause time and elapsed seconds and clears this flag; the next
                // tick saves them again. A newer loop started by a resume ends this one.
                if (runTimerOrdrPickd && loop == timerOrdrPickdLoop) {
                    // Adds one per tick, so the timer counts ticks rather than wall time; time
                    // lost between ticks is not added.
                    timeConsumedShopToDeliver = timeConsumedShopToDeliver + 1;
                    tvTimerOrdrPickd.setText(Utility.getDurationString(timeConsumedShopToDeliver));
                    handler.postDelayed(this, 1000);
                } else if (loop == timerOrdrPickdLoop) {
                    // time when activity paused
                    sessionMgr.setTimeAtActPausedOrdrPickd(String.valueOf(System.currentTimeMillis()));
                    // to set elapsed time
                    sessionMgr.setElapsedTimeShopToDeliver(timeConsumedShopToDeliver);
                }
            }
        }, 1000);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlNavGMap:
                startGoogleMap();
                break;
            case R.id.rlNavWaze:
                startWazeMap();
                break;
            case R.id.ivMyLocation:
                // Recenters on the position stored in the session, which locationUpdates keeps
                // current.
                LatLng latLng = new LatLng(sessionMgr.getDriverCurrentLat(), sessionMgr.getDriverCurrentLng());
                // Zoom 16 centred on the stored driver position, once onMapReady has given the map.
                if (googleMap != null) googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
                break;
            case R.id.rlAbarCancelOrderPicked:
                // cancel this order
                AbortOrderADAndApi abortOrderADAndApi = new AbortOrderADAndApi(this, orderdata.getOrderseqId(),orderdata.getCustomerName(),orderdata.getOrder_datetime());
                abortOrderADAndApi.showAlertDialogCancelApt();
                break;
            case R.id.ivCallOrdrPickd:
                // ACTION_DIAL only opens the dialer with the number filled in; it is also kept in
                // dialIntent for the call-permission path.
                dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + orderdata.getPhone()));
                startActivity(dialIntent);
                break;
        }
    }

    private void startGoogleMap() {
        // navigate to customer location
        String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
                sessionMgr.getDriverCurrentLat(), sessionMgr.getDriverCurrentLng(), orderdata.getCustomerlat(), orderdata.getCustomerlng());
        Intent intentGoogleMap = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // setClassName sends the intent to the maps app's own activity rather than offering a
        // chooser.
        intentGoogleMap.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        startActivity(intentGoogleMap);
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);

    }

    private void startWazeMap() {
        try {
            // The destination here is the order's store coordinates.
            double apntLat = orderdata.getStorelat();
            double apntLong = orderdata.getStorelng();
            // navigate to destination
            String url = "waze://?ll=" + apntLat + "," + apntLong + "&navigate=yes";
            Intent intentWaze = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intentWaze);
        } catch (ActivityNotFoundException ex) {
            // if waze is not installed
            // open play store for installing waze from play store
            Intent intentPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
            startActivity(intentPlayStore);
        }
    }

    // to check data availability to prevent null pointer exception
    private boolean isValuesFetched() {
        boolean allValuesPresent = false;
        // Returns true only when the device id and session token are both non-empty and neither
        // location branch fires; a missing id or token is just logged, and the location branches
        // also show a toast.
        if (sessionMgr.getDeviceId() != null && !"".equals(sessionMgr.getDeviceId())) {
            if (sessionMgr.getSessionToken() != null && !"".equals(sessionMgr.getSessionToken())) {
                if (sessionMgr.getDriverCurrentLat() == 0 && sessionMgr.getDriverCurrentLat() == -1) {
                    Toast.makeText(this, R.string.locationNotFound, Toast.LENGTH_SHORT).show();
                    Utility.printLog("OrderPickedAct isValuesFetched location lat not found currentDate: " + sessionMgr.getDriverCurrentLat());
                } else if (sessionMgr.getDriverCurrentLng() == 0 && sessionMgr.getDriverCurrentLng() == -1) {
                    Toast.makeText(this, R.string.locationNotFound, Toast.LENGTH_SHORT).show();
                    Utility.printLog("OrderPickedAct isValuesFetched location lat not found currentDate: " + sessionMgr.getDriverCurrentLng());
                } else {
                    allValuesPresent = true;
                }
            } else {
                Utility.printLog("OrderPickedAct isValuesFetched not found DeviceId: " + sessionMgr.getSessionToken());
            }
        } else {
            Utility.printLog("JobAccepted isValuesFetched not found DeviceId: " + sessionMgr.getDeviceId());
        }
        return allValuesPresent;
    }

    /**
     * Not calling super means the back key does nothing; the screen is left through the invoice
     * flow, the cancel dialog or the finishing dialogs from broadcasts.
     */
    @Override
    public void onBackPressed() {
        // back press is disabled on this screen
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResume = false;
        // Pairs with the registration in onResume.
        if (receiver != null)
            unregisterReceiver(receiver);
        // to stop handlers runnable from updating time
        runTimerOrdrPickd = false;
        // These two values let onResume add the time spent away to the elapsed seconds.
        sessionMgr.setTimeAtActPausedOrdrPickd(String.valueOf(System.currentTimeMillis()));
        sessionMgr.setElapsedTimeShopToDeliver(timeConsumedShopToDeliver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Reconnected in onStart; on API 23+ it may still be null here if permissions were never
        // granted.
        if (locationUtilObj != null) locationUtilObj.disconnectGoogleApiClient();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: " + requestCode);
        Log.d(TAG, "onActivityResult: " + resultCode);
        switch (requestCode) {
            // Handles the result of a request made with LocationUtil.REQUEST_CHECK_SETTINGS; OK
            // only logs.
            case LocationUtil.REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case RESULT_OK:
                        Log.d(TAG, "onActivityResult: Ok");
                        break;
                    case RESULT_CANCELED:
                        Log.d(TAG, "onActivityResult: Cancelled");
                        // When the user declines, this screen's own GPS dialog is shown unless it
                        // is already on screen.
                        if (alertDialogGps != null && !alertDialogGps.isShowing())
                            alertDialogGps.show();
                        break;
                }
                break;
        }
    }
}
