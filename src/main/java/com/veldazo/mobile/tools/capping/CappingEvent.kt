package com.veldazo.mobile.tools.capping

import android.content.Context
import java.util.concurrent.TimeUnit

/**
 * Allows an event named eventName at most `times` uses per period of `duration` timeUnits. The
 * period starts with the first use after the previous one ended; the first `skipFirstUsages`
 * attempts are refused and not counted. State lives in the "capping_events" preferences under keys
 * suffixed with the event name, so events with the same name share it.
 */
class CappingEvent private constructor(
    private val eventName: String,
    private val durationInMillis: Long,
    private val times: Int,
    private val skipFirstUsages: Int
) {

    fun canBeUsed(context: Context): Boolean {
        val prefs = prefs(context)
        if (prefs.getInt(ATTEMPTS + eventName, 0) < skipFirstUsages) return false
        if (isPeriodOver(prefs.getLong(PERIOD_START + eventName, NEVER))) return times > 0
        return prefs.getInt(USAGES + eventName, 0) < times
    }

    /**
     * Checks and, when allowed, counts the use in one step.
     */
    fun canBeUsedAndIncreaseUsage(context: Context): Boolean {
        val prefs = prefs(context)
        val attempts = prefs.getInt(ATTEMPTS + eventName, 0)
        if (attempts < skipFirstUsages) {
            prefs.edit().putInt(ATTEMPTS + eventName, attempts + 1).apply()
            return false
        }
        if (!canBeUsed(context)) return false
        val editor = prefs.edit()
        if (isPeriodOver(prefs.getLong(PERIOD_START + eventName, NEVER))) {
            editor.putLong(PERIOD_START + eventName, System.currentTimeMillis())
            editor.putInt(USAGES + eventName, 1)
        } else {
            editor.putInt(USAGES + eventName, prefs.getInt(USAGES + eventName, 0) + 1)
        }
        editor.apply()
        return true
    }

    /**
     * Forgets the uses of the current period, so the event can be used again at once.
     */
    fun reset(context: Context) {
        prefs(context).edit()
            .remove(PERIOD_START + eventName)
            .remove(USAGES + eventName)
            .apply()
    }

    private fun isPeriodOver(periodStart: Long): Boolean {
        val now = System.currentTimeMillis()
        // A start in the future (clock set back) also ends the period.
        return periodStart == NEVER || now - periodStart >= durationInMillis || now < periodStart
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences("capping_events", Context.MODE_PRIVATE)

    class Builder {
        private var eventName: String = ""
        private var duration: Long = 0
        private var timeUnit: TimeUnit = TimeUnit.MILLISECONDS
        private var times: Int = 1
        private var skipFirstUsages: Int = 0

        fun setEventName(eventName: String) = apply { this.eventName = eventName }

        fun setDuration(duration: Long) = apply { this.duration = duration }

        fun setTimeUnit(timeUnit: TimeUnit) = apply { this.timeUnit = timeUnit }

        fun setTimes(times: Int) = apply { this.times = times }

        fun skipFirstUsages(skipFirstUsages: Int) = apply { this.skipFirstUsages = skipFirstUsages }

        fun create() = CappingEvent(eventName, timeUnit.toMillis(duration), times, skipFirstUsages)
    }

    private companion object {
        const val NEVER = -1L
        const val PERIOD_START = "period_start-"
        const val USAGES = "usages-"
        const val ATTEMPTS = "attempts-"
    }
}
