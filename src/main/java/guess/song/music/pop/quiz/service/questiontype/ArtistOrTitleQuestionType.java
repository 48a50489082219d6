/*
 * Sets the artist flag at random with 60 percent odds and always clears the movie flag.
 */
package guess.song.music.pop.quiz.service.questiontype;

import guess.song.music.pop.quiz.model.Song;

import java.util.Random;

public class ArtistOrTitleQuestionType implements QuestionTypeService {

    private final Random random = new Random();

    @Override
    public void setQuestionType(Song song) {
        int itemHashCode = Math.abs(random.nextInt(10));
        // Of the values 0..9, those from 0 through 5 mean artist.
        song.setArtistQuestion(itemHashCode < 6);
        song.setMovieQuestion(false);
    }
}
