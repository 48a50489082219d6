package guess.song.music.pop.quiz.events;

/**
 * Event class - when MP3Cache should be cleared
 */
public final class ClearMp3CacheEvent {
}
