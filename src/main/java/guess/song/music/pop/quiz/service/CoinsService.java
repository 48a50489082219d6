/*
 * Keeps the player's coin balance in the "coins" shared preferences, along with a change
 * timestamp, a server-sync flag and a version number. The balance is also exposed through the
 * CounterService counter interface. The preferences handle is static, so every instance reads and
 * writes through the context passed to the most recent CoinsService(Context) call.
 */
package guess.song.music.pop.quiz.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.veldazo.mobile.tools.counter.CounterService;

import java.util.Date;

public class CoinsService implements CounterService {

    /**
     * Static, so the no-arg constructor leaves it as an earlier CoinsService(Context) set it, or
     * null if none has run.
     */
    private static SharedPreferences sharedPreferences;

    /**
     * Package-private so a subclass can be built without opening the preferences file.
     */
    CoinsService() {
    }

    public CoinsService(Context context) {
        this();
        sharedPreferences = context.getSharedPreferences("coins", Context.MODE_PRIVATE);
    }

    public int getCoins() {
        // A player with no saved balance starts at 200 coins.
        return sharedPreferences.getInt("coinsTotal", 200);
    }


    public void addCoins(int coinsToAdd) {
        int sumCoins = getCoins() + coinsToAdd;
        // The new total and the current time go into one editor, so a single apply() commits both
        // together.
        Editor editor = sharedPreferences.edit();
        editor.putInt("coinsTotal", sumCoins);
        editor.putLong("coins_timestamp", (new Date()).getTime());
        editor.apply();
    }

    public void minusCoins(int coinsToMinus) {
        // There is no floor: with 50 coins, minusCoins(80) stores -30.
        int sumCoins = getCoins() - coinsToMinus;
        Editor editor = sharedPreferences.edit();
        editor.putLong("coins_timestamp", (new Date()).getTime());
        editor.putInt("coinsTotal", sumCoins);
        editor.apply();
    }

    public boolean wereSynchronizedWithServer() {
        boolean synced = sharedPreferences.getBoolean("coins_server_synced", false);
        return synced;
    }

    public void setSynchronizedWithServer(boolean synced) {
        sharedPreferences.edit().putBoolean("coins_server_synced", synced).apply();
    }

    public synchronized long getCoinsVersion() {
        // Stored under the key "cv"; 0 means no version has been saved yet.
        long result = sharedPreferences.getLong("cv", 0);
        return result;
    }

    public synchronized void saveCoinsVersion(long coinsVersion) {
        sharedPreferences.edit().putLong("cv", coinsVersion).apply();
    }

    @Override
    public int getCurrent() {
        return getCoins();
    }

    @Override
    public void add(int amount) {
        addCoins(amount);
    }
}
