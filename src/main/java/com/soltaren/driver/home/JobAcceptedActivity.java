/*
 * Screen shown to a driver after accepting an order: it shows the customer, store and booking id,
 * puts the driver and the pickup point on a map, counts the seconds since acceptance, and lets the
 * driver call, navigate, chat or cancel. onCreate reads the order from the launching intent,
 * requests permissions and builds a LocationUtil whose location callbacks move the car marker and
 * store the position in SessionManager. The distance lookup, map bounds and navigation links all
 * read that stored position. Map setup waits for onMapReady, and marker placement waits again for
 * the map view's next layout. A broadcast receiver, registered only between onResume and onPause,
 * handles cancel, unassign and chat-message actions. Sliding the seekbar sends a status update
 * and, on success, replaces this screen with the reached-store screen that matches the order type.
 */
package com.soltaren.driver.home;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.soltaren.driver.utility.MyProgressDialog;
import com.soltaren.driver.utility.MyPubnub;
import com.soltaren.driver.utility.PermissionsChecker;
import com.soltaren.driver.utility.SessionManager;
import com.soltaren.driver.utility.Utility;
import com.soltaren.driver.utility.VariableConstants;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements the click, location, map-click and map-ready callbacks itself, so each listener
 * registered with this routes back into this class.
 */
public class JobAcceptedActivity extends FragmentActivity implements View.OnClickListener,LocationNotifier, GoogleMap.OnMapClickListener , OnMapReadyCallback {

    /* Declare variables here */

    private static final String TAG="JobAcceptedActivity";
    private RelativeLayout rlAbarCancelJobAcpt,rlNavGMap,rlNavWaze;
    private TextView tvABarCanceljobAcpt,tvAbarTitlejobAcpt,tvCstmrNameJobAcpt,tvStoreNameJobAcpt,tvStoreAdrJobAcpt,tvDistance,tvTimerJobAcptd,tvArvdAtShop,tvJobId;
    private TextView tvDistanceUnit;
    private ImageView ivCallJobAcpt;
    /**
     * Kept in a field so the call-permission result can start the same dial intent again.
     */
    private Intent dialIntent;
    private Typeface openSansRegular,oswaldLight;
    private boolean isFirsttime = false;
    private SeekBar seekbarJobAcptd;
    /**
     * Pause time in epoch milliseconds, as a string, read back from SessionManager in onResume;
     * the value "-1" makes onResume restart the count from zero.
     */
    private String timeAtActPausedJobAcpt = "";
    /**
     * Seconds shown on the timer; each tick adds one and onPause saves the value to
     * SessionManager.
     */
    private int timeConsumedJobAcpt = 0;
    /**
     * Cleared by onPause to stop the running tick loop, and set again by onResume before it starts
     * a new loop.
     */
    private boolean runTimerJobAcpt = true;
    /**
     * Generation counter: each timerJobAcpt call takes the next number, and only the loop holding
     * the latest number may tick or save.
     */
    private int timerJobAcptLoop;
    private IntentFilter filter;

    private LatLng driverCrntlatLng,pickupLatLng;
    private GoogleMap                     googleMap;
    private SupportMapFragment            sMapFrag;
    /**
     * Pickup coordinates come from the order; driver coordinates start from the session and are
     * overwritten by each location update.
     */
    private double                        pickupLat,driverCrntLat;
    private double                        pickupLng,driverCrntLng;
    private Marker markerPickupLoc,markerDriverCurLoc;
    private LocationUtil locationUtilObj;
    /**
     * Built once in onCreate; focus changes and the settings result show or dismiss them.
     */
    AlertDialog alertDialogGps, alertDialogNetwork;
    private SessionManager sessionMgr;
    private BroadcastReceiver receiver;
    /**
     * Permission list shared by every request in this class: onCreate fills it with three entries
     * and onMapReady replaces them with the two location ones, so any re-request uses whatever it
     * holds at that moment.
     */
    private ArrayList<PermissionsChecker.MyPermissionConstants> myPermissionConstantsArrayList;
    Orderdata orderdata;
    /**
     * The three request codes tell onRequestPermissionsResult which caller asked, so each can
     * resume its own action.
     */
    private final int REQUEST_CODE_PERMISSION_MULTIPLE = 123;
    private final int REQUEST_CODE_PERMISSION_LOCATION = 456;
    private final int REQUEST_CODE_PERMISSION_CALL = 789;

