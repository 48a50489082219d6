/*
 * Resolves a song file path into a prepared MediaPlayer on a background thread, choosing between a
 * provider that copies the file to external storage first and one that streams it directly. getMp3
 * reads the storage state on the calling thread, submits the provider call to a new executor and
 * returns the Future at once. The caller blocks on get() to receive the player, or null if
 * preparation failed. The free-space figure that picks the provider is kept in fields shared
 * across calls.
 */
package cyrotro.song.music.pop.quiz.service;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Mp3Repository {

    private static final String TAG = "GuessSong - Mp3Repository";

    /**
     * Bounded work queue handed to every executor that getMp3 creates, so all of them share these
     * three slots.
     */
    private final ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(3);

    private final Context context;

    private PlayerProvider noSdCardPlayerProvider;
    private PlayerProvider sdCardPlayerProvider;

    /**
     * Last measured free external space in whole megabytes, returned by getFreeSpaceInMB.
     */
    private int freeSpaceCached;
    private int freeSpaceCheckerCounter = 0;

    public Mp3Repository(Context context) {
        this.context = context;
        this.noSdCardPlayerProvider = new NoSdCardPlayerProvider(context);
        this.sdCardPlayerProvider = new SdCardPlayerProvider(context);
    }

    public Future<MediaPlayer> getMp3(final String songFile) {
        final String tagLog = TAG + ".getMp3 [" + Thread.currentThread().getName() + "]";

        // Read once on the caller's thread and captured by the task, so the provider choice
        // reflects the state at submission time.
        final boolean isSdCardMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        // A new executor for each call, with one core thread, at most two threads, and idle
        // threads ending after ten seconds.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 2, 10, TimeUnit.SECONDS, queue);

        // starts it running right away!
        Future<MediaPlayer> future = executor.submit(
                new Callable<MediaPlayer>() {

                    public MediaPlayer call() {
                        String logTag = tagLog + ".call [" + Thread.currentThread().getName() + "]";
                        MediaPlayer player = null;
                        try {
                            // The storage provider is used only when storage is mounted and more
                            // than 50 MB is free; with 40 MB free the streaming provider is used
                            // instead.
                            player = isSdCardMounted ?
                                    (getFreeSpaceInMB() > 50 ? sdCardPlayerProvider.getMediaPlayer(songFile) : noSdCardPlayerProvider.getMediaPlayer(songFile))
                                    : noSdCardPlayerProvider.getMediaPlayer(songFile);
                        } catch (Exception e) {
                            Log.e(logTag, "Nieudane przygotowanie player dla piosenki: " + songFile, e);
                            Log.w(logTag, "Warning, player is null. Something went wrong...");
                            // Any provider exception becomes a null result, so Future.get returns
                            // null instead of throwing an ExecutionException.
                            player = null;
                        }

                        return player;
                    }

                });

        // The task already submitted still runs, but no more are accepted, so the executor's
        // threads end once it finishes.
        executor.shutdown();

        return future;
    }

    /**
     * Multiplies available blocks by block size in doubles so the product cannot overflow int,
     * then truncates to MB; 3,000,000 blocks of 4096 bytes gives 11,718. The counter goes up with
     * each measurement, and once it passes 20 the next call resets it and returns the stored value
     * without measuring.
     */
    public int getFreeSpaceInMB() {
        //because getting free is rather time consuming operation, we will cache this value for some time
        if (freeSpaceCheckerCounter > 20) {
            freeSpaceCheckerCounter = 0;
        } else {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            double sdAvailSize = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize();
            freeSpaceCached = (int) (sdAvailSize / (1024 * 1024));
            freeSpaceCheckerCounter++;
        }

        return freeSpaceCached;
    }

}
