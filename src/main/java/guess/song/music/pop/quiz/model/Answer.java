package guess.song.music.pop.quiz.model;

/**
 * One of the four answers offered for a song; the button shows its artist, title or movie,
 * depending on the question type.
 */
public class Answer {

    private boolean correct;
    private String artist;
    private String title;
    private String movie;
    private String amazonId;

    public boolean isCorrect() {
        return correct;
    }

    public void setCorrect(boolean correct) {
        this.correct = correct;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMovie() {
        return movie;
    }

    public void setMovie(String movie) {
        this.movie = movie;
    }

    public String getAmazonId() {
        return amazonId;
    }

    public void setAmazonId(String amazonId) {
        this.amazonId = amazonId;
    }
}
