package guess.song.music.pop.quiz.media;

import guess.song.music.pop.quiz.media.player.GTSMediaPlayerWrapper;

/**
 * Implementations are chained, each delegating to a failover provider when it fails.
 */
interface PlayerProvider {

  /**
   * Tries to acquire a media player for the song. Throws if all ways of doing that failed,
   * otherwise returns the player.
   */
  GTSMediaPlayerWrapper getMediaPlayer(String song) throws Exception;
}
