/*
 * Turns a song file path into a prepared MediaPlayer and may throw IOException.
 */
package cyrotro.song.music.pop.quiz.service;

import android.media.MediaPlayer;

import java.io.IOException;

public interface PlayerProvider {
    MediaPlayer getMediaPlayer(String songFile) throws IOException;
}
