/*
 * Data-less marker event; AppStartEventHandler counts one app start per instance received.
 */
package guess.song.music.pop.quiz.game.event;

public class AppStartEvent {
}
