/*
 * Shows the driver's booking history in a list: onCreateView binds an adapter to the fragment's
 * own list and then requests the history with the session token. A successful reply is parsed with
 * Gson into order objects that replace the list's contents in place, after which the adapter is
 * told to redraw. Failure replies go to the shared error handler or a generic toast.
 */
package com.soltaren.driver.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soltaren.driver.R;
import com.soltaren.driver.adapters.MyBookingRVA;
import com.soltaren.driver.pojo.Orderdata;
import com.soltaren.driver.utility.MyAlertDialogs;
import com.soltaren.driver.utility.MyProgressDialog;
import com.soltaren.driver.utility.OkHttp3Connection;
import com.soltaren.driver.utility.ServiceUrls;
import com.soltaren.driver.utility.SessionManager;
import com.soltaren.driver.utility.Utility;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Lists the driver's past orders; a tap opens the order's invoice.
 */
public class MyBookingsFragment extends Fragment {

    private static final String TAG = "MyBookingsFragment";

    private SessionManager sessionMgr;
    /**
     * The adapter holds this same list object, so it must be changed in place with clear and
     * addAll rather than reassigned, or the adapter would keep showing the old list.
     */
    private ArrayList<Orderdata> orderdatas = new ArrayList<>();
    private MyBookingRVA myBookingRVA;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionMgr = new SessionManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_my_bookings, container, false);
        RecyclerView rvMyBookings = (RecyclerView) view.findViewById(R.id.rvMyBookings);
        rvMyBookings.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Created with the still-empty list before the request, so the screen shows no rows until
        // the reply arrives.
        myBookingRVA = new MyBookingRVA(getActivity(), R.layout.frag_my_bookings_cell, orderdatas);
        rvMyBookings.setAdapter(myBookingRVA);
        // Called from onCreateView, so the history is fetched again each time this fragment's view
        // is created.
        getBookingHistory();
        return view;
    }

    private void getBookingHistory() {
        if (Utility.isNetworkAvailable(getActivity())) {
            MyProgressDialog.showProgressDialog(getActivity(), getString(R.string.pleaseWait));
            // A GET with an empty JSON body; only the session token identifies whose history is
            // returned.
            OkHttp3Connection.doOkHttp3Connection(ServiceUrls.GET_BOOKING_HISTORY, sessionMgr.getSessionToken(),
                    OkHttp3Connection.Request_type.GET, new JSONObject(), new OkHttp3Connection.OkHttp3RequestCallback() {
                        @Override
                        public void onSuccess(String result) {
                            Log.d(TAG, "onSuccess: booking history " + result);
                            MyProgressDialog.dismissProgressDialog();
                            getBookingHistoryHandler(result);
                        }

                        @Override
                        public void onError(String error) {
                            MyProgressDialog.dismissProgressDialog();
                            Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                            Utility.printLog(TAG, "onFailure booking history " + error);
                        }
                    });
        } else {
            MyAlertDialogs.adNotificationAlert(getActivity(), getString(R.string.oops), getString(R.string.noNetwork), false);
        }
    }

    /**
     * errFlag 0 carries the orders in the data array; 1 goes to the shared API error handler with
     * errNum and errMsg; other values show a generic error toast. Bad JSON, or a 0 reply without
     * data, is only logged and leaves the list as it was.
     */
    private void getBookingHistoryHandler(String rcvdJsonResponse) {
        try {
            JSONObject jsonObject = new JSONObject(rcvdJsonResponse);
            int errFlag = jsonObject.getInt("errFlag");
            if (errFlag == 0) {
                ArrayList<Orderdata> history = new Gson().fromJson(jsonObject.getJSONArray("data").toString(),
                        new TypeToken<ArrayList<Orderdata>>() {
                        }.getType());
                // The old rows are cleared only after parsing has succeeded, so a parse failure
                // keeps the previous list; an empty data array leaves the list empty.
                orderdatas.clear();
                orderdatas.addAll(history);
                myBookingRVA.notifyDataSetChanged();
            } else if (errFlag == 1) {
                Utility.apiErrorResponseHandler(getActivity(), jsonObject.getInt("errNum"), jsonObject.getString("errMsg"), false);
            } else {
                Utility.showToastForError(getActivity());
            }
        } catch (Exception e) {
            Log.i(TAG, "getBookingHistoryHandler exception : " + e);
        }
    }
}
