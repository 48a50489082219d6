/*
 * Adds the event's category name to GameState's live set, where a duplicate name leaves the set
 * unchanged, and records the current time in milliseconds as the last unlock time; nothing is
 * saved here.
 */
package guess.song.music.pop.quiz.game.event.handler;

import guess.song.music.pop.quiz.game.GameState;
import guess.song.music.pop.quiz.game.event.CategoryUnlockedEvent;

import java.util.Date;
import java.util.Observable;

public class CategoryUnlockedEventHandler extends GameEventHandler {

    public CategoryUnlockedEventHandler(GameState gameState) {
        super(gameState);
    }

    @Override
    public void update(Observable observable, Object arg) {
        if (arg instanceof CategoryUnlockedEvent){
            CategoryUnlockedEvent unlockedEvent = (CategoryUnlockedEvent)arg;
            gameState.getUnlockedCategories().add(unlockedEvent.getCategoryName());
            gameState.setLastCategoryUnlockTime(new Date().getTime());
        }
    }
}
