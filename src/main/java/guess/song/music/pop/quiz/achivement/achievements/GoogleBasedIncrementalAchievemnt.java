/*
 * Base for progress-based achievements that hold a target in maxValue and progress in
 * currentSteps. Subclasses decide how many steps a game state contributes.
 */
package guess.song.music.pop.quiz.achivement.achievements;

import guess.song.music.pop.quiz.game.GameState;

public abstract class GoogleBasedIncrementalAchievemnt extends GoogleBasedAchievement {
    /**
     * Stays zero until a subclass constructor sets it, and getTotalSteps returns it.
     */
    int maxValue;
    int currentSteps;


    GoogleBasedIncrementalAchievemnt() {
        this.isIncremental = true;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }

    public void setCurrentSteps(int currentSteps) {
        this.currentSteps = currentSteps;
    }

    public int getTotalSteps() {
        return maxValue;
    }

    /**
     * Reports the steps a state adds, and most subclasses return 0 when the state carries no newer
     * event.
     */
    public abstract int getSteps(GameState state);
}
