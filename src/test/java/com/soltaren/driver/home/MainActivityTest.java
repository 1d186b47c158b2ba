/*
 * Tests the main screen's drawer, the About links, language switching and logout. Each drawer
 * entry must put its fragment in the container and set the title, and choosing a language must
 * recreate the activity with the matching layout direction. Logout must end the session, or keep
 * it when the server is down. start is overridden to keep the MainActivity controller, because
 * after a recreation only the controller returns the new instance. tap empties the queue of
 * started intents first, so what the tests read afterwards comes from that tap.
 */
package com.soltaren.driver.home;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.soltaren.driver.AppTestBase;
import com.soltaren.driver.R;
import com.soltaren.driver.SplashActivity;
import com.soltaren.driver.WebviewActivity;
import com.soltaren.driver.utility.ServiceUrls;
import com.soltaren.driver.utility.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    /** The controller of the MainActivity that login opened, which outlives a recreation. */
    private ActivityController<?> mainController;

    @Override
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible before
        // it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Only a MainActivity controller is kept, so other screens started here, such as the web
        // page, do not replace it.
        if (type == MainActivity.class) {
            mainController = controller;
        }
        return controller.get();
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() throws Exception {
        MainActivity main = loggedInDriver();
        assertTrue(shown(main) instanceof HomeFragment);
        // Each entry holds the drawer position, the title expected on the row and on the activity,
        // and the fragment class. Home comes last, so the loop ends back on the home screen.
        Object[][] entries = {{1, "My Bookings", MyBookingsFragment.class}, {2, "Profile", ProfileFragment.class},
                {3, "Language", LanguageSelection.class}, {4, "About", AboutFragment.class},
                {0, "Home", HomeFragment.class}};
        for (Object[] e : entries) {
            Fragment screen = tap(main, (Integer) e[0], (String) e[1]);
            assertEquals(e[2], screen.getClass());
            assertTrue(screen.isVisible());
            assertEquals(e[1], main.getTitle().toString());
        }
    }

    @Test
    public void aboutsLinksOpenTheirPages() throws Exception {
        MainActivity main = loggedInDriver();
        View about = tap(main, 4, "About").getView();
        String[][] links = {{"tvAppWebsiteUrl", "http://www.driverapp.example/"},
                {"tvRateOnGooglePlay", "market://details?id=com.soltaren.driver"},
                {"tvLikeOnFb", "https://www.facebook.com/examplepage/"}};   // no Facebook app here
        for (String[] link : links) {
            // Each view is found by its id name, and its click must start a view intent for
            // exactly the listed address.
            about.findViewById(main.getResources().getIdentifier(link[0], "id", main.getPackageName())).performClick();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(Uri.parse(link[1]), opened.getData());
        }
        about.findViewById(R.id.tvLegal).performClick();
        Intent legal = shadowOf(app).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), legal.getComponent().getClassName());
        WebviewActivity page = start(WebviewActivity.class, legal);
        // The legal page must load the terms address from ServiceUrls into its WebView.
        assertEquals(ServiceUrls.TERMS_CONDITIONS_URL, shadowOf((WebView) page.findViewById(R.id.wvWebview)).getLastLoadedUrl());
    }

    @Test
    public void choosingArabicFlipsTheLayoutAndEnglishFlipsItBack() throws Exception {
        MainActivity main = loggedInDriver();
        tap(main, 3, "Language").getView().findViewById(R.id.rlArabic).performClick();
        confirm();
        assertEquals("ar", new SessionManager(app).getSelectedLanguage());
        // The recreated activity is a different instance, reachable only through the kept
        // controller.
        MainActivity arabic = (MainActivity) mainController.get();
        assertNotSame(main, arabic);
        assertEquals(View.LAYOUT_DIRECTION_RTL, arabic.getWindow().getDecorView().getLayoutDirection());

        shown(arabic).getView().findViewById(R.id.rlEnglish).performClick();
        confirm();
        assertEquals("en", new SessionManager(app).getSelectedLanguage());
        // Back in English, the new instance lays out left to right.
        assertEquals(View.LAYOUT_DIRECTION_LTR, ((Activity) mainController.get()).getWindow().getDecorView().getLayoutDirection());
    }

    @Test
    public void logoutEndsTheServerSessionAndReturnsToTheSplashScreen() throws Exception {
        MainActivity main = loggedInDriver();
        String token = new SessionManager(app).getSessionToken();
        // Drawer position 5, after the five screens, is Logout.
        tap(main, 5, "Logout");
        waitFor("the logout", main::isFinishing);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(new SessionManager(app).getIsDriverLoggedIn());
        assertEquals("", new SessionManager(app).getSessionToken());
        // The server refuses the old token afterwards with errNum 101.
        assertEquals(101, new JSONObject(api("GET", "status/device-1", token, null)).getInt("errNum"));
    }

    @Test
    public void aLogoutTheServerDoesNotAnswerSaysSoAndKeepsTheDriverLoggedIn() throws Exception {
        MainActivity main = loggedInDriver();
        waitFor("the home to read the status", () -> main.findViewById(R.id.llOffTheJob).isSelected());
        server.stop();
        tap(main, 5, "Logout");
        // Any toast counts as the failure report, and the activity must stay open with the saved
        // login kept.
        waitFor("the logout to fail", () -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(main.isFinishing());
        assertTrue(new SessionManager(app).getIsDriverLoggedIn());
    }

    /** Taps the drawer row showing the title, and returns the screen it puts in the container. */
    private Fragment tap(MainActivity main, int position, String title) {
        ListView drawer = (ListView) main.findViewById(R.id.lvDrawer);
        View row = drawer.getAdapter().getView(position, null, drawer);
        assertEquals(title, ((TextView) row.findViewById(R.id.tvDrawerCellTitle)).getText().toString());
        // Emptying the queue of started activities ensures that getNextStartedActivity after the
        // tap returns only what this tap started.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // forget what earlier screens started
        }
        drawer.performItemClick(row, position, position);
        // Idling the main looper runs the fragment change the click posted, so shown finds the new
        // fragment.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shown(main);
    }

    private static Fragment shown(Activity main) {
        // Returns the fragment now in flContainer, or null when none is there.
        return ((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.flContainer);
    }

    /** Says OK to the language dialog, and lets the activity recreate. */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
