package com.veldazo.mobile.tools.geolocalization;

import android.content.Context;

import guess.song.music.pop.quiz.utils.ConfigUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Tells whether the GDPR (GDPD) rules apply to the user: the country code saved by the app (by IP
 * address, else the locale's) is one of the EU/EEA countries or the United Kingdom.
 */
public class GDPDCountryChecker {

    private static final Set<String> GDPD_COUNTRIES = new HashSet<>(Arrays.asList(
            // EU
            "at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi", "fr", "de", "gr", "hu", "ie",
            "it", "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es", "se",
            // EEA outside the EU, and the UK
            "is", "li", "no", "gb", "uk"));

    public static boolean isGDPDApplicable(Context context) {
        String countryCode = ConfigUtils.getLastSavedCountyCode(context);
        return countryCode != null && GDPD_COUNTRIES.contains(countryCode.toLowerCase(Locale.ENGLISH));
    }
}
