/*
 * Clears the artist flag and sets the movie flag at random on half of the calls.
 */
package guess.song.music.pop.quiz.service.questiontype;

import guess.song.music.pop.quiz.model.Song;

import java.util.Random;

public class MovieOrTitleQuestionType implements QuestionTypeService {

    private final Random random = new Random();

    @Override
    public void setQuestionType(Song song) {
        int itemHashCode = Math.abs(random.nextInt(10));
        // Of the values 0..9, those from 0 through 4 mean movie and 5 through 9 do not.
        boolean movieQuestion = itemHashCode >= 0 && itemHashCode < 5;

        song.setArtistQuestion(false);
        song.setMovieQuestion(movieQuestion);
    }
}
