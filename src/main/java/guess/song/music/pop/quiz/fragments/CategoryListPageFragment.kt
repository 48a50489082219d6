/*
 * Shows one page of categories: the page index picks one category group, counted in the groups'
 * sorted order. getPage stores that index in the arguments. onCreateView builds the list with a
 * footer and an empty adapter, then loadData reads unlocked categories on an IO coroutine, picks
 * and sorts the group's categories, and adds them to the adapter on the main thread. The fragment
 * listens on the event bus from onCreate to onDestroy and redraws the list when categories change.
 * The adapter's light switcher starts in onResume, finishes in onPause and is paused while the
 * user drags the list.
 */
package guess.song.music.pop.quiz.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView

import androidx.fragment.app.Fragment

import com.veldazo.mobile.tools.event.bus.EventBus
import com.facebook.FacebookSdk
import com.squareup.otto.Subscribe

import guess.song.music.pop.quiz.adapters.CategoriesListAdapter
import guess.song.music.pop.quiz.db.realm.UnlockedCategoriesDAO
import guess.song.music.pop.quiz.events.CategoriesUpdatedEvent
import guess.song.music.pop.quiz.game.GameState
import guess.song.music.pop.quiz.model.Category
import guess.song.music.pop.quiz.service.CategoryServiceNew

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.coroutines.CoroutineContext

import cyrotro.song.music.pop.quiz.R

class CategoryListPageFragment : Fragment(), CoroutineScope {
    /**
     * Parent of every coroutine launched in this scope; onDestroyView cancels its children but
     * leaves the job itself usable for later loads.
     */
    private val job = Job()
    /**
     * Set only in onCreateView; onResume and onPause use it without a check, relying on the view
     * having been created first.
     */
    private lateinit var listAdapter: CategoriesListAdapter

    companion object {
        private const val ARG_PAGE = "arg_page"
        /**
         * The page is a zero-based position in the sorted group order; an index with no group
         * gives an empty page.
         */
        fun getPage(page: Int): Fragment {
            val args = Bundle()
            args.putInt(ARG_PAGE, page)
            return CategoryListPageFragment().apply { arguments = args }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.unregister(this)
        // The fragment can be destroyed without a view ever being created, leaving the adapter
        // unset.
        if (!::listAdapter.isInitialized) return
        listAdapter.unpauseLightSwitcher()
        listAdapter.finishLightSwitcher()
    }

    /**
     * Coroutines started by launch here run on the IO dispatcher and are tracked by job.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val listView = inflater.inflate(R.layout.fragment_categories_list_page, container, false) as ListView
        // The footer is added before the adapter is set, which older ListView versions require.
        listView.addFooterView(inflater.inflate(R.layout.category_row_footer, null, false))
        listAdapter = CategoriesListAdapter(2131296466, 2131296466, ArrayList(), context!!)
        listView.adapter = listAdapter
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScroll(absListView: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {

            }

            override fun onScrollStateChanged(absListView: AbsListView, scrollState: Int) {
                // Only a finger drag pauses the switcher; a fling or an idle list unpauses it.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) listAdapter.pauseLightSwitcher() else listAdapter.unpauseLightSwitcher()
            }

        })
        // Runs after the adapter is assigned, so the later addAll fills the adapter this list
        // shows.
        loadData()
        return listView
    }

    private fun loadData() = launch {
        GameState.getInstance(FacebookSdk.getApplicationContext()).getAppStarts()
        // Throws if the fragment was built without the page argument that getPage sets.
        val categoryPage: Int = arguments!!.getInt(ARG_PAGE)

        val unlockedCategories = UnlockedCategoriesDAO.getUnlockedCategories()
        val categoryMap = CategoryServiceNew
                .getAllCategoriesGroupedByCategoryGroupCheckUnlockAndFilterClosedAndNotAvailableIn30Days(unlockedCategories)

        // Example: groups sorted as A, B, C give page 1 → B, while page 5 finds no key and yields
        // null.
        val categoryGroup = categoryMap.keys.asSequence()
                .sortedWith(CategoryServiceNew.categoriesGroupsComparator)
                .mapIndexed { index, categoryGroup ->
                    index to categoryGroup
                }
                .toMap()[categoryPage]
        // Null when no group matches; toMutableList sorts a copy instead of the list held in the
        // map.
        val categories = categoryGroup?.let { categoryMap[it]?.toMutableList() }
        // Sort keys, earliest first: locked special categories whose publish date is still ahead;
        // then specials whose close date is ahead; then any not yet published; specials already
        // closed go last; ties break by price, then position. A missing publish date counts as
        // 1L, which is always past; a missing close date never comes (as CategoryServiceNew has it).
        categories?.sortWith(compareBy<Category> { if (it.isLocked && it.isSpecial) !(it.publishDate ?: 1L > System.currentTimeMillis()) else true }
                .thenByDescending { it.isSpecial && (it.closeDate ?: Long.MAX_VALUE) > System.currentTimeMillis() }
                .thenByDescending { (it.publishDate ?: 1L) > System.currentTimeMillis() }
                .thenBy { it.isSpecial && (it.closeDate ?: Long.MAX_VALUE) < System.currentTimeMillis() }
                .thenBy { it.price }
                .thenBy { it.position })
        // The adapter is changed only on the main thread; a null result still calls addAll, with
        // an empty list.
        withContext(Dispatchers.Main) {
            if (categories != null) {
                listAdapter.addAll(categories)
            } else listAdapter.addAll(emptyList())
        }
    }

    @Subscribe
    fun onCategoriesUpdatedEvent(event: CategoriesUpdatedEvent) = GlobalScope.launch(Dispatchers.Main) {
        listAdapter.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        listAdapter.notifyDataSetChanged()
        listAdapter.startLightSwitcher()
        listAdapter.notifyDataSetChanged()
    }


    override fun onPause() {
        super.onPause()
        listAdapter.finishLightSwitcher()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels a load still in flight so it cannot fill the adapter after the view is gone.
        job.cancelChildren()
    }
}
