package guess.song.music.pop.quiz.events;

/**
 * Event class - when Categories data is loaded
 */
public final class CategoriesDataLoaded {
}
