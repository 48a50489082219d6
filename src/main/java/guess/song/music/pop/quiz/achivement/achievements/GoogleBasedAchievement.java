/*
 * Base for achievements that carry an id, an unlocked flag and an incremental flag. Subclasses
 * supply the unlock rule through Achievable. The id defaults to the concrete class's simple name.
 */
package guess.song.music.pop.quiz.achivement.achievements;

import guess.song.music.pop.quiz.achivement.Achievable;

public abstract class GoogleBasedAchievement implements Achievable {
    protected static final String TAG = "achievement";
    String id;
    boolean isUnlcked;
    /**
     * Stays false here, and only the incremental subclass constructor sets it to true.
     */
    boolean isIncremental;

    protected GoogleBasedAchievement() {
        // getClass is resolved on the runtime type even inside this superclass constructor, so a
        // Blameless instance gets the id "Blameless".
        this.id = this.getName();
    }

    public boolean isUnlcked() {
        return isUnlcked;
    }

    public void setUnlcked(boolean unlcked) {
        isUnlcked = unlcked;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.getClass().getSimpleName();
    }

    public boolean isIncremental() {
        return isIncremental;
    }
}
