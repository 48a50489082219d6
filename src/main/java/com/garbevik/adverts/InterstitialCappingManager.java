package com.garbevik.adverts;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

public final class InterstitialCappingManager {

    /**
     * Single shared instance; the constructor is private.
     */
    public static final InterstitialCappingManager INSTANCE = new InterstitialCappingManager();
    private static final long maxTimeIncrement = TimeUnit.MINUTES.toMillis(2);
    private static final long incrementTime = TimeUnit.SECONDS.toMillis(20);
    private static final long firstPeriod = TimeUnit.SECONDS.toMillis(50);
    private static final long maxTime = TimeUnit.MINUTES.toMillis(20);
    /**
     * Static, so shared by all callers. It grows by 20 s per setShown call: after three calls it
     * is 50 + 3 * 20 = 110 s.
     */
    private static long currentPeriod = firstPeriod;
    /**
     * When the last interstitial showed, and how long the next one has to wait after it (the
     * period before the increment, at most 2 minutes).
     */
    private static long lastTime;
    private static long wait;
    private InterstitialCappingManager() {

    }

    public final void setShown() {
        long increment = Math.min(maxTimeIncrement, currentPeriod);
        currentPeriod += incrementTime;
        wait = increment;
        lastTime = SystemClock.elapsedRealtime();
    }

    public final boolean canBeShown() {
        return SystemClock.elapsedRealtime() - lastTime >= wait;
    }
}
