/*
 * Clears the artist flag and, on 70 percent of calls, sets the movie flag.
 */
package guess.song.music.pop.quiz.service.questiontype;

import guess.song.music.pop.quiz.model.Song;

import java.util.Random;

public class MovieInHighPriorityQuestionType implements QuestionTypeService {

    private final Random random = new Random();

    @Override
    public void setQuestionType(Song song) {
        int itemHashCode = Math.abs(random.nextInt(10));
        // nextInt(10) is never negative, so only the bound of 7 matters: values 0–6 mean movie.
        boolean movieQuestion = itemHashCode >= 0 && itemHashCode < 7;

        song.setArtistQuestion(false);
        song.setMovieQuestion(movieQuestion);
    }
}
