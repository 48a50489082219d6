/*
 * Holds one level's gameplay settings (combo bounds, points bonus, song time, songs per round, and
 * wrong-answer elimination with its time) together with reward icon and description resource ids;
 * the nested Builder assembles it. Fields are package-visible and have setters, so a config held
 * by an enum constant can be changed by any caller, and the change is seen everywhere it is
 * shared. getDescription(Context) turns the ids into texts, or falls back to a ';'-separated
 * string resource named after the level.
 */
package guess.song.music.pop.quiz.game;

import android.content.Context;

import com.veldazo.mobile.tools.commonutils.ResourceUtils;

public class GameLevelConfig {
    int level;
    int minCombo;
    int maxCombo;
    float pointsBonus;
    int songTime;
    int noOfSongsInRound;
    int maxAllowedPoints;
    boolean wrongAnswerElimination;
    int wrongAnswerEliminationTime;
    private final int[] descriptionIds;
    /**
     * Replaced by getDescription(Context) whenever description ids exist, so getDescription()
     * returns either the builder's array or the texts last resolved.
     */
    String[] description;
    final int[] rewardIcons;

    /**
     * Arrays are kept as given, not copied, so the builder's arrays are shared with this object.
     */
    public GameLevelConfig(int level, int minCombo, int maxCombo, float pointsBonus, int songTime, int noOfSongsInRound, boolean wrongAnswerElimination, int wrongAnswerEliminationTime, String[] description, int[] descriptionIds, int[] rewardIconId) {
        this.level = level;
        this.minCombo = minCombo;
        this.maxCombo = maxCombo;
        this.pointsBonus = pointsBonus;
        this.songTime = songTime;
        this.noOfSongsInRound = noOfSongsInRound;
        this.wrongAnswerElimination = wrongAnswerElimination;
        this.wrongAnswerEliminationTime = wrongAnswerEliminationTime;
        this.description = description;
        this.descriptionIds = descriptionIds;
        this.rewardIcons = rewardIconId;
    }

