/*
 * Stores per-level scores and a running total in two private SharedPreferences files, read and
 * written synchronously on each call. Each level's score lives in one file and the total in the
 * other, so writing one never changes the other.
 */
package cyrotro.song.music.pop.quiz.service;

import android.content.Context;
import android.content.SharedPreferences;

public class PointsService {
    private static final String SHARED_PREFERENCES_POINTS = "points";
    private static final String SHARED_PREFERENCES_TOTAL = "points_total";

    private String TAG = "PointsService";

    private final Context context;

    public PointsService(Context context) {
        this.context = context;
    }

    public int getPointsForLevel(int level){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_POINTS, Context.MODE_PRIVATE);
        // The level number becomes the key as a string, so level 3 is stored under "3". A level
        // never written reads as 0.
        int points = sharedPreferences.getInt(String.valueOf(level), 0);
        return points;
    }

    public void setPointsForLevel(int level, int points){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_POINTS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(String.valueOf(level), points);
        // commit writes to disk before returning, so a following getPointsForLevel sees the new
        // value.
        edit.commit();
    }

    public int getTotalPoints(){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_TOTAL, Context.MODE_PRIVATE);
        // The total is kept under a single key in its own file and defaults to 0.
        int points = sharedPreferences.getInt("total", 0);
        return points;
    }

    public void setPointsTotal(int points){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_TOTAL, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("total", points);
        edit.commit();
    }
}
