package guess.song.music.pop.quiz.exceptions;

/**
 * Exception thrown when no Internet connection is found and requested operation cannot be performed
 */
public class NoInternetConnectionException extends Exception {


}
