/*
 * Tracks the game's achievements, checks them against the current game state and reports unlocks
 * and increments to Google Play Games. A single instance, built on the first getInstance call,
 * loads the locally persisted unlocked ids, binds each achievement to its Google id from a string
 * resource, and drops those already unlocked. If a stored synchronization code does not match the
 * hash-based code of the current ids, a one-off background sync pulls unlocked states from Google
 * and persists them. Each check sends immediate unlock or increment requests; a shared counter of
 * in-flight requests decides when the unlocked id set is written back to shared preferences.
 */
package guess.song.music.pop.quiz.achivement;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;

import guess.song.music.pop.quiz.achivement.achievements.Blameless;
import guess.song.music.pop.quiz.achivement.achievements.ExceptionalConnoisseur;
import guess.song.music.pop.quiz.achivement.achievements.FakeMusicMasterCandidate;
import guess.song.music.pop.quiz.achivement.achievements.GenreExplorer;
import guess.song.music.pop.quiz.achivement.achievements.GoogleBasedAchievement;
import guess.song.music.pop.quiz.achivement.achievements.GoogleBasedIncrementalAchievemnt;
import guess.song.music.pop.quiz.achivement.achievements.HardBitten;
import guess.song.music.pop.quiz.achivement.achievements.Imperishable;
import guess.song.music.pop.quiz.achivement.achievements.ImpressiveFan;
import guess.song.music.pop.quiz.achivement.achievements.MusicExpert;
import guess.song.music.pop.quiz.achivement.achievements.MusicMasterCandidate;
import guess.song.music.pop.quiz.achivement.achievements.PerfectRound;
import guess.song.music.pop.quiz.achivement.achievements.PromisingTalent;
import guess.song.music.pop.quiz.achivement.achievements.SocialChampion;
import guess.song.music.pop.quiz.achivement.achievements.SocialFighter;
import guess.song.music.pop.quiz.achivement.achievements.TotalExploration;
import guess.song.music.pop.quiz.achivement.achievements.Unerring;
import guess.song.music.pop.quiz.game.GameState;
import guess.song.music.pop.quiz.utils.Utils;
import cyrotro.song.music.pop.quiz.R;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide singleton; created only through getInstance.
 */
public class AchievementManager {
    private static AchievementManager INSTANCE;

    /**
     * Game state used by the builder client's onConnected callback, so it must be assigned before
     * connect is called.
     */
    private GameState gameState;

    private static final String UNLOCKED_ACHIEVEMENTS_SET = "unlocked_achievements_set";
    private static final String UNLOCKED_ACHIEVEMENTS_STRING = "unlocked_achievements_string";

    private static final String IS_SYNCHRONIZED_WITH_GOOGLE_HASH_CODE = "is_synchronized_with_google_hash_code";
    private static final String ACHIEVEMENTS_MNGR_PREFS = "Achievements";

    private Set<GoogleBasedAchievement> achievements;

    private GoogleApiClient.Builder gamesClientBuilder;
    private GoogleApiClient googleApiClient;

    /**
     * Sum of the hash codes of all resolved Google ids; compared with the stored value to decide
     * whether a Google sync is needed.
     */
    private int synchronizationCode;

    /**
     * Held weakly so the manager does not keep a view alive; it is only checked for null during
     * sync.
     */
    private WeakReference<View> popupsContainerReference;

    /**
     * Number of immediate unlock or increment requests still waiting for their callback; the id
     * set is saved only when this reaches 0.
     */
    private final AtomicInteger noOfAchievementsTiredToUnlock = new AtomicInteger(0);
    /**
     * True while checkAllAchievements is still issuing requests, which blocks a callback from
     * saving too early.
     */
    private boolean isCheckingAchievements;
    /**
     * Set whenever an id is added, so a save happens only when something changed.
     */
    private boolean isUnlockedAchievementsSetModified;
    /**
     * Ids of achievements known to be unlocked, persisted in shared preferences and merged with
     * Google's state.
     */
    private Set<String> unlockedAchievementsIds;

    private FakeMusicMasterCandidate fakeFirstAchievements;

    private Context context;

    private static final String TAG = "achievement_mngr";

    private AchievementManager() {
    }

