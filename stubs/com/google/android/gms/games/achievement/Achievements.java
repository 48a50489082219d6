// Stand-in for Google Play Games services (com.google.android.gms.games.achievement.Achievements): keeps in
// memory the achievements that a connected client unlocks or increments, and loads them back.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Achievements {
    private final Map<String, Achievement> achievements = new LinkedHashMap<>();

    public Achievements() {
    }

    /**
     * forceReload is ignored, and only achievements unlocked or incremented here come back, while
     * Play Games returns every achievement the game defines.
     */
    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        Status status = statusOf(client);
        List<Achievement> loaded = new ArrayList<>();
        if (status.isSuccess()) {
            synchronized (achievements) {
                loaded.addAll(achievements.values());
            }
        }
        return new PendingResult<>(new LoadAchievementsResult() {
            @Override
            public List<Achievement> getAchievements() {
                return loaded;
            }

            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public void release() {
            }
        });
    }

    public void unlock(GoogleApiClient client, String id) {
        update(client, id, true);
    }

    /**
     * numSteps is ignored, so an increment never unlocks; Play Games adds the steps and unlocks
     * once they reach the total.
     */
    public void increment(GoogleApiClient client, String id, int numSteps) {
        update(client, id, false);
    }

    public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id) {
        Status status = update(client, id, true);
        return new PendingResult<>(() -> status);
    }

    public PendingResult<UpdateAchievementResult> incrementImmediate(GoogleApiClient client, String id, int numSteps) {
        Status status = update(client, id, false);
        return new PendingResult<>(() -> status);
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }

    /** An increment records the achievement as revealed; only an unlock makes it unlocked. */
    private Status update(GoogleApiClient client, String id, boolean unlock) {
        Status status = statusOf(client);
        if (status.isSuccess()) {
            synchronized (achievements) {
                Achievement old = achievements.get(id);
                boolean unlocked = unlock || (old != null && old.getState() == Achievement.STATE_UNLOCKED);
                achievements.put(id, new Achievement(id, unlocked ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED));
            }
        }
        return status;
    }

    private static Status statusOf(GoogleApiClient client) {
        return client.isConnected() ? new Status(CommonStatusCodes.SUCCESS) : new Status(CommonStatusCodes.SIGN_IN_REQUIRED);
    }

    public interface LoadAchievementsResult extends Result {
        List<Achievement> getAchievements();

        /** Frees the loaded data; a plain list holds nothing to free. */
        void release();
    }

    public interface UpdateAchievementResult extends Result {
    }
}