    /**
     * Ids win when present: LEVEL_1's two ids yield two strings. A null or empty id array falls
     * back to the resource named powerup_desc_ plus the level, e.g. powerup_desc_5, and the method
     * returns null if that lookup gives null.
     */
    public String[] getDescription(Context context) {
        if (descriptionIds != null && descriptionIds.length > 0) {
            description = new String[descriptionIds.length];
            for (int i = 0; i < descriptionIds.length; i++) {
                // Resolved through the application context, and the result is also cached in
                // description.
                description[i] = context.getApplicationContext().getResources().getString(descriptionIds[i]);
            }
            return description;
        }
        String descriptionStr = ResourceUtils.getStringFromResources("powerup_desc_" + level, context);
        if (descriptionStr == null) {
            return null;
        }
        // Each ';'-separated part becomes one entry, e.g. "a;b" gives two.
        return descriptionStr.split(";");
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getMinCombo() {
        return minCombo;
    }

    public void setMinCombo(int minCombo) {
        this.minCombo = minCombo;
    }

    public int getMaxCombo() {
        return maxCombo;
    }

    public void setMaxCombo(int maxCombo) {
        this.maxCombo = maxCombo;
    }

    public float getPointsBonus() {
        return pointsBonus;
    }

    public void setPointsBonus(float pointsBonus) {
        this.pointsBonus = pointsBonus;
    }

    public int getSongTime() {
        return songTime;
    }

    public void setSongTime(int songTime) {
        this.songTime = songTime;
    }

    public int getNoOfSongsInRound() {
        return noOfSongsInRound;
    }

    public void setNoOfSongsInRound(int noOfSongsInRound) {
        this.noOfSongsInRound = noOfSongsInRound;
    }

    public boolean isWrongAnswerElimination() {
        return wrongAnswerElimination;
    }

    /**
     * Changes only the flag; the elimination time has its own setter.
     */
    public void setWrongAnswerElimination(boolean wrongAnswerElimination) {
        this.wrongAnswerElimination = wrongAnswerElimination;
    }

    public int getWrongAnswerEliminationTime() {
        return wrongAnswerEliminationTime;
    }

    public void setWrongAnswerEliminationTime(int wrongAnswerEliminationTime) {
        this.wrongAnswerEliminationTime = wrongAnswerEliminationTime;
    }

    public int[] getDescriptionIds() {
        return descriptionIds;
    }

    public String[] getDescription() {
        return description;
    }

    public void setDescription(String[] description) {
        this.description = description;
    }

    public int[] getRewardIconId() {
        return rewardIcons;
    }

    /**
     * Every field except level starts at Java defaults (0, false, null) until a setter or from
     * changes it.
     */
    public static class Builder {
        private final int level;
        private int minCombo;
        private int maxCombo;
        private float pointsBonus;
        private int songTime;
        private int noOfSongsInRound;
        private boolean wrongAnswerElimination;
        private int wrongAnswerEliminationTime;
        private String[] description;
        private int[] descriptionIds;
        private int[] rewardIcons;

        public Builder(int level) {
            this.level = level;
        }

        /**
         * Copies only the seven gameplay values: level stays the constructor's, and description,
         * descriptionIds and rewardIcons are not copied. It overwrites those seven, so call it
         * before the setters that should override them.
         */
        public Builder from(GameLevelConfig gameLevelConfig) {
            this.minCombo = gameLevelConfig.minCombo;
            this.maxCombo = gameLevelConfig.maxCombo;
            this.pointsBonus = gameLevelConfig.pointsBonus;
            this.songTime = gameLevelConfig.songTime;
            this.noOfSongsInRound = gameLevelConfig.noOfSongsInRound;
            this.wrongAnswerElimination = gameLevelConfig.wrongAnswerElimination;
            this.wrongAnswerEliminationTime = gameLevelConfig.wrongAnswerEliminationTime;
            return this;
        }

        public Builder setMinCombo(int minCombo) {
            this.minCombo = minCombo;
            return this;
        }

        public Builder setMaxCombo(int maxCombo) {
            this.maxCombo = maxCombo;
            return this;
        }

        public Builder setPointsBonus(float pointsBonus) {
            this.pointsBonus = pointsBonus;
            return this;
        }

        public Builder setSongTime(int songTime) {
            this.songTime = songTime;
            return this;
        }

        public Builder setNoOfSongsInRound(int noOfSongsInRound) {
            this.noOfSongsInRound = noOfSongsInRound;
            return this;
        }

        /**
         * Sets the flag and its time together, e.g. true with 5 in the level tables.
         */
        public Builder setWrongAnswerElimination(boolean wrongAnswerElimination, int wrongAnswerEliminationTime) {
            this.wrongAnswerElimination = wrongAnswerElimination;
            this.wrongAnswerEliminationTime = wrongAnswerEliminationTime;
            return this;
        }

        public Builder setWrongAnswerEliminationTime(int wrongAnswerEliminationTime) {
            this.wrongAnswerEliminationTime = wrongAnswerEliminationTime;
            return this;
        }

        public Builder setDescription(String[] description) {
            this.description = description;
            return this;
        }

        /**
         * Calling it with no ids stores an empty array, which getDescription treats the same as
         * having no ids.
         */
        public Builder setDescriptionIds(int... descriptionIds) {
            this.descriptionIds = descriptionIds;
            return this;
        }

        public Builder setRewardIcons(int ... rewardIcons) {
            this.rewardIcons = rewardIcons;
            return this;
        }

        /**
         * Each build passes the current arrays by reference, so configs built from one builder
         * share them.
         */
        public GameLevelConfig build() {
            return new GameLevelConfig(level, minCombo, maxCombo, pointsBonus, songTime, noOfSongsInRound, wrongAnswerElimination, wrongAnswerEliminationTime, description, descriptionIds, rewardIcons);
        }
    }
}
