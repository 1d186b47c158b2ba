/*
 * Builds the About screen. It inflates frag_about, applies an Oswald Light font from assets to its
 * text views, and shows the app's version name from PackageManager. Taps on the website, rating,
 * social page and legal entries all go through one onClick switch. Each of the four links first
 * checks Utility.isNetworkAvailable and, when offline, shows the oops/no-network alert whose
 * strings are loaded in onCreateView. Links open through an ACTION_VIEW intent or WebviewActivity,
 * followed by the same open/close transition animation.
 */
package com.soltaren.driver.home;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltaren.driver.R;
import com.soltaren.driver.WebviewActivity;
import com.soltaren.driver.utility.MyAlertDialogs;
import com.soltaren.driver.utility.ServiceUrls;
import com.soltaren.driver.utility.Utility;

public class AboutFragment extends Fragment implements View.OnClickListener {
    private String appVersion = "";
    private MyAlertDialogs myAlertDialogs;
    private Typeface oswaldLight;
    private TextView tvAppTagLine, tvAppWebsiteUrl, tvRateOnGooglePlay,
            tvLikeOnFb,  tvLegal, tvVersionCode;

    private String aDialogTitle = "", aDialogMsg = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
       // Inflating with a null root means the layout's root parameters are not resolved against
       // container.
       View view = inflater.inflate(R.layout.frag_about, null);
        // Must be loaded before initializeViews, which applies it to every text view.
        oswaldLight = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Oswald-Light.ttf");
        initializeViews(view);
        // Loaded once here and reused by every offline alert in onClick.
        aDialogTitle = getActivity().getResources().getString(R.string.oops);
        aDialogMsg = getActivity().getResources().getString(R.string.noNetwork);
        // instantiate MyAlertDialogs
        myAlertDialogs = MyAlertDialogs.getInstance();
        return view;
    }

    private void initializeViews(View view) {
        tvAppTagLine = (TextView) view.findViewById(R.id.tvAppTagLine);
        tvAppTagLine.setTypeface(oswaldLight);

        tvAppWebsiteUrl = (TextView) view.findViewById(R.id.tvAppWebsiteUrl);
        // The label shows APP_WEB_URL_SHOWING, while a tap opens APP_WEB_URL.
        tvAppWebsiteUrl.setText(ServiceUrls.APP_WEB_URL_SHOWING);
        tvAppWebsiteUrl.setTypeface(oswaldLight);
        tvAppWebsiteUrl.setOnClickListener(this);

        tvRateOnGooglePlay = (TextView) view.findViewById(R.id.tvRateOnGooglePlay);
        tvRateOnGooglePlay.setTypeface(oswaldLight);
        tvRateOnGooglePlay.setOnClickListener(this);

        tvLikeOnFb = (TextView) view.findViewById(R.id.tvLikeOnFb);
        tvLikeOnFb.setTypeface(oswaldLight);
        tvLikeOnFb.setOnClickListener(this);

        tvLegal = (TextView) view.findViewById(R.id.tvLegal);
        tvLegal.setTypeface(oswaldLight);
        tvLegal.setOnClickListener(this);

        tvVersionCode = (TextView) view.findViewById(R.id.tvVersionCode);
        tvVersionCode.setTypeface(oswaldLight);
        // Runs last because it writes into tvVersionCode, found just above.
        setVersionCode();
    }

    private void setVersionCode() {
        PackageManager manager = getActivity().getPackageManager();
        String packageNameString = getActivity().getPackageName();
        // For a versionName of "2.1", the label becomes the version string resource, a space, then
        // "2.1".
        appVersion = "not available";
        try {
            PackageInfo info = manager.getPackageInfo(packageNameString, 0);
            appVersion = info.versionName;
            Log.i("AboutFrag", "appVersion: " + appVersion);
            tvVersionCode.setText(getResources().getString(R.string.version) + " " + appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        // Dispatches on the tapped view's id; only the four views given this listener reach the
        // switch.
        switch(view.getId()){
            case R.id.tvAppWebsiteUrl:
                if(Utility.isNetworkAvailable(getActivity())){
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(ServiceUrls.APP_WEB_URL));
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.activity_open_translate,
                            R.anim.activity_close_scale);
                }else
                    myAlertDialogs.adNotificationAlert(getActivity(),aDialogTitle,
                            aDialogMsg, false);
                break;
            case R.id.tvRateOnGooglePlay:
                if(Utility.isNetworkAvailable(getActivity())){
                    Uri uri = Uri.parse("market://details?id=" +
                            getActivity().getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(goToMarket);
                        getActivity().overridePendingTransition(R.anim.activity_open_translate,
                                R.anim.activity_close_scale);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" +
                                        getActivity().getPackageName())));
                        getActivity().overridePendingTransition(R.anim.activity_open_translate,
                                R.anim.activity_close_scale);
                    }
                }else
                    myAlertDialogs.adNotificationAlert(getActivity(),aDialogTitle,
                            aDialogMsg, false);
                break;
            case R.id.tvLikeOnFb:
                if(Utility.isNetworkAvailable(getActivity())) {
                    try {
                        // getPackageInfo throws when the Facebook app is not installed, which
                        // lands in the catch below and opens the page in a browser.
                        int versionCode = getActivity().getPackageManager()
                                .getPackageInfo("com.facebook.katana", 0).versionCode;
                        if (versionCode >= 3002850) {
                            //newer versions of fb app
                            Uri uri = Uri.parse("fb://facewebmodal/f?href="
                                    + "https://www.facebook.com/examplepage/");
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                            getActivity().overridePendingTransition
                                    (R.anim.activity_open_translate,
                                            R.anim.activity_close_scale);
                        } else {
                            //older versions of fb app
                            Uri uri = Uri.parse("fb://page/examplepage");
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                            getActivity().overridePendingTransition(R.anim.activity_open_translate,
                                    R.anim.activity_close_scale);
                        }
                    } catch (Exception e) {
                        Uri uri =Uri.parse("https://www.facebook.com/examplepage/");
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        getActivity().overridePendingTransition(R.anim.activity_open_translate,
                                R.anim.activity_close_scale);
                    }
                }else
                    myAlertDialogs.adNotificationAlert(getActivity(),aDialogTitle,
                            aDialogMsg, false);
                break;
            case R.id.tvLegal:
                if(Utility.isNetworkAvailable(getActivity())){
                    // The terms page opens inside the app through WebviewActivity rather than an
                    // external browser.
                    startWebActivity(ServiceUrls.TERMS_CONDITIONS_URL);
                    getActivity().overridePendingTransition(R.anim.activity_open_translate,
                            R.anim.activity_close_scale);
                }else
                    myAlertDialogs.adNotificationAlert(getActivity(),aDialogTitle,
                            aDialogMsg, false);

                break;

        }
    }

    /**
     * Opens WebviewActivity with the page address passed in the "web_url" extra.
     */
    private void startWebActivity(String url){
        Intent intent=new Intent(getActivity(),WebviewActivity.class);
        intent.putExtra("web_url",url);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_open_translate,
                R.anim.activity_close_scale);
    }
}
