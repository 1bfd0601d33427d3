/*
 * Decides whether consent must be asked by resolving a two-letter country code and looking it up
 * in a fixed set.
 */
package com.selrito.common.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ConsentUtils {

    /**
     * EU member states, the other EEA states and the United Kingdom, as ISO 3166 country codes.
     */
    private static final Set<String> CONSENT_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB"));

    /**
     * Whether the user must be asked for cookie and ad consent: true in the EU/EEA, by the SIM's
     * country, else the network's, else the default locale's.
     */
    public static boolean isConsentRequired(Context context) {
        String country = null;
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            country = telephony.getSimCountryIso();
            // A null or empty SIM country falls through to the network's, since isEmpty covers
            // both cases.
            if (TextUtils.isEmpty(country)) {
                country = telephony.getNetworkCountryIso();
            }
        }
        // Also reached when there is no telephony service; an empty locale country matches no
        // entry, so consent is then not required.
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        // Upper-casing with a fixed locale lets "de" match "DE" whatever the device language.
        return CONSENT_COUNTRIES.contains(country.toUpperCase(Locale.US));
    }
}
