/*
 * Supplies a GameLevelConfig through a single accessor.
 */
package guess.song.music.pop.quiz.game;

public interface LevelConfigProvider {

    GameLevelConfig getGameLevelConfig();

}
