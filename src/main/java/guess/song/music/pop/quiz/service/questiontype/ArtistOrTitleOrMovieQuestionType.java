/*
 * Randomly marks a song as an artist question or a movie question, or sets neither flag.
 */
package guess.song.music.pop.quiz.service.questiontype;

import guess.song.music.pop.quiz.model.Song;

import java.util.Random;

public class ArtistOrTitleOrMovieQuestionType implements QuestionTypeService {

    private final Random random = new Random();

    @Override
    public void setQuestionType(Song song) {
        // nextInt(10) gives 0..9: 0–1 means artist (20%), 2–5 means movie (40%), and 6–9 sets
        // neither flag (40%).
        int itemHashCode = Math.abs(random.nextInt(10));

        boolean artistQuestion = itemHashCode < 2;
        boolean movieQuestion = !artistQuestion
                && itemHashCode >= 2
                && itemHashCode < 6;

        song.setArtistQuestion(artistQuestion);
        song.setMovieQuestion(movieQuestion);
    }
}
