/*
 * Fills one level row's views: the level number, a level name drawn from the category, and, where
 * the layout has one, the user's avatar. The text views and the optional avatar view are looked up
 * once, when the handler is built. The instance method for the level name hands off to the
 * companion function, which other code can also call with any TextView. The avatar loads in a
 * coroutine whose Job goes back to the caller.
 */
package guess.song.music.pop.quiz.views

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.veldazo.mobile.support.google.common.GPlusSupportUtils
import com.garbevik.facebook.support.android.FacebookSupportService
import guess.song.music.pop.quiz.game.CategoryLevelNamesConfig
import guess.song.music.pop.quiz.model.Category
import guess.song.music.pop.quiz.service.CategoryServiceNew
import guess.song.music.pop.quiz.utils.BitmapUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import cyrotro.song.music.pop.quiz.R

class LevelNameViewHandler(context: Context, view: View) {

    /**
     * Only the application context is kept, so the handler does not hold the passed context.
     */
    private val context = context.applicationContext
    private val levelNoTextView: TextView = view.findViewById(R.id.textview_level_no)
    private val levelNameTextView: TextView = view.findViewById(R.id.textview_level_name)
    /**
     * This view is nullable because the layout may lack it; prepareUserAvatar then does nothing.
     */
    private val userCircleAvatar: ImageView? = view.findViewById(R.id.imageview_avatar)

    fun setLevelNoText(level: Int, isUnlocked: Boolean) {
        if(isUnlocked) {
            levelNoTextView.text = context.getString(R.string.level, level)
        } else {
            levelNoTextView.text = context.getString(R.string.unlock_level, level)
        }
    }

    fun setLevelNameText(category: Category, levelIndex: Int) {
        LevelNameViewHandler.setLevelNameText(context, levelNameTextView, category, levelIndex)
    }

    /**
     * The coroutine runs in GlobalScope, so it is not bound to this view; the returned Job lets
     * the caller cancel it.
     */
    fun prepareUserAvatar(): Job {
        return GlobalScope.launch(Dispatchers.Main) {
            if(userCircleAvatar == null) {
                return@launch
            }
            // The stored avatar is loaded only for a user signed in to at least one of the two
            // services.
            if(!FacebookSupportService.isLoggedInToFacebook(context) && !GPlusSupportUtils.hasSignedInToGPlus(context)) {
                return@launch
            }
            val bitmap = BitmapUtils.loadUserCircleFromStorage(context)
            if (bitmap != null) {
                userCircleAvatar.setImageBitmap(bitmap)
            }
        }
    }

    companion object {
        fun setLevelNameText(context: Context, view: TextView, category: Category, levelIndex: Int) {
            // The division is done in Float, so levelIndex 7 of 20 gives 1.75, which truncates to
            // name index 1.
            val maxLevelsInCategory = CategoryServiceNew.getMaxLevelsInCategory(category)
            // Maps the level's progress within the category onto one of five level names
            val levelNameIndex = (levelIndex.toFloat() / maxLevelsInCategory * 5).toInt()
            val levelNameConfig = CategoryLevelNamesConfig.getInstance()
            val levelNameFormat = levelNameConfig.getLevelName(context, category.id, levelNameIndex)
            // The configured name is a format pattern that takes the category name.
            val levelName = String.format(levelNameFormat, category.name)
            view.text = levelName
        }
    }
}
