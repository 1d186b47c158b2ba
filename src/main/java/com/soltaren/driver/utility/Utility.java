package com.soltaren.driver.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.soltaren.driver.R;
import com.soltaren.driver.SplashActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Small helpers shared by the screens and services. Dates are "yyyy-MM-dd HH:mm:ss" strings.
 */
public class Utility {

    private static final String TAG = "Utility";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static void printLog(String msg) {
        Log.d(TAG, msg);
    }

    public static void printLog(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Two decimals with a '.' point, whatever the locale; "0.00" for an empty or unreadable price.
     */
    public static String getFormattedPrice(String price) {
        try {
            // Locale.US keeps the '.' point: "7" gives "7.00", "3.5" gives "3.50". A null price
            // also lands in the catch.
            return String.format(Locale.US, "%.2f", Double.parseDouble(price));
        } catch (Exception e) {
            return "0.00";
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // null when there is no active network; connected does not prove the server is reachable.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String getCurrentGmtTime() {
        // A new format on every call, since SimpleDateFormat keeps state while it works; Locale.US
        // keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        // The other date helpers parse in the device zone and format in that same zone, so a GMT
        // string keeps its GMT digits.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    /**
     * True when none of the app's activities is on screen.
     */
    public static boolean isApplicationSentToBackground(Context context) {
        return !ApplicationController.isInForeground();
    }

    /**
     * An invalid or expired session logs the driver out to the login screen; any other error is
     * shown in a dialog whose OK closes the activity when finishActivity is true.
     */
    public static void apiErrorResponseHandler(Activity activity, int errNum, String errMsg, boolean finishActivity) {
        if (errNum == VariableConstants.ERR_NUM_SESSION_EXPIRED) {
            Toast.makeText(activity, R.string.sessionExpiredmsg, Toast.LENGTH_LONG).show();
            logOut(activity);
        } else {
            MyAlertDialogs.adNotificationAlert(activity, activity.getString(R.string.oops), errMsg, finishActivity);
        }
    }

    /**
     * Stops PubNub and MyService, forgets the session and returns to the login screen.
     */
    public static void logOut(Activity activity) {
        MyPubnub.getInstance(activity).stopPubnub();
        activity.stopService(ApplicationController.getMyServiceIntent());
        // Clears every value, including the language and device id, not only the session.
        new SessionManager(activity).clearSharedPrefs();
        Intent intent = new Intent(activity, SplashActivity.class);
        // CLEAR_TASK with NEW_TASK drops every activity, so Back can't return to a logged-in
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showToastForError(Context context) {
        Toast.makeText(context, R.string.smthWentWrong, Toast.LENGTH_SHORT).show();
    }

    /**
     * Seconds as HH:MM:SS.
     */
    public static String getDurationString(int seconds) {
        // 3725 gives "01:02:05"; hours run past 24, so 90000 gives "25:00:00", and -5 gives
        // "00:00:-5".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /**
     * Registers a receiver of the app's own broadcasts. From Android 13 on it is not exported, so
     * other apps can't send to it.
     */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // Before Android 13 a receiver registered this way is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(receiver, filter);
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts; network location alone gives false.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static String getDeviceId(Context context) {
        // From Android 8 ANDROID_ID differs per app signing key and user, and a factory reset
        // changes it.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Forgets the values kept for the booking that has just ended.
     */
    public static void clearLastBookingDtls(SessionManager sessionMgr) {
        // These "" and -1 values equal the getters' defaults, so a cleared booking reads the same
        // as one never stored.
        sessionMgr.setLastBookingId("");
        sessionMgr.setLastBookingIDChannel("");
        sessionMgr.setOrderIdChannel("");
        sessionMgr.setDriverStatusOnBooking("");
        sessionMgr.setJobAcceptedTime("");
        sessionMgr.setIsJobAccepted(false);
        sessionMgr.setIsOrderStarted(false);
        sessionMgr.setIsArvdAtShop(false);
        sessionMgr.setIsOrdrPickd(false);
        sessionMgr.setIsSignatureTaken(false);
        sessionMgr.setElapsedTimeJobAcptd(-1);
        sessionMgr.setElapsedTimeShopToDeliver(-1);
        sessionMgr.setTimeAtActPausedJobAcptd("-1");
        sessionMgr.setTimeAtActPausedArvdAtShop("-1");
        sessionMgr.setTimeAtActPausedOrdrPickd("-1");
    }

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // From Android 8 this lists only the calling app's own services, which is enough to find
        // its own.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * "2017-05-04 18:30:00" gives "04 May 2017, 06:30 PM"; an unreadable date is returned as it is.
     */
    public static String convertDateTo12HourFormat(String date) {
        try {
            // Parsed and formatted in the same device zone, so the clock digits are not shifted.
            Date parsed = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
            return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(parsed);
        } catch (Exception e) {
            return date;
        }
    }

    /**
     * The time from start to end as HH:MM:SS; "" when either date is unreadable.
     */
    public static String calculateTimeDifference(String start, String end) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            // An end before start gives a negative count, and the time shows with minus signs.
            long millis = format.parse(end.trim()).getTime() - format.parse(start.trim()).getTime();
            // Partial seconds are dropped by the division.
            return getDurationString((int) (millis / 1000));
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean validateEmail(String email) {
        // email must not be null; the matcher throws on null.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Switches the app to the language and recreates the activity, so its texts and layout
     * direction follow.
     */
    public static void setLocale(String lang, Context context) {
        // Set on both the application context and the given one, so either one's resources resolve
        // the new language.
        SplashActivity.setLocale(lang, context.getApplicationContext());
        SplashActivity.setLocale(lang, context);
        if (context instanceof Activity) {
            ((Activity) context).recreate();
        }
    }

    /**
     * The last known position {lat, lng} from GPS or the network; {0, 0} when there is none.
     */
    public static double[] getLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS is tried first, then the network; a last known position can be old.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    return new double[]{location.getLatitude(), location.getLongitude()};
                }
            } catch (SecurityException e) {
                printLog(TAG, "getLocation: " + e);
            }
        }
        // {0, 0} is also a real place, and matches SessionManager's "0" default for an unknown
        // position.
        return new double[]{0, 0};
    }

    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        // Neither stream is closed here; the caller owns both.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
    }
}
