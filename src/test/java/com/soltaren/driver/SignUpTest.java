/*
 * Walks the sign-up screen end to end: opening it from the splash screen, choosing, cropping or
 * removing a profile picture through the action sheet, the field checks, the server's refusals and
 * a sign-up that can then log in. Pictures are fed in as PNG bytes made on the fly, either
 * registered with the content resolver for the gallery or written where the camera intent's
 * EXTRA_OUTPUT points. The crop screen is run as its own activity and its result handed back to
 * RegisterActivity, as Android would after the crop. The form is filled through the views, so each
 * test goes through the same checks a driver's typing meets.
 */
package com.soltaren.driver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.soltaren.driver.utility.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import eu.janmuller.android.simplecropimage.CropImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignUpTest extends AppTestBase {

    @Test
    public void signsUpWithAPictureFromTheGalleryAndThenLogsIn() throws Exception {
        RegisterActivity register = openSignUp();
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The gallery result names this Uri, so the resolver must be able to open it; the photo is
        // 80 wide and 40 high.
        shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png(80, 40)));
        Intent pick = choosePicture(register, "Gallery");
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(register).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        // crop runs the crop screen the gallery result started and feeds its result back; the
        // picture is only set once this returns.
        crop(register);

        fill(register, "Dana", "dana@example.com", "5550100", PASSWORD, PASSWORD, true);
        register.findViewById(R.id.tvDone_signUp).performClick();
        // The message text comes from the server's answer, so the wait checks both that an alert
        // exists and what it says.
        waitFor("the server's welcome", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Your account is ready, you can log in now".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the screen to close", register::isFinishing);
        // Every log line written during the sign-up is scanned for the password typed into both
        // password fields.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(PASSWORD)));   // not in the device log

        logIn("dana@example.com");
        String picture = new SessionManager(app).getDriverProfilePicUrl();
        // The picture's URL must lie under the upload folder of the storage address the build
        // passes in as driver.s3.url.
        assertTrue(picture, picture.startsWith(System.getProperty("driver.s3.url") + "appanan/profilePics/"));
        try (InputStream in = new URL(picture).openStream()) {
            java.awt.image.BufferedImage uploaded = javax.imageio.ImageIO.read(in);
            // Cropping to a square keeps the shorter side, so 80x40 gives 40x40; the image is read
            // back over the network from the uploaded URL.
            assertEquals(40, uploaded.getWidth());    // the 80x40 photo cropped square
            assertEquals(40, uploaded.getHeight());
        }
    }

    @Test
    public void aCameraPictureIsCroppedAndShownAndRemoveTakesItAway() throws Exception {
        RegisterActivity register = openSignUp();
        Intent camera = choosePicture(register, "Camera");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app writes the photo where EXTRA_OUTPUT points (FileProvider's "pictures" path)
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file name is the Uri's path less the "/pictures/" prefix; a path of
        // "/pictures/a.jpg" gives a.jpg in the app's external Pictures folder.
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                output.getPath().substring("/pictures/".length()));
        try (OutputStream out = new FileOutputStream(photo)) {
            out.write(png(30, 60));
        }
        // A camera result carries no data, so the activity has to read the photo from the file
        // written above.
        shadowOf(register).receiveResult(camera, Activity.RESULT_OK, null);
        crop(register);
        ImageView picture = (ImageView) register.findViewById(R.id.ivProfileImage_signup);
        Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        // The 30x60 photo comes back 30x30 after the crop, the shorter side again.
        assertEquals(30, shown.getWidth());
        assertEquals(30, shown.getHeight());

        // Remove starts no activity, so choosePicture gives null.
        assertNull(choosePicture(register, "Remove"));
        assertEquals(R.drawable.signup_image_frame, shadowOf(picture.getDrawable()).getCreatedFromResId());
        fill(register, "Dana", "dana@example.com", "5550100", PASSWORD, PASSWORD, true);
        register.findViewById(R.id.tvDone_signUp).performClick();
        // There is no alert to wait on here, so the test waits until the server knows the email.
        waitFor("the signup", () -> server.getDriverId("dana@example.com") != null);
        logIn("dana@example.com");
        // After Remove, the sign-up sends no picture and the stored URL is empty.
        assertEquals("", new SessionManager(app).getDriverProfilePicUrl());
    }

    @Test
    public void eachFieldIsCheckedBeforeAnyRequest() throws Exception {
        RegisterActivity register = openSignUp();
        // The rows follow the order of the screen's checks, and each has exactly one bad field, so
        // the toast names the check that stopped it: empty first name, empty email, an email
        // without a dot after the @, empty phone, empty password, empty confirmation, a
        // confirmation that differs, and terms left unchecked.
        Object[][] cases = {
                {"", "dana@example.com", "5550100", PASSWORD, PASSWORD, true, R.string.validate_fName},
                {"Dana", "", "5550100", PASSWORD, PASSWORD, true, R.string.validate_email},
                {"Dana", "dana@example", "5550100", PASSWORD, PASSWORD, true, R.string.validate_invalidemail},
                {"Dana", "dana@example.com", "", PASSWORD, PASSWORD, true, R.string.validate_contactNo},
                {"Dana", "dana@example.com", "5550100", "", PASSWORD, true, R.string.validate_password},
                {"Dana", "dana@example.com", "5550100", PASSWORD, "", true, R.string.validate_Cpassword},
                {"Dana", "dana@example.com", "5550100", PASSWORD, "secret13", true, R.string.validate_match_pswd},
                {"Dana", "dana@example.com", "5550100", PASSWORD, PASSWORD, false, R.string.validate_terms_conds}};
        for (Object[] c : cases) {
            fill(register, (String) c[0], (String) c[1], (String) c[2], (String) c[3], (String) c[4], (Boolean) c[5]);
            register.findViewById(R.id.tvDone_signUp).performClick();
            assertEquals(app.getString((Integer) c[6]), ShadowToast.getTextOfLatestToast());
            // A progress dialog only appears once a request is made, so its absence after every
            // row proves each check runs first.
            assertNull(ShadowDialog.getLatestDialog());     // no "Signing up" progress: no request
        }
        // While typing: a short password and a confirmation that differs are marked on their fields
        fill(register, "Dana", "dana@example.com", "5550100", "abc", "abd", true);
        // The field errors come from the text watchers alone, with no tap on Done.
        assertEquals(app.getString(R.string.passwordstrengthlow), textInput(register, R.id.tilPassword_signup));
        assertEquals(app.getString(R.string.passwrdnotmatch), textInput(register, R.id.tilConfrmPswd_signup));
    }

    @Test
    public void aTakenEmailOrPhoneIsRefused() throws Exception {
        // The taken email and phone belong to an account made through the API before the screen
        // opens.
        signUp("dana@example.com", "5550100");
        RegisterActivity register = openSignUp();
        fill(register, "Ann", "dana@example.com", "5550199", PASSWORD, PASSWORD, true);
        register.findViewById(R.id.tvDone_signUp).performClick();
        // This form differs from the taken account only in name and phone, so the refusal must be
        // for the email.
        waitFor("the email check", () -> "Email id already exist".equals(ShadowToast.getTextOfLatestToast()));

        fill(register, "Ann", "ann@example.com", "5550100", PASSWORD, PASSWORD, true);
        register.findViewById(R.id.tvDone_signUp).performClick();
        waitFor("the phone check", () -> "Phone Number already exist".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(server.getDriverId("ann@example.com"));
        assertFalse(register.isFinishing());
    }

    /** Opens sign-up from the splash screen's button, as the driver would. */
    private RegisterActivity openSignUp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.btnSignup_splashAct).performClick();
        // Sign-up is started for a result, so it is read from the for-result queue, not the plain
        // one.
        Intent next = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertTrue(next.getStringExtra("push_Token").length() > 0);
        // The push token extra must reach RegisterActivity non-empty.
        return start(RegisterActivity.class, next);
    }

    /** Taps the picture and the named ActionSheet button; returns the intent that starts, if any. */
    private Intent choosePicture(RegisterActivity register, String button) {
        register.findViewById(R.id.ivProfileImage_signup).performClick();
        // Running the main looper lets the ActionSheet fragment, added after the tap, attach and
        // build its view before it is searched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        clickButton(register.getFragmentManager().findFragmentByTag("actionSheet").getView(), button);
        ShadowActivity.IntentForResult next = shadowOf(register).getNextStartedActivityForResult();
        // Gallery and Camera start an activity for a result; a button that starts none gives null.
        return next == null ? null : next.intent;
    }

    /** Runs the crop screen RegisterActivity started and hands its result back. */
    private void crop(RegisterActivity register) {
        Intent cropIntent = shadowOf(register).getNextStartedActivityForResult().intent;
        // The crop screen is built from RegisterActivity's own intent and, with no taps, has
        // already set its result after setup.
        CropImage crop = Robolectric.buildActivity(CropImage.class, cropIntent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The crop's result code and intent are passed back as the answer to the crop intent, so
        // RegisterActivity's result handler runs.
        shadowOf(register).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    private static boolean clickButton(View view, String text) {
        // performClick returns false when the button has no click listener, so a matching button
        // without one does not end the search.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view.performClick();
        }
        // The search is depth first in child order, and the loop does not run for a view that is
        // not a ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickButton(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        // False means no button with that text answered a click anywhere under the view.
        return false;
    }

    /**
     * The last name is always Reyes, so every test's form passes that check.
     */
    private static void fill(Activity a, String name, String email, String phone, String pswd, String confirm,
                             boolean terms) {
        ((EditText) a.findViewById(R.id.etFirstName_signup)).setText(name);
        ((EditText) a.findViewById(R.id.etLastName_signup)).setText("Reyes");
        ((EditText) a.findViewById(R.id.etEmail_signup)).setText(email);
        ((EditText) a.findViewById(R.id.etContactNo_signup)).setText(phone);
        ((EditText) a.findViewById(R.id.etPassword_signup)).setText(pswd);
        ((EditText) a.findViewById(R.id.etConfrmPswd_signup)).setText(confirm);
        ((CheckBox) a.findViewById(R.id.cbTermsConds_signup)).setChecked(terms);
    }

    private static String textInput(Activity a, int id) {
        // TextInputLayout shows the field's error; no error gives null.
        CharSequence error = ((android.support.design.widget.TextInputLayout) a.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB bitmap of the given size compressed as PNG; the quality value of 100 has no
        // effect on the lossless PNG format.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
