package guess.song.music.pop.quiz.model

/**
 * The player's coins with the version they were saved under; between device and server the
 * higher version wins (ServerSynchronizationService.synchronizeCoins, PlayerService.mergeCoins).
 */
class CoinsVersioned(var coins: Int = 0, var version: Long = 0)
