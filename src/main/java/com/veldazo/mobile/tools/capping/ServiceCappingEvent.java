/*
 * Rate-limits a named event with a growing wait stored in the "capping" preferences.
 * saveWhenShowAdMob is called after each use: it computes a wait from the current phase, stores
 * now plus that wait as the next allowed time and advances the phase. canBeUsed compares the clock
 * with that time, and once the time is far enough past it resets the phase to 1 so waits start
 * short again. Instances with the same event name share state.
 */
package com.veldazo.mobile.tools.capping;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

public class ServiceCappingEvent {

    private final String eventName;
    private final TimeUnit timeUnit;
    private final int maxTime;
    private final int timeToResetEvent;
    private final int incrementsSize;
    private final int firstPeriodTime;

    private ServiceCappingEvent(Builder builder) {
        this.eventName = builder.eventName;
        this.timeUnit = builder.timeUnit;
        this.timeToResetEvent = builder.timeToResetEvent;
        this.incrementsSize = builder.incrementsSize;
        this.maxTime = builder.maxTime;
        this.firstPeriodTime = builder.firstPeriodTime;
    }

    public int getMaxTime() {
        return maxTime;
    }

    public String getEventName() {
        return eventName;
    }

    /**
     * Only the phase is reset; the stored next-allowed time is kept.
     */
    private void reset(Context context) {
        SharedPreferences adsPref = context.getSharedPreferences("capping", 0);
        SharedPreferences.Editor editor = adsPref.edit();
        editor.putInt("phaseInTime-" + getEventName(), 1);
        editor.apply();
    }

    public void saveWhenShowAdMob(Context context) {
        SharedPreferences adsPref = context.getSharedPreferences("capping", 0);
        SharedPreferences.Editor editor = adsPref.edit();
        // A missing phase counts as 1, the first period.
        int phaseInTime = adsPref.getInt("phaseInTime-" + getEventName(), 1);

        long incrementsSizeInSFromUnit = TimeUnit.MILLISECONDS.convert(incrementsSize, timeUnit);
        long maxTimeInMsFromUnit = TimeUnit.MILLISECONDS.convert(getMaxTime(), timeUnit);
        long firstPeriodTimeInMs = TimeUnit.MILLISECONDS.convert(firstPeriodTime, timeUnit);
        // For 60 s first, 20 s steps, 180 s max: phase 1 gives 60000 ms, phase 3 gives
        // min(2*20000+60000, 180000)=100000 ms, phase 8 gives min(200000, 180000)=180000 ms.
        long whenShowAdMobInterval = phaseInTime == 1 ? firstPeriodTimeInMs : Math.min((phaseInTime - 1) * incrementsSizeInSFromUnit + firstPeriodTimeInMs, maxTimeInMsFromUnit);

        long systemTimeInMillis = System.currentTimeMillis();
        long whenShowAdMobInMillis = systemTimeInMillis + whenShowAdMobInterval;

        editor.putInt("phaseInTime-" + getEventName(), ++phaseInTime);
        editor.putLong("whenShowAdMob-" + getEventName(), whenShowAdMobInMillis);
        editor.apply();
    }

    public boolean canBeUsed(Context context) {
        SharedPreferences adsPref = context.getSharedPreferences("capping", 0);
        // With no stored time the value is 0, so the reset branch below applies and the first use
        // is allowed.
        long whenShowAdMob = adsPref.getLong("whenShowAdMob-" + getEventName(), 0);
        long resetTimeInMs = whenShowAdMob + TimeUnit.MILLISECONDS.convert(timeToResetEvent, timeUnit);
        long currentSystemTimeInMillis = System.currentTimeMillis();

        // Reached once the clock passes the next-allowed time plus the reset period; the phase
        // returns to 1 and use is allowed.
        if (resetTimeInMs < currentSystemTimeInMillis) {
            reset(context);
            return true;
        } else {
            return whenShowAdMob < currentSystemTimeInMillis;
        }
    }

    /**
     * Every field should be set; unset ints default to 0 and the time unit to null.
     */
    public static class Builder {
        private String eventName;
        private TimeUnit timeUnit;
        private int timeToResetEvent;
        private int incrementsSize;
        private int maxTime;
        private int firstPeriodTime;

        public Builder setMaxTime(int maxTime) {
            this.maxTime = maxTime;
            return this;
        }

        public Builder setIncrementsSize(int incrementsSize) {
            this.incrementsSize = incrementsSize;
            return this;
        }

        public Builder setEventName(String eventName) {
            this.eventName = eventName;
            return this;
        }

        public Builder setTimeUnit(TimeUnit timeUnit) {
            this.timeUnit = timeUnit;
            return this;
        }

        public Builder setTimeToResetEvent(int timeToResetEvent) {
            this.timeToResetEvent = timeToResetEvent;
            return this;
        }

        public Builder setFirstPeriodTime(int firstPeriodTime) {
            this.firstPeriodTime = firstPeriodTime;
            return this;
        }

        public ServiceCappingEvent build() {
            return new ServiceCappingEvent(this);
        }
    }
}
