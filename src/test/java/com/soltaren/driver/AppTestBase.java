package com.soltaren.driver;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.bumptech.glide.Glide;
import com.pubnub.api.PubNub;
import com.soltaren.driver.home.MainActivity;
import com.soltaren.driver.utility.MyPubnub;
import com.soltaren.driver.utility.VariableConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubhost.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test as a phone would run the app: the server stand-in answering on loopback, the
 * permissions granted, a device id, GPS on and a media player that can play the app's sounds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * signUp registers every driver with this password and logIn types it. SignUpTest searches the
     * device log for this exact string.
     */
    protected static final String PASSWORD = "secret12";
    /** Where the build's settings point the app: the server stand-in on this machine. */
    protected static final String HOST_URL = System.getProperty("driver.host.url");
    protected StubServer server;
    protected Application app;

    @Before
    public void startPhoneAndServer() throws Exception {
        server = new StubServer();
        // The port comes from driver.host.url so the app's requests reach this server. A URL
        // without an explicit port makes getPort return -1.
        server.start(URI.create(HOST_URL).getPort());
        app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID, so every test presents the same device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Grants exactly what the manifest requests, so no permission prompt halts a screen.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Every source reports 1000 ms length and no preparation delay, so the app's sounds can be
        // prepared without a registered file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Ends the PubNub client's threads and forgets the app's process-wide state. Glide is one per
     * process too: a load a test left unfinished would hold back the next test's load of that image.
     */
    @After
    public void stopPhoneAndServer() throws Exception {
        // tearDown is not public, hence reflection. It is static, so invoke takes null as the
        // target.
        Method glideTearDown = Glide.class.getDeclaredMethod("tearDown");
        glideTearDown.setAccessible(true);
        glideTearDown.invoke(null);
        // The static client is read directly so that only a client some test created gets
        // destroyed. forceDestroy ends its threads before stopPubnub runs.
        Field client = MyPubnub.class.getDeclaredField("pubnub");
        client.setAccessible(true);
        if (client.get(null) != null) {
            ((PubNub) client.get(null)).forceDestroy();
            MyPubnub.getInstance(app).stopPubnub();
        }
        // getFields lists public fields only. The final ERR_NUM_SESSION_EXPIRED is skipped, and
        // non-boolean fields such as driverCurrentBearing keep their values into the next test.
        for (Field flag : VariableConstants.class.getFields()) {
            if (flag.getType() == boolean.class && !Modifier.isFinal(flag.getModifiers())) {
                flag.setBoolean(null, false);
            }
        }
        // Stopped last, after the clients that call it are shut down, so the next test can bind
        // the same port.
        server.stop();
    }

    /** Runs the main looper until the condition holds, while the app's threads do their work. */
    protected void waitFor(String what, BooleanSupplier condition) {
        // The deadline is on the wall clock, not the looper's clock. The 20 ms sleeps give the
        // app's threads real time to finish network work.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Runs main-looper tasks that background threads have posted before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of cutting the wait short.
                throw new AssertionError(e);
            }
        }
        // fail throws, so waitFor returns normally only when the condition has held.
        fail("timed out waiting for " + what);
    }

    /** Waits until the app opens the screen, skipping the other intents, and returns its intent. */
    protected Intent opened(Class<?> screen) {
        // A one-element array, because the lambda can only write into an effectively final
        // variable.
        Intent[] found = new Intent[1];
        waitFor(screen.getSimpleName() + " to open", () -> {
            // Each poll drains the started intents. Intents for other screens are consumed here
            // and are lost to later calls.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                // Intents with no component, such as implicit ones, are skipped rather than
                // dereferenced.
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Calls the server stand-in's API as another client would, and returns its answer. */
    protected String api(String method, String path, String token, String json) throws Exception {
        // The path is appended as is, so HOST_URL must end with a slash: "signup" then becomes
        // ".../signup".
        HttpURLConnection c = (HttpURLConnection) new URL(HOST_URL + path).openConnection();
        c.setRequestMethod(method);
        // The token is sent raw. signUp passes an empty string.
        c.setRequestProperty("authorization", token);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws for an error status of 400 or above, so any error answer fails the
        // calling test.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A driver known to the server, as after sign-up. */
    protected void signUp(String email, String phone) throws Exception {
        // The JSON is built by concatenation, so email and phone must not contain quotes. The
        // empty profilePic signs up with no picture.
        api("POST", "signup", "", "{\"First_name\":\"Dana\",\"Last_name\":\"Reyes\",\"Email\":\"" + email
                + "\",\"Password\":\"" + PASSWORD + "\",\"Phone\":\"" + phone + "\",\"profilePic\":\"\"}");
    }

    /** Starts the activity an intent the app started names, as Android would. */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // setup runs create, start, resume and makes the screen visible before returning it.
        return controller.setup().get();
    }

    /** Logs in from the splash screen as the driver would, and returns the screen it opens. */
    protected MainActivity logIn(String email) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((EditText) splash.findViewById(R.id.etEmail_splashAct)).setText(email);
        ((EditText) splash.findViewById(R.id.etPassword_splashAct)).setText(PASSWORD);
        splash.findViewById(R.id.btnLogin_splashAct).performClick();
        // The splash finishing marks a successful login. A refused login never finishes it and
        // times out here.
        waitFor("login", splash::isFinishing);
        // The intent is read from the splash's own shadow and started by hand, because Robolectric
        // launches nothing by itself.
        Intent next = shadowOf(splash).getNextStartedActivity();
        return start(MainActivity.class, next);
    }

    /** Signs up and logs in a new driver, and returns the home screen. */
    protected MainActivity loggedInDriver() throws Exception {
        // Fixed email and phone: each test can create this driver only once.
        signUp("dana@example.com", "5550100");
        return logIn("dana@example.com");
    }
}
