/*
 * Lets a driver cancel an order. showAlertDialogCancelApt shows a dialog of cancel reasons, and
 * each reason button calls abortAppointment with its own cancel-type string. abortAppointment
 * sends a PATCH to the order-status endpoint, and abortAppointmentHandler reads the JSON reply.
 * The constructor stores the order's email and date-time for the request body, while the session
 * token and device id are read from SessionManager when the request is built. A progress dialog
 * opened before the request is closed on the error path or at the start of the handler. On success
 * the code publishes the cancel type, clears the order-started flag and calls adFinishCrntActivity
 * with the server's message.
 */
package com.soltaren.driver.home;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.soltaren.driver.R;
import com.soltaren.driver.utility.MyAlertDialogs;
import com.soltaren.driver.utility.MyProgressDialog;
import com.soltaren.driver.utility.MyPubnub;
import com.soltaren.driver.utility.OkHttp3Connection;
import com.soltaren.driver.utility.ServiceUrls;
import com.soltaren.driver.utility.SessionManager;
import com.soltaren.driver.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class AbortOrderADAndApi {
    private Activity mActivity;
    private SessionManager sessionMgr;
    private MyAlertDialogs myAlertDialogs;
    /**
     * Order details from the constructor; orderEmailId and orderDateTime become ent_pas_email and
     * ent_appnt_dt in the request body.
     */
    private String orderId = "";
    private String orderEmailId = "";
    private String orderDateTime = "";

    public AbortOrderADAndApi(Activity activity, String mOrderId, String orderEmail,
                              String orderDate){
        mActivity=activity;
        orderId = mOrderId;  orderEmailId = orderEmail;
        orderDateTime = orderDate;
        // Built from the same activity, it supplies the session token and device id each time a
        // request is built.
        sessionMgr = new SessionManager(activity);
        myAlertDialogs=MyAlertDialogs.getInstance();
        Log.i("AbortOrderADAndApi", "orderId: " + orderId + "  orderEmailId: " +
                orderEmailId +  "  orderDateTime: " + orderDateTime);
    }

    public void showAlertDialogCancelApt(){
        final Dialog cancelAptAlertDialog=new Dialog(mActivity);
        cancelAptAlertDialog.setTitle(mActivity.getString(R.string.whyareyoucanceling));
        // Touching outside does not close the dialog, so it closes only through one of its buttons
        // or the back key.
        cancelAptAlertDialog.setCanceledOnTouchOutside(false);
        cancelAptAlertDialog.setContentView(R.layout.alert_dialog_cancel_apt);
        // The five reason views map in order to cancel types "4" (tvClientNotShow) through "8"
        // (tvOther); each one dismisses the dialog before starting the request.
        cancelAptAlertDialog.findViewById(R.id.tvClientNotShow)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelAptAlertDialog.dismiss();
                        abortAppointment("4");}
                });
        cancelAptAlertDialog.findViewById(R.id.tvWrongAdrsShown)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelAptAlertDialog.dismiss();
                        abortAppointment("5");}
                });
        cancelAptAlertDialog.findViewById(R.id.tvClientRequested)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelAptAlertDialog.dismiss();
                        abortAppointment("6");}
                });
        cancelAptAlertDialog.findViewById(R.id.tvDoNotCharge)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelAptAlertDialog.dismiss();
                        abortAppointment("7");}
                });
        cancelAptAlertDialog.findViewById(R.id.tvOther)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelAptAlertDialog.dismiss();
                        abortAppointment("8");}
                });
        // Closes the dialog without sending anything.
        cancelAptAlertDialog.findViewById(R.id.tvDontCancelApt)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelAptAlertDialog.dismiss();}
                });
        cancelAptAlertDialog.show();
    }

    private void abortAppointment(final String cancelType){
        // With no network, only the "no network" alert is shown; no progress dialog opens and no
        // request is sent.
        if(Utility.isNetworkAvailable(mActivity)) {
            MyProgressDialog.showProgressDialog(mActivity, mActivity.getString(R.string.pleaseWait));
            JSONObject jsonObject = new JSONObject();
            // If a put fails, the exception is only printed and the partly filled object is still
            // sent below.
            try {
                jsonObject.put("ent_sess_token",sessionMgr.getSessionToken());
                jsonObject.put("ent_dev_id",sessionMgr.getDeviceId());
                jsonObject.put("ent_pas_email", orderEmailId);
                jsonObject.put("ent_appnt_dt", orderDateTime);
                jsonObject.put("ent_cancel_type",cancelType);
                jsonObject.put("ent_date_time", Utility.getCurrentGmtTime());
                Log.d("cancel", "abortAppointment: cancelType " + cancelType);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The session token goes both in the body and as a separate argument to the connection
            // helper.
            OkHttp3Connection.doOkHttp3Connection(ServiceUrls.UPDATE_ORDER_STATUS,
                    sessionMgr.getSessionToken(), OkHttp3Connection.Request_type.PATCH,
                    jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
                        @Override
                        public void onSuccess(String result) {
                            Log.d("mura", "onSucess: abortAppointment " + result);
                            abortAppointmentHandler(result, cancelType);
                        }

                        @Override
                        public void onError(String error) {
                            // This path closes the progress dialog itself, because
                            // abortAppointmentHandler is not called on error.
                            MyProgressDialog.dismissProgressDialog();
                            Toast.makeText(mActivity,error,Toast.LENGTH_SHORT).show();
                            Log.d("mura", "onError : abortAppointment " + error);
                        }
                    });
        }else
            myAlertDialogs.adNotificationAlert(mActivity, mActivity.getString(R.string.oops),
                    mActivity.getString(R.string.noNetwork), false);
    }

    /**
     * The order counts as cancelled only when errFlag is 0 and errNum is 42. errFlag 1 goes to
     * Utility.apiErrorResponseHandler. Any other pair, for example errFlag 0 with errNum 41, only
     * shows errMsg in a long toast.
     */
    private void abortAppointmentHandler(String rcvdJsonResponse, String cancelType){
        Log.i("AbortOrderADAndApi", " abortAppointmentHandler rcvdJsonResponse: " + rcvdJsonResponse);
        // Runs first, so the progress dialog closes even when the reply is empty or fails to
        // parse.
        MyProgressDialog.dismissProgressDialog();
        if (rcvdJsonResponse != null && !"".equals(rcvdJsonResponse)){
            try{
                JSONObject jsnResponse=new JSONObject(rcvdJsonResponse);
                // getInt and getString throw when a key is missing; the catch below then shows the
                // generic error toast.
                int errorFlag=jsnResponse.getInt("errFlag");
                int errorNum=jsnResponse.getInt("errNum");
                String errorMsg=jsnResponse.getString("errMsg");
                if (errorFlag==0 && errorNum == 42) {
                    for (int i=0;i<5;i++){
                        // Publishes the cancel type through MyPubnub five times in a row.
                        MyPubnub.getInstance(mActivity).publishOnPubnubAptCanceled(cancelType);
                    }
                    sessionMgr.setIsOrderStarted(false);
                    myAlertDialogs.adFinishCrntActivity(mActivity, mActivity.
                            getString(R.string.yay), errorMsg);

                }else if (errorFlag==1)
                    Utility.apiErrorResponseHandler(mActivity,errorNum,errorMsg,false);
                else
                    Toast.makeText(this.mActivity, errorMsg, Toast.LENGTH_LONG).show();
            }catch (Exception e){
                // Reached by any exception in the block, whether from parsing or from publishing.
                Utility.showToastForError(mActivity);
                Log.i("AbortOrderADAndApi", " updateAptStatusHandler exception : " + e);
                e.printStackTrace();
            }
        }else
            Log.i("AbortOrderADAndApi", "  updateAptStatusHandler rcvdJsonResponse == null or empty");

    }
}
