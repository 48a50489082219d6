/*
 * Keeps the player's coin balance in the "coins" preferences, starting at 50 before anything is
 * stored, and adds or subtracts amounts by reading the balance and then writing the new total.
 */
package cyrotro.song.music.pop.quiz.service;

import android.content.Context;
import android.content.SharedPreferences;

public class CoinsService {

    /**
     * Static, so each new CoinsService replaces the preferences used by every instance.
     */
    private static SharedPreferences sharedPreferences;

    CoinsService(Context context) {
        sharedPreferences = context.getSharedPreferences("coins", Context.MODE_PRIVATE);
    }

    public int getCoins() {
        return sharedPreferences.getInt("coinsTotal", 50);
    }

    public void addCoins(int coins) {
        int coinsTotal = getCoins();
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("coinsTotal", coinsTotal + coins);
        edit.commit();
    }

    /**
     * Subtracts with no floor, so 30 minus 50 stores -20.
     */
    public void minusCoins(int coins) {
        int coinsTotal = getCoins();
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("coinsTotal", coinsTotal - coins);
        edit.commit();
    }
}
