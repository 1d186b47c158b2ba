/*
 * Static helpers that build AlertDialogs for an Activity. Most pass through adNotificationAlert
 * with a title, a message and whether OK should also finish the activity. The settings dialogs are
 * created but not shown, and their OK button starts the given system settings screen.
 * approvedDialog uses the support library dialog instead of the platform one.
 */
package com.soltaren.driver.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.soltaren.driver.R;

/**
 * The app's message dialogs. Each has a single OK button unless said otherwise.
 */
public class MyAlertDialogs {

    /**
     * Lazily created by getInstance, which is needed only for the one instance method,
     * adFinishCrntActivity.
     */
    private static MyAlertDialogs myAlertDialogs = null;

    public static MyAlertDialogs getInstance() {
        if (myAlertDialogs == null) {
            myAlertDialogs = new MyAlertDialogs();
        }
        return myAlertDialogs;
    }

    private MyAlertDialogs() {

    }

    /**
     * Shows the message; OK closes the activity too when finishOnOk is true.
     */
    public static void adNotificationAlert(final Activity activity, String title, String msg, final boolean finishOnOk) {
        // Not cancelable, so back or an outside tap cannot close it; only OK does, and OK is the
        // only place the activity is finished.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (finishOnOk) {
                            activity.finish();
                        }
                    }
                })
                .show();
    }

    public void adFinishCrntActivity(Activity activity, String title, String msg) {
        adNotificationAlert(activity, title, msg, true);
    }

    /**
     * A null title gives a dialog with the message only.
     */
    public static void adSimpleMsg(Activity activity, String msg) {
        adNotificationAlert(activity, null, msg, false);
    }

    public static void adSimpleMsg(Activity activity, String title, String msg) {
        adNotificationAlert(activity, title, msg, false);
    }

    public static void adSimpleMsgFinish(Activity activity, String msg) {
        adNotificationAlert(activity, null, msg, true);
    }

    public static void showWarningMessage(Activity activity, String msg) {
        // Uses the same oops title as the no-network alerts.
        adNotificationAlert(activity, activity.getString(R.string.oops), msg, false);
    }

    /**
     * Built, not shown: asks to turn on GPS and opens the location settings.
     */
    public static AlertDialog adEnableGPS(Activity activity) {
        return settingsDialog(activity, activity.getString(R.string.enableGpsMsg), Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    /**
     * Built, not shown: says there is no network and opens the network settings.
     */
    public static AlertDialog adEnableNetwork(Activity activity) {
        return settingsDialog(activity, activity.getString(R.string.noNetwork), Settings.ACTION_WIRELESS_SETTINGS);
    }

    /**
     * OK starts the settings screen, and a positive button also closes the dialog; the caller
     * decides when to show it.
     */
    private static AlertDialog settingsDialog(final Activity activity, String msg, final String settingsAction) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.oops)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(settingsAction));
                    }
                })
                .create();
    }

    /**
     * Built, not shown: the customer's approval of the edited order.
     */
    public static android.support.v7.app.AlertDialog approvedDialog(Activity activity, String msg) {
        // A null listener makes OK just close the dialog; unlike the other dialogs this one stays
        // cancelable.
        return new android.support.v7.app.AlertDialog.Builder(activity)
                .setTitle(R.string.messagetitle)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
