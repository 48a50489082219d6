/*
 * Handles the end of a level-change animation. It shows a new-level dialog while the level is
 * below the category's maximum. At or past the maximum it shows a completion dialog with a
 * configured level name.
 */
package guess.song.music.pop.quiz.fragments

import android.view.animation.Animation

import com.veldazo.mobile.tools.animations.BasicAnimationListener

import guess.song.music.pop.quiz.game.CategoryLevelNamesConfig
import guess.song.music.pop.quiz.service.CategoryServiceNew

class LevelChangeAnimationListener(
    private val categoryLevel: Int,
    private val fragment: CategoryProgressFragment
): BasicAnimationListener() {

    override fun onAnimationEnd(animation: Animation) {
        var levelReached = false
        // Any level below the category maximum counts as a new level reached; equal or higher
        // takes the completed branch.
        if (categoryLevel < CategoryServiceNew.getMaxLevelsInCategory(fragment.category!!))
            levelReached = true

        if (levelReached) {
            fragment.showNewLevelReachedDialog(categoryLevel)
        } else {
            // Scales the level by its fraction of the maximum times 5, then truncates it; at the
            // maximum, e.g. 10 of 10, this gives 5.
            val levelNumber = (categoryLevel.toFloat()
                    / CategoryServiceNew.getMaxLevelsInCategory(fragment.category!!) * 5).toInt()
            val levelName = CategoryLevelNamesConfig.getInstance()
                .getLevelName(fragment.activity, fragment.category!!.id, levelNumber)
            fragment.showLevelCompletedDialog(levelName, categoryLevel)
        }
    }

}
