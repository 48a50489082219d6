/*
 * Stores the time and period of the last daily reward in one private SharedPreferences file,
 * running every read and write on Dispatchers.IO so callers suspend instead of blocking. Setters
 * use apply(), which updates the in-memory values at once and writes to disk in the background, so
 * a later getter sees the new value.
 */
package com.veldazo.mobile.daily_reward.utils

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PrefUtils {

    /**
     * File name shared by all four accessors; both keys below live in this one file.
     */
    private const val PREFS_DAILY_REWARD = "PREFS_DAILY_REWARD"
    private const val PREFS_LAST_REWARD_TIME = "PREFS_LAST_REWARD_TIME"
    private const val PREFS_LAST_REWARD_PERIOD = "PREFS_LAST_REWARD_PERIOD"

    suspend fun setLastRewardTime(context: Context, time: Long) {
        withContext(Dispatchers.IO) {
            val prefs = context.getSharedPreferences(PREFS_DAILY_REWARD, Context.MODE_PRIVATE)
            prefs.edit().apply {
                putLong(PREFS_LAST_REWARD_TIME, time)
                apply()
            }
        }
    }

    suspend fun getLastRewardTime(context: Context): Long {
        return withContext(Dispatchers.IO) {
            val prefs = context.getSharedPreferences(PREFS_DAILY_REWARD, Context.MODE_PRIVATE)
            // -1 is returned when no reward time has been stored yet.
            prefs.getLong(PREFS_LAST_REWARD_TIME, -1)
        }
    }

    suspend fun setLastRewardPeriod(context: Context, period: Int) {
        withContext(Dispatchers.IO) {
            val prefs = context.getSharedPreferences(PREFS_DAILY_REWARD, Context.MODE_PRIVATE)
            prefs.edit().apply {
                putInt(PREFS_LAST_REWARD_PERIOD, period)
                apply()
            }
        }
    }

    suspend fun getLastRewardPeriod(context: Context): Int {
        return withContext(Dispatchers.IO) {
            val prefs = context.getSharedPreferences(PREFS_DAILY_REWARD, Context.MODE_PRIVATE)
            // 0 is returned when no period has been stored yet.
            prefs.getInt(PREFS_LAST_REWARD_PERIOD, 0)
        }
    }

}
