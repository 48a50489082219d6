/*
 * Ranks a streak of correct answers into four tiers, each with a label, score multiplier, picture
 * name, animation resource and coin bonus; getComboByCorrectAnswers maps a streak length to its
 * tier.
 */
package cyrotro.song.music.pop.quiz.model;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import cyrotro.song.music.pop.quiz.R;

public enum Combo {

    GOOD(2, "Good!", 1, "x1", R.anim.x1, 0),
    SUPER(3, "Sweet!", 2, "x2", R.anim.x2, 5),
    AMAZING(4, "Super!", 3, "x3", R.anim.x3, 10),
    FANTASTIC(Integer.MAX_VALUE, "Wow!", 4, "x4", R.anim.x4, 15);

    private int maxCorrectAnswersInRow;

    private String label;

    private int multiplier;

    private String pictureResource;

    private int animationId;

    private int coins;

    Combo(int maxCorrectAnswersInRow, String label, int multiplier, String pictureResource, int animationId, int coints) {
        this.maxCorrectAnswersInRow = maxCorrectAnswersInRow;
        this.label = label;
        this.multiplier = multiplier;
        this.pictureResource = pictureResource;
        this.animationId = animationId;
        this.coins = coints;
    }

    public int getMaxCorrectAnswersInRow() {
        return maxCorrectAnswersInRow;
    }

    public String getLabel() {
        return label;
    }

    public int getMultiplier() {
        return multiplier;
    }

    public String getPictureResource() {
        return pictureResource;
    }

    /**
     * Scans the tiers in declaration order and returns the first whose maximum is at least the
     * streak: 3 skips GOOD (2) and gives SUPER, 5 gives FANTASTIC, and 0 or a negative count gives
     * GOOD.
     */
    public static Combo getComboByCorrectAnswers(int correctAnswers) {
        Combo[] combos = Combo.values();
        for (Combo combo : combos) {
            if (correctAnswers <= combo.getMaxCorrectAnswersInRow()) {
                return combo;
            }
        }
        return Combo.GOOD;
    }

    /**
     * Loads a new Animation from the tier's resource on each call.
     */
    public Animation getAnimation(Context context) {
        return AnimationUtils.loadAnimation(context, animationId);
    }

    public int getCoins() {
        return coins;
    }
}
