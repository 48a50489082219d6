/*
 * Sets the artist flag on 30 percent of calls and leaves the movie flag as it was.
 */
package guess.song.music.pop.quiz.service.questiontype;

import guess.song.music.pop.quiz.model.Song;

import java.util.Random;

public class TitleHighPriorityQuestionType implements QuestionTypeService {

    private final Random random = new Random();

    @Override
    public void setQuestionType(Song song) {
        // Of the values 0..9, those from 0 through 2 mean artist.
        int itemHashCode = Math.abs(random.nextInt(10));

        boolean artistQuestion = itemHashCode < 3;

        song.setArtistQuestion(artistQuestion);
    }
}
