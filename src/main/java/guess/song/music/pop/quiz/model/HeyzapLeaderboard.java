/*
 * Maps each quiz category id to a leaderboard string id, a flag for opening at start, and a second
 * numeric id. The first seven entries have the flag set and the rest don't. Lookup goes by the
 * first constructor argument, the category id.
 */
package guess.song.music.pop.quiz.model;

public enum  HeyzapLeaderboard
{
    LATEST( 5, "t7S", true, 1 ),
    ROCK( 7, "t7p", true, 2 ),
    POP_2000( 1, "t7K", true, 3 ),
    SIXTIES( 6, "t7o", true, 4 ),
    SEVENTIES( 4, "t7G", true, 5 ),
    EIGHTIES( 9, "tbf", true, 6 ),
    NINETIES( 8, "tbd", true, 7 ),

    SUMMER_HITS( 10, "tbQ", false, 8 ),
    LOVE_SONG( 2, "tbc", false, 9 ),
    ROCK_2000( 3, "tbm", false, 10 ),
    HARD_ROCK( 12, "tbD", false, 11 ),
    RAP( 11, "tcR", false, 12),
    R_AND_B( 14, "tc8", false, 13),
    ONE_HIT_WONDERS( 15, "tcV", false, 16),
    FEMALE_SINGERS( 16, "tcC", false, 12 );

    private final String heyzapId;
    private final int categoryId;
    private final boolean openOnStart;
    private final int newCategoryId;

    HeyzapLeaderboard( int categoryId, String heyzapId, boolean openOnStart, int newCategoryId )
    {
        this.heyzapId = heyzapId;
        this.categoryId = categoryId;
        this.openOnStart = openOnStart;
        this.newCategoryId = newCategoryId;
    }


    /**
     * Returns the first entry whose category id matches, or null if none does, for example for id
     * 13.
     */
    public static HeyzapLeaderboard getLeaderBoardByCategoryId( int categoryId )
    {
        for ( HeyzapLeaderboard heyzapLeaderboard : values() )
        {
            if ( heyzapLeaderboard.categoryId == categoryId )
            {
                return heyzapLeaderboard;
            }
        }
        return null;
    }

    public int getCategoryId()
    {
        return categoryId;
    }

    public String getHeyzapId()
    {
        return heyzapId;
    }

    public boolean isOpenOnStart()
    {
        return openOnStart;
    }

    /**
     * This value does not equal the category id; for example, ROCK has category 7 but value 2.
     */
    public int getNewCategoryId()
    {
        return newCategoryId;
    }
}
