/*
 * Defines five player levels, each wrapping a GameLevelConfig. Every level after the first starts
 * from the previous constant's config through Builder.from and changes a few values, so settings
 * accumulate. from copies no icons or description ids, so LEVEL_5, which sets none, keeps them
 * null. Static lookups map a 1-based level number to a constant or to its config.
 */
package guess.song.music.pop.quiz.game;

import cyrotro.song.music.pop.quiz.R;

public enum EnumLevelConfigProvider implements LevelConfigProvider {
    /**
     * Order matters: each constant reads the one before it during enum initialization, and its
     * values() index plus one is its level number.
     */
    LEVEL_1(new GameLevelConfig.Builder(1)
            .setMinCombo(1)
            .setMaxCombo(1)
            .setPointsBonus(0)
            .setSongTime(10000)
            .setNoOfSongsInRound(5)
            .setRewardIcons(R.drawable.reward_combo_x2, R.drawable.reward_time)
            .setDescriptionIds(R.string.x2_combo, R.string.longer_round)
            .build()
    ),LEVEL_2(new GameLevelConfig.Builder(2)
            .from(LEVEL_1.gameLevelConfig)
            .setNoOfSongsInRound(7)
            .setMaxCombo(2)
            .setRewardIcons(R.drawable.reward_combo_x3, R.drawable.reward_war)
            .setDescriptionIds(R.string.x3_combo, R.string.one_wrong_answer_removal)
            .build()
    ),LEVEL_3(new GameLevelConfig.Builder(3)
            .from(LEVEL_2.gameLevelConfig)
            .setWrongAnswerElimination(true, 5)
            .setMaxCombo(3)
            .setRewardIcons(R.drawable.reward_combo_x4, R.drawable.reward_points_bonus)
            .setDescriptionIds(R.string.x4_combo, R.string.bonus_points_15p)
            .build()
    ),LEVEL_4(new GameLevelConfig.Builder(4)
            .from(LEVEL_3.gameLevelConfig)
            .setPointsBonus(0.15f)
            .setMaxCombo(5)
            .setRewardIcons(R.drawable.reward_combo_x5, R.drawable.reward_from_combo)
            .setDescriptionIds(R.string.x5_combo, R.string.min_combo_x2)
            .build()
    ),LEVEL_5(new GameLevelConfig.Builder(5)
            .from(LEVEL_4.gameLevelConfig)
            .setMinCombo(2)
            .build()
    );

    private final GameLevelConfig gameLevelConfig;

    EnumLevelConfigProvider(GameLevelConfig gameLevelConfig) {
        this.gameLevelConfig = gameLevelConfig;
    }

    public GameLevelConfig getGameLevelConfig() {
        return gameLevelConfig;
    }

    public static int getLevelsNo() {
        return values().length;
    }

    /**
     * Levels past the last are clamped, e.g. 9 returns LEVEL_5's config; level must be at least 1.
     */
    public static GameLevelConfig getPowerupsForLevel(int level) {
        int levelNo = Math.min(level, values().length);
        return values()[levelNo-1].getGameLevelConfig();
    }

    /**
     * Unlike getPowerupsForLevel, this returns null past the last level, e.g. for 6, instead of
     * clamping.
     */
    public static EnumLevelConfigProvider getForLevel(int level) {
        if (level > values().length) {
            return null;
        }
        return values()[level-1];
    }
}
