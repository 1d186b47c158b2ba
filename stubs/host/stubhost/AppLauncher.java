/*
 * The host's part of running the app: it stands in for the phone. It starts the server stand-in,
 * launches SplashActivity through Robolectric with the launcher intent, grants the permissions the
 * screen asks for as the user would, lets the splash video finish as the phone's player would, and
 * prints what the screen then shows.
 */
package stubhost;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.soltaren.driver.R;
import com.soltaren.driver.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private static final String BASE = "http://127.0.0.1:18088";

    public static void main(String[] args) throws Exception {
        System.setProperty("driver.host.url", BASE + "/driver/");
        System.setProperty("driver.config.url", BASE + "/driverapp/app_configs/");
        System.setProperty("driver.pubnub.origin", BASE);
        System.setProperty("driver.s3.url", BASE + "/s3/");
        System.setProperty("driver.maps.url", BASE + "/maps/");
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        StubServer server = new StubServer();
        server.start(18088);
        Result result = new JUnitCore().run(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        server.stop();
        // The app's clients (OkHttp, PubNub) leave threads behind that would keep the JVM running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** What the phone does when the user taps the app's icon. */
    @Test
    public void launch() {
        // A phone has an Android ID; the app takes it as its device id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5c2e8f1a9b7d3e64");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        VideoView video = (VideoView) activity.findViewById(R.id.videoViewSplash);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(activity.getClass().getSimpleName() + " shows:");
        print(activity.getWindow().getDecorView());
    }

    /** The text and hint of each visible view, in layout order. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        CharSequence hint = view instanceof TextView ? ((TextView) view).getHint()
                : view instanceof TextInputLayout ? ((TextInputLayout) view).getHint() : null;
        if (text != null && text.length() > 0 || hint != null && hint.length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + idName(view)
                    + (text != null && text.length() > 0 ? "  text: \"" + text + "\"" : "")
                    + (hint != null && hint.length() > 0 ? "  hint: \"" + hint + "\"" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {   // an id made at run time
            return "";
        }
    }
}
