/*
 * Runs one download-and-replace cycle of the quiz catalogue. onHandleIntent snapshots the stored
 * categories, prepares fresh result collections and a failover host, then requests the category
 * list. The next stages are public or package methods that the load callbacks can call, since each
 * callback receives this service. Categories whose stored data version is at least the server's
 * are skipped unless forced. notLoadedCount tracks outstanding per-level downloads, and once it
 * reaches zero updateDatabase rewrites the tables in one transaction and clears DBSyncManager's
 * synchronizing flag.
 */
package guess.song.music.pop.quiz.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.bb;
import android.support.v4.app.bc;
import android.support.v4.app.cr;
import android.util.Log;
import android.util.SparseArray;

import com.veldazo.mobile.tools.device.DeviceInfo;
import com.veldazo.mobile.tools.misc.BugsenseService;

import guess.song.music.pop.quiz.activities.MainAActivity;
import guess.song.music.pop.quiz.db.CategorySongTable;
import guess.song.music.pop.quiz.db.CategoryTable;
import guess.song.music.pop.quiz.db.DatabaseTransaction;
import guess.song.music.pop.quiz.db.SongTable;
import guess.song.music.pop.quiz.model.Category;
import guess.song.music.pop.quiz.model.CategorySong;
import guess.song.music.pop.quiz.model.Song;
import guess.song.music.pop.quiz.service.failover.FailoverHostProvider;
import guess.song.music.pop.quiz.service.hosts.HostProvider;
import guess.song.music.pop.quiz.utils.HttpRequests;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import cyrotro.song.music.pop.quiz.R;

public class DBSyncService extends IntentService {

    /**
     * URL templates read from string resources on every run; being static, all instances share the
     * last values read.
     */
    private static String categoriesUrl;
    private static String songsUrl;

    /**
     * Package-private, like the counters and result lists below, so other classes in this package
     * can update them; here it is only read, by deleteOldItems.
     */
    Set<Integer> deletedCategoryIds;
    private String baseUrl;

    /**
     * Both are reset to zero by updateDatabase after each write attempt.
     */
    int failedCount;
    int loadedCount;

    /**
     * Count of per-level collections still awaited. Each skipped category subtracts its level
     * count, e.g. 6 pending minus two skipped 3-level categories goes 6, 3, 0, and the write runs
     * at 0.
     */
    int notLoadedCount;

    List<Category> categories;
    private SQLiteDatabase database;
    private SongTable songTable;

    private CategoryTable categoryTable;
    private CategorySongTable categorySongTable;
    /**
     * Categories stored before this run, keyed by id, used to compare data versions with the
     * downloaded ones.
     */
    private SparseArray<Category> categoriesById;
    private HostProvider serverHosts;
    /**
     * Category to reload even when its version has not changed, taken from the "force" extra.
     */
    private int forceCategoryId;
    List<Song> songs;
    private static String categorySongsUrl;
    List<CategorySong> categorySongs;

    public DBSyncService() {
        super("DBSyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Without extras getExtras() returns null; the NullPointerException is caught and
            // forceCategoryId keeps its earlier value, 0 on a fresh instance.
            forceCategoryId = intent.getExtras().getInt("force");

        }catch (Exception e){
            Log.d("DBSyncService", "null pointer");
        }

        Log.d("GTS", "isSynchronizing force=" + forceCategoryId);

        DBSyncManager.setSynchronizing(true);
        categorySongsUrl = getString(R.string.gts_server_categor_songs_load_url);
        categoriesUrl = getString(R.string.gts_server_categories_load_url);
        songsUrl = getString(R.string.gts_server_songs_load_url);
        categoryTable = new CategoryTable(getApplicationContext());
        // Taken before any download, so version checks compare against the database as it was
        // before this sync.
        categoriesById = toCategoryMap(categoryTable.getAll());
        // New collections each run so rows from an earlier intent are not inserted again; wrapped
        // synchronized for shared access.
        categories = Collections.synchronizedList(new ArrayList<Category>());
        songs = Collections.synchronizedList(new ArrayList<Song>());
        categorySongs = Collections.synchronizedList(new LinkedList<CategorySong>());
        deletedCategoryIds = Collections.synchronizedSet(new HashSet<Integer>());
        List<String> servers = new ArrayList<String>();
        servers.add("https://quizdata.storage.example");
        serverHosts = new FailoverHostProvider(servers, "https://quizdata.storage.example");

        // Every request URL is built from this prefix until blacklistCurrentHost swaps it.
        baseUrl = serverHosts.getCurrentHost();
        loadData();
    }

    /**
     * A duplicate id keeps the category that comes last in the list, since put overwrites.
     */
    private SparseArray<Category> toCategoryMap(List<Category> categories) {
        SparseArray<Category> result = new SparseArray<Category>();
        for (Category category : categories) {
            result.put(category.getId(), category);
        }
        return result;
    }

