/*
 * An empty final class with no fields, so an instance carries only its type.
 */
package guess.song.music.pop.quiz.events;

public final class FacebookSynchronizationFinishedEvent {
}
