/*
 * Clears only the artist flag; the song's movie flag keeps whatever value it already had.
 */
package guess.song.music.pop.quiz.service.questiontype;

import guess.song.music.pop.quiz.model.Song;

public class OnlyTitleQuestionTypeService implements QuestionTypeService {

    public OnlyTitleQuestionTypeService() {
    }

    @Override
    public void setQuestionType(Song song) {
        song.setArtistQuestion(false);
    }
}
