/*
 * Holds the player's cumulative game statistics as one process-wide object, restored from and
 * written back to shared preferences as a single JSON string. getInstance creates the object on
 * first use by loading that string, then attaches the Gson instance and Context that save() needs,
 * so save() works only on the object obtained through getInstance. Event handlers change it
 * through setters, increment methods and the live collections the getters return. save() copies
 * the persistent subset into the nested transfer object and serializes it.
 */
package guess.song.music.pop.quiz.game;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GameState {


    /**
     * Preference key of the JSON string; when the key is absent it reads back as the empty string,
     * which load treats as no saved state.
     */
    private static final String SAVED_STATE = "saved_state";

    /**
     * Name of the preferences file that load and save both use.
     */
    private static final String GAME_STATE = "Game_State";
    public static final String TAG = "GAME_STATE";
    /**
     * Only fields also declared in GameStateTO survive a restart; avgTimeLastGame, the two
     * last-round song counts and the three timestamps live in memory only and start at zero in
     * every new process.
     */
    private double avgTimeAllTime;
    private double avgTimeLastGame;
    private int songGuessedInRowInLastRound;
    /**
     * Category name to accumulated points; load guarantees it is non-null by replacing a missing
     * map with an empty one.
     */
    private Map<String, Integer> pointsInCategories = new HashMap<>();
    private long pointsTotal;
    private long gamesPlayed;
    private int songGuessed;
    private int songGuessedInLastRound;
    private int noOfDaysOfAppStartsInRow;
    private Gson gson;
    private int multiplayerGamesPlayed;
    /**
     * Unlocked category names, added to directly through the getter by the unlock handler.
     */
    private Set<String> unlockedCategories = new HashSet<>();
    private long lastCategoryUnlockTime;
    private long lastMultiplayerGameTime;
    private long lastRoundFinishedEventHandled;
    private int appStarts;
    private Context context;

    /**
     * Lazily created singleton; null until the first getInstance call.
     */
    private static GameState INSTANCE;

    private GameState(){}

    /**
     * Loads state on the first call only; the Context passed to any later call is ignored, and the
     * first one is kept for save().
     */
    public static GameState getInstance(Context context) {
        if (INSTANCE == null) {
            Gson gson = new Gson();
            INSTANCE = load(context, gson);
            INSTANCE.gson = gson;
            INSTANCE.context = context;
        }
        return INSTANCE;
    }

    /**
     * Builds a fresh instance and fills it from the saved JSON when present, so with nothing saved
     * every counter stays zero; gson and context are left unset for getInstance to attach.
     */
    private static GameState load(Context context, Gson gson) {
        SharedPreferences prefs = context.getSharedPreferences(GAME_STATE, Context.MODE_PRIVATE);
        //one json string contains all read state data
        String savedState = prefs.getString(SAVED_STATE, "");

        GameState gameState = new GameState();
        // The empty string is the getString default above and means no state has been saved yet.
        if (!"".equals(savedState)){
            GameStateTO gameStateTO = gson.fromJson(savedState, GameStateTO.class);
            gameState.avgTimeAllTime = gameStateTO.avgTimeAllTime;
            gameState.gamesPlayed = gameStateTO.gamesPlayed;
            gameState.pointsInCategories = gameStateTO.pointsInCategories;
            gameState.pointsTotal = gameStateTO.pointsTotal;
            gameState.songGuessed = gameStateTO.songGuessed;
            gameState.noOfDaysOfAppStartsInRow = gameStateTO.noOfDaysOfAppStartsInRow;
            gameState.multiplayerGamesPlayed = gameStateTO.multiplayerGamesPlayed;
            gameState.unlockedCategories = gameStateTO.unlockedCategories;
            gameState.appStarts = gameStateTO.appStarts;
        }
        // JSON without the map or set leaves the copied field null, so both are replaced with
        // empty collections to keep the getters non-null.
        if (gameState.pointsInCategories == null){
            gameState.pointsInCategories = new HashMap<>();
        }
        if (gameState.unlockedCategories == null){
            gameState.unlockedCategories = new HashSet<>();
        }
        return gameState;
    }

    /**
     * Returns the live set, not a copy, so changes made through it appear in the next save().
     */
    public Set<String> getUnlockedCategories() {
        return unlockedCategories;
    }

    public void setUnlockedCategories(Set<String> unlockedCategories) {
        this.unlockedCategories = unlockedCategories;
    }

    public int getMultiplayerGamesPlayed() {
        return multiplayerGamesPlayed;
    }

    public int getSongGuessedInLastRound() {
        return songGuessedInLastRound;
    }

    public void setSongGuessedInLastRound(int songGuessedInLastRound) {
        this.songGuessedInLastRound = songGuessedInLastRound;
    }

    public long getGamesPlayed() {
        return gamesPlayed;
    }

    public void setGamesPlayed(long gamesPlayed) {
        this.gamesPlayed = gamesPlayed;
    }

    public int getSongGuessed() {
        return songGuessed;
    }

    public void setSongGuessed(int songGuessed) {
        this.songGuessed = songGuessed;
    }

    public long getPointsTotal() {
        return pointsTotal;
    }

    public void setPointsTotal(long pointsTotal) {
        this.pointsTotal = pointsTotal;
    }

    public Map<String, Integer> getPointsInCategories() {
        return pointsInCategories;
    }

    public void setPointsInCategories(Map<String, Integer> pointsInCategories) {
        this.pointsInCategories = pointsInCategories;
    }

    public double getAvgTimeAllTime() {
        return avgTimeAllTime;
    }

    public void setAvgTimeAllTime(double avgTimeAllTime) {
        this.avgTimeAllTime = avgTimeAllTime;
    }

    public double getAvgTimeLastGame() {
        return avgTimeLastGame;
    }

    public void setAvgTimeLastGame(double avgTimeLastGame) {
        this.avgTimeLastGame = avgTimeLastGame;
    }

    public int getSongGuessedInRowInLastRound() {
        return songGuessedInRowInLastRound;
    }

    public void setSongGuessedInRowInLastRound(int songGuessedInRowInLastRound) {
        this.songGuessedInRowInLastRound = songGuessedInRowInLastRound;
    }

    public int getNoOfDaysOfAppStartsInRow() {
        return noOfDaysOfAppStartsInRow;
    }

    public void setNoOfDaysOfAppStartsInRow(int noOfDaysOfAppStartsInRow) {
        this.noOfDaysOfAppStartsInRow = noOfDaysOfAppStartsInRow;
    }

    /**
     * Increments in memory only; a later save() is needed for the count to survive a restart.
     */
    public void incrementPlayedMultiplayerGames() {
        multiplayerGamesPlayed++;
    }

    public long getLastMultiplayerGameTime() {
        return lastMultiplayerGameTime;
    }

    public void setLastMultiplayerGameTime(long lastMultiplayerGameTime) {
        this.lastMultiplayerGameTime = lastMultiplayerGameTime;
    }

    public long getLastCategoryUnlockTime() {
        return lastCategoryUnlockTime;
    }

    public void setLastCategoryUnlockTime(long lastCategoryUnlockTime) {
        this.lastCategoryUnlockTime = lastCategoryUnlockTime;
    }

    public long getLastRoundFinishedEventHandled() {
        return lastRoundFinishedEventHandled;
    }

    public void setLastRoundFinishedEventHandled(long lastRoundFinishedEventHandled) {
        this.lastRoundFinishedEventHandled = lastRoundFinishedEventHandled;
    }

    public void incrementPlayedGames() {
        gamesPlayed++;
    }

    public int getAppStarts() {
        return appStarts;
    }

    public void setAppStarts(int appStarts) {
        this.appStarts = appStarts;
    }

    /**
     * Writes the persistent subset as one JSON string under SAVED_STATE; context and gson must
     * already be set, which getInstance does. apply() returns before the write to storage
     * finishes.
     */
    public void save() {
        SharedPreferences prefs = context.getSharedPreferences(GAME_STATE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        GameStateTO gameStateTO = new GameStateTO();
        gameStateTO.avgTimeAllTime = avgTimeAllTime;
        gameStateTO.gamesPlayed = gamesPlayed;
        // The live map and set go into the transfer object by reference and are serialized right
        // away by toJson below.
        gameStateTO.pointsInCategories = pointsInCategories;
        gameStateTO.pointsTotal = pointsTotal;
        gameStateTO.songGuessed = songGuessed;
        gameStateTO.multiplayerGamesPlayed = multiplayerGamesPlayed;
        gameStateTO.unlockedCategories = unlockedCategories;
        gameStateTO.noOfDaysOfAppStartsInRow = noOfDaysOfAppStartsInRow;
        gameStateTO.appStarts = appStarts;
        editor.putString(SAVED_STATE, gson.toJson(gameStateTO));
        editor.apply();
    }


    /**
     * Shape of the saved JSON; Gson maps these field names to JSON keys, so renaming one makes
     * previously saved values load as zero or null.
     */
    public static class GameStateTO {
        private double avgTimeAllTime;
        private Map<String, Integer> pointsInCategories;
        private long pointsTotal;
        private long gamesPlayed;
        private int songGuessed;
        private int noOfDaysOfAppStartsInRow;
        private int multiplayerGamesPlayed;
        private Set<String> unlockedCategories;
        private int appStarts;

    }
}
