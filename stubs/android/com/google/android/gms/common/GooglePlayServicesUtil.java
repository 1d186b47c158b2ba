// Stand-in for Google Play services' GooglePlayServicesUtil, which no reachable registry serves. The
// stand-ins in this source root are compiled into the app, so Play services are always there.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    /**
     * Always SUCCESS; Play services checks the installed version.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No error other than SUCCESS is ever reported, so none can be resolved by the user. */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
    }
}
