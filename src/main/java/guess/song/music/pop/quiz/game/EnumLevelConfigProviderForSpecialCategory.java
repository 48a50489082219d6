/*
 * Gives a special category three levels that begin at the main table's third level. The builders
 * use level numbers 3, 4 and 5, while the constants are LEVEL_1 to LEVEL_3.
 */
package guess.song.music.pop.quiz.game;

import cyrotro.song.music.pop.quiz.R;

public enum EnumLevelConfigProviderForSpecialCategory implements LevelConfigProvider {
    /**
     * Built without from, so fields not set here keep the builder defaults: minCombo and
     * pointsBonus stay 0 until later constants change them.
     */
    LEVEL_1(new GameLevelConfig.Builder(3)
            .setSongTime(10000)
            .setNoOfSongsInRound(7)
            .setWrongAnswerElimination(true, 5)
            .setMaxCombo(3)
            .setRewardIcons(R.drawable.reward_combo_x4, R.drawable.reward_points_bonus)
            .setDescriptionIds(R.string.x4_combo, R.string.bonus_points_15p)
            .build()
    ),LEVEL_2(new GameLevelConfig.Builder(4)
            .from(LEVEL_1.gameLevelConfig)
            .setPointsBonus(0.15f)
            .setMaxCombo(5)
            .setRewardIcons(R.drawable.reward_combo_x5, R.drawable.reward_from_combo)
            .setDescriptionIds(R.string.x5_combo, R.string.min_combo_x2)
            .build()
    ),LEVEL_3(new GameLevelConfig.Builder(5)
            .from(LEVEL_2.gameLevelConfig)
            .setMinCombo(2)
            .build()
    );

    private final GameLevelConfig gameLevelConfig;

    EnumLevelConfigProviderForSpecialCategory(GameLevelConfig gameLevelConfig) {
        this.gameLevelConfig = gameLevelConfig;
    }

    public GameLevelConfig getGameLevelConfig() {
        return gameLevelConfig;
    }

    public static int getLevelsNo() {
        return values().length;
    }

    /**
     * Clamps levels above 3 to LEVEL_3, whose config has level number 5.
     */
    public static GameLevelConfig getPowerupsForLevel(int level) {
        int levelNo = Math.min(level, values().length);
        return values()[levelNo-1].getGameLevelConfig();
    }

    /**
     * Returns null for levels above 3. The argument is the constant's position, not the builder
     * level number.
     */
    public static EnumLevelConfigProviderForSpecialCategory getForLevel(int level) {
        if (level > values().length) {
            return null;
        }
        return values()[level-1];
    }
}
