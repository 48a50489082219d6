/*
 * Formats a remaining duration in milliseconds either as a day count or as an HH:MM:SS clock
 * string.
 */
package com.veldazo.mobile.tools.commonutils;

import android.content.Context;

import com.veldazo.mobile.tools.R$string;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeUtils {
    public static String getNiceCountdownTime(long millis, Context context) {
        int days = (int) (millis / 86400000L);
        // More than one whole day uses the plural word: 172800000 ms gives days = 2, so the result
        // is "2 " plus day_plural.
        if (days > 1) {
            return days + " " + context.getString(R$string.day_plural);
        }
        // Here days is at most 1, so 24 to 47 whole hours give "1" with the singular word.
        if (((int) (millis / 3600000L)) > 23) {
            return "1 " + context.getString(R$string.day_singular);
        }
        // Calendar fields: 11 = HOUR_OF_DAY, 12 = MINUTE, 13 = SECOND
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(millis);
        int minutes = calendar.get(12);
        int seconds = calendar.get(13);
        return intToStr(calendar.get(11)) + ":" + intToStr(minutes) + ":" + intToStr(seconds);
    }

    private static String intToStr(int input) {
        // Pads single digits with a leading zero so each field is two characters, e.g. 5 becomes
        // "05".
        return input < 10 ? "0" + input : String.valueOf(input);
    }
}
