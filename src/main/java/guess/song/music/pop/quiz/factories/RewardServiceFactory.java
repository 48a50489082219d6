/*
 * Lazily creates one shared reward service, configured with days between rewards set to 1 and a
 * single reward entry (1, 15), and bound to the application context rather than to the caller's
 * context.
 */
package guess.song.music.pop.quiz.factories;

import android.content.Context;

import com.veldazo.mobile.daily_reward.RewardConfig;
import com.veldazo.mobile.daily_reward.service.RewardService;
import com.veldazo.mobile.daily_reward.service.impl.RewardServiceImpl;

public class RewardServiceFactory {
    private static RewardService rewardService;

    public static RewardService getInstance(Context context) {
        // Only the first call builds the service; later calls return the cached instance and
        // ignore their context argument.
        if (rewardService == null) {
            RewardConfig rewardConfig = new RewardConfig.Builder()
                    .setContext(context.getApplicationContext())
                    .setDaysBetweenRewards(1)
                    .addReward(1, 15)
                    .build();
            rewardService = new RewardServiceImpl(context.getApplicationContext(), rewardConfig);
        }
        return rewardService;
    }
}