    public void loadData() {
        try {
            DBSyncManager.setSynchronizing(true);
            // Request id 1, with CategoriesLoadedTask as the Callable handed on to the categories
            // callback.
            loadCategories(1, new CategoriesLoadedTask(this));
        } catch (Exception ex) {
            // A null message is still reported; only unresolvable-host errors are kept out of
            // BugsenseService. The synchronizing flag set above is not cleared here.
            if (ex.getMessage() == null || !ex.getMessage().contains("Unable to resolve host")) {
                BugsenseService.instance.logExceptionMessage("exception in DBSyncService loadData", ex.getMessage(), ex);
            }
            Log.e("GTS", "exception in DBSyncService loadData", ex);
        }
    }

    /**
     * Needs database, songTable and categorySongTable assigned by updateDatabase, so it runs only
     * there inside the open transaction. Every category row is removed, but song and category-song
     * rows only for ids in deletedCategoryIds.
     */
    private void deleteOldItems() {
        categoryTable.deleteAll(database);
        for (Integer categoryId : deletedCategoryIds) {
            Log.d("GTS DBSyncService", "deleting items from category " + categoryId);
            songTable.deleteByCategory(database, categoryId.intValue());
            categorySongTable.deleteByCategory(database, categoryId);
        }
    }


    public void loadCategories(final int autosync, final Callable island) {
        Log.d("GTS", "Loading categoriesFromServer. Url: " + categoriesUrl);
        String url = baseUrl.concat(categoriesUrl);
        int requestid = autosync;
        HttpRequests.INSTANCE.load(url, new CategoriesLoadCallback(this, requestid, island));
    }

    public void loadSongsForCategories(final int autosync) {
        for (final Category c : this.categories) {
            final Category oldCategory = categoriesById.get(c.getId());
            // Skip when the stored version is equal or newer, e.g. stored 5 against server 5 or 4,
            // unless the id matches forceCategoryId; oldCategory is never null once this branch is
            // taken.
            boolean samebdversion = oldCategory != null && oldCategory.getDataVersion() >= c.getDataVersion();
            boolean itemForcedForUpdate = c.getId() == forceCategoryId || oldCategory != null && oldCategory.getId() == forceCategoryId;
            if (samebdversion && !itemForcedForUpdate) {
                Log.d("GTS", "not loading songs for category " + oldCategory.getName());
                notLoadedCount -= CategoryLevels.getLevelCount(oldCategory);
                Log.d("GTS", "1 | not loaded collections=" + notLoadedCount);
                // Zero here means every awaited collection is accounted for, so the write starts
                // without waiting for another callback.
                if (notLoadedCount == 0) {
                    updateDatabase();
                }
                continue;
            }
            Log.d("GTS", "do loading songs for category " + c.getName());
            loadSongsForCategory(autosync, c);
        }
    }

    private void loadSongsForCategory(final int autosync, final Category category) {
        // One request per level, 1 through the level count inclusive, so a 3-level category issues
        // 3 requests.
        for (int i = 1; i <= CategoryLevels.getLevelCount(category); i++) {
            // Substitutes the category id and level into the template, e.g. category 7, level 2,
            // then prefixes the current host.
            String urlStr = baseUrl.concat(songsUrl.replace("{category}", String.valueOf(category.getId())).replace("{level}", String.valueOf(i)));
            Log.d("GTS", "Loading songs. Url: " + urlStr);
            Log.d("GTS", "Loading cat2song. Url: " + urlStr);
            HttpRequests.INSTANCE.load(urlStr, new SongsLoadCallback(this, autosync, category, i));
        }
    }

    /**
     * Locks on the service, as updateDatabase does; URLs already built keep the old host, later
     * ones use the replacement.
     */
    final void blacklistCurrentHost() {
        synchronized (this) {
            Log.w("GTS", "blacklisting " + baseUrl);
            serverHosts.blacklist(baseUrl);
            baseUrl = serverHosts.getCurrentHost();
        }
    }

    /**
     * Same skip rule and notLoadedCount bookkeeping as loadSongsForCategories, so a skipped
     * category is subtracted here as well.
     */
    public void loadCategorySongs(final int autosync) {
        for (final Category c : this.categories) {
            final Category oldCategory = categoriesById.get(c.getId());
            boolean samebdversion = oldCategory != null && oldCategory.getDataVersion() >= c.getDataVersion();
            boolean itemForcedForUpdate = c.getId() == forceCategoryId || oldCategory != null && oldCategory.getId() == forceCategoryId;
            if (samebdversion && !itemForcedForUpdate) {
                Log.d("GTS", "not loading ctegory-songs for category " + oldCategory.getName());
                notLoadedCount -= CategoryLevels.getLevelCount(oldCategory);
                Log.d("GTS", "1 | not loaded collections=" + notLoadedCount);
                if (notLoadedCount == 0) {
                    updateDatabase();
                }
                continue;
            }
            Log.d("GTS", "do loading category-songs for category " + c.getName() +
                            " isSynchronizing " + DBSyncManager.isSynchronizing()
            );
            loadCategorySongsForCategory(autosync, c);
        }
    }

