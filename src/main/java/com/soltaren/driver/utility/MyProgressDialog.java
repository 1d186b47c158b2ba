/*
 * Keeps one non-cancelable progress dialog in a static field, reused while the same owner asks and
 * replaced otherwise; dismissProgressDialog closes it and clears the field.
 */
package com.soltaren.driver.utility;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

public class MyProgressDialog {

    private static ProgressDialog pDialog = null;

    private MyProgressDialog() {

    }

    public static void showProgressDialog(Context mContext, String msg) {
        // The dialog is bound to the screen passed in, its owner; a call from another screen builds
        // a new one.
        if (pDialog == null || pDialog.getOwnerActivity() != mContext) {
            dismissProgressDialog();
            pDialog = new ProgressDialog(mContext);
        }
        // If the dialog is already showing, the new message is not applied.
        if (!pDialog.isShowing()) {
            pDialog.setMessage(msg);
            pDialog.setCancelable(false);
            pDialog.show();
        }
    }

    public static void dismissProgressDialog() {
        try {
            // A dialog that exists but is not showing stays in the field; if dismiss throws, the
            // field is still cleared.
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
                pDialog = null;
            }
        } catch (Exception e) {
            Log.d("dismissProgressDialog", "dismissProgressDialog: " + e);
            pDialog = null;
        }

    }
}
