/*
 * Hands out songs in the given list's order and removes each one from that caller-owned list as it
 * is returned, so the next song is always at index 0. After each draw it starts players for the
 * first few remaining songs.
 */
package guess.song.music.pop.quiz.service.songdraw;

import guess.song.music.pop.quiz.Config;
import guess.song.music.pop.quiz.media.PlayerTaskFactory;
import guess.song.music.pop.quiz.model.Category;
import guess.song.music.pop.quiz.model.Song;

import java.util.Iterator;
import java.util.List;

public class SimpleSongDrawService extends AbstractSongDrawService {

    private final Iterator<Song> songIterator;
    private final List<Song> songs;

    public SimpleSongDrawService(List<Song> songs, PlayerTaskFactory playerTaskFactory){
        super(playerTaskFactory);
        this.songs = songs;
        this.songIterator = songs.iterator();
    }

    @Override
    public void setLastAnswerCorrectness(boolean correct) {
        //we're no doing no wild guesses
    }

    @Override
    public Song getSong(Category category) {
        if (!songIterator.hasNext()) {
            throw new IllegalStateException("No more songs. Check round.hasNext before you get the song");
        }
        Song song = songIterator.next();
        // Removal goes through the iterator; changing the list any other way could make later
        // iterator calls throw ConcurrentModificationException.
        songIterator.remove();
        prepareNextSongs();
        return song;
    }

    @Override
    public void prepareNextSongs() {
        int size = songs.size();
        // At most Config.noOfSongsToDownloadAhead songs from the front are prepared, or fewer when
        // the list is shorter.
        for (int i = 0; i < Math.min(size, Config.noOfSongsToDownloadAhead); i++) {
            Song song = songs.get(i);
            if(!song.isPrepared()){
                prepareSong(song);
            }
        }
    }
}
