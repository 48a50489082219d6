/*
 * Base for challenges that count steps toward totalSteps and keep progress, unlock flag and update
 * count in the shared preferences file, keyed by class, category and level. Subclasses set
 * totalSteps and the single-round flag in their constructors and implement updateSteps; loadState
 * or saveState must run before an update, since they set prefs.
 */
package guess.song.music.pop.quiz.challange.impl;

import android.content.Context;
import android.content.SharedPreferences;

import guess.song.music.pop.quiz.challange.Challenge;

public abstract class AbstractChallenge implements Challenge {

    /**
     * Simple class name, so keys look like GuessNSongsTotalChallengecurrent_steps3,2 for category
     * 3, level 2.
     */
    private final String prefsPrefix = this.getClass().getSimpleName();

    int totalSteps;
    int currentSteps;
    SharedPreferences prefs;
    /**
     * Set by isUnlocked when steps reach the total; loadState replaces it with the saved value.
     */
    boolean isUnlocked;
    int categoryId;
    int level;
    boolean isSingleRound;

    @Override
    public int getCurrentSteps() {
        return currentSteps;
    }

    @Override
    public int getTotalSteps() {
        return totalSteps;
    }

    @Override
    public void saveState(final Context context, final int categoryId, final int level) {
        initPrefsIfNull(context);
        // Written on a background thread, with the values captured at the call.
        final int steps = currentSteps;
        // Calling isUnlocked here also records an unlock reached by the latest steps.
        final boolean unlocked = isUnlocked();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SharedPreferences.Editor edit = prefs.edit();
                edit.putInt(getPrefName(categoryId, level, "current_steps"), steps).apply();
                edit.putBoolean(getPrefName(categoryId, level, "is_unlocked"), unlocked).apply();

            }
        }).start();
    }

    protected String getPrefName(final int categoryId, final int level, final String prefsKey){
        return prefsPrefix + prefsKey + categoryId + "," + level;
    }

    @Override
    public void loadState(final Context context, final int categoryId, final int level) {
        initPrefsIfNull(context);

        this.categoryId = categoryId;
        this.level = level;

        isUnlocked = prefs.getBoolean(getPrefName(categoryId, level, "is_unlocked"), false);
        // An unlocked challenge keeps its in-memory steps instead of the saved ones.
        if (!isUnlocked) {
            currentSteps = prefs.getInt(getPrefName(categoryId, level, "current_steps"), 0);
        }

    }

    void initPrefsIfNull(Context context) {
        if (prefs == null)
            prefs = context.getSharedPreferences("ChallengeManagerConfig", Context.MODE_PRIVATE);
    }

    @Override
    public boolean isUnlocked() {
        // For example, 800 of 800 points unlocks; the flag then stays true even if steps later
        // fall below the total.
        if (currentSteps >= totalSteps) {
            isUnlocked = true;
        }
        return isUnlocked;
    }

    @Override
    public boolean isSingleRound() {
        return isSingleRound;
    }

    protected void increaseUpdatesCount() {
        int count = getUpdatesCount() + 1;
        saveUpdatesCountAsync(count);
    }

    private void saveUpdatesCountAsync(final int count) {
        // The key embeds getGADesc, so subclasses that override it get their own counter.
        prefs.edit().putInt("updates_count_" + getGADesc() + "_" + categoryId + "_" + level, count).apply();
    }

    @Override
    public int getUpdatesCount() {
        return prefs.getInt("updates_count_" + getGADesc() + "_" + categoryId + "_" + level, 0);
    }

    @Override
    public String getGADesc() {
        return getClass().getSimpleName() + "(" + totalSteps + ")";
    }
}
