/*
 * Lists, for three quiz category ids, the song ids that are bundled in the app package. A lookup
 * by category id finds the entry or returns null.
 */
package guess.song.music.pop.quiz.model;

public enum CachedInAPKCategories
{
    POP2000( 1, new int[] { 1, 70, 2, 4, 5, 7, 10, 16, 17, 21, 22, 24, 25, 26, 28, 30 } ),
    LATEST( 5, new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 } ),
    ROCK( 7, new int[] { 1, 40, 39, 38, 31, 2, 63, 7, 65, 5, 60, 6, 62, 4, 3 } ),
    ;

    private final int categoryId;
    private final int[] cachedSongIds;

    CachedInAPKCategories( int categoryId, int[] cachedSongIds )
    {
        this.categoryId = categoryId;
        this.cachedSongIds = cachedSongIds;
    }

    /**
     * Linear scan over the three entries; an id with no bundled songs, for example 2, gives null,
     * so callers must check.
     */
    public static CachedInAPKCategories getByCategoryId( int categoryId )
    {
        for ( CachedInAPKCategories pair : values() )
        {
            if ( pair.getCategoryId() == categoryId )
            {
                return pair;
            }
        }
        return null;
    }

    public int getCategoryId()
    {
        return categoryId;
    }

    /**
     * Returns the enum's own array, so changing it changes the constant for the whole app.
     */
    public int[] getCachedSongIds()
    {
        return cachedSongIds;
    }
}
