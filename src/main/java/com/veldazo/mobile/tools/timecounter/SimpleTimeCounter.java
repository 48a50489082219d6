package com.veldazo.mobile.tools.timecounter;

import java.util.concurrent.TimeUnit;

/**
 *This counter is used for measurements only, no callbacks are defined
 */

public class SimpleTimeCounter {

    private long startTime;

    private long allTimeInPause = 0;
    private boolean isPaused = false;

    /**
     *Starts the counter
     */
    public void start() {
        // Calling start again restarts the measurement and clears the accumulated pause time.
        startTime = System.currentTimeMillis();
        allTimeInPause = 0;
    }

    /**
     * @return diff in millis between stopTime End start time
     */
    public long currentInMillis() {
        // While paused this reports 0 rather than the elapsed time.
        if (isPaused) return 0;
        long stopTime = System.currentTimeMillis();
        long diffInMillis = stopTime - startTime;
        return diffInMillis - allTimeInPause;
    }

    /**
     * @return diff (converted) in requested units beteen stoptime and starttime
     */
    public long stop(TimeUnit timeUnit) {
        long stopTime = System.currentTimeMillis();
        long diffInMillis = stopTime - startTime;
        // Nothing is reset, so repeated calls measure from the same start. convert truncates, so
        // 1999 ms in SECONDS gives 1.
        return timeUnit.convert(diffInMillis -allTimeInPause, TimeUnit.MILLISECONDS);
    }

    /**
     *Simple version of {@link #stop(TimeUnit)} using milliseconds
     */
    public void stop() {
        stop(TimeUnit.MILLISECONDS);
    }
}
