package guess.song.music.pop.quiz.exceptions;

/**
 * Exception thrown when request in the future was made
 */
public class RequestInTheFutureException extends RuntimeException {
}
