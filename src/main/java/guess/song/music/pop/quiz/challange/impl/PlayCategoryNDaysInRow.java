/*
 * Counts consecutive calendar days on which a round of the category and level is finished, using a
 * clock value shared by all instances. The clock starts at device time when the class loads and is
 * replaced by a server timestamp fetched asynchronously at load and after every update, or by
 * device time on failure. Each update truncates that time to local midnight, compares it with the
 * saved streak start date, and extends, keeps or restarts the saved day count, which also becomes
 * the steps.
 */
package guess.song.music.pop.quiz.challange.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.veldazo.mobile.tools.net.OkHttpClientForGarbeVikDomainFactory;

import guess.song.music.pop.quiz.game.event.RoundFinishedEvent;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import cyrotro.song.music.pop.quiz.R;

public class PlayCategoryNDaysInRow extends AbstractChallenge {

    /**
     * Milliseconds since the epoch; volatile because the network callbacks write it on another
     * thread.
     */
    private static volatile long timestamp;

    static {
        timestamp = new Date().getTime();
        getTimeFromServer();
    }

    public PlayCategoryNDaysInRow(final int totalSteps) {
        super();
        this.totalSteps = totalSteps;
    }

    /**
     * The request runs asynchronously, so an update uses whichever value arrived before it.
     */
    private static void getTimeFromServer() {
        final OkHttpClient client = OkHttpClientForGarbeVikDomainFactory.getClient(HttpLoggingInterceptor.Level.NONE);
        final Request request = new Request.Builder()
                .url("https://time-server.example:8443/getDate")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                timestamp = new Date().getTime();
                Log.e("GTS", "get date from server failure", e);
                Log.w("GTS", "timestamp set to " + timestamp + " (failure)");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is expected to be plain millisecond digits; anything else is
                    // printed and the previous value kept.
                    timestamp = Long.parseLong(response.body().string());
                    Log.d("GTS", "timestamp set to " + timestamp + " " + new Date().getTime() + " " + (new Date().getTime() - timestamp));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void updateSteps(RoundFinishedEvent event) {
        if (timestamp == 0)
            timestamp = new Date().getTime();

        // Truncates to midnight in the device's default time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, 0);
        Date todayDate = cal.getTime();

        // The stored date is the start of the current streak, not the last day played; 0 means
        // none yet.
        long lastPlayedDayDate = getLastPlayedDayDate(categoryId, level);
        if (lastPlayedDayDate == 0) {
            // On a first play the gap below is the whole span since the epoch, so the reset branch
            // runs and the count starts at 0.
            saveFirtPlayDate(todayDate.getTime(), categoryId, level);
        }

        int noOfDaysPlayedInRow = getNoOfDaysPlayedInRow(categoryId, level);

        double diff = ((todayDate.getTime() - lastPlayedDayDate) / (24f * 3600f * 1000f));
        // Whole days between the two midnights, rounded; the float diff is only logged.
        long diff2 = Math.round((todayDate.getTime() - lastPlayedDayDate) / (24d * 3600d * 1000d));
        Log.d("GTS", "" + diff + " " + diff2);
        //jesli kolejny dzien
        if (diff2 == noOfDaysPlayedInRow + 1) {
            //- zwieksz liczbę zagranych dni z rzedu o 1
            noOfDaysPlayedInRow++;
            //jesli wiecej niz +1 reset
        } else if (diff2 > noOfDaysPlayedInRow + 1) {
            // For example, streak start Monday with count 0: Tuesday gives a gap of 1 and count 1,
            // Wednesday a gap of 2 and count 2, another Wednesday round keeps 2, and Friday's gap
            // of 4 restarts from Friday with count 0.
            saveFirtPlayDate(todayDate.getTime(), categoryId, level);
            noOfDaysPlayedInRow = 0;
        }

        //zapisuj liczbe zagranych dni z rzedu
        saveNoOfDaysPlayedInRow(noOfDaysPlayedInRow, categoryId, level);
        // Steps equal days after the start day, so a target of 2 needs three consecutive days.
        currentSteps = noOfDaysPlayedInRow;

        // Refreshes the shared clock for the next update.
        getTimeFromServer();
    }

    @Override
    public String getDescription(final Context context) {
        return context.getResources().getString(R.string.challenge_play_category_n_days_in_row, totalSteps);
    }

    @Override
    public void loadState(final Context context, final int categoryId, final int level) {
        super.loadState(context, categoryId, level);

        // Steps come from the saved day count rather than the base class's saved steps.
        if (!isUnlocked) {
            currentSteps = getNoOfDaysOfAppStartsInRow(categoryId, level);
        }
    }

    /**
     * Same value as the saved day count.
     */
    public int getNoOfDaysOfAppStartsInRow(final int categoryId, final int level) {
        return getNoOfDaysPlayedInRow(categoryId, level);
    }

    private int getNoOfDaysPlayedInRow(final int categoryId, final int level) {
        return prefs.getInt("n_days_played_in_row," + categoryId + "," + level, 0);
    }

    private void saveNoOfDaysPlayedInRow(final int noOfDays, final int categoryId, final int level) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt("n_days_played_in_row," + categoryId + "," + level, noOfDays);
        prefsEditor.apply();
    }

    private long getLastPlayedDayDate(final int categoryId, final int level) {
        return prefs.getLong("last_played_day_date_n," + categoryId + "," + level, 0);
    }

    private void saveFirtPlayDate(final long date, final int categoryId, final int level) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putLong("last_played_day_date_n," + categoryId + "," + level, date);
        prefsEditor.apply();
    }
}
