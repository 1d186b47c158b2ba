/*
 * Hosts the logged-in screens: a drawer list whose position picks the fragment shown in the
 * container, with the last entry logging out instead. As the LocationNotifier of its own
 * LocationUtil, it receives each fix, saves it in the session as latitude and longitude strings,
 * and passes it to the home fragment's listener set through the static setter. The first fix,
 * tracked by the shared VariableConstants.IS_LOCATION_FIND flag, also fires the first-time
 * listener. The location client connects in onStart and disconnects in onStop, so updates are
 * requested while the activity is started and removed when it stops.
 */
package com.soltaren.driver.home;

import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.soltaren.driver.R;
import com.soltaren.driver.adapters.MainActDrawerAdapter;
import com.soltaren.driver.utility.LocationNotifier;
import com.soltaren.driver.utility.LocationUtil;
import com.soltaren.driver.utility.MyAlertDialogs;
import com.soltaren.driver.utility.MyProgressDialog;
import com.soltaren.driver.utility.OkHttp3Connection;
import com.soltaren.driver.utility.ServiceUrls;
import com.soltaren.driver.utility.SessionManager;
import com.soltaren.driver.utility.Utility;
import com.soltaren.driver.utility.VariableConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h>MainActivity</h>
 * <p>
 * Hosts the screens after login behind a navigation drawer, and keeps the driver's location
 * for the home map.
 * </p>
 */
public class MainActivity extends AppCompatActivity implements LocationNotifier {

    private static final String TAG = "MainActivity";
    /**
     * Static, so the home fragment can register without a reference to this activity; it stays set
     * until replaced, and each fix is passed on only while it is non-null.
     */
    private static HomeFragment.HomeFragmentLocationUpdates homeFragmentLocationUpdates;
    /**
     * Told once, on the fix that finds IS_LOCATION_FIND still false; set by the screen that waits
     * for a first location.
     */
    private LocationNotifierFirstTime locationNotifierFirstTime;
    private DrawerLayout drawerLayout;
    private ListView lvDrawer;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Kept so selectDrawerItem can title the screen by the same position the list reports.
     */
    private String[] drawerTitles;
    private SessionManager sessionMgr;
    private LocationUtil locationUtilObj;

    public static void setHomeFragmentLocationUpdates(HomeFragment.HomeFragmentLocationUpdates locationUpdates) {
        homeFragmentLocationUpdates = locationUpdates;
    }

