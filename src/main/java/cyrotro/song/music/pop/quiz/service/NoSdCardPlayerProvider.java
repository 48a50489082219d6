/*
 * Streams a song from the server into a MediaPlayer without keeping a local copy. getMediaPlayer
 * calls downloadFile up to three times and waits for connectivity before each try. It returns null
 * when every try fails. downloadFile builds the player, prepares it synchronously and releases it
 * if preparation throws.
 */
package cyrotro.song.music.pop.quiz.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

import cyrotro.song.music.pop.quiz.utils.Utils;

public class NoSdCardPlayerProvider implements PlayerProvider {

    private static final String TAG = "GuessSong - NoSdCardPlayerProvider";

    private Context context;

    public NoSdCardPlayerProvider(Context context){
        this.context = context;
    }

    @Override
    public MediaPlayer getMediaPlayer(String songFile) throws IOException {
        String tagLog = TAG + ".getMediaPlayer [" + Thread.currentThread().getName() + "]";

        MediaPlayer player = null;

        int tries = 0;
        int maxTries = 3;
        int maxTimeToWait = 5000;

        // Taken once before the loop and passed with the 5000 ms limit to every wait, so all tries
        // share one start time.
        long start = System.currentTimeMillis();
        while (tries<maxTries) {
            Utils.waitForTheInternet(maxTimeToWait, start, context);

            try {
                player = downloadFile(songFile, tagLog);
                return player;
            } catch (Exception ignored) {
                tries++;
                Log.e(TAG, "Nieudana proba pobrania pliku. songFile=" + songFile);
            }
        }

        Log.w(tagLog, "Returning null...");
        return player;
    }

    private MediaPlayer downloadFile(String songFile, String tagLog) throws IOException {
        MediaPlayer player = new MediaPlayer();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                }

            });
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return false;
                }

            });

        try {
            player.setDataSource("http://songs.example/guess/" + songFile);
            // prepare blocks until the stream is ready, which is why it runs on the executor
            // thread from Mp3Repository.
            player.prepare();
        } catch (IOException | RuntimeException e) {
            // Frees the native player before rethrowing, so each failed try in the retry loop
            // leaves nothing allocated.
            player.release();
            throw e;
        }

        return player;
    }

}