    Ringtone ringtone;
    Handler                  handler;
    MyPubnub myPubnub;
    ImageView ivMsg, ivMyLocation;
    TextView tvMsgCount;
    /**
     * Unread chat messages counted by the receiver and shown in tvMsgCount.
     */
    int msgCount = 0;
    /**
     * True between onResume and onPause; while it is false, the delayed network check does nothing
     * and does not post itself again.
     */
    boolean isResume = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After the layout is set, the order must arrive as the "appointmentDetails" serializable
        // extra, because initializeViews and most later steps read orderdata.
        setContentView(R.layout.activity_job_accepted);
        /* Initialize variables here */

        orderdata = (Orderdata) getIntent().getExtras().getSerializable("appointmentDetails");

        myPermissionConstantsArrayList = new ArrayList<>();
        // From Android 6 permissions are granted at run time, so LocationUtil is built here only
        // if all three are already held; otherwise onRequestPermissionsResult builds it after the
        // user answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_READ_PHONE_STATE);
            myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_ACCESS_FINE_LOCATION);
            myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_ACCESS_COARSE_LOCATION);

            if(PermissionsChecker.checkPermission(this, myPermissionConstantsArrayList,REQUEST_CODE_PERMISSION_MULTIPLE)){
                locationUtilObj=new LocationUtil(this,this);
                if (locationUtilObj!=null && !locationUtilObj.isGoogleAPIConnected()){
                    locationUtilObj.connectGoogleApiClient();
                }
            }

        }else {
            // Older versions grant permissions at install time, so location starts at once.
            locationUtilObj = new LocationUtil(this, this);
            if (locationUtilObj != null && !locationUtilObj.isGoogleAPIConnected()) {
                locationUtilObj.connectGoogleApiClient();
            }
        }

        // Created before initializeViews, which reads the language and the stored driver position
        // through it.
        sessionMgr = new SessionManager(this);

        // Both dialogs are built once and reused, so the focus and result handlers can check
        // isShowing before showing them again.
        alertDialogGps = MyAlertDialogs.adEnableGPS(this);
        alertDialogNetwork = MyAlertDialogs.adEnableNetwork(this);

        initializeViews();

        // Handler used by the delayed network check posted from onWindowFocusChanged.
        handler = new Handler();
        myPubnub = MyPubnub.getInstance(this);

        // The receiver is only built here; onResume registers it and onPause unregisters it, so
        // broadcasts reach it only while the screen is in front.
        filter = new IntentFilter();
        filter.addAction("com.jaiecom.ideliver_driver.customercancel");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent without the extra yields 0, which matches none of the handled actions
                // and is ignored.
                int action = intent.getIntExtra("action", 0);

                // order cancelled by the customer
                if (23 == action) {
                    String messageTxt = getString(R.string.customerCancelMsg);
                    MyAlertDialogs myAlertDialogs = MyAlertDialogs.getInstance();
                    myAlertDialogs.adFinishCrntActivity(JobAcceptedActivity.this,getResources().getString(R.string.messagetitle) ,  messageTxt);
                }
                // order unassigned from this driver
                if (25 == action) {
                    String messageTxt = getString(R.string.orderunassignmsg);
                    MyAlertDialogs myAlertDialogs = MyAlertDialogs.getInstance();
                    myAlertDialogs.adFinishCrntActivity(JobAcceptedActivity.this,getResources().getString(R.string.messagetitle) ,  messageTxt);

                }

                // new chat message
                if (27 == action) {
                    // The counter and the badge grow together; tapping ivMsg resets both.
                    msgCount++;
                    tvMsgCount.setText("" + msgCount);
                    // ringtone is assigned at the end of onCreate, after this object is built but
                    // before onResume can register the receiver, so it is set by the time a
                    // broadcast arrives.
                    ringtone.play();
                }
            }
        };

        // Uses the device's default notification sound for new chat messages.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);

    }






    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs each time the window regains focus, such as after a settings screen or dialog
        // closes, so the location connection and GPS state are checked again then.
        if (hasFocus){
            if (locationUtilObj != null && !locationUtilObj.isGoogleAPIConnected()) {
                locationUtilObj.connectGoogleApiClient();
            }

            // With GPS off, LocationUtil shows its alert; with GPS on, a GPS dialog left open from
            // earlier is closed.
            if (!Utility.isGpsEnabled(this)) {
                if (locationUtilObj != null) locationUtilObj.showGpsAlert();
            } else if (alertDialogGps != null && alertDialogGps.isShowing()) {
                alertDialogGps.dismiss();
            }


            // The network check starts 3.5 s later. While offline it posts itself again every 2 s;
            // once online it closes the dialog, subscribes again if needed and stops.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isResume){
                        if (!Utility.isNetworkAvailable(JobAcceptedActivity.this)) {
                            handler.postDelayed(this, 2000);
                            if (alertDialogNetwork != null && !alertDialogNetwork.isShowing()) {
                                // Marking the session unsubscribed makes the online branch call
                                // subscribe again once the network returns.
                                sessionMgr.setIsPubnubSubscribed(false);
                                alertDialogNetwork.show();
                            }
                        } else {
                            if (alertDialogNetwork != null && alertDialogNetwork.isShowing()) {
                                alertDialogNetwork.dismiss();
                            }
                            // Subscribes only when the session says it is not yet subscribed, so
                            // repeated checks do not subscribe twice.
                            if (!sessionMgr.getIsPubnubSubscribed() && myPubnub != null) {
                                myPubnub.subscribe();
                            }
                        }
                    }
                }
            }, 3500);

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // isDenied is shared by all cases. An empty grantResults array leaves it false, so that
        // result goes to the granted branch.
        boolean isDenied = false;
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_MULTIPLE:



                // A single denied permission is enough to count the whole request as denied.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isDenied = true;
                    }
                }
                if (isDenied){
                    // Passes the shared list and this same code back to PermissionsChecker, so its
                    // answer returns to this case.
                    PermissionsChecker.checkPermission(this, myPermissionConstantsArrayList, REQUEST_CODE_PERMISSION_MULTIPLE);
                }else {
                    // permission was granted
                    locationUtilObj=new LocationUtil(this,this);
                    // Under Android 6 and later, this is where location starts when onCreate found
                    // the permissions missing.
                    if (locationUtilObj!=null && !locationUtilObj.isGoogleAPIConnected()){
                        locationUtilObj.connectGoogleApiClient();
                    }
                }
                break;

            case REQUEST_CODE_PERMISSION_LOCATION:

                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isDenied = true;
                    }
                }
                if (isDenied){
                    PermissionsChecker.checkPermission(this, myPermissionConstantsArrayList, REQUEST_CODE_PERMISSION_LOCATION);
                }else {

                    // Reached only after onMapReady asked for location, so googleMap is already
                    // set.
                    googleMap.setMyLocationEnabled(true);

                }
                break;


            // On a grant, dialIntent is the one stored by the call button click, if the button was
            // tapped.
            case REQUEST_CODE_PERMISSION_CALL:

                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isDenied = true;
                    }
                }
                if (isDenied){
                    PermissionsChecker.checkPermission(this, myPermissionConstantsArrayList, REQUEST_CODE_PERMISSION_CALL);
                }else {
                    // permission was granted
                    if(dialIntent!=null)
                        startActivity(dialIntent);
                }
                break;

            default:
                // Unknown request codes go to the framework's handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /********************************************************************************************
     *
     * METHOD NAME:     initializeViews
     * DESCRIPTION:     To initialize views
     * PARAMETERS:      null
     * RETURN TYPE:     void
     *
     *********************************************************************************************/



    private void initializeViews() {
        // Arabic as the chosen language flips the whole window to right-to-left; the
        // layout-direction call needs API 17, hence the version check.
        if (null != sessionMgr.getSelectedLanguage() && sessionMgr.getSelectedLanguage().equals("ar") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        // Both fonts are loaded once from assets and shared by all the text views below.
        openSansRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
        oswaldLight = Typeface.createFromAsset(getAssets(), "fonts/Oswald-Light.ttf");

        rlAbarCancelJobAcpt = (RelativeLayout) findViewById(R.id.rlAbarCancelJobAcpt);
        rlAbarCancelJobAcpt.setOnClickListener(this);

        tvABarCanceljobAcpt = (TextView) findViewById(R.id.tvABarCanceljobAcpt);
        tvABarCanceljobAcpt.setTypeface(oswaldLight);

        tvAbarTitlejobAcpt = (TextView) findViewById(R.id.tvAbarTitlejobAcpt);
        tvAbarTitlejobAcpt.setTypeface(openSansRegular);

        tvCstmrNameJobAcpt = (TextView) findViewById(R.id.tvCstmrNameJobAcpt);
        tvCstmrNameJobAcpt.setTypeface(openSansRegular);
        tvCstmrNameJobAcpt.setText(orderdata.getCustomerName());

        ivCallJobAcpt = (ImageView) findViewById(R.id.ivCallJobAcpt);
        ivCallJobAcpt.setOnClickListener(this);

        tvStoreNameJobAcpt = (TextView) findViewById(R.id.tvStoreNameJobAcpt);
        tvStoreNameJobAcpt.setTypeface(openSansRegular);
        TextView tvStoreNameLabel = (TextView)findViewById(R.id.tvStoreNameLabel);

        // For order type "4" only the label changes, to the pickup address, and the store-name
        // field keeps its layout text; other types show the store name.
        if(orderdata.getOrderType().equals("4")){
            tvStoreNameLabel.setText(getString(R. string.pickupAddress));
        }else {
            tvStoreNameJobAcpt.setText(orderdata.getStoreName());
        }


        Log.d(TAG, "initializeViews: "+orderdata.getStoreaddress());

        tvStoreAdrJobAcpt = (TextView) findViewById(R.id.tvStoreAdrJobAcpt);
        tvStoreAdrJobAcpt.setTypeface(openSansRegular);
        tvStoreAdrJobAcpt.setText(orderdata.getStoreaddress());

        tvDistance = (TextView) findViewById(R.id.tvDistance);
        tvDistance.setTypeface(openSansRegular);

        //parsing data to calculate distance
        String url = DistanceCalculation.makeURL( sessionMgr.getDriverCurrentLat() , sessionMgr.getDriverCurrentLng() ,orderdata.getStorelat() , orderdata.getStorelng());
        // tvDistance is passed in so DistanceCalculation can write the result into it; the URL
        // uses the driver position stored in the session, not a fresh fix.
        DistanceCalculation.calculateDistance(url, tvDistance);

        tvDistanceUnit = (TextView) findViewById(R.id.tvDistanceUnit);
        tvDistanceUnit.setTypeface(openSansRegular);

        tvJobId = (TextView) findViewById(R.id.tvJobId);
        tvJobId.setTypeface(openSansRegular);
        // The booking id is shown after a localized label, as in "<label>: <sequence id>".
        tvJobId.setText(getResources().getString(R.string.bookingID)+": "+orderdata.getOrderseqId());

        tvTimerJobAcptd = (TextView) findViewById(R.id.tvTimer);
        tvTimerJobAcptd.setTypeface(openSansRegular);

        rlNavGMap = (RelativeLayout)findViewById(R.id.rlNavGMap);
        rlNavGMap.setOnClickListener(this);
        rlNavWaze = (RelativeLayout)findViewById(R.id.rlNavWaze);
        rlNavWaze.setOnClickListener(this);


        tvArvdAtShop = (TextView) findViewById(R.id.tvArvdAtShop);
        tvArvdAtShop.setTypeface(openSansRegular);


        // getMapAsync calls onMapReady later, and map setup continues there.
        sMapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        sMapFrag.getMapAsync(this);

        ivMyLocation = (ImageView)findViewById(R.id.ivMyLocation);
        ivMyLocation.setOnClickListener(this);


        tvMsgCount = (TextView) findViewById(R.id.tvMsgCount);
        ivMsg = (ImageView) findViewById(R.id.ivMsg);
        // Opening chat clears the unread count and badge first, so messages received after the
        // screen returns count from zero.
        ivMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                msgCount = 0;
                tvMsgCount.setText("");
                startActivity(new Intent(JobAcceptedActivity.this, ChatActivity.class));
            }
        });

        // Seekbar setup needs orderdata for the user id and the order type.
        initSeekBar();
    }

    /********************************************************************************************
     *
     * METHOD NAME:     onMapReady
     * DESCRIPTION:     Called when the map is ready; checks location permission and sets up the map
     * PARAMETERS:      googleMap
     * RETURN TYPE:     void
     *
     *********************************************************************************************/

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before any permission request is made here, because the location-permission
        // result uses this field.
        this.googleMap = googleMap;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

            myPermissionConstantsArrayList.clear();

            myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_ACCESS_FINE_LOCATION);
            myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_ACCESS_COARSE_LOCATION);

            // The map's own my-location button is turned off once permission is held; ivMyLocation
            // recenters the camera instead.
            if(PermissionsChecker.checkPermission(this, myPermissionConstantsArrayList,REQUEST_CODE_PERMISSION_LOCATION)) {
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            }
        }else {
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        }

        // setupMap runs whether or not location permission was granted.
        setupMap();
    }

    /********************************************************************************************
     *
     * METHOD NAME:     initSeekBar
     * DESCRIPTION:     To initialise seekbar
     * PARAMETERS:      null
     * RETURN TYPE:     void
     *
     *********************************************************************************************/

    private void initSeekBar() {
        seekbarJobAcptd = (SeekBar) findViewById(R.id.seekbarArvdAtShop);
        // Passes status "10" and the order's user id; UpdateOrderStatus is given the seekbar below
        // and calls back here when the update succeeds.
        UpdateOrderStatus updateOrderStatus = new UpdateOrderStatus(this, "10", orderdata.getUserId(), new UpdateApiResponseNotifier() {
            @Override
            public void successResponseNotifier() {
                Intent intent;
                // Order type "4" goes to ReachedStoreShipping and every other type goes to
                // ReachedStore.
                if (orderdata.getOrderType().equals("4")){
                    intent = new Intent(JobAcceptedActivity.this, ReachedStoreShipping.class);
                }else {
                    intent = new Intent(JobAcceptedActivity.this, ReachedStore.class);
                }

                Bundle bundle = new Bundle();
                // The order is passed under the same "appointmentDetails" key that onCreate reads,
                // so the next screen can read it the same way.
                bundle.putSerializable("appointmentDetails",orderdata);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
                // finish removes this screen from the back stack after the transition starts.
                finish();
            }
        });
        updateOrderStatus.setSeekBarListener(seekbarJobAcptd);
    }


    /********************************************************************************************
     *
     * METHOD NAME:     setupMap
     * DESCRIPTION:     To setupMap
     * PARAMETERS:      null
     * RETURN TYPE:     void
     *
     *********************************************************************************************/

    private void setupMap() {
        // The pickup point is the store coordinates from the order; the driver point is the last
        // position saved in the session.
        pickupLat = orderdata.getStorelat();
        pickupLng = orderdata.getStorelng();
        driverCrntLat =  sessionMgr.getDriverCurrentLat();
        driverCrntLng =  sessionMgr.getDriverCurrentLng();
        plotPath(driverCrntLat,driverCrntLng,pickupLat,pickupLng);
    }


    /********************************************************************************************
     *
     * METHOD NAME:     plotPath
     * DESCRIPTION:     To plotPath
     * PARAMETERS:      currLat, currLng, aptLat, aptLng
     * RETURN TYPE:     void
     *
     *********************************************************************************************/

    private void plotPath(double currLat, double currLng, double aptLat, double aptLng){
        // An exact zero in either driver coordinate counts as no known position: only a plain
        // pickup marker is added, with no camera move, and a toast is shown.
        if (currLat == 0 || currLng == 0){
            Utility.printLog("JobAcceptedAct plotPath in else scope: ");
            pickupLatLng = new LatLng(pickupLat,pickupLng);
            MarkerOptions markerDest = new MarkerOptions();
            markerDest.position(pickupLatLng);
            googleMap.addMarker(markerDest);
            Toast.makeText(this,"Appointment location  not found",Toast.LENGTH_LONG).show();
        } else {

            Utility.printLog("JobAcceptedAct plotPath in if scope: ");

            isFirsttime = true;

            driverCrntlatLng = new LatLng(currLat,currLng);
            // The pickup LatLng is built from the fields setupMap just set, which hold the same
            // values as the aptLat and aptLng parameters here.
            pickupLatLng = new LatLng(pickupLat,pickupLng);

            addMarkers(pickupLatLng);
        }
    }

    @SuppressLint("NewApi")
    private void addMarkers(final LatLng aptLatLng){
        if (null!= googleMap) {
            View mapView = sMapFrag.getView();
            // Markers and camera wait for the map view's next layout pass, because newLatLngBounds
            // with padding needs a view that already has a size.
            if (mapView.getViewTreeObserver().isAlive()) {
                mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onGlobalLayout() {
                        LatLngBounds.Builder bld = new LatLngBounds.Builder();
                        // The bounds use the position in the session, while the car marker uses
                        // driverCrntlatLng from plotPath; a location update in between changes
                        // only the session value.
                        double crntLat =  sessionMgr.getDriverCurrentLat();
                        double crntLng = sessionMgr.getDriverCurrentLng();
                        LatLng crntlatLng =  new LatLng(crntLat,crntLng);
                        bld.include(crntlatLng);
                        markerDriverCurLoc = googleMap.addMarker(new MarkerOptions().position(driverCrntlatLng).title(getResources().getString(R.string.crntLoc)).icon(BitmapDescriptorFactory.fromResource(R.drawable.car_icon_yellow)));

                        bld.include(aptLatLng);
                        // The pickup marker uses the green spot icon and the customer title, while
                        // the driver marker uses the car icon.
                        markerPickupLoc = googleMap.addMarker(new MarkerOptions().position(aptLatLng).title(getResources().getString(R.string.customer)).icon(BitmapDescriptorFactory.fromResource(R.drawable.job_accepted_green_spot_icon)));


                        LatLngBounds bounds = bld.build();
                        // 70 is the padding in pixels kept between the two points and the map
                        // edges.
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 70));

                        // Removing the listener makes this run once; later layouts leave the
                        // markers and camera alone.
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        }
    }

    @Override
    public void updatedInfo(String info) {

    }




    /**
     * The last two fixes, used only to work out the heading of the car icon.
     */
    Location currentRouteLocation,previousRouteLocation;
    LatLng updatingLatlng;
    /********************************************************************************************
     *
     * METHOD NAME:     locationUpdates
     * DESCRIPTION:     stores the driver's location and moves/rotates the driver marker
     * PARAMETERS:      location
     * RETURN TYPE:     void
     *
     *********************************************************************************************/

    @Override
    public void locationUpdates(Location location) {

        driverCrntLat = location.getLatitude();
        driverCrntLng = location.getLongitude();
        // Stored as strings in the session, which the camera button, navigation links and map
        // bounds read.
        sessionMgr.setDriverCurrentLat(driverCrntLat+"");
        sessionMgr.setDriverCurrentLng(driverCrntLng+"");


        updatingLatlng = new LatLng(driverCrntLat,driverCrntLng);

        // The first fix has no earlier one, so the location is compared with itself.
        if(null!=currentRouteLocation)
            previousRouteLocation = currentRouteLocation;
        else
            previousRouteLocation = location;



        currentRouteLocation = location;
        // bearingTo gives degrees east of true north from the previous fix to this one; the value
        // is also published through VariableConstants.
        float bearing = previousRouteLocation.bearingTo(currentRouteLocation);
        VariableConstants.driverCurrentBearing = bearing;

        // The marker exists only after addMarkers has run, so earlier fixes update the stored
        // position but not the map.
        if (null!=markerDriverCurLoc) {
            markerDriverCurLoc.setPosition(updatingLatlng);
            // A centred anchor makes the rotation turn the car icon around its middle instead of
            // its bottom edge.
            markerDriverCurLoc.setAnchor(0.5f, 0.5f);
            markerDriverCurLoc.setRotation(bearing);
        }

    }

    @Override
    public void locationFailed(String message) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with onStop, which disconnects, so location updates flow only while the screen is
        // visible.
        if (locationUtilObj != null && !locationUtilObj.isGoogleAPIConnected()) {
            locationUtilObj.connectGoogleApiClient();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        isResume = true;
        // Registered through Utility but removed with unregisterReceiver in onPause.
        if (receiver != null)
            Utility.registerAppReceiver(this, receiver, filter);

        // A freshly accepted job starts counting from the current timeConsumedJobAcpt and clears
        // the flag, so later resumes take the restore branch.
        if(sessionMgr.getIsJobAccepted()){
            timerJobAcpt();
            sessionMgr.setIsJobAccepted(false);
        }else {
            // Restore branch: the saved count plus the wall-clock time spent away, rounded to
            // whole seconds.
            if (sessionMgr.getElapsedTimeJobAcptd() >= 0){
                timeAtActPausedJobAcpt = sessionMgr.getTimeAtActPausedJobAcptd();
                if (!"-1".equals(timeAtActPausedJobAcpt)){
                    long timePaused = Long.parseLong(timeAtActPausedJobAcpt);
                    long timeWhileActPausedJobAcpt = System.currentTimeMillis() - timePaused;
                    Utility.printLog("JobAcceptedAct TIME ELAPSED EQUALS: "+timeWhileActPausedJobAcpt);
                    timeConsumedJobAcpt = sessionMgr.getElapsedTimeJobAcptd();
                    // Example: 90 s saved and a pause of 4,600 ms give 90 + round(4.6) = 95, and
                    // the first tick one second later shows 96.
                    timeConsumedJobAcpt = timeConsumedJobAcpt + Math.round(timeWhileActPausedJobAcpt / 1000.0f);
                }
                else timeConsumedJobAcpt = 0;
            } else timeConsumedJobAcpt = 0;

            // The flag is set again before the new loop, since onPause cleared it and the new loop
            // checks it on every tick.
            runTimerJobAcpt= true;
            timerJobAcpt();
        }


    }


    /********************************************************************************************
     *
     * METHOD NAME:     timerJobAcpt
     * DESCRIPTION:     To start timer
     * PARAMETERS:      null
     * RETURN TYPE:     void
     *
     *********************************************************************************************/

    private void timerJobAcpt() {
        // Each call creates its own handler and loop. runTimerJobAcpt ends it, and so does a newer
        // loop started by a resume.
        final Handler handler = new Handler();
        // Taking a new number here makes any loop still pending from an earlier call fail its
        // check and end.
        final int loop = ++timerJobAcptLoop;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              // onPause saves the pause time and the elapsed seconds that the resume branch reads
              // back, and clears the flag. The next tick, up to a second later, stops the loop and
              // saves them again.
              if (runTimerJobAcpt && loop == timerJobAcptLoop) {
                  timeConsumedJobAcpt = timeConsumedJobAcpt + 1;
                  tvTimerJobAcptd.setText(Utility.getDurationString(timeConsumedJobAcpt));
                  // Each tick posts the next one a second later, so the loop runs only while the
                  // check above passes.
                  handler.postDelayed(this, 1000);
              } else if (loop == timerJobAcptLoop) {
                  sessionMgr.setTimeAtActPausedJobAcptd(String.valueOf(System.currentTimeMillis()));
                  sessionMgr.setElapsedTimeJobAcptd(timeConsumedJobAcpt);
              }
            }
        }, 1000);
    }



    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.rlAbarCancelJobAcpt:
                // Cancelling goes through AbortOrderADAndApi, which gets the booking id, customer
                // name and order time and shows its own confirmation dialog.
                AbortOrderADAndApi abortOrderADAndApi = new AbortOrderADAndApi(this, orderdata.getOrderseqId(), orderdata.getCustomerName(), orderdata.getOrder_datetime());
                abortOrderADAndApi.showAlertDialogCancelApt();
                break;

            case R.id.ivCallJobAcpt:
                // ACTION_DIAL opens the dialer with the number filled in; the intent is kept for
                // the call-permission result.
                dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + orderdata.getPhone()));
                startActivity(dialIntent);
                break;



            case R.id.rlNavGMap:
                startGoogleMap();
                break;

            case R.id.rlNavWaze:
                startWazeMap();
                break;

            case R.id.ivMyLocation:
                // Recenters on the position stored in the session at zoom level 16.
                LatLng latLng = new LatLng(sessionMgr.getDriverCurrentLat(), sessionMgr.getDriverCurrentLng());
                if (googleMap != null) googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
                break;


        }
    }

    // start Google Navigation

    private void startGoogleMap(){
        // Locale.ENGLISH keeps a dot as the decimal separator in %f, which prints six decimals,
        // for example 24.713600.
        String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f", sessionMgr.getDriverCurrentLat(),sessionMgr.getDriverCurrentLng(), orderdata.getStorelat(), orderdata.getStorelng());
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
        // The explicit class name sends the intent straight to the maps app instead of offering a
        // chooser.
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        startActivity(intent);
        overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
    }
    // start Waze Navigation

    private void startWazeMap() {
        try {
            double apntLat = orderdata.getStorelat();
            double apntLong = orderdata.getStorelng();
            // Joining a double onto a string uses Double.toString, which does not depend on
            // locale, so the coordinates keep a dot here too.
            String url = "waze://?ll=" + apntLat + "," + apntLong + "&navigate=yes";
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // When no app handles the waze: scheme, the app's store page opens instead.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
            startActivity(intent);
        }
    }


    @Override
    public void onMapClick(LatLng latLng) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing this makes a pending network check stop at its next run.
        isResume = false;
        if(receiver != null)
            unregisterReceiver(receiver);
        // Clears the flag first, so the next tick of the current loop stops instead of adding
        // another second.
        runTimerJobAcpt = false;
        sessionMgr.setTimeAtActPausedJobAcptd(String.valueOf(System.currentTimeMillis()));
        sessionMgr.setElapsedTimeJobAcptd(timeConsumedJobAcpt);
        // Closes any progress dialog left open, so it does not outlive the paused screen.
        MyProgressDialog.dismissProgressDialog();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnects only when connected; onStart and onWindowFocusChanged connect again later.
        if (locationUtilObj!=null && locationUtilObj.isGoogleAPIConnected()) {
            locationUtilObj.disconnectGoogleApiClient();
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The back key is ignored, so the driver cannot go back to the previous screen with it.
     */
    @Override
    public void onBackPressed() {


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult: "+requestCode);
        Log.d(TAG, "onActivityResult: "+resultCode);

        // Only the location-settings request is handled: cancelling it brings back the app's own
        // GPS dialog, while OK is only logged.
        if (requestCode == LocationUtil.REQUEST_CHECK_SETTINGS) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Log.d(TAG, "onActivityResult: Ok");
                    break;
                case Activity.RESULT_CANCELED:
                    Log.d(TAG, "onActivityResult: Cancelled");
                    if (alertDialogGps != null && !alertDialogGps.isShowing()) {
                        alertDialogGps.show();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
