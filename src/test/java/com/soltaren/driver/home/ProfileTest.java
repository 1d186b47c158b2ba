/*
 * Checks the profile screen reached from the home screen's drawer, and the image downloader it
 * uses. A driver with a picture URL and one delivered order sees details, counts and earnings read
 * from the server. Leaving for another drawer entry before the profile answers keeps the app
 * running. A download of a missing file reports an error.
 */
package com.soltaren.driver.home;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soltaren.driver.R;
import com.soltaren.driver.utility.MyImageDownloader;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class ProfileTest extends OrderTestBase {

    @Test
    public void showsTheServersDetailsAndThePicture() throws Exception {
        // Signing up through the API lets the profile picture URL be set, pointing at an image the
        // test server serves.
        api("POST", "signup", "", "{\"First_name\":\"Dana\",\"Last_name\":\"Reyes\",\"Email\":\"" + EMAIL
                + "\",\"Password\":\"" + PASSWORD + "\",\"Phone\":\"5550100\",\"profilePic\":\""
                + HOST_URL.replace("/driver/", "/s3/driver-items/envelope.png") + "\"}");
        // one order delivered today, then off duty
        String token = driverWithOrder("7", "10", "11", "12", "14");
        // Status 4 takes the driver off duty.
        api("POST", "onlinoffline", token, "{\"status\":4}");

        MainActivity main = openApp();
        ListView drawer = (ListView) main.findViewById(R.id.lvDrawer);
        // Drawer entry 2 opens the profile; the id passed equals the position.
        drawer.performItemClick(null, 2, 2);
        // The profile's views appear only once its screen is loaded, hence the wait.
        waitFor("profile screen", () -> main.findViewById(R.id.ivProfilePic) != null);
        ImageView picture = (ImageView) main.findViewById(R.id.ivProfilePic);
        waitFor("profile", () -> text(main, R.id.tvTotalOrder).equals("1")
                && picture.getDrawable().getIntrinsicWidth() == 100);    // the picture, scaled by the app

        assertEquals("Dana Reyes", text(main, R.id.tvDriverName));
        assertEquals(EMAIL, text(main, R.id.tvEmail));
        assertEquals("5550100", text(main, R.id.tvMobile));
        assertEquals("SAR 32.50", text(main, R.id.tvLastBill));
        assertEquals("SAR 6.00", text(main, R.id.tvTotalEarning));
    }

    @Test
    public void leavingTheProfileBeforeItsRequestFailsKeepsTheAppRunning() throws Exception {
        signUp(EMAIL, "5550100");
        MainActivity main = openApp();
        waitFor("the home to read the status", () -> main.findViewById(R.id.llOffTheJob).isSelected());
        // The first request to the profile path is answered once with a 500 and a Busy body.
        server.fail("/driver/profile/", 1, 500, "Busy");
        ListView drawer = (ListView) main.findViewById(R.id.lvDrawer);
        drawer.performItemClick(null, 2, 2);
        drawer.performItemClick(null, 4, 4);    // About, before the profile's answer
        // Waits until the profile's progress dialog closes after the failed answer.
        waitFor("the profile's failed request", () -> !ShadowDialog.getLatestDialog().isShowing());
        // The About screen's view is present, so the late failure did not stop the app.
        assertNotNull(main.findViewById(R.id.tvLegal));
    }

    @Test
    public void aPictureThatCannotBeDownloadedIsReportedAsAnError() {
        // A one-element array lets the anonymous callback hand back its result.
        String[] result = new String[1];
        MyImageDownloader.getInstance().downloadImage(app.getCacheDir().getPath(), "ProfilePic.jpg",
                HOST_URL.replace("/driver/", "/s3/driver-items/missing.png"), new MyImageDownloader.ImageDownLoaderNotifier() {
                    @Override
                    public void onSuccess(String url) {
                        result[0] = "saved " + url;
                    }

                    @Override
                    public void onError(String ermsg) {
                        result[0] = "error";
                    }
                });
        // The download finishes on another thread, so the test waits for either callback.
        waitFor("the download", () -> result[0] != null);
        assertEquals("error", result[0]);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
