/*
 * Tracks a cyclic reward sequence through two persisted values, the last claimed period and the
 * last claim time, read and written via PrefUtils. getReward advances the period and stamps the
 * time. isRewardAvaiable, timeToNextReward and getStatus derive the claim window from that stamp
 * and the configured interval. A stored time of -1 means no claim yet, which resetRewards
 * restores.
 */
package com.veldazo.mobile.daily_reward.service.impl

import android.content.Context
import com.veldazo.mobile.daily_reward.Reward
import com.veldazo.mobile.daily_reward.RewardConfig
import com.veldazo.mobile.daily_reward.RewardImpl
import com.veldazo.mobile.daily_reward.Status
import com.veldazo.mobile.daily_reward.service.RewardService
import com.veldazo.mobile.daily_reward.utils.PrefUtils
import java.util.Date
import java.util.concurrent.TimeUnit

class RewardServiceImpl(context: Context, private val rewardConfig: RewardConfig) : RewardService{

    private val context: Context = context.applicationContext

    override suspend fun getReward() : Reward {

        val lastReward = getLastRewardPeriod()

        val nextReward = lastReward + 1

        // The !! below throws if the config has no entry for this period key.
        val rewardValue = rewardConfig.rewards[nextReward]

        // Stored before returning, so a check right after the claim already sees it.
        setLastRewardPeriod(nextReward)
        setLastRewordTime(Date().time)

        return RewardImpl(nextReward, rewardValue!!)
    }


    private suspend fun getLastRewardTime() = PrefUtils.getLastRewardTime(context)

    internal suspend fun setLastRewordTime(time: Long) {
        PrefUtils.setLastRewardTime(context, time)
    }

    internal suspend fun setLastRewardPeriod(period: Int) {
        PrefUtils.setLastRewardPeriod(context, period)
    }


    suspend fun getLastRewardPeriod(): Int {

        // The period wraps by the reward count, so with 7 rewards a stored 7 becomes 0 and the
        // next claim is period 1 again.
        return PrefUtils.getLastRewardPeriod(context) % rewardConfig.rewards.size
    }



    override suspend fun isRewardAvaiable(): Boolean {

        val now = Date().time
        val lastTime = getLastRewardTime()

        // no reward has been taken yet
        if (lastTime == -1L)
            return true

        val convertedDays = TimeUnit.DAYS.toMillis(rewardConfig.daysBetweenRewards.toLong())

        // With one day between rewards and a claim at T, the reward is open only strictly between
        // T+1d and T+2d. After that, getStatus reports it as missed.
        return if (lastTime + convertedDays < now && now < lastTime + (2 * convertedDays)) {
            nextRewardValue()

             true
        } else {

            false
        }

    }



    override suspend fun timeToNextReward(): Long {

        if(getLastRewardTime() == -1L) return 0

        val now = Date().time

        val lastTime = getLastRewardTime()

        val convertedDays = TimeUnit.DAYS.toMillis(rewardConfig.daysBetweenRewards.toLong())

        // Positive while waiting, and negative once the interval has passed.
        return (lastTime + convertedDays) - now
    }


    @Suppress("MemberVisibilityCanBePrivate")
    suspend fun nextRewardValue(): Int? {

        val nextReward = (getLastRewardPeriod()) % rewardConfig.rewards.size

        return this.rewardConfig.rewards[nextReward + 1]
    }

    override suspend fun resetRewards() {
        setLastRewardPeriod(0)
        setLastRewordTime(-1L)
    }

    override suspend fun getStatus(): Status {
        val now = Date().time

        val lastTime = getLastRewardTime()
        val convertedDays = TimeUnit.DAYS.toMillis(rewardConfig.daysBetweenRewards.toLong())

        // Branches are tried in order, so an available reward wins over every later state.
        return when {
            isRewardAvaiable() -> { Status.AVAIABLE }
            nextRewardValue() == null && now > lastTime + convertedDays -> { Status.NOT_AVAIABLE }
            now > lastTime + (2 * convertedDays) -> Status.MISSED
            lastTime < now && now < lastTime + convertedDays -> Status.WAITING
            else -> Status.NOT_AVAIABLE
        }
    }
}
