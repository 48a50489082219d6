/*
 * Has one method that sets a song's question flags in place; implementations differ in their odds.
 */
package guess.song.music.pop.quiz.service.questiontype;

import guess.song.music.pop.quiz.model.Song;

public interface QuestionTypeService {
    void setQuestionType(Song song);
}
