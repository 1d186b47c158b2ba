// Stand-in for CountryCodePicker (com.hbb20:ccp), which is served only built on AndroidX, which cannot stand
// beside the support library. A Spinner of the regions libphonenumber knows, each with its calling code.
package com.hbb20;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * A Spinner here; the library's picker is a RelativeLayout.
 */
public class CountryCodePicker extends Spinner {

    private final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
    /** Region codes ("IN", "US", ...), in the order shown. */
    private final List<String> regions = new ArrayList<>(new TreeSet<>(phoneNumberUtil.getSupportedRegions()));

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        List<String> items = new ArrayList<>();
        for (String region : regions) {
            items.add(new Locale("", region).getDisplayCountry() + " (+" + phoneNumberUtil.getCountryCodeForRegion(region) + ")");
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
    }

    /**
     * When true, selects the SIM's country, else the network's, else the default locale's (the app sets a
     * language-only locale on its resources).
     */
    public void setAutoDetectedCountry(boolean autoDetect) {
        if (!autoDetect) {
            return;
        }
        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        for (String country : new String[]{telephonyManager.getSimCountryIso(), telephonyManager.getNetworkCountryIso(),
                Locale.getDefault().getCountry()}) {
            int position = country == null ? -1 : regions.indexOf(country.toUpperCase(Locale.ROOT));
            if (position >= 0) {
                setSelection(position);
                return;
            }
        }
    }

    /** The listener hears of each selection, the first one (shown when laid out) included. */
    public void setOnCountryChangeListener(final OnCountryChangeListener listener) {
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onCountrySelected();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /** "+" and the calling code of the selected region, e.g. "+91". */
    public String getSelectedCountryCodeWithPlus() {
        return "+" + phoneNumberUtil.getCountryCodeForRegion(regions.get(getSelectedItemPosition()));
    }

    public interface OnCountryChangeListener {

        void onCountrySelected();
    }
}
