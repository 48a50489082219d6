/*
 * Contract for a per-round song source: draw a song for a category, report answer results, and
 * prepare or release song players.
 */
package guess.song.music.pop.quiz.service.songdraw;

import guess.song.music.pop.quiz.model.Category;
import guess.song.music.pop.quiz.model.Song;

public interface SongDrawService {

    /**
     * Correct or not
     * @param correct
     */
    void setLastAnswerCorrectness(boolean correct);
    Song getSong(Category currentCategory);
    void prepareNextSongs();
    void releaseMemory();
    void prepareSong(Song song);
}
