/*
 * Lets the user switch the app language between English ("en") and Arabic ("ar"), the code kept by
 * SessionManager. onCreateView inflates the layout and creates the session before initViews runs,
 * because initViews reads the stored language to mark the current choice and wire the two rows.
 * Tapping the row of the other language opens a confirmation dialog; confirming saves the new code
 * and passes it to Utility.setLocale. Tapping the row of the language already stored does nothing.
 */
package com.soltaren.driver.home;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltaren.driver.R;
import com.soltaren.driver.utility.SessionManager;
import com.soltaren.driver.utility.Utility;

public class LanguageSelection extends Fragment {

    View rootView;
    SessionManager sessionManager;


    RelativeLayout rlEnglish, rlArabic;

    TextView tvEnglish, tvArabic;
    ImageView ivEngishTick, ivArabicTick;


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment


        rootView = inflater.inflate(R.layout.fragment_language_selection, container, false);
        sessionManager = new SessionManager(getActivity());
        initViews();
        return rootView;
    }

    private void initViews() {

        rlEnglish = (RelativeLayout) rootView.findViewById(R.id.rlEnglish);
        rlArabic = (RelativeLayout) rootView.findViewById(R.id.rlArabic);

        tvEnglish = (TextView) rootView.findViewById(R.id.tvEnglish);
        tvArabic = (TextView) rootView.findViewById(R.id.tvArabic);

        ivEngishTick = (ImageView) rootView.findViewById(R.id.ivEngishTick);
        ivArabicTick = (ImageView) rootView.findViewById(R.id.ivArabicTick);


        rlEnglish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reacts only when Arabic is stored; with "en" or any other code this tap does
                // nothing.
                if (sessionManager.getSelectedLanguage().equals("ar")) {


                    showDialog(getString(R.string.english), "en");
                }

            }
        });


        rlArabic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reacts only when English is stored, mirroring the English row.
                if (sessionManager.getSelectedLanguage().equals("en")) {
                    showDialog(getString(R.string.arabic), "ar");
                }

            }
        });
        // Any stored code other than "en" is shown as Arabic: the English tick is hidden and the
        // Arabic label is highlighted.
        if (sessionManager.getSelectedLanguage().equals("en")) {
            ivArabicTick.setVisibility(View.INVISIBLE);
            tvEnglish.setTextColor(ContextCompat.getColor(getActivity(), R.color.ligh_red));
        } else {
            ivEngishTick.setVisibility(View.INVISIBLE);
            tvArabic.setTextColor(ContextCompat.getColor(getActivity(), R.color.ligh_red));

        }


    }

    /**
     * language is the label shown in the message and ln the code saved on confirmation; for
     * example ("English", "en") asks to change to English and stores "en" on OK.
     */
    void showDialog(String language, final String ln) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.change_lang));
        builder.setMessage(getString(R.string.changeLanguageMsg) + " " + language + " ?");
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.dismiss();

                // The code is saved before setLocale, which is given the value read back from the
                // session.
                sessionManager.setSelectedLanguage(ln);

                Utility.setLocale(sessionManager.getSelectedLanguage(), getActivity());
            }
        });

        final AlertDialog alert = builder.create();
        // Not cancelable, so back presses and outside taps do not close it; one of the two buttons
        // must be chosen.
        alert.setCancelable(false);
        alert.show();


    }

}
