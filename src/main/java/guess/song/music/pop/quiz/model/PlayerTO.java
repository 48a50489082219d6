/*
 * Carries the parts of a Player that are exchanged as a flat object: the id, points and levels
 * maps, push ids, coins split into amount and version, and the no-ads flag. Name, picture, active
 * flag and sync time are not carried, so a round trip through toPlayer loses them.
 */
package guess.song.music.pop.quiz.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PlayerTO
{
    private long facebookId;
    private Map<Integer, Integer> pointsInCategories;

    private Map<Integer, Integer> categoriesLevels = new HashMap<>();
    private Set<String> gcmIds = new HashSet<>();
    private int coins;
    private long coinsVersion;
    private boolean hasNoAds;

    public PlayerTO() {}

    /**
     * The maps and set are shared with the player, not copied, so changes through either object
     * show in both.
     */
    public PlayerTO( Player player )
    {
        facebookId = player.getFacebookId();
        pointsInCategories = player.getPointsInCategories();
        categoriesLevels = player.getCategoriesLevels();
        gcmIds = player.getGcmIds();
        // A missing CoinsVersioned becomes 0 coins at version 0.
        coins = player.getCoinsVersioned() != null ? player.getCoinsVersioned().getCoins() : 0;
        coinsVersion = player.getCoinsVersioned() != null ? player.getCoinsVersioned().getVersion() : 0;
        hasNoAds = player.isHasNoAds();
    }

    public Map<Integer, Integer> getCategoriesLevels()
    {
        return categoriesLevels;
    }

    public void setCategoriesLevels( Map<Integer, Integer> categoriesLevels )
    {
        this.categoriesLevels = categoriesLevels;
    }

    public Set<String> getGcmIds()
    {
        return gcmIds;
    }

    public void setGcmIds( Set<String> gcmIds )
    {
        this.gcmIds = gcmIds;
    }

    public int getCoins()
    {
        return coins;
    }

    public void setCoins( int coins )
    {
        this.coins = coins;
    }

    public long getCoinsVersion()
    {
        return coinsVersion;
    }

    public void setCoinVersion( long coinsVersion )
    {
        this.coinsVersion = coinsVersion;
    }

    public long getFacebookId()
    {
        return facebookId;
    }

    public void setFacebookId( long facebookId )
    {
        this.facebookId = facebookId;
    }

    public Map<Integer, Integer> getPointsInCategories()
    {
        return pointsInCategories;
    }

    public void setPointsInCategories( Map<Integer, Integer> pointsInCategories )
    {
        this.pointsInCategories = pointsInCategories;
    }

    public boolean isHasNoAds()
    {
        return hasNoAds;
    }

    public void setHasNoAds( boolean hasNoAds )
    {
        this.hasNoAds = hasNoAds;
    }

    /**
     * Null collections are replaced with new empty ones, and a CoinsVersioned is always built, so
     * the Player returned never has null there.
     */
    public Player toPlayer()
    {
        Player player = new Player();
        player.setFacebookId( getFacebookId() );
        player.setPointsInCategories( pointsInCategories == null ? new HashMap<Integer, Integer>() : pointsInCategories );
        player.setCategoriesLevels( categoriesLevels == null ? new HashMap<Integer, Integer>() : categoriesLevels );
        player.setGcmIds( gcmIds == null ? new HashSet<String>() : gcmIds );
        player.setCoinsVersioned( new CoinsVersioned( coins, coinsVersion ) );
        player.setHasNoAds( hasNoAds );
        return player;
    }
}
