/*
 * Records in one private preferences file whether the rate prompt has been shown and how many
 * rounds have been completed.
 */
package cyrotro.song.music.pop.quiz.service;

import android.content.Context;
import android.content.SharedPreferences;

public class RateRequestService {
    /**
     * Static, so each construction replaces the preferences used by every instance.
     */
    private static SharedPreferences sharedPreferences;

    RateRequestService(Context context) {
        sharedPreferences = context.getSharedPreferences("rateRequestPref", Context.MODE_PRIVATE);
    }

    public boolean wasRateRequestDisplayd() {
        // Stays false until setRateRequestDisplayed has run.
        return sharedPreferences.getBoolean("rateRequest", false);
    }

    public void setRateRequestDisplayed() {
        try {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("rateRequest", true);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public int getRoundsCompleted() {
        return sharedPreferences.getInt("roundsCompleted", 0);
    }

    public void incrementRoundCompleted() {
        // Reads the stored count and writes it back plus one, so 4 becomes 5 and the first call
        // stores 1.
        int roundsCompleted = getRoundsCompleted();
        roundsCompleted++;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("roundsCompleted", roundsCompleted);
        editor.commit();
    }

}