    public void setLocationNotifierFirstTime(LocationNotifierFirstTime locationNotifierFirstTime) {
        this.locationNotifierFirstTime = locationNotifierFirstTime;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sessionMgr = new SessionManager(this);
        // The Arabic choice flips the layout, as on the splash and sign-up screens
        if (sessionMgr.getSelectedLanguage().equals("ar") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        // Passes itself as notifier, so fixes land in locationUpdates below; the client is not
        // connected until onStart.
        locationUtilObj = new LocationUtil(this, this);

        // Titles and icons are parallel arrays: index i of each describes drawer row i, and
        // selectDrawerItem maps the same indexes to screens, so a row added here needs a matching
        // case there too.
        drawerTitles = new String[]{getString(R.string.home), getString(R.string.myBookings),
                getString(R.string.profile), getString(R.string.language), getString(R.string.about),
                getString(R.string.logout)};
        int[] drawerIcons = {R.drawable.ic_drawer_home, R.drawable.ic_drawer_bookings,
                R.drawable.ic_drawer_profile, R.drawable.ic_drawer_language, R.drawable.ic_drawer_about,
                R.drawable.ic_drawer_logout};

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        lvDrawer = (ListView) findViewById(R.id.lvDrawer);
        lvDrawer.setAdapter(new MainActDrawerAdapter(this, drawerTitles, drawerIcons));
        lvDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer closes first on every tap, Logout included, so it slides away before
                // the new screen or the logout request starts.
                drawerLayout.closeDrawer(lvDrawer);
                selectDrawerItem(position);
            }
        });

        // The toggle turns the up button into the drawer icon; onPostCreate syncs its icon and
        // onOptionsItemSelected passes taps to it.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After a recreation (e.g. a language change) the fragment manager restores the open screen
        if (savedInstanceState == null) {
            selectDrawerItem(0);
        }
    }

    /**
     * Positions 0 to 4 swap in a screen and set its title; any other position, 5 (Logout) among
     * them, starts logout and leaves the current screen and title as they are. For example,
     * position 2 puts a new ProfileFragment in flContainer and titles it with drawerTitles[2].
     */
    private void selectDrawerItem(int position) {
        Fragment fragment;
        switch (position) {
            case 0:
                fragment = new HomeFragment();
                break;
            case 1:
                fragment = new MyBookingsFragment();
                break;
            case 2:
                fragment = new ProfileFragment();
                break;
            case 3:
                fragment = new LanguageSelection();
                break;
            case 4:
                fragment = new AboutFragment();
                break;
            default:
                logout();
                return;
        }
        // replace drops whichever fragment is in the container, so each tap builds a fresh screen,
        // even when the same row is tapped twice.
        getSupportFragmentManager().beginTransaction().replace(R.id.flContainer, fragment).commit();
        setTitle(drawerTitles[position]);
    }

    /**
     * Without a network only an alert is shown. Otherwise posts the device id with the session
     * token and hands the reply to logoutHandler; on error the dialog is dismissed, the error text
     * is toasted, and the session stays as it was.
     */
    private void logout() {
        if (Utility.isNetworkAvailable(this)) {
            MyProgressDialog.showProgressDialog(this, getString(R.string.pleaseWait));
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("DeviceId", sessionMgr.getDeviceId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            OkHttp3Connection.doOkHttp3Connection(ServiceUrls.LOG_OUT_URL, sessionMgr.getSessionToken(),
                    OkHttp3Connection.Request_type.POST, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
                        @Override
                        public void onSuccess(String result) {
                            Log.d(TAG, "onSuccess: logout " + result);
                            // The progress dialog is dismissed on both paths before any result or
                            // error is shown.
                            MyProgressDialog.dismissProgressDialog();
                            logoutHandler(result);
                        }

                        @Override
                        public void onError(String error) {
                            MyProgressDialog.dismissProgressDialog();
                            Toast.makeText(MainActivity.this, error, Toast.LENGTH_SHORT).show();
                            Utility.printLog(TAG, "onFailure logout " + error);
                        }
                    });
        } else {
            MyAlertDialogs.adNotificationAlert(this, getString(R.string.oops), getString(R.string.noNetwork), false);
        }
    }

    /**
     * errFlag 0 means the server accepted the logout and the local session is cleared through
     * Utility.logOut; 1 passes errNum and errMsg to the shared error handler; any other value
     * shows a generic error toast. A reply that is not JSON, or lacks errFlag, is only logged.
     */
    private void logoutHandler(String rcvdJsonResponse) {
        try {
            JSONObject jsnResponse = new JSONObject(rcvdJsonResponse);
            int errorFlag = jsnResponse.getInt("errFlag");
            if (errorFlag == 0) {
                Utility.logOut(this);
            } else if (errorFlag == 1) {
                Utility.apiErrorResponseHandler(this, jsnResponse.getInt("errNum"), jsnResponse.getString("errMsg"), false);
            } else {
                Utility.showToastForError(this);
            }
        } catch (Exception e) {
            Log.i(TAG, "logoutHandler exception : " + e);
        }
    }

    @Override
    public void locationUpdates(Location location) {
        // Coordinates are stored as strings by appending to an empty string, so 12.5 is saved as
        // "12.5".
        sessionMgr.setDriverCurrentLat(location.getLatitude() + "");
        sessionMgr.setDriverCurrentLng(location.getLongitude() + "");
        if (homeFragmentLocationUpdates != null) {
            homeFragmentLocationUpdates.locationUpdates(location);
        }
        // IS_LOCATION_FIND is shared static state, so the first-time callback fires once until
        // other code resets the flag, not once per activity; if no first-time listener is set when
        // the flag flips, that notice is not repeated.
        if (!VariableConstants.IS_LOCATION_FIND) {
            VariableConstants.IS_LOCATION_FIND = true;
            if (locationNotifierFirstTime != null) {
                locationNotifierFirstTime.onLocationFindFirstTime(true);
            }
        }
    }

    @Override
    public void updatedInfo(String info) {

    }

    @Override
    public void locationFailed(String message) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Guarded so a client that is already connected is not asked to connect again.
        if (!locationUtilObj.isGoogleAPIConnected()) {
            locationUtilObj.connectGoogleApiClient();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (locationUtilObj.isGoogleAPIConnected()) {
            locationUtilObj.disconnectGoogleApiClient();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has restored the drawer's state, so the toggle icon matches whether
        // the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button tap; other items fall through to the default
        // handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
