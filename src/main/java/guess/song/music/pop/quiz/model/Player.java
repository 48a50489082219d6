/*
 * Holds a quiz player's identity, points and levels per category, push registration ids, coin
 * balance with version, and flags. It can be created from a social-login user and converted to and
 * from PlayerTO. The collections are held and returned by reference, so callers and PlayerTO
 * change them in place.
 */
package guess.song.music.pop.quiz.model;

import com.garbevik.facebook.support.core.FacebookUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Player
{

    private long facebookId;
    private boolean isActiveGtsUser;
    /**
     * Null after the no-arg constructor; the other paths set it to a map, empty in the case of
     * fromFacebookUser.
     */
    private Map<Integer, Integer> pointsInCategories;
    private String name;
    private String pictureUrl;
    private long synchronizationTime;
    private Map<Integer, Integer> categoriesLevels = new HashMap<>();
    private Set<String> gcmIds = new HashSet<>();
    private CoinsVersioned coinsVersioned;
    private boolean hasNoAds;

    private boolean wereCoinsSynchronizedWithServer;


    public Player()
    {

    }

    public Player( String facebookId, String name, Map<Integer, Integer> pointsInCategories )
    {
        setFacebookId( facebookId );
        this.name = name;
        this.pointsInCategories = pointsInCategories;
    }

    /**
     * Numeric ids are parsed; any other text falls back to its 32-bit String hashCode, so two
     * different non-numeric ids can map to the same value.
     */
    public void setFacebookId( String facebookId )
    {
        try
        {
            this.facebookId = Long.parseLong( facebookId );
        }
        catch ( NumberFormatException e )
        {
            this.facebookId = facebookId.hashCode();
        }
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

    /**
     * Trace for points {1:10, 2:20}: the loop gives "[1:10,\n2:20,\n" and appending gives "...,\n]
     * ". The replace then drops the last comma, giving "[1:10,\n2:20\n] ". Entry order follows
     * HashMap iteration. A null map prints as null.
     */
    @Override
    public String toString()
    {
        String points = null;
        if ( pointsInCategories != null )
        {
            points = "[";
            for ( Map.Entry<Integer, Integer> pairs : pointsInCategories.entrySet() )
            {
                points += pairs.getKey() + ":" + pairs.getValue() + ",\n";
            }
            points += "] ";
            points = points.replace( ",\n]", "\n]" );
        }

        return "GameUser{" +
                "facebookId='" + facebookId + '\'' +
                ", isActiveGtsUser='" + isActiveGtsUser + '\'' +
                ", pointsInCategories=" + points +
                '}';
    }

    public boolean isActiveGtsUser()
    {
        return isActiveGtsUser;
    }

    public void setActiveGtsUser( boolean isActiveGtsUser )
    {
        this.isActiveGtsUser = isActiveGtsUser;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getPictureUrl()
    {
        return pictureUrl;
    }

    public void setPictureUrl( String pictureUrl )
    {
        this.pictureUrl = pictureUrl;
    }

    public static Player fromFacebookUser( FacebookUser user )
    {
        // The points map starts empty, and the id goes through the String setter, so a non-numeric
        // id is hashed.
        Player gameUser = new Player( user.getId(), user.getName(), new HashMap<Integer, Integer>() );
        gameUser.setPictureUrl( user.getPhotoUrl() );
        return gameUser;
    }

    public static List<Player> getListFromFacebokUsers( List<FacebookUser> facebookUsers )
    {
        List<Player> players = new ArrayList<>( facebookUsers.size() );
        for ( FacebookUser user : facebookUsers )
        {
            players.add( Player.fromFacebookUser( user ) );
        }
        return players;
    }

    public long getSynchronizationTime()
    {
        return synchronizationTime;
    }

    public void setSynchronizationTime( long synchronizationTime )
    {
        this.synchronizationTime = synchronizationTime;
    }


    /**
     * Null and empty ids are ignored; a duplicate id is absorbed by the set.
     */
    public void addGcmId( String id )
    {
        if ( id != null && !id.equals( "" ) )
        {
            gcmIds.add( id );
        }
    }


    public Set<String> getGcmIds()
    {
        return gcmIds;
    }

    /**
     * Replaces the set used by addGcmId, so later additions go into the given set.
     */
    public void setGcmIds( Set<String> gcmIds )
    {
        this.gcmIds = gcmIds;
    }

    public CoinsVersioned getCoinsVersioned()
    {
        return coinsVersioned;
    }

    public void setCoinsVersioned( CoinsVersioned coinsVersioned )
    {
        this.coinsVersioned = coinsVersioned;
    }

    public void setWereCoinsSynchronizedWithServer( boolean wereCoinsSynchronizedWithServer )
    {
        this.wereCoinsSynchronizedWithServer = wereCoinsSynchronizedWithServer;
    }

    public boolean isHasNoAds()
    {
        return hasNoAds;
    }

    public void setHasNoAds( boolean hasNoAds )
    {
        this.hasNoAds = hasNoAds;
    }

    public boolean wereCoinsSynchronizedWithServer()
    {
        return wereCoinsSynchronizedWithServer;
    }

    public Map<Integer, Integer> getCategoriesLevels()
    {
        return categoriesLevels;
    }

    public void setCategoriesLevels( Map<Integer, Integer> categoriesLevels )
    {
        this.categoriesLevels = categoriesLevels;
    }

    /**
     * Overwrites any earlier level for the same category.
     */
    public void setCategoryLevel(int categoryId, int level )
    {
        categoriesLevels.put( categoryId, level );
    }
}
