/*
 * Keeps the country code in the shared Config field and persists it in the "GTS" preferences;
 * reads prefer the in-memory value, then the stored one, then the device locale.
 */
package guess.song.music.pop.quiz.utils;

import android.content.Context;
import android.content.SharedPreferences;

import guess.song.music.pop.quiz.Config;

import java.util.Locale;

public class ConfigUtils {

    public static void storeCountryCode(Context c, String country){
        Config.countryCode = country;
        SharedPreferences prefs = c.getSharedPreferences("GTS", 0);
        prefs.edit().putString("country_code", Config.countryCode).apply();
    }

    public static String getLastSavedCountyCode(Context c){
        if(Config.countryCode == null || "".equals(Config.countryCode)){
            SharedPreferences prefs = c.getSharedPreferences("GTS", 0);
            Config.countryCode = prefs.getString("country_code", null);
            if(Config.countryCode == null){
                // The locale fallback is not written to Config, so each call reads the preferences
                // again until a code is stored.
                return Locale.getDefault().getCountry();
            }
        }
        return Config.countryCode;
    }
}
