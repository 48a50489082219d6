/*
 * Callbacks Song fires for loading, loaded, failure, pre-start, start and stop.
 */
package guess.song.music.pop.quiz.model;

public interface SongListener {
    void onStartSong(Song song);
    void onStopSong(Song song);
    void onPreStartSong(Song song);
    void onFailedSong(Exception e);
    void onLoadingSong();
    void onSongLoaded();
}
