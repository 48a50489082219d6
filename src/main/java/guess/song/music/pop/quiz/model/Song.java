/*
 * Holds a song's quiz data and drives its playback through a player that is prepared in the
 * background and kept as a Future. play either starts right away or, while the future is still
 * pending, shows a progress dialog and polls it on a worker thread for up to 25 seconds, then
 * starts on the UI thread. startSong takes the player, hooks up completion, and starts it after a
 * short delay, but only if the activity is in front. The start thread, stop and release all lock
 * on the song itself. Listeners hear each stage of loading and playback.
 */
package guess.song.music.pop.quiz.model;

import android.app.ProgressDialog;
import android.util.Log;

import com.veldazo.mobile.tools.commonutils.ThreadUtils;
import com.veldazo.mobile.tools.crash.BugsService;
import com.veldazo.mobile.tools.event.bus.EventBus;

import guess.song.music.pop.quiz.activities.AbstractRoundActivity;
import guess.song.music.pop.quiz.media.player.GTSMediaPlayerWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringEscapeUtils;

import cyrotro.song.music.pop.quiz.R;

import rx.functions.Action0;

public class Song {

    /**
     * In milliseconds; both the polling timeout and the latch wait in waitUntilSongIsReadyToPlay
     * use it.
     */
    public static final int MAX_WAIT_TIME = 25 * 1000;
    /**
     * Listeners are called from worker threads and from the UI thread; onLoadingSongs and
     * onStartSong walk over a copy taken when they are called.
     */
    private final transient List<SongListener> songListeners = Collections.synchronizedList(new ArrayList<SongListener>());
    private String title;
    private transient List<Answer> answers;
    private int id;
    private String fileName;
    /**
     * Non-null means the song counts as prepared, even before the future is done; stop and release
     * set it back to null.
     */
    private transient Future<GTSMediaPlayerWrapper> mp3Song;
    private String artist;
    private transient GTSMediaPlayerWrapper mediaPlayer;
    private String movieTitle;
    private transient int playCount;
    /**
     * These three fields let getCurrentPosition report a fixed value once playback has ended.
     */
    private transient boolean isSongFinished = false;
    private transient boolean finishedOnComplete;
    private transient int currentPosition;
    /**
     * A weak reference, so the song does not keep the activity alive. startSong dereferences it,
     * so play or setActivity must be called first.
     */
    private transient WeakReference<AbstractRoundActivity> activityReference;
    /**
     * Set when startSong runs while the activity is not in front; onActivityResume consumes it.
     */
    private transient boolean startSongOnResume;
    /**
     * Recorded when playback starts, so getCurrentPosition can still report it after completion
     * has cleared mediaPlayer.
     */
    private transient int duration;
    private transient boolean artistQuestion;
    private transient boolean isMovieQuestion;
    private transient int answersCorrectness;
    private int level;
    private transient String amazonId;
    private transient Action0 onComplete;

    /**
     * Every new Song registers itself with the event bus.
     */
    public Song() {
        EventBus.INSTANCE.register(this);
    }

