/*
 * Stand-in for the CountryCodePicker library (com.hbb20:ccp): the versions that are served need AndroidX,
 * which this support-library app does not have. A text view showing the selected calling code; a tap
 * lists the regions that libphonenumber knows to pick another. Default: the device locale's region.
 */
package com.hbb20;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

public class CountryCodePicker extends AppCompatTextView {

    private int countryCode;
    private boolean ccpClickable = true;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        PhoneNumberUtil util = PhoneNumberUtil.createInstance(context);
        int code = util.getCountryCodeForRegion(Locale.getDefault().getCountry());
        setCountryForPhoneCode(code == 0 ? 1 : code);
        setOnClickListener(v -> {
            if (ccpClickable && isEnabled()) showRegions(util);
        });
    }

    private void showRegions(PhoneNumberUtil util) {
        List<String> regions = new ArrayList<>(util.getSupportedRegions());
        Collections.sort(regions);
        String[] labels = new String[regions.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = regions.get(i) + " +" + util.getCountryCodeForRegion(regions.get(i));
        }
        new AlertDialog.Builder(getContext())
                .setItems(labels, (dialog, which) -> setCountryForPhoneCode(util.getCountryCodeForRegion(regions.get(which))))
                .show();
    }

    public void setCountryForPhoneCode(int code) {
        countryCode = code;
        setText(getSelectedCountryCodeWithPlus());
    }

    public void setCcpClickable(boolean clickable) {
        ccpClickable = clickable;
    }

    public String getSelectedCountryCodeWithPlus() {
        return "+" + countryCode;
    }
}
