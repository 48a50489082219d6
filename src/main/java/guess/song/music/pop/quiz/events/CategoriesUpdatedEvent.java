package guess.song.music.pop.quiz.events;

/**
 * Event class - when Categories list is updated
 */
public final class CategoriesUpdatedEvent {
}