    public boolean isPrepared() {
        return mp3Song != null;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Stored text may hold Java escape sequences such as \n; the getter turns them back into
     * characters.
     */
    public String getTitle() {
        return StringEscapeUtils.unescapeJava(title);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getArtist() {
        return StringEscapeUtils.unescapeJava(artist);
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getMovieTitle() {
        return movieTitle;
    }

    public void setMovieTitle(String movieTitle) {
        this.movieTitle = movieTitle;
    }

    public void setMp3Song(Future<GTSMediaPlayerWrapper> mp3Song) {
        this.mp3Song = mp3Song;
    }

    public List<Answer> getAnswers() {
        return answers;
    }

    public void setAnswers(List<Answer> answers) {
        this.answers = answers;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Song song = (Song) o;

        // Equality and hashCode depend only on fileName, which must be non-null, so two songs with
        // the same file count as the same song.
        return fileName.equals(song.fileName);

    }

    @Override
    public int hashCode() {
        return fileName.hashCode();
    }

    public void addSongListener(SongListener listener) {
        songListeners.add(listener);
    }

    /**
     * Does nothing if the song has already ended or has no player. The position is read before
     * stopping, so getCurrentPosition later returns where playback stopped. Clearing mp3Song makes
     * isPrepared false again.
     */
    public synchronized void stop() {
        if (isSongFinished) {
            return;
        }

        if (mediaPlayer == null) {
            return;
        }

        currentPosition = mediaPlayer.getCurrentPosition();
        isSongFinished = true;
        mediaPlayer.stop();
        mediaPlayer.release();
        onStopSong();
        mediaPlayer = null;
        mp3Song = null;
    }

    public void setActivity(AbstractRoundActivity abstractRoundActivity) {
        this.activityReference = new WeakReference<AbstractRoundActivity>(abstractRoundActivity);
    }

    public void play(final AbstractRoundActivity activity) {

        BugsService.INSTANCE.log("Request from activity to play song: " + fileName);

        this.activityReference = new WeakReference<AbstractRoundActivity>(activity);

        // A done or missing future needs no waiting; startSong itself returns when the future is
        // null.
        if (mp3Song == null || mp3Song.isDone()) {
            startSong();
        } else {
            waitUntilSongIsReadyToPlay(true);
        }
    }

    private void waitUntilSongIsReadyToPlay(final boolean playWhenReady) {

        BugsService.INSTANCE.log("waitUntilSongIsReadyToPlay: " + fileName);

        if (mp3Song != null && !mp3Song.isDone()) {

            // Single-element arrays let the anonymous threads send their results back, because
            // captured locals must be final.
            final Exception[] inBackgroundException = new Exception[1];
            final boolean[] result = new boolean[]{false};
            AbstractRoundActivity activity = activityReference.get();
            final ProgressDialog progressDialog;

            // The dialog only appears while the activity is in front; cancelling it goes to the
            // activity as its cancel listener.
            if (activity != null && activity.isInFront()) {
                progressDialog = new ProgressDialog(activity, 4);
                progressDialog.setTitle("");
                progressDialog.setMessage(activity.getString(R.string.loading_songs));
                progressDialog.show();
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(activity);
            } else {
                progressDialog = null;
            }

            final CountDownLatch countDownLatch = new CountDownLatch(1);

            // Polls about every 10 ms, telling listeners the song is loading, and throws a
            // TimeoutException after MAX_WAIT_TIME. The finally block always releases the latch.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        long startTimeOfWait = System.currentTimeMillis();
                        while (!mp3Song.isDone()) {
                            onLoadingSongs();
                            ThreadUtils.sleep(10);
                            if (System.currentTimeMillis() - startTimeOfWait > MAX_WAIT_TIME) {
                                BugsService.INSTANCE.log("Song - Waiting to long for file: " + fileName + ", will throw TimeoutException");
                                throw new TimeoutException();
                            }
                        }
                        result[0] = true;
                    } catch (Exception e) {
                        Log.e("GTS", e.getMessage(), e);
                        inBackgroundException[0] = e;
                        result[0] = false;
                    } finally {
                        countDownLatch.countDown();
                    }
                }
            }).start();

            // Waits for the poller for up to MAX_WAIT_TIME, then works on the UI thread. If the
            // activity has been collected by then, no dialog is dismissed and no listener is
            // called.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        countDownLatch.await(MAX_WAIT_TIME, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    final AbstractRoundActivity activity = activityReference.get();

                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!activity.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                                // result stays false if the wait timed out before the poller
                                // finished; in that case the exception passed to listeners can be
                                // null. onSongLoaded runs whether loading worked or not.
                                if (result[0]) {
                                    if (playWhenReady) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                startSong();
                                            }
                                        });
                                    }

                                } else {
                                    onFailedToLoad(inBackgroundException[0]);
                                }

                                onSongLoaded();
                            }
                        });
                    }
                }
            }).start();

        } else {
            // The future completed between play and this check, or is null; start at once and
            // report the song as loaded.
            if (playWhenReady) {
                startSong();
            }
            onSongLoaded();
        }
    }

    public void startSong() {
        if (mp3Song == null) {
            return;
        }

        final AbstractRoundActivity activity = this.activityReference.get();

        // If the activity is gone (null), this check passes; the player is still fetched, but the
        // delayed start skips it.
        if (activity != null && !activity.isInFront()) {
            startSongOnResume = true;
            return;
        }

        try {
            // get blocks until the future completes. A failure is reported to listeners and stops
            // the start.
            mediaPlayer = mp3Song.get();
            // Completion marks the song finished with finishedOnComplete, so getCurrentPosition
            // then returns the full duration. The song keeps the action, which the player holds
            // only weakly.
            onComplete = new Action0() {
                @Override
                public void call() {
                    onStopSong();
                    isSongFinished = true;
                    finishedOnComplete = true;
                    mediaPlayer = null;
                }
            };
            mediaPlayer.setOnComplete(onComplete);
        } catch (Exception e) {
            Log.e("GTS", "Error while getting mediaplayer from future", e);
            onFailedToLoad(e);
            return;
        }

        // Start playback after a 330 ms delay
        onPreStartSong(this);
        // onPreStartSong fires before the delay. Taking the lock stops stop or release from
        // freeing the player midway, and the player is read again under the lock, so a song
        // stopped during the delay never starts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ThreadUtils.sleep(330L);
                synchronized (Song.this) {
                    GTSMediaPlayerWrapper player = mediaPlayer;
                    if (activity != null && activity.isInFront() && player != null) {
                        player.start();
                        duration = player.getDuration();
                        onStartSong();
                    }
                }
            }
        }).start();
    }

    /**
     * Called from the polling thread about every 10 ms while the player is still loading.
     */
    private void onLoadingSongs() {
        for (SongListener songListener : new ArrayList<SongListener>(songListeners)) {
            songListener.onLoadingSong();
        }
    }

    private void onFailedToLoad(Exception e) {
        for (SongListener songListener : songListeners) {
            songListener.onFailedSong(e);
        }
    }

    private void onStopSong() {
        for (SongListener songListener : songListeners) {
            songListener.onStopSong(this);
        }
    }

    private void onStartSong() {
        for (SongListener songListener : new ArrayList<SongListener>(songListeners)) {
            songListener.onStartSong(this);
        }
    }

    private void onPreStartSong(Song song) {
        for (SongListener songListener : songListeners) {
            songListener.onPreStartSong(song);
        }
    }

    private void onSongLoaded() {
        for (SongListener songListener : songListeners) {
            songListener.onSongLoaded();
        }
    }


    /**
     * After natural completion this returns the recorded duration, e.g. 30000 for a 30-second
     * clip. After stop it returns the position captured by stop, with no player it returns 0, and
     * otherwise it returns the live position and caches it.
     */
    public int getCurrentPosition() {
        if (isSongFinished) {
            if (finishedOnComplete) {
                return duration;
            }

            return currentPosition;
        }

        if (mediaPlayer == null) {
            return 0;
        }

        currentPosition = mediaPlayer.getCurrentPosition();
        return currentPosition;
    }

    /**
     * Returns 0 when there is no player, since the resulting exception is caught, and also when
     * the player call fails.
     */
    public int getDuration() {
        try {
            return mediaPlayer.getDuration();
        } catch (Exception e) {
            Log.e("GTS", e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Only pauses a song that is playing and not finished; an IllegalStateException from the
     * player is logged and swallowed.
     */
    public void onActivityPause() {
        try {
            if (mediaPlayer != null && !isSongFinished && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } catch (IllegalStateException e) {
            Log.e("GTS", "Error while pausing player.", e);
        }
    }

    /**
     * A deferred start takes priority; otherwise a player paused by onActivityPause is resumed.
     */
    public void onActivityResume() {
        if (startSongOnResume) {
            startSongOnResume = false;
            startSong();
        } else {
            if (mediaPlayer != null && !isSongFinished && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        }
    }

    public boolean isArtistQuestion() {
        return artistQuestion;
    }

    public void setArtistQuestion(boolean artistQuestion) {
        this.artistQuestion = artistQuestion;
    }

    /**
     * Dereferences activityReference and mp3Song, so both must be non-null.
     */
    private String debugInfo() {
        AbstractRoundActivity activity = activityReference.get();
        StringBuilder text = new StringBuilder();
        text.append("[mediaplayer == null: ").append(String.valueOf(mediaPlayer == null)).append("]");
        text.append(", [mp3Song.isDone:").append(mp3Song.isDone()).append("]");
        text.append(", [activityIsInFront: ").append(activity.isInFront()).append("]");
        return text.toString();
    }

    /**
     * Round.getNextSong calls this once for each draw.
     */
    public void incrementPlayCount() {
        playCount++;
    }

    @Override
    public String toString() {
        return "Song{" +
                "id=" + id +
                ", artist='" + artist + '\'' +
                ", title='" + title + '\'' +
                '}';
    }

    public boolean isMovieQuestion() {
        return isMovieQuestion;
    }

    public void setMovieQuestion(boolean isMovieQuestion) {
        this.isMovieQuestion = isMovieQuestion;
    }

    public int getAnswersCorrectness() {
        return answersCorrectness;
    }

    public void setAnswersCorrectness(int answersCorrectness) {
        this.answersCorrectness = answersCorrectness;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Releases the media player and the answers.
     */
    public synchronized void release() {
        // Unlike stop, this does not stop playback, mark the song finished or notify listeners; it
        // just drops the future, the player and the answers under the same lock.
        mp3Song = null;
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
        answers = null;
    }

    public String getAmazonId() {
        return amazonId;
    }

    public void setAmazonId(String amazonId) {
        this.amazonId = amazonId;
    }

    public void clearListeners() {
        songListeners.clear();
    }
}
