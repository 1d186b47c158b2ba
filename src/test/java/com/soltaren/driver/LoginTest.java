/*
 * Drives the splash screen's login the way a driver would, against the StubServer that AppTestBase
 * starts, and checks what each outcome leaves behind: the stored session, the toasts and dialogs,
 * and which screen opens next. Tests that need an existing account create it through the server
 * API with signUp, so only the login itself goes through the views. The private helpers build a
 * fresh splash screen, end its intro video by calling the video view's completion listener, and
 * fill in and submit the login form.
 */
package com.soltaren.driver;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.VideoView;

import com.soltaren.driver.home.MainActivity;
import com.soltaren.driver.utility.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    @Test
    public void logsInFromTheSplashScreen() throws Exception {
        // loggedInDriver signs up through the API and then logs in through the splash form, so the
        // session checked below is the one the login wrote.
        MainActivity main = loggedInDriver();
        SessionManager session = new SessionManager(app);
        assertTrue(session.getIsDriverLoggedIn());
        // The stored driver id must be the id the server gave this email at sign-up.
        assertEquals(server.getDriverId("dana@example.com"), session.getDriverId());
        assertTrue(main.getSupportFragmentManager().getFragments().size() > 0);
    }

    @Test
    public void theSplashVideoEndsInTheLoginFormOrStraightInMainActivityWhenLoggedIn() throws Exception {
        SplashActivity first = splash();
        endVideo(first);
        assertEquals(View.VISIBLE, first.findViewById(R.id.cvLogin).getVisibility());
        // With no stored login, the end of the video only shows the form and starts no screen.
        assertNull(shadowOf(first).getNextStartedActivity());

        // This login stores a session, so the second splash screen built below sees a logged-in
        // driver and hides the form from the start.
        loggedInDriver();
        SplashActivity again = splash();
        assertEquals(View.GONE, again.findViewById(R.id.cvLogin).getVisibility());
        endVideo(again);
        // The end of the video is what moves a logged-in driver on: MainActivity is started and
        // the splash finishes.
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheServersMessage() throws Exception {
        signUp("dana@example.com", "5550100");
        SplashActivity splash = splash();
        type(splash, "dana@example.com", "wrong-one");
        // The toast text comes from the server's answer, so the test waits for it instead of
        // reading it at once.
        waitFor("the server's answer", () -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(new SessionManager(app).getIsDriverLoggedIn());
    }

    /** Each check stops the login before any request: no progress dialog, no next screen. */
    @Test
    public void loginNeedsAnEmailOfTheRightShapeAndAPassword() throws Exception {
        SplashActivity splash = splash();
        // Each row holds an email, a password and the name of the string resource whose text the
        // toast must show; each row has exactly one fault, so the toast tells which check stopped
        // the login. The second email has an @ but no dot after it.
        String[][] cases = {{"", PASSWORD, "validate_email"}, {"dana@example", PASSWORD, "validate_invalidemail"},
                {"dana@example.com", "", "validate_password"}};
        for (String[] c : cases) {
            type(splash, c[0], c[1]);
            // The resource is looked up by its name at run time, so a renamed string fails here
            // with an id of 0.
            int id = app.getResources().getIdentifier(c[2], "string", app.getPackageName());
            assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast());
            // A progress dialog would mean a request was sent, so none must exist after any of the
            // rows.
            assertNull(ShadowDialog.getLatestDialog());
        }
        assertFalse(splash.isFinishing());
    }

    @Test
    public void forgotPasswordChecksTheEmailAndShowsTheServersAnswer() throws Exception {
        signUp("dana@example.com", "5550100");
        SplashActivity splash = splash();
        splash.findViewById(R.id.tvForgotPswd_splashAct).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText email = (EditText) dialog.findViewById(R.id.etEmailForgotPswd);
        // This text has no @, so the dialog's own check refuses it before any request and the
        // dialog stays open.
        email.setText("dana.example.com");
        dialog.findViewById(R.id.tvSubmit).performClick();
        assertEquals(app.getString(R.string.validate_invalidemail), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        email.setText("dana@example.com");
        dialog.findViewById(R.id.tvSubmit).performClick();
        // A valid address closes the dialog at once; the server's answer arrives later as an
        // alert, hence the wait.
        assertFalse(dialog.isShowing());
        waitFor("the server's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("A link to reset your password has been sent to dana@example.com",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private SplashActivity splash() {
        return Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    private void endVideo(SplashActivity splash) {
        // The listener is called directly with a null player, so a listener that read its argument
        // would get null here.
        shadowOf((VideoView) splash.findViewById(R.id.videoViewSplash)).getOnCompletionListener().onCompletion(null);
    }

    private void type(SplashActivity splash, String email, String password) {
        ((EditText) splash.findViewById(R.id.etEmail_splashAct)).setText(email);
        ((EditText) splash.findViewById(R.id.etPassword_splashAct)).setText(password);
        splash.findViewById(R.id.btnLogin_splashAct).performClick();
    }
}
