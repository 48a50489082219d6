/*
 * On each AppStartEvent, increments the app start count in GameState and recomputes a streak of
 * consecutive calendar days with app starts. The streak and the last start date live in their own
 * preferences file, separate from GameState's JSON, and are rewritten during the computation. The
 * result is also copied into GameState, which persists it only when saved.
 */
package guess.song.music.pop.quiz.game.event.handler;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import guess.song.music.pop.quiz.game.GameState;
import guess.song.music.pop.quiz.game.event.AppStartEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;

public class AppStartEventHandler extends GameEventHandler {

    /**
     * One day in milliseconds, used to turn the time since the last start date into whole days.
     */
    private static final long DAY_IN_MILLIS = 24*60*60*1000;
    /**
     * Day-only format; parsing a stored date yields midnight of that day, which the whole-day
     * division below relies on.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final String GAME_STARTED_EVENT_HANDLER_PREFS = "game_started_event_handler_prefs";
    private static final String N_DAYS_PLAYED_IN_ROW = "n_days_played_in_row";
    private static final String LAST_PLAYED_DAY_DATE = "last_played_day_date";

    private final Context context;

    public AppStartEventHandler(GameState gameState, Context context) {
        super(gameState);
        this.context = context;
    }

    @Override
    public void update(Observable observable, Object arg) {
        // Other event types sent to the same observable are ignored.
        if (arg instanceof AppStartEvent){
            gameState.setAppStarts(gameState.getAppStarts() + 1);
            gameState.setNoOfDaysOfAppStartsInRow(getNoOfDaysOfAppStartsInRow());
        }
    }

    /**
     * Compares now with the stored date of the previous start. Example: stored date is yesterday
     * and now is 15:00, so the gap is 39 hours, 39/24 = 1 day, and the streak grows by one; on the
     * same day the quotient is 0 and the streak is kept; two or more days reset it to 0. Today's
     * date is recorded first on every call, so a second call on the same day yields a quotient of
     * 0.
     */
    public int getNoOfDaysOfAppStartsInRow() {
        Date today = new Date();
        String lastPlayedDayDateStr = getLastPlayedDayDate(context);
        // Saved before the checks so that even the early returns below leave today as the
        // reference for the next start.
        saveLastPlayedDayDate(context, dateFormat.format(today));
        int noOfDaysPlayedInRow = getNoOfDaysPlayedInRow(context);
        // First start ever: no date stored yet, so the result is 0 and the stored count is left
        // untouched.
        if ("".equals(lastPlayedDayDateStr)){
            return 0;
        }

        Date lastPlayedDate = null;
        try {
            lastPlayedDate = dateFormat.parse(lastPlayedDayDateStr);
        } catch (ParseException e) {
            Log.e("NDaysPlayedInRowAchievement", "could not parse date from string " + lastPlayedDayDateStr);
            // An unparseable stored date gives 0 without rewriting the stored count.
            return 0;
        }

        long diffMillis = today.getTime() - lastPlayedDate.getTime();
        // Integer division floors, so any gap from 24 hours up to just under 48 counts as 1.
        long diffDays = diffMillis/DAY_IN_MILLIS;
        if (diffDays == 1){
            noOfDaysPlayedInRow++;
        } else if (diffDays != 0){
            noOfDaysPlayedInRow = 0;
        }

        saveNoOfDaysPlayedInRow(context, noOfDaysPlayedInRow);
        return noOfDaysPlayedInRow;
    }

    private int getNoOfDaysPlayedInRow(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(GAME_STARTED_EVENT_HANDLER_PREFS, Context.MODE_PRIVATE);
        return prefs.getInt(N_DAYS_PLAYED_IN_ROW, 0);
    }

    private void saveNoOfDaysPlayedInRow(Context context, int noOfDaysPlayedInRow) {
        SharedPreferences prefs = context.getSharedPreferences(GAME_STARTED_EVENT_HANDLER_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(N_DAYS_PLAYED_IN_ROW, noOfDaysPlayedInRow);
        editor.apply();

    }

    private String getLastPlayedDayDate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(GAME_STARTED_EVENT_HANDLER_PREFS, Context.MODE_PRIVATE);
        return prefs.getString(LAST_PLAYED_DAY_DATE, "");
    }

    private void saveLastPlayedDayDate(Context context, String lastPlayDate) {
        SharedPreferences prefs = context.getSharedPreferences(GAME_STARTED_EVENT_HANDLER_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LAST_PLAYED_DAY_DATE, lastPlayDate);
        editor.apply();
    }
}
