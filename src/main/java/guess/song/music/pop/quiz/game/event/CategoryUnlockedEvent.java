/*
 * Immutable event carrying one category name, which CategoryUnlockedEventHandler adds to the
 * unlocked set.
 */
package guess.song.music.pop.quiz.game.event;

public class CategoryUnlockedEvent {

    private final String categoryName;

    public CategoryUnlockedEvent(String categoryName){
        this.categoryName = categoryName;
    }

    public String getCategoryName() {
        return categoryName;
    }
}
