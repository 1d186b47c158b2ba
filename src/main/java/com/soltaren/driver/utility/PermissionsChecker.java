/*
 * Maps a fixed set of constants to Android permission names, finds the ones not yet granted and
 * asks for all of them in a single system prompt. When checkPermission returns false, the caller
 * waits for the result for its requestCode; after a denial, aDialogOnPermissionDenied can send the
 * user to the app's settings page to grant them there.
 */
package com.soltaren.driver.utility;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.soltaren.driver.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks and requests the runtime permissions the screens need.
 */
public class PermissionsChecker {

    /**
     * Each constant carries its Manifest permission string, which the outer class reads directly
     * from the private field.
     */
    public enum MyPermissionConstants {
        PERMISSION_READ_PHONE_STATE(Manifest.permission.READ_PHONE_STATE),
        PERMISSION_READ_EXTERNAL_STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE),
        PERMISSION_WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE),
        PERMISSION_ACCESS_FINE_LOCATION(Manifest.permission.ACCESS_FINE_LOCATION),
        PERMISSION_ACCESS_COARSE_LOCATION(Manifest.permission.ACCESS_COARSE_LOCATION),
        PERMISSION_CAMERA(Manifest.permission.CAMERA);

        private final String permission;

        MyPermissionConstants(String permission) {
            this.permission = permission;
        }
    }

    /**
     * True when every permission is granted. Otherwise requests the missing ones and returns
     * false; the answer comes to the activity's onRequestPermissionsResult with requestCode.
     */
    public static boolean checkPermission(Activity activity, List<MyPermissionConstants> permissions, int requestCode) {
        List<String> missing = new ArrayList<>();
        for (MyPermissionConstants constant : permissions) {
            if (ContextCompat.checkSelfPermission(activity, constant.permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(constant.permission);
            }
        }
        // An empty input list also lands here, returning true without any prompt.
        if (missing.isEmpty()) {
            return true;
        }
        // Only the missing permissions are requested; requestCode lets the activity tell this
        // answer from other requests.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }

    /**
     * Explains that the app needs the denied permissions and offers the app's settings page.
     */
    public static void aDialogOnPermissionDenied(final Activity activity) {
        // The dialog cannot be dismissed by back or by touching outside; Cancel just closes it.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.permissionDeniedMsg)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The "package:" URI with this app's name opens its own details page in
                        // the system settings.
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null)));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
