/*
 * Contract for one challenge: progress counted in steps, advanced from each finished round, saved
 * per category and level, unlocked once complete, and labelled for analytics.
 */
package guess.song.music.pop.quiz.challange;

import android.content.Context;

import guess.song.music.pop.quiz.game.event.RoundFinishedEvent;

public interface Challenge {
    int getCurrentSteps();
    int getTotalSteps();
    String getDescription(Context context);
    void updateSteps(RoundFinishedEvent event);
    void saveState(final Context context, final int categoryId, final int level);
    void loadState(Context context, int categoryId, int level);
    boolean isUnlocked();
    boolean isSingleRound();

    int getUpdatesCount();

    String getGADesc();
}
