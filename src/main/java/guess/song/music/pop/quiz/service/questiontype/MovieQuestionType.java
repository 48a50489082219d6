/*
 * Makes every song a movie question by clearing the artist flag and setting the movie flag.
 */
package guess.song.music.pop.quiz.service.questiontype;

import guess.song.music.pop.quiz.model.Song;

public class MovieQuestionType implements QuestionTypeService {
    @Override
    public void setQuestionType(Song song) {
        song.setArtistQuestion(false);
        song.setMovieQuestion(true);
    }
}
