/*
 * Shows the driver's name, contact details, order count, last bill, today's earnings and a
 * circular profile picture. When its view is created, it first shows the picture from the file
 * path cached in the session, or downloads it from the stored URL if that file is missing. It then
 * fetches the profile from the server using the session token. A successful reply fills the text
 * views and, if no picture is shown yet, stores the reply's picture URL and downloads it.
 * isImageSet is the shared flag that stops the reply from starting a second download once a
 * picture is on screen.
 */
package com.soltaren.driver.home;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.soltaren.driver.R;
import com.soltaren.driver.pojo.ProfileDetailResponse;
import com.soltaren.driver.pojo.ProfileDetailsData;
import com.soltaren.driver.utility.MyImageDownloader;
import com.soltaren.driver.utility.MyImageHandler;
import com.soltaren.driver.utility.MyProgressDialog;
import com.soltaren.driver.utility.OkHttp3Connection;
import com.soltaren.driver.utility.ServiceUrls;
import com.soltaren.driver.utility.SessionManager;
import com.soltaren.driver.utility.Utility;

import java.io.File;

import org.json.JSONObject;

public class ProfileFragment extends Fragment {

    private static final String TAG = "ProfileFragment";

    private SessionManager sessionMgr;
    TextView tvDriverName, tvEmail, tvMobile, tvLastBill, tvTotalOrder, tvTotalEarning;
    private ImageView ivProfilePic;
    /**
     * Becomes true only inside setImage and goes back to false when decoding fails or no URL is
     * stored.
     */
    private boolean isImageSet = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, before onCreateView, which relies on it for the image and the profile
        // request.
        sessionMgr = new SessionManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_profile, null);
        initializeViews(view);
        // The image is loaded before the request, so a cached picture appears right away and the
        // reply only downloads one when nothing is shown.
        getImage();
        getProfileDetails();
        return view;
    }

    private void initializeViews(View view) {

        tvDriverName = (TextView) view.findViewById(R.id.tvDriverName);
        tvEmail = (TextView) view.findViewById(R.id.tvEmail);
        tvMobile = (TextView) view.findViewById(R.id.tvMobile);
        tvTotalEarning = (TextView) view.findViewById(R.id.tvTotalEarning);
        tvLastBill = (TextView) view.findViewById(R.id.tvLastBill);
        tvTotalOrder = (TextView) view.findViewById(R.id.tvTotalOrder);
        ivProfilePic = (ImageView) view.findViewById(R.id.ivProfilePic);
    }

    /**
     * An empty URL shows nothing. A URL with an empty cached path or a missing file starts a
     * download. Otherwise the cached file is shown.
     */
    private void getImage() {

        if (!"".equals(sessionMgr.getDriverProfilePicUrl())) {
            Log.i("ProfileFrag", "ProfileImage getImage url: " + sessionMgr.getDriverProfilePicUrl());
            if (!"".equals(sessionMgr.getDriverProfilePicPath())) {
                File temp = new File(sessionMgr.getDriverProfilePicPath());
                if ((temp != null) && (temp.exists())) {
                    Log.i("ProfileFrag", "ProfileImage getImage fileName exists uri: " + sessionMgr.getDriverProfilePicPath());
                    setImage();
                } else {
                    Log.i("ProfileFrag", "ProfileImage getImage fileName not exists uri: " + sessionMgr.getDriverProfilePicPath());
                    downloadImage();
                }
            } else {
                downloadImage();
            }
        } else {
            isImageSet = false;
            Log.i("ProfileFrag", "ProfileImage getImage url not found: ");
        }
    }

    /**
     * Works only when the album directory exists. A finished download is saved as ProfilePic.jpg
     * in that directory, its path is stored in the session, and it is shown. A failed download is
     * only logged and leaves the picture unset.
     */
    private void downloadImage() {
        Log.i("ProfileFrag", "ProfileImage downloadImage url:" + sessionMgr.getDriverProfilePicUrl());
        MyImageHandler myImageHandler = MyImageHandler.getInstance();
        File directory = myImageHandler.getAlbumStorageDir(getActivity(), "Soltaren/Media/Images/ProfilePictures", true);
        if (directory.exists()) {
            MyImageDownloader myImageDownloader = MyImageDownloader.getInstance();
            myImageDownloader.downloadImage(directory.getPath(), "ProfilePic.jpg", sessionMgr.getDriverProfilePicUrl(), new MyImageDownloader.ImageDownLoaderNotifier() {

                @Override
                public void onSuccess(String filePath) {
                    Log.i("ProfileFrag", "ProfileImage downloadImage downloaded uri :" + filePath);
                    String profilePicPath = filePath;
                    sessionMgr.setDriverProfilePicPath(profilePicPath);
                    setImage();
                }

                @Override
                public void onError(String error) {
                    Log.i("ProfileFrag", "ProfileImage downloadImage failed:");
                }
            });
        }

    }

    private void setImage() {

        try {
            // The flag is set before decoding, and the catch resets it if anything fails.
            isImageSet = true;
            // The image is scaled to exactly 100 by 100 pixels without keeping its aspect ratio,
            // then cropped to a circle. Any exception while decoding, scaling or cropping ends in
            // the catch.
            Bitmap resized = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(sessionMgr.getDriverProfilePicPath()), 100, 100, true);
            MyImageHandler myImageHandler = MyImageHandler.getInstance();
            Bitmap circle_bMap = myImageHandler.getCircleCroppedBitmap(resized);
            ivProfilePic.setImageBitmap(circle_bMap);

        } catch (Exception e) {
            isImageSet = false;
            Log.i("ProfileFrag", "initializeViews exception while copying file = " + e.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns true only when both the device id and the session token are non-null and non-empty.
     * The device id is checked first, so the log names the first value that is missing.
     */
    private boolean isValuesFetched() {

        boolean isValuesFetched = true;
        if ((sessionMgr.getDeviceId() == null) || "".equals(sessionMgr.getDeviceId())) {
            Utility.printLog("ProfileFrag isValuesFetched not found DeviceId: " + sessionMgr.getDeviceId());
            isValuesFetched = false;
        } else if ((sessionMgr.getSessionToken() == null) || "".equals(sessionMgr.getSessionToken())) {
            Utility.printLog("ProfileFrag isValuesFetched not found sessionToken: " + sessionMgr.getSessionToken());
            isValuesFetched = false;
        }
        return isValuesFetched;
    }

    private void getProfileDetails() {
        // Without both values, nothing is requested and the text views keep their layout defaults.
        if (isValuesFetched()) {
            MyProgressDialog.showProgressDialog(getActivity(), getString(R.string.pleaseWait));
            JSONObject jsonObject = new JSONObject();
            // A GET request with an empty JSON body; the current GMT time is added to the URL as
            // its last path segment.
            OkHttp3Connection.doOkHttp3Connection(ServiceUrls.GET_MASTER_PROFILE + "/" + Utility.getCurrentGmtTime(), sessionMgr.getSessionToken(), OkHttp3Connection.Request_type.GET, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
                @Override
                public void onSuccess(String result) {
                    Log.d(TAG, "onSucess: chatResponse " + result);
                    MyProgressDialog.dismissProgressDialog();
                    // isAdded skips the handler if the fragment has been detached before the reply
                    // arrives, because the handler uses getString and the views.
                    if (isAdded()) getProfileDetailsHandler(result);
                }

                @Override
                public void onError(String error) {
                    MyProgressDialog.dismissProgressDialog();
                    if (getActivity() != null) Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                    Utility.printLog("mura", "onFailure chatResponse" + error);
                }
            });
        } else {
            Utility.printLog("ProfileFrag getProfileDetails Values not fetched: ");
        }
    }

    private void getProfileDetailsHandler(String rcvdJsonResponse) {
        MyProgressDialog.dismissProgressDialog();
        if ((rcvdJsonResponse != null) && !"".equals(rcvdJsonResponse)) {
            try {
                Gson gson = new Gson();

                ProfileDetailResponse profileDetailResponse = gson.fromJson(rcvdJsonResponse, ProfileDetailResponse.class);
                // A non-numeric errFlag or errNum throws here; the catch below logs it and leaves
                // the views unchanged.
                int errFlag = Integer.parseInt(profileDetailResponse.getErrFlag());

                int errNum = Integer.parseInt(profileDetailResponse.getErrNum());
                String errMsg = profileDetailResponse.getErrMsg();
                // 0 means success; 1 passes the server's error number and message to
                // apiErrorResponseHandler; any other value shows a generic error toast.
                if (errFlag == 0) {
                    ProfileDetailsData profileDetailsData = profileDetailResponse.getData();
                    tvDriverName.setText(profileDetailsData.getName() + " " + profileDetailsData.getLname());
                    tvEmail.setText(profileDetailsData.getEmail());
                    tvMobile.setText(profileDetailsData.getPhone());
                    tvTotalOrder.setText(profileDetailsData.getTotalPastappots());
                    // Amounts are passed through getFormattedPrice and shown after the currency
                    // string.
                    tvLastBill.setText(getString(R.string.currency) + " " + Utility.getFormattedPrice(profileDetailsData.getLastapptamount()));
                    tvTotalEarning.setText(getString(R.string.currency) + " " + Utility.getFormattedPrice(profileDetailsData.getTodayDriverEarning()));
                    // The picture is downloaded only when none is shown and the reply has a
                    // non-empty URL, so a cached picture already on screen is not replaced even if
                    // the URL has changed.
                    if (!isImageSet && !"".equals(profileDetailsData.getProfilePic())) {
                        sessionMgr.setDriverProfilePicUrl(profileDetailsData.getProfilePic());
                        downloadImage();
                    }
                } else if (errFlag == 1) {
                    Utility.apiErrorResponseHandler(getActivity(), errNum, errMsg, false);
                } else {
                    Utility.showToastForError(getActivity());
                }

            } catch (Exception e) {
                Utility.printLog("ProfileFrag getAppointmentDetailsHandler exception : " + e);
            }
        } else {
            Utility.printLog("ProfileFrag getAppointmentDetailsHandler rcvdJsonResponse == null or empty");
        }
    }
}
