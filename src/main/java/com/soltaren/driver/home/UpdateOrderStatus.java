/*
 * Sends one driver order-status change to the server and reacts to the reply. A seek bar released
 * past 75 snaps to 100 and sends the update; otherwise it snaps back to 0. The request is a PATCH
 * carrying the driver id and order id from the session, the status fixed at construction, the
 * current GMT time and an optional signature URL, with a progress dialog shown while it runs. The
 * reply is sorted by errFlag and errNum. Codes 1004, 1012 and 1013 publish the status over the
 * realtime channel and then notify the caller; most other outcomes reset the seek bar to 0 and
 * show an alert or toast.
 */
package com.soltaren.driver.home;

import android.app.Activity;
import android.util.Log;
import android.widget.SeekBar;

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

public class UpdateOrderStatus {

	private Activity mActivity;

	private UpdateApiResponseNotifier mUpdateApiResponseNotifier;
	/**
	 * Set only by setSeekBarListener and null when updateOrderStatusApi is called directly, which
	 * is why resets outside the listener check it first.
	 */
	private SeekBar mSeekbar;

    /**
     * The single status code this instance sends and publishes, fixed for its lifetime, so another
     * status needs another instance.
     */
    private String status = "";
    /**
     * Passed only to the realtime publish in updateOrderStatusOnPubnub.
     */
    private String userId = "";

	private SessionManager sessionMgr;

	public UpdateOrderStatus(Activity activity, String status,String userId,UpdateApiResponseNotifier updateApiResponseInterface) {
		this.mActivity = activity;
        this.status = status;
        this.userId = userId;
	    sessionMgr = new SessionManager(mActivity);
		this.mUpdateApiResponseNotifier = updateApiResponseInterface;
	}

	/**
	 * Installs a listener that acts only when the finger is lifted, replacing any listener already
	 * on the bar.
	 */
	public void setSeekBarListener(SeekBar ad_seek)
	{
        mSeekbar = ad_seek;

        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //callback for when finger is up
                if(seekBar.getProgress() > 75)
                {
                   seekBar.setProgress(100);
                   // The seek bar path always sends an empty signature.
                   updateOrderStatusApi("");
                }
                else
                {
                    mSeekbar.setProgress(0);
                }

            }
        });
    }

	/**
	 * url is sent as customerSign. With no network the bar resets and an alert shows, and no
	 * request or notifier call happens.
	 */
	public void updateOrderStatusApi(String url)
	{
		if (Utility.isNetworkAvailable(mActivity))
		{
            MyProgressDialog.showProgressDialog(mActivity,mActivity.getString(R.string.updatingStatus));
			JSONObject jsnobj = new JSONObject();
			try {
				jsnobj.put("driverid", sessionMgr.getDriverId());
                jsnobj.put("orderid", sessionMgr.getOrderIdChannel());
                jsnobj.put("status", status);
                jsnobj.put("datetime", Utility.getCurrentGmtTime());

                jsnobj.put("customerSign", url);
                Log.d("UPDATEORDER", "updateOrderStatusApi: "+jsnobj);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}

			OkHttp3Connection.doOkHttp3Connection(ServiceUrls.UPDATE_ORDER_STATUS,sessionMgr.getSessionToken(), OkHttp3Connection.Request_type.PATCH,jsnobj, new OkHttp3Connection.OkHttp3RequestCallback() {
				@Override
				public void onSuccess(String result) {

                    Log.d("mura","onSucess: "+"UpdateOrderStatus "+result);
                    // The dialog is dismissed here and again in the handler, so both paths close
                    // it.
                    MyProgressDialog.dismissProgressDialog();
                    updateOrderStatusHandler(result);
				}

				@Override
				public void onError(String error) {
                    MyProgressDialog.dismissProgressDialog();
                    // A transport error resets the bar and logs the error, without a user message
                    // or a notifier call.
                    if(mSeekbar != null) {
                        mSeekbar.setProgress(0);
                    }
					Utility.printLog("mura", "onFailure " +"UpdateOrderStatus"+ error);
				}
			});

		} else
		{
            if (mSeekbar != null)
                mSeekbar.setProgress(0);
            MyAlertDialogs.adNotificationAlert(mActivity, mActivity.getString(R.string.oops),
                     mActivity.getString(R.string.noNetwork), false);
		}
	}

	/**
	 * Null or empty replies are only logged, so the bar stays wherever the listener left it.
	 */
	private void updateOrderStatusHandler(String rcvdJsonResponse)
	{
        MyProgressDialog.dismissProgressDialog();
		if (rcvdJsonResponse != null && !"".equals(rcvdJsonResponse)) {

			try {
                JSONObject jsnResponse = new JSONObject(rcvdJsonResponse);
                // If errNum, errMsg or errFlag is missing or badly typed, a JSONException goes to
                // the catch below, which resets the bar and shows a toast.
                int errorNum = jsnResponse.getInt("errNum");
                String errorMsg = jsnResponse.getString("errMsg");
                int errorFlag  = jsnResponse.getInt("errFlag");
                if(errorFlag == 0)
                {
                    switch(errorNum)
                    {
                        // For 1004, 1012 and 1013, the status is published and stored before the
                        // caller is notified.
                        case 1004 :

                            updateOrderStatusOnPubnub(status);
                            mUpdateApiResponseNotifier.successResponseNotifier();
                            break;
                        case 1012 :
                            updateOrderStatusOnPubnub(status);
                            mUpdateApiResponseNotifier.successResponseNotifier();
                            break;
                        // A failed payment shows the server message and leaves the bar at 100.
                        case 1010:
                        MyAlertDialogs.adNotificationAlert(mActivity, mActivity.getString(R.string.paymentFailed),
                                    errorMsg, false);
                            break;
                        case 1014:

                        MyAlertDialogs mDialogs = MyAlertDialogs.getInstance();
                            mDialogs.adFinishCrntActivity(mActivity, mActivity.getString(R.string.requestExiper),
                                    errorMsg);
                            break;
                        case 1013:
                            updateOrderStatusOnPubnub(status);
                            mUpdateApiResponseNotifier.successResponseNotifier();
                            break;

                        default:
                            if (mSeekbar != null)
                                mSeekbar.setProgress(0);
                            Utility.showToastForError(mActivity);
                            break;

                    }
                }
                else if(errorFlag == 1)
                {
                    if (mSeekbar != null)
                        mSeekbar.setProgress(0);
                    Utility.apiErrorResponseHandler(mActivity, errorNum, errorMsg, true);

                }
                else
                {
                    if (mSeekbar != null)
                        mSeekbar.setProgress(0);
                    Utility.showToastForError(mActivity);
                }
			} catch (Exception e) {
                if (mSeekbar != null)
                    mSeekbar.setProgress(0);
                Utility.showToastForError(mActivity);
                Utility.printLog("UpdateOrderStatus", "updateAptStatusHandler exception : " + e);
				e.printStackTrace();
			}
		} else {
            Utility.printLog("UpdateOrderStatus", "updateAptStatusHandler rcvdJsonResponse == null or empty");
		}

	}

    /**
     * Status "8" is published but not saved to the session, "14" is saved but not published, and
     * any other value, such as "10", is both saved and published.
     */
    private void updateOrderStatusOnPubnub(String status)
    {
        if(!status.equals("8"))
        {
            sessionMgr.setDriverStatusOnBooking(status);
        }

        if(!status.equals("14")) {
        MyPubnub.getInstance(mActivity).publishOrderStatus(sessionMgr.getOrderIdChannel(), status, userId,"");
        }
    }

}
