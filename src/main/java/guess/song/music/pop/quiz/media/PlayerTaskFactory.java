/*
 * Loads song players in the background on a pool of two threads and gives each caller a
 * MediaPlayerFuture. Every future is tracked through a weak reference. On shutdown, players that
 * finished loading but were never taken can then be released rather than left open, while futures
 * no longer referenced elsewhere can still be garbage collected.
 */
package guess.song.music.pop.quiz.media;

import android.content.Context;
import android.util.Log;

import guess.song.music.pop.quiz.media.player.GTSMediaPlayerWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class PlayerTaskFactory {

  private final ExecutorService executor = Executors.newFixedThreadPool(2);
  private final MediaRepository mediaRepository;
  private final List<TaskHelper> tasks = Collections.synchronizedList(new ArrayList<TaskHelper>());

  public PlayerTaskFactory(Context context) {
    // The application context is passed so the shared, cached repository does not hold the
    // caller's context.
    mediaRepository = MediaRepositoryFactory.getInstance(context.getApplicationContext());
  }

  public synchronized Future<GTSMediaPlayerWrapper> getMediaPlayer(final String fileName) {
    Callable<GTSMediaPlayerWrapper> task = new Callable<GTSMediaPlayerWrapper>() {

      @Override
      public GTSMediaPlayerWrapper call() throws Exception {
        GTSMediaPlayerWrapper mediaPlayer = mediaRepository.getMediaPlayer(fileName);
        return mediaPlayer;
      }
    };

    // After shutdownExecutor, callers get null instead of a future, because submit on a shut-down
    // pool would throw RejectedExecutionException.
    if (executor.isShutdown()) {
      return null;
    }

    Future<GTSMediaPlayerWrapper> submit = executor.submit(task);

    MediaPlayerFuture future = new MediaPlayerFuture(submit);
    tasks.add(new TaskHelper(new WeakReference<MediaPlayerFuture>(future)));
    return future;
  }

  public void shutdownExecutor() {
    executor.shutdown();
    // The list is copied so the release thread works on a snapshot while entries can still be
    // added. Each pending future is awaited for up to one minute on that separate thread, so
    // shutdownExecutor itself returns at once.
    final List<TaskHelper> tasksCopy = new ArrayList<TaskHelper>(tasks);
    new Thread(new Runnable() {

      @Override
      public void run() {
        for (TaskHelper taskHelper : tasksCopy) {
          try {
            MediaPlayerFuture future = taskHelper.futureMediaPlayerRef.get();
            if (future != null && !future.hasBeenGot()) {
              future.get(1, TimeUnit.MINUTES).release();
            }
          } catch (Exception e) {
            Log.e("GTS", "Error while getting player to release.", e);
          }
        }

      }
    }).start();
  }

  class TaskHelper {
    final WeakReference<MediaPlayerFuture> futureMediaPlayerRef;

    public TaskHelper(WeakReference<MediaPlayerFuture> futureMediaPlayer) {
      this.futureMediaPlayerRef = futureMediaPlayer;
    }
  }

}
