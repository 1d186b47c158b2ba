/*
 * Plays a bundled splash video, then either opens the home screen for a driver who is already
 * logged in or reveals a login card with sign-up and forgot-password actions. Before wiring the
 * views, onCreate applies the saved language, asks for runtime permissions, checks Google Play
 * Services and caches an FCM push token in SessionManager. A login click runs validateValues, then
 * isValuesFetched, then loginRequest, whose success callback hands the body to
 * loginResponseHandler; that handler fills the session and opens MainActivity. deviceId is set
 * only once the permission check passes, so login stays blocked until then. The forgot-password
 * dialog validates an email, posts it and shows the server's message.
 */
package com.soltaren.driver;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.soltaren.driver.home.MainActivity;
import com.soltaren.driver.pojo.LoginResponse;
import com.soltaren.driver.utility.MyAlertDialogs;
import com.soltaren.driver.utility.MyImageDownloader;
import com.soltaren.driver.utility.MyImageHandler;
import com.soltaren.driver.utility.MyProgressDialog;
import com.soltaren.driver.utility.OkHttp3Connection;
import com.soltaren.driver.utility.PermissionsChecker;
import com.soltaren.driver.utility.ServiceUrls;
import com.soltaren.driver.utility.SessionManager;
import com.soltaren.driver.utility.Utility;
import com.soltaren.driver.utility.VariableConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code handed to the Play Services resolution dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Loaded in initializeViews: fade_open_fast fades the video in, and on completion fade_close
     * fades the video out while fade_open reveals the logo and login card.
     */
    Animation bottom_to_top, fade_open, fade_open_fast, fade_close;
    private ImageView ivSplashLogo;
    private Button btnLogin;
    private Button btnsignup;
    /**
     * Trimmed credentials captured on each login click; validateValues, loginRequest and
     * loginResponseHandler read these fields rather than the EditTexts.
     */
    private String email, password;
    private TextView forgot_password;
    private EditText etEmail, etPassword;
    /**
     * Rebuilt by aDForgotPswd on every forgot-password click; both of its buttons dismiss it.
     */
    private Dialog ad_ForgotPassword;
    private Typeface openSansRegular;
    private Context context;
    private CardView cvLogin;
    private TextInputLayout tilEmail_splashAct;
    private SessionManager sessionMgr;
    private VideoView videoViewSplash;
    protected int _splashTime = 1000;
    protected boolean _active = true;
    /**
     * Snapshot of the session's push token, refreshed at the start of every onClick so that
     * sign-up and isValuesFetched see the latest stored value.
     */
    private String regId;
    private MyAlertDialogs myAlertDialogs;
    private String SENDER_ID = "YOUR_SENDER_ID";
    /**
     * Set from regId in isValuesFetched once a non-empty token is confirmed.
     */
    private String pushToken = "";

    /**
     * Filled by Utility.getDeviceId only after the permission check passes; while it is null or
     * empty, isValuesFetched returns false and no login request is sent.
     */
    private String deviceId;
    private RelativeLayout rlLogginRipple;
    /**
     * The permissions requested together under PERMISSION_CODE_DEVICE_ID, kept so
     * onPermissionDenied can ask for the same set again; it is built only on API 23 and above.
     */
    private ArrayList<PermissionsChecker.MyPermissionConstants> myPermissionConstantsArrayList;
    /**
     * Code used in requesting runtime permissions.
     */
    private final int PERMISSION_CODE_DEVICE_ID = 12345;
    /**
     * Set when any permission in the latest result is denied, and cleared before a re-request so
     * the next result starts fresh.
     */
    private boolean isDeniedRTPs = false;
    /**
     * Holds shouldShowRequestPermissionRationale for the last denied permission in the result loop
     * and decides between asking again and sending the user to settings.
     */
    private boolean showRationaleRTPs = false;

    /**
     * Starts at 0,0 and is replaced by Utility.getLocation in isValuesFetched just before the
     * values go into the login body.
     */
    private double[] latLng = new double[2];


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first because setLocale and initializeViews both read the saved language from
        // it.
        sessionMgr = new SessionManager(this);

        // The locale must be applied before setContentView so the inflated layout picks up strings
        // for the selected language.
        setLocale(sessionMgr.getSelectedLanguage(), this);

        setContentView(R.layout.activity_splash);

        myAlertDialogs = MyAlertDialogs.getInstance();

        // Runs early so that deviceId is already set when the device is below API 23 or the
        // permissions were granted earlier.
        checkAndRequestPermissions();

        checkPlayServices();
        // Shared flag in VariableConstants marking the app as running.
        VariableConstants.IS_APP_LIVE = true;
        openSansRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
        initializeViews();
        // Runs after the views are built; it calls checkPlayServices again, so the availability
        // check happens twice during onCreate.
        getRegistrationId();

    }

    /**
     * Fetches an FCM token only when Play Services are available and either no token is stored
     * (empty string) or the session says a new token was generated; the flag is cleared afterwards
     * so later launches reuse the stored token.
     */
    private void getRegistrationId() {

        if (checkPlayServices()) {

            if (sessionMgr.getRegId().equals("") || sessionMgr.getIsNewFCMTokenGenerated()) {
                String refreshedToken = FirebaseInstanceId.getInstance().getToken();
                sessionMgr.setRegId(refreshedToken);
                sessionMgr.setIsNewFCMTokenGenerated(false);
            }
        }
    }

    /**
     * On API 23 and above it requests phone state, storage read and write, and fine and coarse
     * location in one batch; the device ID is read immediately only when
     * PermissionsChecker.checkPermission returns true, otherwise deviceId stays unset until
     * onPermissionDenied finds no denial.
     */
    private void checkAndRequestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            myPermissionConstantsArrayList = new ArrayList<>();


            myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_READ_PHONE_STATE);
            myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_READ_EXTERNAL_STORAGE);
            myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_WRITE_EXTERNAL_STORAGE);
            myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_ACCESS_FINE_LOCATION);
            myPermissionConstantsArrayList.add(PermissionsChecker.MyPermissionConstants.PERMISSION_ACCESS_COARSE_LOCATION);

            if (PermissionsChecker.checkPermission(this, myPermissionConstantsArrayList, PERMISSION_CODE_DEVICE_ID)) {
                deviceId = Utility.getDeviceId(this);
            }
        } else {
            // Below API 23 permissions are granted at install time, so the device ID is read
            // directly.
            Log.d("", "checkAndRequestPermissions: called");
            deviceId = Utility.getDeviceId(this);
        }
    }

    /**
     * Walks each permission/result pair from the batch; an empty grantResults array leaves the
     * state untouched and skips onPermissionDenied, and other request codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_CODE_DEVICE_ID) {
            // Received result for request
            if (grantResults.length > 0) {
                // If the result array is not empty
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        isDeniedRTPs = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Overwritten for each denied permission, so the last denied entry
                            // decides: if storage is denied with a rationale but location is
                            // denied permanently, the flag ends false and the settings dialog is
                            // shown.
                            showRationaleRTPs = shouldShowRequestPermissionRationale(permission);
                        }
                    }
                }
                // Called even when nothing was denied; in that case it reads the device ID.
                onPermissionDenied();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Three outcomes: a permanent denial shows the settings dialog, a denial that still allows a
     * rationale asks for the whole set again, and no denial reads the device ID.
     */
    private void onPermissionDenied() {
        // If permission[s] are not accepted
        if (isDeniedRTPs) {
            if (!showRationaleRTPs) {
                // If "Never Ask Again" is checked for permissions or device policy restricts it
                // Show dialog and redirect user to application settings to manually enable permissions

                PermissionsChecker.aDialogOnPermissionDenied(this);
            } else {
                //check permission again
                isDeniedRTPs = false;
                // Asks again with the same list and code, so the result comes back through
                // onRequestPermissionsResult.
                PermissionsChecker.checkPermission(this, myPermissionConstantsArrayList, PERMISSION_CODE_DEVICE_ID);
            }
        } else {
            deviceId = Utility.getDeviceId(this);
        }
    }

    private void initializeViews() {

        // For Arabic the window is mirrored right-to-left; setLayoutDirection exists only from API
        // 17.
        if (sessionMgr.getSelectedLanguage().equals("ar")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        videoViewSplash = (VideoView) findViewById(R.id.videoViewSplash);
        ivSplashLogo = (ImageView) findViewById(R.id.ivSplashLogo);
        tilEmail_splashAct = (TextInputLayout) findViewById(R.id.tilEmail_splashAct);

        etEmail = (EditText) findViewById(R.id.etEmail_splashAct);
        etEmail.setTypeface(openSansRegular);
        etPassword = (EditText) findViewById(R.id.etPassword_splashAct);
        etPassword.setTypeface(openSansRegular);

        forgot_password = (TextView) findViewById(R.id.tvForgotPswd_splashAct);
        forgot_password.setOnClickListener(this);
        forgot_password.setTypeface(openSansRegular);

        btnsignup = (Button) findViewById(R.id.btnSignup_splashAct);
        btnsignup.setOnClickListener(this);
        btnsignup.setTypeface(openSansRegular);

        btnLogin = (Button) findViewById(R.id.btnLogin_splashAct);
        btnLogin.setOnClickListener(this);
        btnLogin.setTypeface(openSansRegular);

        context = getApplicationContext();

        cvLogin = (CardView) findViewById(R.id.cvLogin);

        etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        Log.d("Rtl", "initializeViews: 1");
        bottom_to_top = AnimationUtils.loadAnimation(this, R.anim.bottom_to_top);
        fade_open = AnimationUtils.loadAnimation(this, R.anim.fade_open);
        fade_open_fast = AnimationUtils.loadAnimation(this, R.anim.fade_open_fast);
        fade_close = AnimationUtils.loadAnimation(this, R.anim.fade_close);

        // The login card and logo stay hidden until the video ends, so a driver who is already
        // logged in never sees them.
        cvLogin.setVisibility(View.GONE);
        ivSplashLogo.setVisibility(View.GONE);
        videoViewSplash.startAnimation(fade_open_fast);

        // An android.resource URI built from the package name and raw resource id, the form
        // VideoView accepts for media bundled in the APK.
        Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.splash_screen_animation);

        videoViewSplash.setVideoURI(video);
        videoViewSplash.start();
        if (ad_ForgotPassword != null && ad_ForgotPassword.isShowing()) {
            ad_ForgotPassword.dismiss();
        }

        // Routing happens only when the video finishes: a logged-in driver goes to MainActivity,
        // anyone else gets the login card faded in over the fading video.
        videoViewSplash.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d("mura", "onCompletion: video completed");
                if (sessionMgr.getIsDriverLoggedIn()) {
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(intent);
                    // finish removes the splash from the back stack; overridePendingTransition
                    // must follow startActivity or finish to replace the default transition.
                    finish();
                    overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                } else {
                    videoViewSplash.startAnimation(fade_close);
                    cvLogin.startAnimation(fade_open);
                    ivSplashLogo.startAnimation(fade_open);
                    ivSplashLogo.setVisibility(View.VISIBLE);
                    cvLogin.setVisibility(View.VISIBLE);
                }

            }
        });


    }

    /**
     * Builds a Locale from the language code and updates the resources configuration in place; any
     * failure is only logged, so the current locale stays. It is static, so any Context can use
     * it.
     */
    public static void setLocale(String lang, Context context) {

        try {
            Locale myLocale = new Locale(lang);
            Resources res = context.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = myLocale;
            res.updateConfiguration(conf, dm);
        } catch (Exception e) {
            Utility.printLog("select_language inside Exception" + e.toString());
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    public boolean checkPlayServices() {
        // If Play Services are missing or outdated and the user can fix it, a resolution dialog is
        // shown; otherwise the activity finishes. Both failure cases return false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        boolean isGooglePlayServicesAvailable = true;
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();

            } else {

                finish();
            }
            isGooglePlayServicesAvailable = false;

        }
        return isGooglePlayServicesAvailable;
    }

    /**
     * Returns the installed versionCode; the app's own package is always found, so
     * NameNotFoundException is rethrown as an unchecked exception.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Checks permissions again when the user returns, for example from app settings after
        // granting them, so deviceId can be filled without a relaunch.
        checkAndRequestPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View view) {

        // Refreshed on every click because the token may arrive after onCreate.
        regId = sessionMgr.getRegId();
        Log.d("REgistrationId", "getRegistrationId: " + sessionMgr.getRegId());

        switch (view.getId()) {

            case R.id.tvForgotPswd_splashAct:
                if (Utility.isNetworkAvailable(this)) {
                    aDForgotPswd();
                } else {
                    myAlertDialogs.adNotificationAlert(this, getResources().getString(R.string.oops),
                            getResources().getString(R.string.noNetwork), false);
                }
                break;


            case R.id.btnLogin_splashAct:

                // Hides the keyboard first, then reads trimmed input so leading or trailing spaces
                // never reach validation.
                Utility.hideSoftKeyboard(this);
                email = etEmail.getText().toString().trim();
                password = etPassword.getText().toString().trim();

                // Network first, then format, then device, push and location values; the request
                // is sent only when all three pass.
                if (Utility.isNetworkAvailable(this)) {
                    if (validateValues()) {
                        if (isValuesFetched()) {
                            loginRequest();
                        } else {
                            Utility.printLog("SplashAct Values not fetched: ");
                        }
                    } else {
                        Utility.printLog("SplashAct Values not fetched: ");
                    }
                } else {
                    myAlertDialogs.adNotificationAlert(this, getResources().getString(R.string.oops),
                            getResources().getString(R.string.noNetwork), false);
                }
                break;

            case R.id.btnSignup_splashAct:
                if (Utility.isNetworkAvailable(this)) {
                    // Sign-up opens only when a push token exists, passed as the "push_Token"
                    // extra; with no token the click does nothing.
                    if (regId != null && !"".equals(regId)) {
                        Intent registrationIntent = new Intent(this, RegisterActivity.class);
                        registrationIntent.putExtra("push_Token", regId);
                        startActivity(registrationIntent);
                        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                    }
                } else {
                    myAlertDialogs.adNotificationAlert(this, getResources().getString(R.string.oops),
                            getResources().getString(R.string.noNetwork), false);
                }
                break;
        }
    }

    /**
     * Touches not taken by a child view hide the keyboard; returning true marks the event as
     * consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Utility.hideSoftKeyboard(this);
        return true;
    }

    /**
     * Stores the device ID, requires a push token, then refreshes location; for example {12.97,
     * 77.59} stores both coordinates, while {0, 0} leaves the session's previous values but the
     * request still sends 0 and 0.
     */
    private boolean isValuesFetched() {

        if (deviceId != null && !"".equals(deviceId)) {
            sessionMgr.setDeviceId(deviceId);
            Log.d("Splashi", "SplashAct isValuesFetched DeviceId: " + sessionMgr.getDeviceId());
            Log.d("Splashi", "SplashAct isValuesFetched DeviceId: " + deviceId);
        } else {
            return false;
        }

        if (regId != null && !"".equals(regId)) {
            pushToken = regId;
        } else {
            checkPlayServices();
            // Without a token it re-runs the Play Services check and shows a toast, and login
            // stops here.
            Toast.makeText(this, R.string.NoRegIdMsg, Toast.LENGTH_LONG).show();
            return false;
        }


        // Logs the value held before the refresh below, which is 0 on the first attempt.
        Utility.printLog("SplashAct Latitude: " + latLng[0]);
        latLng = Utility.getLocation(this);

        if (latLng[0] != 0) {
            sessionMgr.setDriverCurrentLat(String.valueOf(latLng[0]));
        }
        if (latLng[1] != 0) {
            sessionMgr.setDriverCurrentLng(String.valueOf(latLng[1]));
        }

        return true;
    }

    /**
     * Validates the editText fields
     *
     * @return boolean - Returns true if email and password are in proper format,
     * and are not null, false otherwise.
     */
    private boolean validateValues() {

        boolean isValidText = false;
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;

        if (!(email.length() > 0)) {
            Toast.makeText(this, R.string.validate_email, Toast.LENGTH_SHORT).show();
        } else if (!emailPattern.matcher(email).matches()) {
            Toast.makeText(this, R.string.validate_invalidemail, Toast.LENGTH_SHORT).show();
        } else if (!(password.length() > 0)) {
            Toast.makeText(this, R.string.validate_password, Toast.LENGTH_SHORT).show();
        } else {
            isValidText = true;
        }
        return isValidText;
    }

    /**
     * Checks the network again because it can be called apart from the click handler; the progress
     * dialog shown here is dismissed in both callbacks.
     */
    private void loginRequest() {

        if (Utility.isNetworkAvailable(this)) {
            MyProgressDialog.showProgressDialog(this, getString(R.string.loginmessage));
            // The current GMT time string is sent as LastOnline.
            String currentDate = Utility.getCurrentGmtTime();

            sessionMgr.setDeviceId(deviceId);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Email", email);
                jsonObject.put("Password", password);
                jsonObject.put("DeviceType", "2");
                jsonObject.put("DeviceId", deviceId);
                // The token is read from the session, not from pushToken; both hold the same value
                // after isValuesFetched.
                jsonObject.put("DeviceToken", sessionMgr.getRegId());
                jsonObject.put("Os", String.valueOf(Build.VERSION.SDK_INT));
                jsonObject.put("AppVersion", "1.0");

                jsonObject.put("latitude", latLng[0]);
                jsonObject.put("longitude", latLng[1]);
                jsonObject.put("LastOnline", currentDate);

                jsonObject.put("DeviceMake", Utility.getDeviceName());
                jsonObject.put("DeviceModel", Utility.getDeviceModel());

                Log.d("mura", "loginRequest: " + email);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            OkHttp3Connection.doOkHttp3Connection(ServiceUrls.LOGIN_URL, "",
                    OkHttp3Connection.Request_type.POST, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
                        @Override
                        public void onSuccess(String result) {
                            Log.d("mura", "onSucess: loginREsponce received");
                            MyProgressDialog.dismissProgressDialog();
                            loginResponseHandler(result);

                        }

                        @Override
                        public void onError(String error) {
                            MyProgressDialog.dismissProgressDialog();
                            Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                            Utility.printLog("mura", "onFailure LoginREsponse" + error);
                        }
                    });

        } else {
            myAlertDialogs.adNotificationAlert(this, getResources().getString(R.string.oops),
                    getResources().getString(R.string.noNetwork), false);
        }
    }

    /**
     * Parses the body with Gson: errFlag 0 is success, 1 shows the server's errMsg, and any other
     * value shows a generic error. Malformed JSON or a non-numeric flag is caught and handled the
     * same generic way, and an empty body only dismisses the dialog and logs.
     */
    private void loginResponseHandler(String rcvdJsonResponse) {
        Utility.printLog("SplashAct loginResponseHandler rcvdJsonResponse received");

        if (rcvdJsonResponse != null && !"".equals(rcvdJsonResponse)) {
            try {

                Gson gson = new Gson();
                LoginResponse loginResponse = gson.fromJson(rcvdJsonResponse, LoginResponse.class);
                // The parsed value is discarded, but a non-numeric errNum still throws and ends in
                // the catch block.
                Integer.parseInt(loginResponse.getErrNum());
                int errFlag = Integer.parseInt(loginResponse.getErrFlag());
                String errMsg = loginResponse.getErrMsg();

                if (loginResponse != null) {
                    if (errFlag == 0) {

                        sessionMgr.setDriverEmailId(email);
                        sessionMgr.setSessionToken(loginResponse.getSessiontoken());
                        sessionMgr.setDriverId(loginResponse.getDriverId());
                        sessionMgr.setDriverFirstName(loginResponse.getDriverName());
                        sessionMgr.setDriverPhoneNo(loginResponse.getPhone());
                        // Both keys arrive Base64-encoded; they are decoded with NO_WRAP and
                        // stored as strings built with the platform's default charset.
                        sessionMgr.setPubnubPublishKey(new String(Base64.decode(loginResponse.getPubnubPublishKey(),
                                Base64.NO_WRAP)));
                        sessionMgr.setPubnubSubscribeKey(new String(Base64.decode(loginResponse.getPubnubSubscribeKey(),
                                Base64.NO_WRAP)));
                        sessionMgr.setPresenceChannel(loginResponse.getPresenceChn());
                        sessionMgr.setServerChannel(loginResponse.getServerChannel());
                        sessionMgr.setChatChannel(loginResponse.getChatChannel());
                        sessionMgr.setDriverProfilePicUrl(loginResponse.getProfilePic());
                        sessionMgr.setLocationUpdateTime(loginResponse.getTimer());
                        Log.i("SplashAct", "ProfilePic url: " + sessionMgr.getDriverProfilePicUrl());

                        //Saving ProfilePic in the album storage directory

                        if (!"".equals(loginResponse.getProfilePic()) && loginResponse.getProfilePic() != null) {
                            MyImageHandler myImageHandler = MyImageHandler.getInstance();
                            // The download starts only if this directory exists; the stored path
                            // is built from the directory and the fixed file name, not from the
                            // download's result.
                            File directory = myImageHandler.getAlbumStorageDir(this, "Soltaren/Media/Images/ProfilePictures", true);
                            if (directory.exists()) {
                                MyImageDownloader myImageDownloader = MyImageDownloader.getInstance();
                                myImageDownloader.downloadImage(directory.getPath(), "ProfilePic.jpg", loginResponse.getProfilePic(), null);
                                String profilePicPath = directory.getPath() + "/ProfilePic.jpg";
                                sessionMgr.setDriverProfilePicPath(profilePicPath);
                            }
                        }

                        // The logged-in flag is set after every other session field, so the next
                        // splash completion goes straight to MainActivity.
                        sessionMgr.setIsDriverLoggedIn(true);
                        MyProgressDialog.dismissProgressDialog();
                        Intent intent = new Intent(this, MainActivity.class);
                        startActivity(intent);
                        this.finish();
                        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                    } else if (errFlag == 1) {
                        MyProgressDialog.dismissProgressDialog();
                        Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        MyProgressDialog.dismissProgressDialog();
                        Utility.showToastForError(this);
                        Utility.printLog("SplashAct loginResponseHandler loginResponse == null");
                    }
                }
            } catch (Exception e) {
                MyProgressDialog.dismissProgressDialog();
                Utility.showToastForError(this);
                Utility.printLog("SplashAct loginResponseHandler exception : " + e);
            }
        } else {
            MyProgressDialog.dismissProgressDialog();
            Utility.printLog("SplashAct loginResponseHandler rcvdJsonResponse == null or empty");
        }
    }

    /**
     * Builds an untitled dialog whose submit button applies the same two email checks as login;
     * valid input starts the request and closes the dialog, and Cancel only closes it.
     */
    private void aDForgotPswd() {
        ad_ForgotPassword = new Dialog(this);
        ad_ForgotPassword.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ad_ForgotPassword.setContentView(R.layout.alert_dialog_forgot_pswd);

        TextView tvForgotPswdTitle = (TextView) ad_ForgotPassword.findViewById(R.id.tvForgotPswdTitle);
        tvForgotPswdTitle.setTypeface(openSansRegular);
        TextView tvForgotPswdMsg = (TextView) ad_ForgotPassword.findViewById(R.id.tvForgotPswdMsg);
        tvForgotPswdMsg.setTypeface(openSansRegular);
        final EditText etEmailForgotPswd = (EditText) ad_ForgotPassword.findViewById(R.id.etEmailForgotPswd);
        final TextView tvSubmit = (TextView) ad_ForgotPassword.findViewById(R.id.tvSubmit);
        tvSubmit.setTypeface(openSansRegular);
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String emailForgotPswd = etEmailForgotPswd.getText().toString().trim();
                Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                if (!(emailForgotPswd.length() > 0)) {
                    Toast.makeText(SplashActivity.this, R.string.validate_email, Toast.LENGTH_SHORT).show();
                } else if (!emailPattern.matcher(emailForgotPswd).matches()) {
                    Toast.makeText(SplashActivity.this, R.string.validate_invalidemail, Toast.LENGTH_SHORT).show();
                } else {
                    forgotPswdRequest(emailForgotPswd);
                    // Closed after the request starts; the progress dialog from forgotPswdRequest
                    // belongs to the activity, not to this dialog.
                    ad_ForgotPassword.dismiss();
                }

            }
        });

        TextView tvCancel = (TextView) ad_ForgotPassword.findViewById(R.id.tvCancel);
        tvCancel.setTypeface(openSansRegular);
        (ad_ForgotPassword.findViewById(R.id.tvCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad_ForgotPassword.dismiss();
            }
        });
        ad_ForgotPassword.show();
    }

    /**
     * Posts {"Email": emailId} to the forgot-password URL; both callbacks dismiss the progress
     * dialog, and on error the error string is shown as a toast.
     */
    private void forgotPswdRequest(String emailId) {

        if (Utility.isNetworkAvailable(this)) {
            MyProgressDialog.showProgressDialog(this, getString(R.string.loading));
            final JSONObject jsonObject = new JSONObject();
            try {

                jsonObject.put("Email", emailId);
                Log.d("mura", "forgetRequest: " + jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            OkHttp3Connection.doOkHttp3Connection(ServiceUrls.FORGOT_PASSWORD_URL, "",
                    OkHttp3Connection.Request_type.POST, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
                        @Override
                        public void onSuccess(String result) {
                            Log.d("mura", "onSucess: forgetREsponce " + result);
                            MyProgressDialog.dismissProgressDialog();
                            forgotPswdResponseHandler(result);

                        }

                        @Override
                        public void onError(String error) {
                            MyProgressDialog.dismissProgressDialog();
                            Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                            Utility.printLog("mura", "onFailure LoginREsponse" + error);
                        }
                    });

        } else {
            myAlertDialogs.adNotificationAlert(this, getResources().getString(R.string.oops),
                    getResources().getString(R.string.noNetwork), false);
        }

    }

    /**
     * Shows the server's errMsg in a simple message dialog whatever errNum says; errNum's value is
     * discarded, but a missing key still throws and leads to the generic error toast.
     */
    private void forgotPswdResponseHandler(String rcvdJsonResponse) {

        MyProgressDialog.dismissProgressDialog();
        if (rcvdJsonResponse != null && !"".equals(rcvdJsonResponse)) {

            try {
                JSONObject jsnResponse = new JSONObject(rcvdJsonResponse);

                jsnResponse.getString("errNum");

                String errorMsg = jsnResponse.getString("errMsg");

                myAlertDialogs.adSimpleMsg(this, errorMsg);

            } catch (Exception e) {
                Utility.showToastForError(this);
                e.printStackTrace();
            }

        } else {
            Utility.printLog("SplashAct forgotPswdRequest rcvdJsonResponse == null or empty");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
