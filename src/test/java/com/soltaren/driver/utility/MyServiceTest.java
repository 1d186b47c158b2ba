/*
 * Tests MyService against OrderTestBase's server: with the driver online, a location fix from the
 * platform LocationManager is stored in SessionManager and sent to the server. A failed send takes
 * the driver offline and the service stops itself, with an alert in the foreground or a
 * notification in the background. Each test calls openOnline before startService, because the
 * service is only found once the home screen has started it. stopTimer destroys the service after
 * every test.
 */
package com.soltaren.driver.utility;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.soltaren.driver.R;
import com.soltaren.driver.home.MainActivity;
import com.soltaren.driver.home.OrderTestBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyServiceTest extends OrderTestBase {
    /**
     * Set by startService; stays null in a test that fails before reaching it.
     */
    private ServiceController<MyService> service;

    @Test
    public void storesFixesAndSendsThemOnTheTimer() throws Exception {
        openOnline();
        startService();
        toBackground();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.3326);
        fix.setLongitude(18.0649);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor("the fix", () -> true);

        SessionManager session = new SessionManager(app);
        assertEquals(59.3326, session.getDriverCurrentLat(), 1e-9);
        assertEquals(18.0649, session.getDriverCurrentLng(), 1e-9);
        waitFor("the fix sent", () -> server.getDriverPosition(driverId)[0] == 59.3326
                && server.getDriverPosition(driverId)[1] == 18.0649);
    }

    @Test
    public void failedSendTakesTheDriverOffline() throws Exception {
        MainActivity main = openOnline();
        server.stop();    // the position can't be sent
        startService();
        waitFor("warning", () -> alertShown());
        assertEquals(app.getString(R.string.locationUpdateErrorMsg), alertOk());
        assertFalse(new SessionManager(app).getIsDriverOnJob());
        assertTrue(main.findViewById(R.id.llOffTheJob).isSelected());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void failedSendInTheBackgroundIsNotified() throws Exception {
        openOnline();
        toBackground();
        server.stop();    // the position can't be sent
        startService();
        waitFor("notification", () -> !notifications().isEmpty());
        assertEquals(app.getString(R.string.locationUpdateErrorMsg) + " " + app.getString(R.string.youAreOffinenow),
                notifications().get(0));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @After
    public void stopTimer() {
        // A test that failed before startService leaves nothing to destroy.
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Logs in a driver who is online, so the home screen starts MyService; the server's offer is
     * already out, so no order comes in meanwhile.
     */
    private MainActivity openOnline() throws Exception {
        driverWithOrder();
        return openApp();
    }

    /** Runs the MyService the home screen started, as Android would. */
    private void startService() {
        // A one-element array lets the lambda hand back the intent it found, since a lambda can
        // capture only effectively final locals.
        Intent[] started = new Intent[1];
        waitFor("MyService started", () -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        // Fails if the next started service is anything other than MyService.
        assertEquals(MyService.class.getName(), started[0].getComponent().getClassName());
        // Built from the very intent the home screen started, then created and given one start
        // command with flags 0 and start id 1.
        service = Robolectric.buildService(MyService.class, started[0]).create().startCommand(0, 1);
        waitFor("MyService connected", () -> true);
    }
}