    private void loadCategorySongsForCategory(final int autosync, final Category category) {
        for (int i = 1; i <= CategoryLevels.getLevelCount(category); i++) {
            String urlStr = baseUrl.concat(categorySongsUrl.replace("{category}", String.valueOf(category.getId())).replace("{level}", String.valueOf(i)));
            Log.d("GTS", "Loading cat2song. Url: " + urlStr);
            // Unlike the song callback, this one is not given the level number.
            HttpRequests.INSTANCE.load(urlStr, new CategorySongsLoadCallback(this, autosync, category));
        }
    }

    private void logError(Exception e) {
        Log.e("GTS", e.getMessage(), e);
        // A run that ends here leaves DBSyncManager no longer marked as synchronizing.
        DBSyncManager.setSynchronizing(false);
    }

    final void updateDatabase() {
        synchronized (this) {
            // Lets any caller attempt the write; the lock serializes concurrent attempts and only
            // a zero count proceeds.
            if (notLoadedCount != 0) {
                return;
            }
            songTable = new SongTable();
            categorySongTable = new CategorySongTable();
            final DatabaseTransaction transaction = DatabaseTransaction.create(this);
            try {
                this.database = transaction.open();
                database.beginTransaction();
                // Delete then insert within one transaction, so a failure partway leaves the
                // previous data in place.
                deleteOldItems();
                categoryTable.insertAll(categories, database);
                songTable.insertAll(songs, database);
                categorySongTable.insertAll(categorySongs, database);
                // Without reaching this line, endTransaction in finishTransaction rolls every
                // change back.
                database.setTransactionSuccessful();
                DBSyncManager.setDatabaseUpdated(this, true);
                DBSyncManager.setLastUpdateTime(this, new Date().getTime());
            } catch (Exception e) {
                if (e.getMessage() == null || !e.getMessage().contains("Unable to resolve host")) {
                    BugsenseService.instance.logExceptionMessage("exception in DBSyncService tryUpdateDB", e.getMessage(), e);
                }
                Log.e("GTS", "Exception in tryUpdateDB()", e);
            } finally {
                // Runs whether or not the write succeeded; finishTransaction catches its own
                // errors, so the flag reset, counter reset and notification still happen.
                finishTransaction(transaction);
                DBSyncManager.setSynchronizing(false);
                loadedCount = 0;
                failedCount = 0;
                showUpdateNotification(this);
                Log.d("GTS", "synchronization finished");
            }
        }
    }
    private void finishTransaction(final DatabaseTransaction transaction) {
        try {
            // endTransaction commits or rolls back depending on whether the transaction was marked
            // successful, before the connection is closed.
            database.endTransaction();
            transaction.close(database);
        } catch (Exception e) {
            if (e.getMessage() == null || !e.getMessage().contains("Unable to resolve host")) {
                BugsenseService.instance.logExceptionMessage("exception in DBSyncService finishTransactionAndCloseDB", e.getMessage(), e);
            }
            Log.e("GTS", "exception while closing db ", e);

        }
    }

    private void showUpdateNotification(final Context context) {
        if (isNotifiableDevice()) {
            final int icon = context.getApplicationInfo().icon;
            // Tapping the notification is meant to open the main screen.
            final Intent notificationIntent = new Intent(context, MainAActivity.class);

            final bc notificationBuilder = new bc(context)
                    .a(icon)
                    .b(1)
                    .a("DB updated")
                    .b("DB updated on " + new Date())
                    .a(new bb().a("DB updated on " + new Date()))
                    .c("DB updated");
            final cr stackBuilder = cr.a(context);
            stackBuilder.a(notificationIntent);
            notificationBuilder.a(stackBuilder.a(0, PendingIntent.FLAG_UPDATE_CURRENT));
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            final Notification notification = notificationBuilder.a();
            // Plain assignment replaces any flags the builder set, leaving only auto-cancel.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // A fixed id, so each sync replaces the previous notification instead of adding
            // another.
            mNotificationManager.notify(1423, notification);
        }
    }

    // Update notifications are shown only on these test devices
    private boolean isNotifiableDevice() {
        // Any other device id, including null, yields false and no notification is shown.
        return Arrays.asList(new String[]{"000000000000001", "000000000000002"}).contains(DeviceInfo.getDeviceId(this));
    }

}