    /**
     * On the first call, order matters: the client builder needs the context, and unlocked ids
     * must load before achievements because loadAchievements filters by them; the sync runs on the
     * shared single-thread executor so startup does not wait on Google.
     */
    public static AchievementManager getInstance(Context context) {
        // The application context is kept instead of the caller's, so an Activity is not retained
        // by the singleton.
        context = context.getApplicationContext();
        if (INSTANCE == null) {
            INSTANCE = new AchievementManager();
            INSTANCE.context = context;
            INSTANCE.gamesClientBuilder = INSTANCE.getGamesClientBuilder(context);
            INSTANCE.googleApiClient = INSTANCE.gamesClientBuilder.build();
            INSTANCE.unlockedAchievementsIds = INSTANCE.loadUnlockedAchievementsIds();
            INSTANCE.achievements = INSTANCE.loadAchievements();
            if (!INSTANCE.isSynchronizedWithGoogle()) {
                Utils.singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        INSTANCE.synchronizeWithGoogleAchievmeents();
                    }
                });
            }
        }

        return INSTANCE;
    }

    private boolean isSynchronizedWithGoogle() {
        // A missing preference reads as 0, so a fresh install differs from any non-zero code and
        // triggers a sync.
        return context.getSharedPreferences(ACHIEVEMENTS_MNGR_PREFS, Context.MODE_PRIVATE).getInt(IS_SYNCHRONIZED_WITH_GOOGLE_HASH_CODE, 0) == synchronizationCode;
    }

    private void saveSynchronizationCode() {
        saveSynchronizationCode(synchronizationCode);
    }

    /**
     * Saving 0 after a failed connection makes the next start retry the sync, unless the id hash
     * sum happens to be 0.
     */
    private void saveSynchronizationCode(int code) {
        SharedPreferences.Editor editor = context.getSharedPreferences(ACHIEVEMENTS_MNGR_PREFS, Context.MODE_PRIVATE).edit();
        editor.putInt(IS_SYNCHRONIZED_WITH_GOOGLE_HASH_CODE, code);
        editor.apply();
    }

    public void tryUnlockAchievements(View popupsContainer, Executor executor) {
        tryUnlockAchievements(GameState.getInstance(INSTANCE.context), popupsContainer, executor);
    }

    /**
     * Connection-dependent work runs on the given executor; when the client is not yet connected,
     * connecting is enough, because the builder's onConnected callback then runs
     * checkAllAchievements with the gameState stored here.
     */
    public void tryUnlockAchievements(final GameState gameState, View popupsContainer, Executor executor) {
        popupsContainerReference = new WeakReference<>(popupsContainer);
        executor.execute(() -> {
            this.gameState = gameState;
            if (!googleApiClient.isConnected()) {
                googleApiClient.connect();
            } else {
                checkAllAchievements(gameState);
            }
        });
    }

    /**
     * Checks the achievement only locally, against the current GameState; nothing is sent to
     * Google and no id is recorded.
     */
    public boolean tryUnlockAchievementSynchronously(GoogleBasedAchievement achievement) {
        gameState = GameState.getInstance(INSTANCE.context);
        return achievement.tryUnlock(gameState, this);
    }

    /**
     * The flag is cleared just before the last achievement is handled, so that achievement's
     * callback can trigger the final save; with 3 achievements size goes 2, 1, 0 and the flag
     * drops on the third. With an empty set the loop never runs and the flag stays true.
     */
    private void checkAllAchievements(GameState gameState) {
        isCheckingAchievements = true;
        int size = achievements.size();
        for (GoogleBasedAchievement a : achievements) {
            if (--size == 0) {
                isCheckingAchievements = false;
            }
            // Skips achievements already marked unlocked by the Google sync, since the set was
            // filtered only once at load time.
            if (!a.isUnlcked()) {
                if (a instanceof GoogleBasedIncrementalAchievemnt) {
                    incrementAndTryUnlockAchievementImmedietally(gameState, a);
                } else {
                    tryUnlockNotIncrementalAchievementImmedietally(gameState, a);
                }
            }
        }

    }

    /**
     * Uses a separate client with the Games scope; a connection failure stores code 0 so the sync
     * is retried on a later start.
     */
    private void synchronizeWithGoogleAchievmeents() {
        final GoogleApiClient gc = new GoogleApiClient.Builder(context, new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
            }

            @Override
            public void onConnectionSuspended(int i) {

            }
        }, new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                saveSynchronizationCode(0);

            }
        }).addScope(Games.SCOPE_GAMES).addApi(Games.API).build();

        // The constructor's connection callback does nothing, so the load is started from this
        // registered callback once connected.
        gc.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                // Only logs; the sync proceeds whether or not a popup container was ever given.
                if (popupsContainerReference == null || popupsContainerReference.get() == null) {
                    Log.w("GTS", "popup container was null");
                }
                loadAchievementsFromGoogle(gc);

            }

            @Override
            public void onConnectionSuspended(int i) {

            }
        });
        gc.connect();
    }

    /**
     * Loads achievement states without forcing a reload; on a failed status the result is released
     * and the client disconnected without saving the code, so the next start tries again.
     */
    private void loadAchievementsFromGoogle(final GoogleApiClient gc) {
        PendingResult<Achievements.LoadAchievementsResult> result = Games.Achievements.load(gc, false);
        result.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
                                     @Override
                                     public void onResult(Achievements.LoadAchievementsResult loadAchievementsResult) {

                                         if (!loadAchievementsResult.getStatus().isSuccess()) {
                                             loadAchievementsResult.release();
                                             gc.disconnect();
                                             return;
                                         }
                                         for (Achievement a : loadAchievementsResult.getAchievements()) {
                                             markUnlockedAchievementsAndAddToUnlockedNames(a);
                                         }
                                         // The result buffer is released once all achievements are
                                         // read, before the ids and the sync code are persisted.
                                         loadAchievementsResult.release();
                                         saveUnlockedAchievementsIds(unlockedAchievementsIds);
                                         // The code is stored only after the ids are written, so a
                                         // matching code means the local set already reflects
                                         // Google's unlocks.
                                         saveSynchronizationCode();

                                         gc.disconnect();

                                     }

                                     // Only achievements still in the filtered set are found; ones
                                     // already unlocked locally were removed at load time and are
                                     // already in the id set. An exception is logged per
                                     // achievement so the rest of the loop continues.
                                     private void markUnlockedAchievementsAndAddToUnlockedNames(Achievement achievement) {
                                         if (achievement.getState() == Achievement.STATE_UNLOCKED) {
                                             try {
                                                 GoogleBasedAchievement unlockedAchievement = getAchievementById(achievement.getAchievementId());
                                                 if (unlockedAchievement != null) {
                                                     unlockedAchievement.setUnlcked(true);
                                                     INSTANCE.addToUnlockedAchievementsIds(unlockedAchievement.getId());

                                                 }
                                             } catch (Exception exception) {
                                                 Log.e(TAG, "achievement " + achievement.getName() + " was not marked as unlocked", exception);
                                             }

                                         }
                                     }

                                     // Linear search over the achievement set by Google id;
                                     // returns null when no entry matches.
                                     private GoogleBasedAchievement getAchievementById(String achievementId) {
                                         for (GoogleBasedAchievement a:INSTANCE.achievements) {
                                             if (a.getId().equals(achievementId)) {
                                                 return a;
                                             }
                                         }

                                         return null;
                                     }
                                 }
        );
    }

    /**
     * Queues an unlock for Google without waiting for a result and without recording the id
     * locally.
     */
    private void tryUnlocAchievement(GameState gameState, GoogleBasedAchievement achievement) {
        if (achievement.tryUnlock(gameState, this)) {
            Games.Achievements.unlock(googleApiClient, achievement.getId());
        }
    }

    /**
     * Sends the computed steps as a queued increment only when they are positive; no local state
     * changes.
     */
    private void incremenetAchievement(GameState gameState, GoogleBasedAchievement achievement) {
        int steps = ((GoogleBasedIncrementalAchievemnt) achievement).getSteps(gameState);
        if (steps > 0) {
            Games.Achievements.increment(googleApiClient, achievement
                    .getId(), steps);
        }

    }

    /**
     * Counts the request as in flight before sending it; the callback lowers the count, records
     * the id only on a successful status, and always tries the deferred save so a failure does not
     * stall it.
     */
    private void tryUnlockNotIncrementalAchievementImmedietally(GameState gameState, final GoogleBasedAchievement achievement) {
        if (achievement.tryUnlock(gameState, this)) {
            noOfAchievementsTiredToUnlock.incrementAndGet();
            Games.Achievements.unlockImmediate(googleApiClient, achievement.getId()).setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                @Override
                public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
                    noOfAchievementsTiredToUnlock.decrementAndGet();
                    if (updateAchievementResult.getStatus().isSuccess()) {
                        Log.d("GTS achmnt mngr", "status success");
                        addToUnlockedAchievementsIds(achievement.getId());
                    }
                    saveUnlockedAchievementsIdsAfterAllCallbacks();


                }
            });

        }
    }

    /**
     * Steps of 0 or less send nothing and leave the counter untouched.
     */
    private void incrementAndTryUnlockAchievementImmedietally(final GameState gameState, final GoogleBasedAchievement achievement) {
        int steps = ((GoogleBasedIncrementalAchievemnt) achievement).getSteps(gameState);
        if (steps > 0) {
            noOfAchievementsTiredToUnlock.incrementAndGet();
            Games.Achievements.incrementImmediate(googleApiClient, achievement.getId(), steps).setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                @Override
                public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
                    noOfAchievementsTiredToUnlock.decrementAndGet();
                    if (updateAchievementResult.getStatus().isSuccess()) {
                        // After a successful increment the local check is run again, and the id is
                        // recorded only if the achievement now counts as unlocked.
                        if (achievement.tryUnlock(gameState, AchievementManager.this)) {
                            addToUnlockedAchievementsIds(achievement.getId());
                        }
                    }
                    saveUnlockedAchievementsIdsAfterAllCallbacks();
                }
            });
        }
    }

    /**
     * Saves only when no request is pending, the check loop has finished and the set changed; with
     * two requests out, the first callback sees a count of 1 and skips, the second sees 0 and
     * saves.
     */
    private synchronized void saveUnlockedAchievementsIdsAfterAllCallbacks() {
        if (noOfAchievementsTiredToUnlock.get() == 0 && !isCheckingAchievements && isUnlockedAchievementsSetModified) {
            saveUnlockedAchievementsIds(unlockedAchievementsIds);
            isUnlockedAchievementsSetModified = false;
        }
    }

    /**
     * The SDK level test here matches the one in loadUnlockedAchievementsIds, so each build reads
     * back the format it wrote.
     */
    private synchronized void saveUnlockedAchievementsIds(Set<String> updatedIds) {
        if (android.os.Build.VERSION.SDK_INT > 99) {
            saveUnlockedAchievementsAsSet(updatedIds);
        } else {
            saveUnlockedAchievementsAsString(updatedIds);
        }
    }

    @SuppressLint("NewApi")
    private void saveUnlockedAchievementsAsSet(Set<String> updatedIds) {
        SharedPreferences.Editor editor = context.getSharedPreferences(ACHIEVEMENTS_MNGR_PREFS, Context.MODE_PRIVATE).edit();
        editor.putStringSet(UNLOCKED_ACHIEVEMENTS_SET, updatedIds);
        editor.apply();
    }

    /**
     * Joins ids with a trailing colon, e.g. {a, b} gives "a:b:"; ids must not contain a colon for
     * this to load back correctly.
     */
    private void saveUnlockedAchievementsAsString(Set<String> updatedIds) {
        SharedPreferences.Editor editor = context.getSharedPreferences(ACHIEVEMENTS_MNGR_PREFS, Context.MODE_PRIVATE).edit();
        String serializedIds = "";
        for (String id : updatedIds) {
            serializedIds += id + ":";
        }
        editor.putString(UNLOCKED_ACHIEVEMENTS_STRING, serializedIds);
        editor.apply();
    }

    private Set<String> loadUnlockedAchievementsIds() {
        SharedPreferences preferences = context.getSharedPreferences(ACHIEVEMENTS_MNGR_PREFS, Context.MODE_PRIVATE);
        Set<String> ids = new HashSet<>();
        if (android.os.Build.VERSION.SDK_INT > 99) {
            return loadUnlockedAchievementsFromSet(preferences, ids);
        } else {
            return loadUnlockedAchievementsFromString(preferences, ids);
        }
    }

    private Set<String> loadUnlockedAchievementsFromString(SharedPreferences preferences, Set<String> ids) {
        // An empty string means nothing was saved; split drops the trailing empty piece, so "a:b:"
        // loads back as a and b.
        String string = preferences.getString(UNLOCKED_ACHIEVEMENTS_STRING, "");
        Set<String> idsSet = new HashSet<>();
        if (!"".equals(string)) {
            idsSet.addAll(Arrays.asList(string.split(":")));
        }
        return idsSet;
    }

    @SuppressLint("NewApi")
    private Set<String> loadUnlockedAchievementsFromSet(SharedPreferences preferences, Set<String> ids) {
        // Returns the passed empty set when nothing is stored.
        return preferences.getStringSet(UNLOCKED_ACHIEVEMENTS_SET, ids);
    }

    private GoogleApiClient.Builder getGamesClientBuilder(Context context) {
        // This client drives the regular checks: every connection runs checkAllAchievements with
        // the gameState field, and connection failures are ignored.
        GoogleApiClient.Builder newGamesClientBuilder = (new GoogleApiClient.Builder(context, new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                checkAllAchievements(gameState);
            }


            @Override
            public void onConnectionSuspended(int i) {

            }
        }, new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {

            }
        }));
        newGamesClientBuilder.addApi(Games.API);
        return newGamesClientBuilder;

    }

    /**
     * All 15 achievement singletons are registered; their ids are then resolved, and the unlocked
     * ones removed.
     */
    private Set<GoogleBasedAchievement> loadAchievements() {
        final Set<GoogleBasedAchievement> checkedAchievements = new HashSet<>();
        checkedAchievements.add(FakeMusicMasterCandidate.INSTANCE);
        checkedAchievements.add(HardBitten.INSTANCE);
        checkedAchievements.add(PerfectRound.INSTANCE);
        checkedAchievements.add(Imperishable.INSTANCE);
        checkedAchievements.add(SocialFighter.INSTANCE);
        checkedAchievements.add(SocialChampion.INSTANCE);
        checkedAchievements.add(Blameless.INSTANCE);
        checkedAchievements.add(Unerring.INSTANCE);
        checkedAchievements.add(TotalExploration.INSTANCE);
        checkedAchievements.add(ImpressiveFan.INSTANCE);
        checkedAchievements.add(ExceptionalConnoisseur.INSTANCE);
        checkedAchievements.add(MusicMasterCandidate.INSTANCE);
        checkedAchievements.add(PromisingTalent.INSTANCE);
        checkedAchievements.add(GenreExplorer.INSTANCE);
        checkedAchievements.add(MusicExpert.INSTANCE);

        setIdsAndGenereateSynchronizationCode(checkedAchievements);
        return filterUnlockedAchievements(checkedAchievements);
    }

    /**
     * Keeps only achievements whose id is not yet in the unlocked set; one with no resolved id has
     * a null id, which a HashSet contains check simply does not match.
     */
    private Set<GoogleBasedAchievement> filterUnlockedAchievements(Set<GoogleBasedAchievement> checkedAchievements) {
        final Set<GoogleBasedAchievement> filteredAchievements = new HashSet<>();

        for (GoogleBasedAchievement a: checkedAchievements) {
            if (!unlockedAchievementsIds.contains(a.getId())) {
                filteredAchievements.add(a);
            }
        }

        return filteredAchievements;

    }

    /**
     * Each resource entry has the form name:id, split on the colon into the achievement name and
     * its Google id; an entry without a colon throws. Names with no entry are logged and get no
     * id, and add nothing to the code. The sum may overflow and wrap, which is harmless since it
     * is only compared for equality.
     */
    private void setIdsAndGenereateSynchronizationCode(Set<GoogleBasedAchievement> checkedAchievements) {
        String[] achievementsIdsStringArray = context.getResources().getStringArray(R.array.achievements_ids);
        Map<String, String> achievementsIds = new HashMap<>();
        for (String str : achievementsIdsStringArray) {
            String[] parts = str.split(":");
            achievementsIds.put(parts[0], parts[1]);
        }

        for (GoogleBasedAchievement a : checkedAchievements) {
            String id = achievementsIds.get(a.getName());
            if (id == null) {
                Log.e(TAG, "id for achievement " + a.getName() + " was not found");
            } else {
                a.setId(id);
                synchronizationCode += id.hashCode();
            }
        }
    }

    /**
     * Disconnects only an existing, connected client; any exception is logged, not thrown.
     */
    public void disconnectGamesClient() {
        try {
            if (googleApiClient != null) {
                if (googleApiClient.isConnected()) {
                    googleApiClient.disconnect();
                }
            }

        } catch (Exception exception) {
            Log.e("GTS", "Error while disconnecting googleApiClient", exception);
        }

    }

    /**
     * Writes to the singleton's set and marks it modified, so the next deferred save persists it.
     */
    private void addToUnlockedAchievementsIds(String id) {
        INSTANCE.unlockedAchievementsIds.add(id);
        isUnlockedAchievementsSetModified = true;
    }
}
