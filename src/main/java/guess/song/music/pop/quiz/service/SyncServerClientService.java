/*
 * An empty interface with no methods; implementing it adds no behavior.
 */
package guess.song.music.pop.quiz.service;

public interface SyncServerClientService {
}
