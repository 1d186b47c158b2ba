/*
 * Delivers pushes to the app through OrderTestBase's helpers and checks what each one does: a
 * logout with a return to the splash screen, a closed order alert, a cancelled job, a chat
 * broadcast, a background notification or the handling of a new registration token. The driver,
 * order and open screens are set up by the same helpers before each push, and the effect is read
 * from the session store, the activities started, the latest toast, the alert text or the posted
 * notifications. The only private helper drains the started-activity queue and keeps the last one.
 */
package com.soltaren.driver.fcm;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.soltaren.driver.R;
import com.soltaren.driver.SplashActivity;
import com.soltaren.driver.home.JobAcceptedActivity;
import com.soltaren.driver.home.NewJobAlertActivity;
import com.soltaren.driver.home.OrderTestBase;
import com.soltaren.driver.home.ReachedStore;
import com.soltaren.driver.utility.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends OrderTestBase {

    @Test
    public void sessionExpiredOrAdminLogoutReturnsToTheSplash() throws Exception {
        signUp(EMAIL, "5550100");
        SessionManager session = new SessionManager(app);
        // Codes 22 and 46 are each checked from a freshly opened app, and each must leave the
        // session logged out with an empty token.
        for (int code : new int[]{22, 46}) {
            openApp();
            push(0, "a", String.valueOf(code));
            assertFalse(session.getIsDriverLoggedIn());
            assertEquals("", session.getSessionToken());
            assertEquals(SplashActivity.class.getName(), startedByApp().getComponent().getClassName());
            // The toast is only read after 1.5 s of main-looper time has run; 22 must give the
            // session-expired text and 46 the admin-logout text.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertEquals(app.getString(code == 22 ? R.string.sessionExpiredmsg : R.string.youAreLoggedOutFromAdmin),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void orderExpiredClosesTheNewOrderAlert() throws Exception {
        driverOnline();
        openApp();
        NewJobAlertActivity offer = openStarted(NewJobAlertActivity.class);
        push(0, "a", "24");
        assertEquals(app.getString(R.string.orderExpired), alertOk());
        assertTrue(offer.isFinishing());
    }

    @Test
    public void pushOlderThanThirtySecondsIsIgnored() throws Exception {
        driverWithOrder("7");
        openApp();
        JobAcceptedActivity job = openStarted(JobAcceptedActivity.class);
        // With 31000 as the first argument the cancel push gives no alert and no notification;
        // with 29000 below it is handled, shows the customer-cancel message and closes the job
        // screen.
        push(31000, "a", "23", "orderid", orderId);
        assertNull(alertOk());
        assertTrue(notifications().isEmpty());

        push(29000, "a", "23", "orderid", orderId);
        assertEquals(app.getString(R.string.customerCancelMsg), alertOk());
        assertTrue(job.isFinishing());
    }

    @Test
    public void aChatPushReachesOnlyThisAppAndLetsTheCpuSleepAgain() throws Exception {
        push(0, "a", "27", "bid", "ord-1001", "msg", "Thanks!", "msgType", "1", "email", "maja@example.com", "uType", "1");
        // The chat broadcast must carry this app's package name, so only receivers in this app get
        // it.
        assertEquals(app.getPackageName(), shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.jaiecom.ideliver_driver.message".equals(i.getAction())).findFirst().get().getPackage());
        // After 11 s of main-looper time the wake lock taken for the push must have been released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void approvalInTheBackgroundIsNotified() throws Exception {
        driverWithOrder("7", "10");
        openApp();
        openStarted(ReachedStore.class);
        toBackground();
        push(0, "a", "26", "orderid", orderId);
        // With the app in the background the approval push posts exactly one notification, whose
        // text is the approval message.
        assertEquals(1, notifications().size());
        assertEquals(app.getString(R.string.approvedByCustomer), notifications().get(0));
    }

    @Test
    public void refreshedTokenIsKeptAndALaterOneLogsOut() throws Exception {
        signUp(EMAIL, "5550100");
        openApp();
        SessionManager session = new SessionManager(app);
        String token = FirebaseInstanceId.getInstance().getToken();
        // The first refresh stores the current token as the registration id and keeps the driver
        // logged in.
        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        assertEquals(token, session.getRegId());
        assertTrue(session.getIsDriverLoggedIn());

        // A later refresh logs the driver out, clears the registration id and starts the splash
        // screen.
        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 2);
        assertFalse(session.getIsDriverLoggedIn());
        assertEquals("", session.getRegId());
        Intent splash = startedByApp();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        open(SplashActivity.class, splash);
        // Opening the splash screen stores the current token again.
        assertEquals(token, session.getRegId());
    }

    /** The last activity the app started. */
    private Intent startedByApp() {
        Intent last = null;
        // Each call removes one intent from the queue, so this empties it; null means the app
        // started nothing.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            last = i;
        }
        return last;
    }
}
