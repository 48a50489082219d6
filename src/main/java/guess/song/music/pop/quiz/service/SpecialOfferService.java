/*
 * Tracks a timed shop offer and pending bonus coins in the "shop_special" preferences. isRunning
 * starts a ten-hour countdown when none has been saved, the player has fewer than 200 coins and at
 * least one of the two social rewards is still unused. It then reports the offer as live while
 * time remains. Bonus coins build up through setCoinsToAdd and are paid out and reset by
 * getCoinsToAddAndUseThem.
 */
package guess.song.music.pop.quiz.service;

import android.content.Context;
import android.content.SharedPreferences;

public class SpecialOfferService {

    public static boolean isRunning(Context context) {
        long countdown = SpecialOfferService.getTimeLeft(context);
        // A negative countdown means the offer has expired, and because the end time stays saved
        // it never restarts; once both Facebook and Twitter are used, the offer is off as well.
        if (countdown >= 0 && (!SpecialOfferService.isFacebookUsed(context) || !SpecialOfferService.isTwitterUsed(context))) {
            CoinsService coinsService = CoinsServiceCryptographicFactory.getInstance(context);
            long coins = coinsService.getCurrent();
            // getTimeLeft returns 0 when no end was ever saved, so this branch is the first start;
            // with 150 coins it saves an end ten hours from now.
            if (countdown == 0 && coins < 200) {
                startSpecialOffer(context);
                return true;
            } else if (countdown > 0) {
                return true;
            }
        }
        return false;
    }

    private static void startSpecialOffer(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("shop_special", 0);
        // 36,000,000 ms is ten hours.
        sharedPreferences.edit().putLong("countDownEnd", System.currentTimeMillis() + 36000000).apply();
    }

    public static long getTimeLeft(Context context) {
        long countdownEnd = getCountdownEndTimestamp(context);
        if (countdownEnd == -1) {
            // Turns the "never started" value -1 into 0, which isRunning treats as the trigger to
            // start.
            return 0L;
        }

        return countdownEnd - System.currentTimeMillis();
    }

    public static long getCountdownEndTimestamp(Context context) {
        return context.getSharedPreferences("shop_special", 0).getLong("countDownEnd", -1L);
    }

    public static boolean isFacebookUsed(Context context) {
        return context.getSharedPreferences("shop_special", 0).getBoolean("fb", false);
    }

    public static boolean isTwitterUsed(Context context) {
        return context.getSharedPreferences("shop_special", 0).getBoolean("twitter", false);
    }

    public static void useFacebook(Context context) {
        context.getSharedPreferences("shop_special", 0).edit().putBoolean("fb", true).apply();
    }

    public static void useTwitter(Context context) {
        context.getSharedPreferences("shop_special", 0).edit().putBoolean("twitter", true).apply();
    }

    public static void setCoinsToAdd(int value, Context context) {
        SharedPreferences sp = context.getSharedPreferences("shop_special", Context.MODE_PRIVATE);
        // value is added to any amount already pending: 30 followed by 20 leaves 50.
        int current = sp.getInt("coins_to_add", 0);
        current += value;
        sp.edit().putInt("coins_to_add", current).apply();
    }

    public static int getCoinsToAddAndUseThem(Context context) {
        SharedPreferences sp = context.getSharedPreferences("shop_special", Context.MODE_PRIVATE);
        int current = sp.getInt("coins_to_add", 0);
        // Only a positive amount is cleared; a zero or negative amount is returned and left as it
        // is.
        if (current > 0) {
            sp.edit().putInt("coins_to_add", 0).apply();
        }
        return current;
    }
}
