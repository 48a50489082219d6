package guess.song.music.pop.quiz.activities

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.viewpager.widget.ViewPager

import com.veldazo.mobile.tools.crash.BugsService
import com.veldazo.mobile.tools.event.bus.EventBus
import com.veldazo.mobile.tools.event.bus.ShowToastEvent
import com.garbevik.facebook.support.android.FacebookSupportService
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult

import guess.song.music.pop.quiz.adapters.CategoriesPageAdapter
import guess.song.music.pop.quiz.dialogs.FacebookLoginPopup
import guess.song.music.pop.quiz.events.CategoriesUpdatedEvent
import guess.song.music.pop.quiz.events.FacebookSynchronizationFinishedEvent
import guess.song.music.pop.quiz.events.PlayerScoreAndAvatarChanged
import guess.song.music.pop.quiz.events.UpdateCoinsViewEvent
import guess.song.music.pop.quiz.model.Category
import guess.song.music.pop.quiz.model.CategoryGroup
import guess.song.music.pop.quiz.service.CategoryServiceNew
import guess.song.music.pop.quiz.service.ServerSynchronizationService
import guess.song.music.pop.quiz.utils.ConnectionUtils

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.jetbrains.anko.coroutines.experimental.asReference

import cyrotro.song.music.pop.quiz.R

@ContentView(R.layout.activity_categories)
class CategoriesActivity : Chartboostable() {

    /**
     * Shared by all instances. It is set when the login popup is shown and cleared when sync
     * starts.
     */
    companion object {
        var wasLoginPopupDisplayed = false
    }

    var facebookLoginPopup: FacebookLoginPopup? = null

    private suspend fun facebookLoginClick(scope: CoroutineScope) {
        // Does nothing when already logged in, so no popup or sync is started.
        if (!FacebookSupportService.isLoggedInToFacebook(applicationContext)) {
            soundUtils.playSound(R.raw.pop_low)


            wasLoginPopupDisplayed = true

            val supportFragmentManager = supportFragmentManager
            val transaction = supportFragmentManager.beginTransaction()

            facebookLoginPopup = FacebookLoginPopup()

            // weak reference so the callback doesn't keep the popup alive
            val ref = facebookLoginPopup!!.asReference()

            facebookLoginPopup!!.setSessionCallback(object : FacebookCallback<LoginResult> {

                override fun onSuccess(loginResult: LoginResult) {
                    scope.launch(Dispatchers.Main) {
                        try {
                            // ref() throws CancellationException once the popup is gone, so that
                            // case is only logged.
                            val popup = ref()
                            popup.dismiss()
                        } catch (e: CancellationException) {
                            Log.e("GTS", Log.getStackTraceString(e), e)
                        }
                    }

                    // Sync starts whether or not the dismissal succeeded.
                    serverSynchronizationService.syncPlayerInfoAndFriendsAsync(object : ServerSynchronizationService.ServerSynchronizationListener {
                        override fun onSynchronizationStart() {
                            // Checking and clearing the flag shows the logged-in toast at most
                            // once per popup display.
                            if (wasLoginPopupDisplayed) {
                                wasLoginPopupDisplayed = false
                                EventBus.post(ShowToastEvent(R.string.facebook_logged_in_toast_text))
                            }
                        }

                        override fun onPlayerSynchronizationFinished() {
                            EventBus.post(PlayerScoreAndAvatarChanged())
                            EventBus.post(CategoriesUpdatedEvent())
                            EventBus.post(UpdateCoinsViewEvent(false))
                        }

                        override fun onFacebookFriendsSynchronizationFinished() {
                            EventBus.post(FacebookSynchronizationFinishedEvent())
                        }
                    })

                }

                override fun onCancel() {}

                override fun onError(exception: FacebookException) {

                }
            })

            BugsService.log("CategoriesActivity - adding facebook_login_popup")
            transaction.add(facebookLoginPopup!!, "facebook_login_popup")
            // Allows committing after state is saved; the popup may then be dropped on restore.
            transaction.commitAllowingStateLoss()
        }
    }


    private suspend fun setCategoriesToAdapter(categoriesGroupedByCategoryGroup: Map<CategoryGroup, List<Category>>) {

        findViewById<ProgressBar>(R.id.spinner).visibility = View.GONE

        val navbar = findViewById<RelativeLayout>(R.id.category_groups_nav_bar)
        navbar.visibility = View.VISIBLE

        findViewById<ImageView>(R.id.previousCategoryArrow).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.nextCategoryArrow).visibility = View.VISIBLE

        val pageName = findViewById<TextView>(R.id.name_of_category_group)

        val groups = categoriesGroupedByCategoryGroup.keys
                .sortedWith(CategoryServiceNew.categoriesGroupsComparator)
        // Index i is the position of the group after sorting. Three groups give keys 0..2, and the
        // arrows get totalItems 2.
        val pagesNames: Map<Int, String> = groups.mapIndexed { i, group -> i to group.name }.toMap()

        // An empty map gives null here, which shows as empty text.
        pageName.text = pagesNames[0]

        val pager = findViewById<ViewPager>(R.id.categories_container)
        pager.adapter = CategoriesPageAdapter(supportFragmentManager, categoriesGroupedByCategoryGroup)
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(i: Int) {
                pageName.text = pagesNames[i]
                setArrowsVisibility(this@CategoriesActivity, i, pagesNames.size - 1)
            }
        })

        // Page 0 needs no "previous" arrow. INVISIBLE keeps its layout space, unlike the GONE used
        // later.
        findViewById<ImageView>(R.id.previousCategoryArrow).visibility = View.INVISIBLE

        // ViewPager clamps currentItem to its page range, so extra clicks at an edge just
        // recompute the arrows.
        findViewById<ImageView>(R.id.previousCategoryArrow).setOnClickListener { pager.currentItem = pager.currentItem - 1; setArrowsVisibility(this, pager.currentItem, pagesNames.size - 1) }
        findViewById<ImageView>(R.id.nextCategoryArrow).setOnClickListener { pager.currentItem = pager.currentItem + 1; setArrowsVisibility(this, pager.currentItem, pagesNames.size - 1) }
    }

    /**
     * Only edges are handled: position 0 hides "previous", 1 shows it; totalItems is the last
     * index, not a count. With 4 pages (totalItems 3), 3 hides "next" and 2 shows it. This assumes
     * moves of one page at a time, since a jump to a middle page leaves both arrows as they were.
     */
    private fun setArrowsVisibility(activity: CategoriesActivity, position: Int, totalItems: Int) {
        when (position) {
            0 ->
                activity.findViewById<ImageView>(R.id.previousCategoryArrow).visibility = View.GONE
            1 ->
                activity.findViewById<ImageView>(R.id.previousCategoryArrow).visibility = View.VISIBLE
        }

        if (position == totalItems) {
            activity.findViewById<ImageView>(R.id.nextCategoryArrow).visibility = View.GONE
        } else if (position == totalItems - 1) {
            activity.findViewById<ImageView>(R.id.nextCategoryArrow).visibility = View.VISIBLE
        }
    }

    /**
     * Both branches leave the screen first. Only the toast text differs by connection state.
     */
    private suspend fun showLoadError() {
        if (ConnectionUtils.isOffline(applicationContext)) {
            onBackPressed()

            Toast.makeText(this, "No Internet connection :(", Toast.LENGTH_LONG).show()
        } else {
            onBackPressed()


            Toast.makeText(this, applicationContext.resources.getString(R.string.exception_other), Toast.LENGTH_LONG).show()
        }
    }
}
