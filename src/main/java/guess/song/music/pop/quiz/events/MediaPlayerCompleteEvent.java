package guess.song.music.pop.quiz.events;

/**
 * Event class - when MediaPlayer playback is complete
 */
public final class MediaPlayerCompleteEvent {
}
