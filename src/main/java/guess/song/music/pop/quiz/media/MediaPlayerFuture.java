/*
 * Wraps another future and passes cancel, isCancelled and isDone straight through. Both get
 * methods mark the player as handed out, but only after the wrapped future returns.
 */
package guess.song.music.pop.quiz.media;

import guess.song.music.pop.quiz.media.player.GTSMediaPlayerWrapper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A loading player that remembers whether a get handed it out, so that
 * PlayerTaskFactory.shutdownExecutor releases only the players nobody took.
 */
public class MediaPlayerFuture implements Future<GTSMediaPlayerWrapper> {

    private final Future<GTSMediaPlayerWrapper> future;
    /**
     * volatile because get and hasBeenGot may run on different threads, and the reader must see
     * the flag set by the getter.
     */
    private volatile boolean got;

    public MediaPlayerFuture(Future<GTSMediaPlayerWrapper> future) {
        this.future = future;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }

    @Override
    public GTSMediaPlayerWrapper get() throws InterruptedException, ExecutionException {
        GTSMediaPlayerWrapper player = future.get();
        // Set only after a successful get. If the wrapped future throws or is interrupted, the
        // flag stays false and the player still counts as not taken.
        got = true;
        return player;
    }

    @Override
    public GTSMediaPlayerWrapper get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        GTSMediaPlayerWrapper player = future.get(timeout, unit);
        // The timed variant follows the same rule: a timeout leaves the flag false.
        got = true;
        return player;
    }

    public boolean hasBeenGot() {
        return got;
    }
}
