/*
 * Builds the reward for a streak of correct answers: a score multiplier, a "wow" image, an
 * animation and a coin bonus. The factory turns the answer count into a zero-based key that
 * indexes the parallel static tables, and the multiplier indexes the animation table.
 */
package guess.song.music.pop.quiz.model;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import cyrotro.song.music.pop.quiz.R;

public class Combo
{

    private static final int MIN_NO_OF_ANSWERS_TO_GET_MULTIPLAYER = 2;

    /**
     * Indexed by key (answers minus one); keys 0 and 1 give -1, and only keys up to 5 exist here.
     */
    static final int[] resourcesIdsWithMultiplayer = new int[] {-1, -1,
                                                                R.drawable.in_row_3_m,
                                                                R.drawable.in_row_4_m,
                                                                R.drawable.in_row_5_m,
                                                                R.drawable.in_row_6_m};

    static final int[] resourcesIds = new int[] {-1, -1,
                                                 R.drawable.in_row_3,
                                                 R.drawable.in_row_4,
                                                 R.drawable.in_row_5,
                                                 R.drawable.in_row_6,
                                                 R.drawable.in_row_7,
                                                 R.drawable.in_row_8,
                                                 R.drawable.in_row_9,
                                                 R.drawable.in_row_10};

    /**
     * Indexed by key; for example, 3 in a row (key 2) earns 5 coins, and 5 or more earns 10. Keys
     * above 9 are out of range.
     */
    static final int[] coinsAmounts = new int[] {0, 0, 5, 7, 10, 10, 10, 10, 10, 10};


    /**
     * Indexed by multiplier minus one, so the multiplier must be between 1 and 5.
     */
    static final int[] animsIds = new int[] {R.anim.x1,
                                             R.anim.x2,
                                             R.anim.x3,
                                             R.anim.x4,
                                             R.anim.x5,};

    private int maxCorrectAnswersInRow;
    private String label;
    private int multiplier;
    private String pictureResource;
    private int animationId;
    private int wowImageResourceId;
    private int coins;

    Combo( int maxCorrectAnswersInRow, String label, int multiplier, String pictureResource, int animationId, int coins, int wowImageResource )
    {
        this.maxCorrectAnswersInRow = maxCorrectAnswersInRow;
        this.label = label;
        this.multiplier = multiplier;
        this.pictureResource = pictureResource;
        this.animationId = animationId;
        this.coins = coins;
        this.wowImageResourceId = wowImageResource;
    }

    Combo()
    {

    }

    /**
     * Trace for 4 correct answers with a maximal multiplier row of 3 and a minimal multiplier of
     * 1: key 3, multiplier min(3,3)=3, then max(3,1)=3. Since 3>=3, the image is in_row_4_m, the
     * animation is x3 and the coins are 7. Label, picture and streak length stay unset on this
     * path.
     */
    public static Combo getComboByCorrectAnswers( int numberOfCorrectAnswers, int maximalMultiplayerRow, int minimalMultiplyer )
    {
        Combo combo = new Combo();
        int key = numberOfCorrectAnswers - 1;
        int multiplayer = getMultiplayer( key, maximalMultiplayerRow, minimalMultiplyer );
        combo.multiplier = multiplayer;

        // Keys within the multiplier row use the "_m" images; longer streaks fall back to the
        // plain images, which go up to key 9.
        if ( maximalMultiplayerRow >= key )
        {
            combo.wowImageResourceId = resourcesIdsWithMultiplayer[key];
        }
        else
        {
            combo.wowImageResourceId = resourcesIds[key];
        }
        combo.animationId = Combo.animsIds[multiplayer -1];
        combo.coins = coinsAmounts[key];
        return combo;
    }

    /**
     * One answer gives key 0, so the image is -1, the coins are 0 and the multiplier is just
     * max(1, minimal).
     */
    public static Combo getEmptyCombo( int minimalMultiplyer )
    {
        return getComboByCorrectAnswers( 1, 1, minimalMultiplyer );
    }

    /**
     * Keys below 2 start from 1; otherwise the key is capped by the maximal row. The result is
     * then raised to the minimal value. For example, key 5, row 3 and minimal 2 give 3.
     */
    private static int getMultiplayer( int key, int maximalMultiplayerRow, int minimalMultiplyer )
    {
        int maximalMultiplayer = 1;

        if ( key >= MIN_NO_OF_ANSWERS_TO_GET_MULTIPLAYER )
        {
            maximalMultiplayer = Math.min( maximalMultiplayerRow, key );
        }
        maximalMultiplayer = Math.max( maximalMultiplayer, minimalMultiplyer );
        return maximalMultiplayer;
    }

    public int getMaxCorrectAnswersInRow()
    {
        return maxCorrectAnswersInRow;
    }

    public String getLabel()
    {
        return label;
    }

    public int getMultiplier()
    {
        return multiplier;
    }

    public String getPictureResource()
    {
        return pictureResource;
    }

    /**
     * Loads a new Animation on each call, so every caller gets its own instance to start.
     */
    public Animation getAnimation( Context context )
    {
        return AnimationUtils.loadAnimation( context, animationId );
    }

    public int getWowImageResourceId()
    {
        return wowImageResourceId;
    }

    public int getCoins()
    {
        return coins;
    }

}
