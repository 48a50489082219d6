/*
 * Shared base for song draw services. It attaches a media player from the player task factory to a
 * song only when the song is not yet prepared, and it shuts that factory's executor down on
 * release.
 */
package guess.song.music.pop.quiz.service.songdraw;

import guess.song.music.pop.quiz.media.PlayerTaskFactory;
import guess.song.music.pop.quiz.model.Song;

public abstract class AbstractSongDrawService implements SongDrawService {

    private final PlayerTaskFactory playerTaskFactory;

    protected AbstractSongDrawService(PlayerTaskFactory playerTaskFactory) {
        this.playerTaskFactory = playerTaskFactory;
    }

    @Override
    public void prepareSong(Song song) {
        if (!song.isPrepared()) {
            song.setMp3Song(playerTaskFactory.getMediaPlayer(song.getFileName()));
        }
    }

    @Override
    public void releaseMemory() {
        playerTaskFactory.shutdownExecutor();
    }
}
