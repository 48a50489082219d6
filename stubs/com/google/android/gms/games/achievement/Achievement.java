// Stand-in for Google Play Games services (com.google.android.gms.games.achievement.Achievement).
package com.google.android.gms.games.achievement;

public final class Achievement {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String achievementId;
    private final int state;

    Achievement(String achievementId, int state) {
        this.achievementId = achievementId;
        this.state = state;
    }

    public String getAchievementId() {
        return achievementId;
    }

    /** The service knows achievements by id only, so the id is also the name. */
    public String getName() {
        return achievementId;
    }

    public int getState() {
        return state;
    }
}
