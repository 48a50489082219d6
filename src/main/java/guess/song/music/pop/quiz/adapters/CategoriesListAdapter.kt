/*
 * Binds quiz categories to list rows and keeps those rows animated and counting down while the
 * list is on screen. getView inflates or reuses a row, caches its child views in a ViewHolder,
 * copies the category's lock and date state into that holder, and remembers every inflated row in
 * rows; it also tags each row with its light views and its category id. startLightSwitcher runs
 * two intervals on the main thread over rows: every 100 ms the inner subscriber steps each row
 * through a per-category cycle of how many lights to show, and every second locked rows get their
 * countdown text redrawn. The light cycles are built from the categories when the adapter is
 * created and again on notifyDataSetChanged or addAll, so a row's animation follows the categories
 * as of the last rebuild; finishLightSwitcher stops both intervals. Taps on a row are posted as
 * events on EventBus instead of being acted on here.
 */
package guess.song.music.pop.quiz.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.veldazo.mobile.tools.commonutils.TimeUtils
import com.veldazo.mobile.tools.event.bus.EventBus
import com.veldazo.mobile.tools.score.ScoreService
import guess.song.music.pop.quiz.events.CategoryClickedEvent
import guess.song.music.pop.quiz.events.CategoryLongClickedEvent
import guess.song.music.pop.quiz.events.CategoryNameClickedEvent
import guess.song.music.pop.quiz.model.Category
import guess.song.music.pop.quiz.service.CategoryService
import guess.song.music.pop.quiz.views.PaddingsHolder
import java.util.Calendar
import java.util.Random
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import cyrotro.song.music.pop.quiz.R
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.subscriptions.CompositeSubscription

/**
 * categories is the same list handed to ArrayAdapter as its data; getView indexes it directly by
 * position, and refreshCategoriesLevels writes levels back into its elements. KoinComponent lets
 * scoreService be injected by name.
 */
class CategoriesListAdapter(resource: Int, textViewResourceId: Int,internal var categories: List<Category>, internal val context: Context) :
        ArrayAdapter<Category>(context, resource, textViewResourceId, categories), KoinComponent {


    /**
     * Holds both interval subscriptions started by startLightSwitcher; clearing it stops both at
     * once.
     */
    private val lightSwitcherSubscription = CompositeSubscription()

    /**
     * Set from the inflated layout in createRowView, so it is false until the first row is
     * inflated and then reflects the most recently inflated row.
     */
    private var isSmallScreen = false

    /**
     * Captured once at construction; the updated badge and the days-to-close count are measured
     * from this instant rather than from the time of each bind, so they do not move while the
     * adapter lives.
     */
    private val today = java.util.Date().time

    private val scoreService: ScoreService by inject("pointsScoreService")

    /**
     * A number of days, compared with closeInDays to decide whether a locked category shows its
     * closing countdown.
     */
    private val SHOW_PERIODS_LONGER_THAN = 60L

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Per-instance flag guarding the one-time capture of the play button padding into the shared
     * companion fields.
     */
    private var paddingsSet = false

    /**
     * Every row view inflated by getView, in inflation order; recycled rows are not added again,
     * so its size equals the number of distinct row views created. Both timers iterate it, and its
     * indices key the light step counters.
     */
    internal val rows: MutableList<View> = ArrayList()

    /**
     * Created at construction, and its init already computes the light cycles for the initial
     * categories.
     */
    private val lightSwitcherOnNextSubscriber = LightSwitcherSubscribtionOnNext()

    companion object {

        // Milliseconds per day, 86,400,000; used with Long division, so partial days are truncated
        // toward zero.
        private val ONE_DAY: Long = 1000L * 60 * 60 * 24

        // Shared by all adapter instances: the first bound play button's padding, reapplied after
        // its background changes because setting a background drawable can replace a view's
        // padding with the drawable's own.
        private var playPaddingTop: Int = 0
        private var playPaddingBottom: Int = 0
        private var playPaddingLeft: Int = 0
        private var playPaddingRight: Int = 0
    }

    /**
     * Tick handler for the 100 ms interval. It is inner so it can read the adapter's rows and
     * categories; it keeps one cycle of light counts per category id and one step counter per row
     * index.
     */
    inner class LightSwitcherSubscribtionOnNext : Action1<Long> {

        /**
         * Category id to the cycle of light counts for that category; entries are added or
         * overwritten by setCategories and never removed.
         */
        private val bouncePositionsList = HashMap<Int, List<Int>>()

        /**
         * Base values the light count moves through; each neighbouring pair is interpolated and
         * the results are scaled by inProportionToCategoryLevel.
         */
        internal val bounceDefinition = arrayOf(4, 8, 4, 10, 6, 8, 4, 10)

        /**
         * Row index in rows to the next step in that row's cycle.
         */
        private val indxs = HashMap<Int, Int>()

        init {
            setCategories(categories.toTypedArray())
        }

        /**
         * The tick count is ignored; each tick advances every row by one step. The row list is
         * copied first so rows inflated while the loop is suspended do not change the iteration.
         */
        override fun call(l: Long?) {
            GlobalScope.launch(Dispatchers.Main) {
                // This loop runs on the main thread, the same thread on which getView adds rows
                // and the sequences are rebuilt.
                for ((indx, row) in rows.toList().withIndex()) {
                    switchLights(indx, row)
                }
            }
        }

        /**
         * Shows the first N lights of a row and hides the rest, where N is the row's next entry in
         * its category's cycle. Rows whose category has no cycle, such as locked ones, return
         * without touching their lights.
         */
        suspend fun switchLights(indx: Int, toLight: View) {
            try {
                // The ten light views stored by getView under this key when the row was inflated.
                val allLights = toLight.getTag(R.integer.tagId) as List<View>

                // A row with no counter yet starts at step 0.
                var inc = indxs[indx]
                if (inc == null) {
                    inc = 0
                }

                // The category id tag is written at the end of each bind, so a recycled row
                // follows the cycle of the category it currently shows; a row without the tag
                // looks up null and returns.
                val positions = bouncePositionsList[toLight.getTag(R.integer.category_id) as Int?]
                if (positions == null) return

                // Steps wrap around the cycle: with 24 entries, counter 25 reads entry 1. The
                // counter is stored incremented for the next tick.
                val lightedIndx = positions[inc % positions.size]
                indxs[indx] = inc + 1

                // Example: N = 3 shows lights 0, 1 and 2 and hides the other seven; N = 0 hides
                // all ten.
                for (i in allLights.indices) {

                    withContext(Dispatchers.Main) {
                        allLights[i].visibility = if (i < lightedIndx) View.VISIBLE else View.INVISIBLE
                    }
                }

            } catch (e: Exception) {
                // Any failure, such as a row lacking the expected tags, is logged and only that
                // row is skipped for this tick.
                Log.e("GTS", e.message, e)
            }

        }

        /**
         * Seeds the step counters for indices 0 until the array size and builds a cycle for each
         * unlocked category. Called from the inner init, notifyDataSetChanged and addAll; counters
         * for higher indices and cycles for ids not in the array keep their old values.
         */
        fun setCategories(categories: Array<out Category>) {
            val r = Random()

            for (i in categories.indices) {
                // Each index starts at its own value plus 0 to 3, so neighbouring rows are out of
                // phase. Example: index 2 starts anywhere from 2 to 5.
                indxs[i] = i + r.nextInt(4)
            }

            // Locked categories get no cycle, which is what makes switchLights skip their rows.
            for (category in categories.asIterable().filterNotNull().filter { !it.isLocked }) {

                // The scale ceiling for this category, never below 1. Example: levelAsPercentage
                // 1.0 gives round(10 * 0.5) = 5, while 0 gives 1.
                val mindx = Math.max(1, Math.round(10 * (category.levelAsPercentage / 2)))

                val positions = ArrayList<Int>()

                // Each of the eight base values contributes three entries, so every cycle has 24.
                // Example for the first pair 4 and 8 before scaling: 4 + int(4 * 1/3) = 5, 4 +
                // int(4 * 2/3) = 6, then 8.
                for (j in bounceDefinition.indices) {
                    val end = bounceDefinition[j]
                    val endless = bounceDefinition[(j + 1) % bounceDefinition.size]
                    // two intermediate steps between neighbouring bounce values, then the next value itself
                    var c = 1
                    while (c < 3) {
                        if (category.isLocked) {
                            positions.add(0)
                        } else {
                            val pos = inProportionToCategoryLevel(((endless - end) * (c.toFloat() / 3)).toInt() + end, mindx)
                            positions.add(pos)
                        }
                        c++
                    }
                    positions.add(if (category.isLocked) 0 else inProportionToCategoryLevel(endless, mindx))
                }

                // Keyed by category id, matching the tag getView writes on each row.
                bouncePositionsList[category.id] = positions
            }
        }

        // scales a bounce position to the category level
        internal fun inProportionToCategoryLevel(value: Int, maxIndx: Int): Int {
            // Linear map starting at maxIndx / 2 with slope (2 * maxIndx - maxIndx / 2) / 10,
            // truncated twice. Example with maxIndx 5: value 4 gives 4 * 7.5 / 10 = 3, plus 2.5 is
            // 5.5, so 5; value 10 gives 7 + 2.5 = 9.5, so 9. With maxIndx 1 every value in the
            // table comes out as 0 or 1.
            return ((value * (maxIndx * 2.0f - maxIndx / 2.0f) / 10).toInt() + maxIndx / 2f).toInt()
        }

    }


    /**
     * Lets the base class notify its observers, then reloads each category's level from
     * CategoryService and rebuilds the light cycles from the whole list.
     */
    override fun notifyDataSetChanged() {
        super.notifyDataSetChanged()

        refreshCategoriesLevels()

        lightSwitcherOnNextSubscriber.setCategories(categories.toTypedArray())
    }

    /**
     * Writes the stored level into each Category in place; getView later passes that level to
     * setBadgeViews. Also run when startLightSwitcher begins.
     */
    fun refreshCategoriesLevels() {

        for (category in categories) {
            category.level = CategoryService.getCategoryLevel(context, category.id)
        }
    }

    /**
     * Cycles are built for the new items before the base class adds them, and the step counters
     * for indices 0 up to the number of new items are reseeded.
     */
    override fun addAll(vararg items: Category) {
        lightSwitcherOnNextSubscriber.setCategories(items)

        super.addAll(*items)
    }

    /**
     * Binds one category to a row. A new row is inflated, gets its views cached in a ViewHolder
     * and is registered in rows; a recycled row reuses its holder. Shared visibilities are reset
     * first, then locked and unlocked categories are styled, listeners are reattached for this
     * category, and the category id tag is written last.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var row = convertView

        val category = categories[position]

        val holder: ViewHolder

        // Only freshly inflated rows get the lights tag and join rows, so the timers see each row
        // view once.
        if (row == null) {
            row = inflater.inflate(R.layout.category_row, null)

            holder = createRowView(row)
            row.setTag(R.integer.tagId, holder.lights)

            rows.add(row)

            row.tag = holder

        } else {
            holder = row.tag as ViewHolder
        }

        // Clears a pressed state left from an earlier click so a recycled row is styled as not
        // pressed.
        if (holder.wasClicked) {
            holder.wasClicked = false
        }

        // The play button's padding is read once per adapter, from the first row bound, before any
        // click has changed its background.
        if (!paddingsSet) {
            playPaddingTop = holder.playButton?.paddingTop ?: 0
            playPaddingBottom = holder.playButton?.paddingBottom ?: 0
            playPaddingLeft = holder.playButton?.paddingLeft ?: 0
            playPaddingRight = holder.playButton?.paddingRight ?: 0
            paddingsSet = true
        }

        // Copied so the one-second timer can redraw countdowns from the holder alone, without the
        // category.
        holder.isLocked = category.isLocked
        holder.isSpecialCategory = category.isSpecial
        // A null date becomes 0, the epoch, which is before the current time, so the category
        // counts as already published.
        holder.publishDate = category.publishDate ?: 0L
        holder.closeDate = category.closeDate ?: 0L

        if (holder.isSpecialCategory) {
            holder.special?.visibility = View.VISIBLE
        } else {
            holder.special?.visibility = View.INVISIBLE
        }

        if (holder.isLocked) {
            holder.switchedOnLights?.visibility = View.GONE
        } else {
            holder.switchedOnLights?.visibility = View.VISIBLE
        }

        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_MONTH, -2 * position)

        val categoryName = getLocalizedName(category)

        if (category.id == 86) {
            holder.categoryNameTextView?.text = "Pop"
        } else {
            holder.categoryNameTextView?.text = categoryName
        }

        // The badge shows when the update lies 0 to 29 whole days before today. Example: 10 days
        // earlier gives 10 and shows; 40 days gives 40 and hides; an update less than one day
        // ahead truncates to 0 and still shows.
        if (category.updateDate != null) {

            val isUpdated = ((today - category.updateDate!!) / ONE_DAY < 30) && ((today - category.updateDate!!) / ONE_DAY >= 0)

            if (isUpdated) {
                holder.updated?.visibility = View.VISIBLE
            } else {
                holder.updated?.visibility = View.GONE
            }
        } else {
            holder.updated?.visibility = View.GONE
        }

        // Hidden by default; only the locked branches below turn these back on.
        holder.lockedInfo?.visibility = View.GONE

        if (isSmallScreen) {
            holder.categoryBestScoreContainer?.visibility = View.GONE
        }

        holder.soonTextView?.visibility = View.GONE
        holder.countDownTextView?.visibility = View.GONE
        holder.lightsLayout?.visibility = View.GONE

        // Taken fresh for each bind, unlike today; the click listeners below also compare against
        // this bind-time value, not the time of the click.
        val time = java.util.Date().time
        val publishDate = category.publishDate ?: 0L

        if (category.isLocked) {
            holder.playSignIcon?.visibility = View.GONE

            if (isSmallScreen) {
                holder.categoryBestScoreContainer?.visibility = View.GONE
            }

            // Whole days until closing, measured from construction time; with no close date it is
            // Integer.MAX_VALUE, which never falls inside the 60-day window.
            val dayToClose = if (category.closeDate != null) (category.closeDate!! - today) / ONE_DAY else Integer.MAX_VALUE.toLong()

            holder.closeInDays = dayToClose

            // Three cases for a locked category: already published and closing more than 60 days
            // ahead shows the price and lights; not yet published shows the time until release;
            // published and closing within 60 days shows the price and a closing countdown. A
            // publish date exactly equal to time can match only the last case.
            if (publishDate < time && holder.closeInDays > SHOW_PERIODS_LONGER_THAN) {
                holder.lockedInfo?.visibility = View.VISIBLE

                holder.categoryPriceText?.text = category.price.toString()

                holder.lightsLayout?.visibility = View.VISIBLE

            } else if (publishDate > time) {
                holder.soonTextView?.visibility = View.VISIBLE
                holder.countDownTextView?.visibility = View.VISIBLE

                val countdownMillis = holder.publishDate - time

                val closeInText = context.resources.getString(R.string.available_in, TimeUtils.getNiceCountdownTime(countdownMillis, context))
                holder.countDownTextView?.text = closeInText
            } else if (holder.closeInDays <= SHOW_PERIODS_LONGER_THAN) {
                holder.countDownTextView?.visibility = View.VISIBLE
                holder.lockedInfo?.visibility = View.VISIBLE

                holder.categoryPriceText?.text = category.price.toString()

                // closeDate is non-null here, since a null one gives Integer.MAX_VALUE days and
                // fails the test above.
                val closeInMillis = category.closeDate!! - time

                val closeInText = context.resources.getString(R.string.close_in, TimeUtils.getNiceCountdownTime(closeInMillis, context))
                holder.countDownTextView?.text = closeInText

            }


            // Locked rows are dimmed; the unlocked branch restores full opacity because the same
            // row may be recycled.
            holder.categoryNameTextView?.alpha = 0.35f
            holder.countDownTextView?.alpha = 0.35f

        } else {

            holder.categoryNameTextView?.alpha = 1f
            holder.countDownTextView?.alpha = 1f

            // An unlocked category that is not yet published is shown like a coming-soon row:
            // countdown text, no play icon, no lights.
            if (publishDate > time) {

                holder.soonTextView?.visibility = View.VISIBLE
                holder.countDownTextView?.visibility = View.VISIBLE

                val countdownMillis = holder.publishDate - time

                val closeInText = context.resources.getString(R.string.available_in, TimeUtils.getNiceCountdownTime(countdownMillis, context))
                holder.countDownTextView?.text = closeInText

                holder.playSignIcon?.visibility = View.GONE

            } else {

                holder.lightsLayout?.visibility = View.VISIBLE

                holder.categoryNameTextView?.alpha = 1f

                // The text comes from scoreService with 0 as the first argument, while the
                // small-screen choice below reads category.bestScore.
                holder.categoryBestScoreText?.text = scoreService.getScore(0, category.id).toString()
                // On small screens a row whose best score is above 0 shows that score in place of
                // the play icon.
                if (isSmallScreen && category.bestScore > 0) {
                    holder.playSignIcon?.visibility = View.GONE
                    holder.categoryBestScoreContainer?.visibility = View.VISIBLE
                } else {
                    holder.playSignIcon?.visibility = View.VISIBLE
                }
            }

        }

        // Listeners are replaced on every bind so a recycled row reports the category it now
        // shows.
        holder.playButton?.setOnLongClickListener {
            EventBus.post(CategoryLongClickedEvent(category))
            true
        }

        // An unpublished category plays the coming-soon animation; otherwise the click is posted
        // for locked and unlocked categories alike, and only unlocked ones are drawn pressed.
        holder.playButton?.setOnClickListener {
            if ((category.publishDate ?: 0L) > time) {
                sonnAnimation(holder)
            } else {

                if (!category.isLocked) {
                    holder.wasClicked = true

                    holder.playButton?.setBackgroundResource(R.drawable.orange_button_inversed)

                    if (isSmallScreen) {
                        holder.categoryNameContainer?.setBackgroundResource(R.drawable.list_elemt_bckg_blue_pressed)

                        // The background change can alter padding, so the saved play button
                        // padding is reapplied.
                        holder.playButton?.setPadding(playPaddingLeft, playPaddingTop, playPaddingRight, playPaddingBottom)
                    }
                }
                EventBus.post(CategoryClickedEvent(category))
            }
        }

        // Posts the name click before restyling; on large screens the inner container's padding is
        // saved before the pressed background is set and restored after it.
        holder.categoryNameContainer?.setOnClickListener {
            if ((category.publishDate ?: 0L) > time) {
                sonnAnimation(holder)
            } else {
                EventBus.post(CategoryNameClickedEvent(category))

                if (!category.isLocked) {
                    holder.wasClicked = true
                    if (!isSmallScreen) {

                        val paddingHolder = PaddingsHolder(holder.categoryNameInnerContainer?.paddingTop ?: 0,
                                holder.categoryNameInnerContainer?.paddingBottom ?: 0,
                                holder.categoryNameInnerContainer?.paddingLeft ?: 0,
                                holder.categoryNameInnerContainer?.paddingRight ?: 0)

                        if (category.isSpecial) {
                            holder.categoryNameInnerContainer?.setBackgroundResource(R.drawable.list_elemt_bckg_dark_purple_pressed)
                        } else {
                            holder.categoryNameInnerContainer?.setBackgroundResource(R.drawable.list_elemt_bckg_dark_blue_pressed)
                        }

                        holder.categoryNameInnerContainer?.setPadding(paddingHolder.left, paddingHolder.top, paddingHolder.right, paddingHolder.bottom)
                    } else {
                        if (category.isSpecial) {
                            holder.categoryNameContainer?.setBackgroundResource(R.drawable.list_elemt_bckg_purple_pressed)
                        } else {
                            holder.categoryNameContainer?.setBackgroundResource(R.drawable.list_elemt_bckg_blue_pressed)
                        }
                    }
                }
            }
        }

        // Small screens style the whole name container and the play button; larger screens also
        // fill in badges and style the inner container.
        if (isSmallScreen) {
            if (holder.wasClicked) {
                holder.categoryNameContainer?.setBackgroundResource(R.drawable.list_elemt_bckg_blue)
                holder.playButton?.setBackgroundResource(R.drawable.orange_button)
                holder.playButton?.setPadding(playPaddingLeft, playPaddingTop, playPaddingRight, playPaddingBottom)
                holder.wasClicked = false

                if (category.isSpecial) {
                    holder.categoryNameContainer?.setBackgroundResource(R.drawable.list_elemt_bckg_purple_pressed)
                    holder.categoryNameContainer?.setBackgroundResource(R.drawable.list_elemt_bckg_purple_pressed)
                } else {
                    holder.categoryNameContainer?.setBackgroundResource(R.drawable.list_elemt_bckg_blue_pressed)
                }
            } else {
                holder.playButton?.setBackgroundResource(R.drawable.orange_button)
                holder.playButton?.setPadding(playPaddingLeft, playPaddingTop, playPaddingRight, playPaddingBottom)
                if (category.isSpecial) {
                    holder.categoryNameContainer?.setBackgroundResource(R.drawable.list_elemt_bckg_purple)
                } else {
                    holder.categoryNameContainer?.setBackgroundResource(R.drawable.list_elemt_bckg_blue)
                }
            }
        } else {

            // Only larger layouts have the badge views, so badges are set only in this branch.
            holder.setBadgeViews(category.level, category.isLocked, isSmallScreen)

            if (holder.wasClicked) {
                holder.wasClicked = false

                if (category.isSpecial) {
                    holder.categoryNameInnerContainer?.setBackgroundResource(R.drawable.list_elemt_bckg_dark_purple_pressed)
                } else {
                    holder.categoryNameInnerContainer?.setBackgroundResource(R.drawable.list_elemt_bckg_dark_blue_pressed)
                }
            } else {
                holder.playButton?.setBackgroundResource(R.drawable.orange_button)

                if (category.isSpecial) {
                    holder.categoryNameInnerContainer?.setBackgroundResource(R.drawable.list_elemt_bckg_dark_purple)
                } else {
                    holder.categoryNameInnerContainer?.setBackgroundResource(R.drawable.list_elemt_bckg_dark_blue)
                }
            }
        }

        // Written last so switchLights picks the cycle of the category this row now shows.
        row!!.setTag(R.integer.category_id, category.id)

        return row
    }

    /**
     * Looks up a string resource named category_name_ followed by the id, for example
     * category_name_12. A non-empty value is returned; otherwise, or if reading it throws, the
     * category's own name is used, or an empty string when that is null.
     */
    private fun getLocalizedName(category: Category): String {
        var name: String
        val mResources = context.resources
        val resourceId = mResources.getIdentifier("category_name_" + category.id, "string", context.packageName)
        if (resourceId != 0) {
            try {
                name = context.getString(resourceId)
                if ("" != name) {
                    return name
                }

                name = category.name ?: return ""

                return name

            } catch (e: Exception) {
                name = category.name ?: return ""

                return name
            }

        } else {
            name = category.name ?: return ""

            return name
        }

    }

    /**
     * Zooms the coming-soon label in answer to a tap on a row that cannot be played yet.
     */
    private fun sonnAnimation(holder: ViewHolder) {
        val zoom = AnimationUtils.loadAnimation(context, R.anim.zoom_soon)
        holder.soonTextView?.startAnimation(zoom)
    }

    /**
     * Caches every child view once per inflated row. The ten lights go into lights in order, so
     * index 0 is progLight1 and switchLights fills them from the first.
     */
    private fun createRowView(row: View): ViewHolder {
        val holder = ViewHolder()

        holder.categoryNameTextView = row.findViewById(R.id.categoryNameTextView)
        holder.soonTextView = row.findViewById(R.id.soonTextView)
        holder.countDownTextView = row.findViewById(R.id.countDownTextView)
        holder.categoryNameContainer = row.findViewById(R.id.category_name_container_id)
        holder.playButton = row.findViewById(R.id.playButton)

        holder.categoryBestScoreContainer = row.findViewById(R.id.category_best_score_container_id)
        holder.categoryBestScoreText = row.findViewById(R.id.categoryBestScoreText)

        holder.lockedInfo = row.findViewById(R.id.lockedInfo)
        holder.categoryPriceText = row.findViewById(R.id.categoryPriceText)
        holder.playSignIcon = row.findViewById(R.id.playSignIcon)

        holder.lightsLayout = row.findViewById(R.id.lightsLayout)
        holder.setProgLightsAll(row.findViewById(R.id.progLightsAll))
        holder.updated = row.findViewById(R.id.updated)

        holder.special = row.findViewById(R.id.special)

        holder.badgeContainer = row.findViewById(R.id.badgeContainer)

        // small-screen layouts have no badge container
        isSmallScreen = holder.badgeContainer == null

        holder.progLight1 = row.findViewById(R.id.progLight1)
        holder.progLight2 = row.findViewById(R.id.progLight2)
        holder.progLight3 = row.findViewById(R.id.progLight3)
        holder.progLight4 = row.findViewById(R.id.progLight4)
        holder.progLight5 = row.findViewById(R.id.progLight5)
        holder.progLight6 = row.findViewById(R.id.progLight6)
        holder.progLight7 = row.findViewById(R.id.progLight7)
        holder.progLight8 = row.findViewById(R.id.progLight8)
        holder.progLight9 = row.findViewById(R.id.progLight9)
        holder.progLight10 = row.findViewById(R.id.progLight10)

        holder.lights.add(holder.progLight1)
        holder.lights.add(holder.progLight2)
        holder.lights.add(holder.progLight3)
        holder.lights.add(holder.progLight4)
        holder.lights.add(holder.progLight5)
        holder.lights.add(holder.progLight6)
        holder.lights.add(holder.progLight7)
        holder.lights.add(holder.progLight8)
        holder.lights.add(holder.progLight9)
        holder.lights.add(holder.progLight10)

        holder.switchedOnLights = row.findViewById(R.id.switchedOnLights)

        holder.timeBadge = row.findViewById(R.id.badgeTime)
        holder.comboBadge = row.findViewById(R.id.badgeCombo)
        holder.wrongAnswerBadge = row.findViewById(R.id.badgeWrongAnswer)
        holder.minComboBadge = row.findViewById(R.id.badgeMinCombo)
        holder.pointsBonusBadge = row.findViewById(R.id.badgePointsBonus)

        holder.categoryNameInnerContainer = row.findViewById(R.id.category_name_inner_container_id)

        holder.levelVinyls = row.findViewById(R.id.vinyl_level_id)

        return holder
    }

    /**
     * Clears both intervals; startLightSwitcher must be called again to resume the lights and
     * countdowns.
     */
    fun finishLightSwitcher() {
        lightSwitcherSubscription?.clear()
    }

    /**
     * Clears any running intervals first, so repeated calls never leave duplicate timers. Both
     * streams are delivered on the main thread, where rows and their views are touched.
     */
    fun startLightSwitcher() {

        lightSwitcherSubscription.clear()
        // Drives the light animation every 100 ms; errors from this stream go to an empty handler
        // and are ignored.
        lightSwitcherSubscription.add(Observable.interval(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(lightSwitcherOnNextSubscriber) { })

        // Every second, redraws the countdown of each locked row from its holder: time until
        // release while unpublished, otherwise time until closing when closeInDays is at least 0
        // and below 60. closeInDays itself changes only when the row is rebound.
        lightSwitcherSubscription.add(Observable.interval(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe({

                    // Holders are collected from each row's tag, which getView sets to its
                    // ViewHolder on inflation.
                    val holders = ArrayList<ViewHolder>(rows.size)
                    for (row in rows) {
                        holders.add(row.tag as ViewHolder)
                    }

                    for (holder in holders) {

                        val time = java.util.Date().time

                        if (holder.isLocked) {
                            if (holder.publishDate - time > 0) {
                                val countdownMillis = holder.publishDate - time

                                val closeInText = context.resources.getString(R.string.available_in, TimeUtils.getNiceCountdownTime(countdownMillis, context))

                                holder.countDownTextView?.visibility = View.VISIBLE
                                holder.countDownTextView?.text = closeInText

                            } else if (holder.closeInDays >= 0 && holder.closeInDays < SHOW_PERIODS_LONGER_THAN) {
                                val closeInMillis = holder.closeDate - time

                                val closeInText = context.resources.getString(R.string.close_in, TimeUtils.getNiceCountdownTime(closeInMillis, context))

                                holder.countDownTextView?.visibility = View.VISIBLE
                                holder.countDownTextView?.text = closeInText
                            }

                        }
                    }

                }) { throwable -> Log.e("GTS", throwable.message, throwable) })

        // Reloads levels into the categories, which the badges pick up on the next bind.
        refreshCategoriesLevels()
    }

    fun pauseLightSwitcher() {

    }

    fun unpauseLightSwitcher() {

    }

    /**
     * Cached child views of one row plus the category state the timers need; each inflated row
     * owns one, stored as its tag.
     */
    class ViewHolder {

        var categoryNameTextView: TextView? = null
        var soonTextView: TextView? = null
        var countDownTextView: TextView? = null
        var lockedInfo: View? = null
        var categoryNameContainer: View? = null

        var categoryBestScoreContainer: View? = null
        var categoryBestScoreText: TextView? = null

        var categoryPriceText: TextView? = null
        var playButton: View? = null
        var playSignIcon: View? = null

        var lightsLayout: ViewGroup? = null
        var progLight1: ImageView? = null
        var progLight2: ImageView? = null
        var progLight3: ImageView? = null
        var progLight4: ImageView? = null
        var progLight5: ImageView? = null
        var progLight6: ImageView? = null
        var progLight7: ImageView? = null
        var progLight8: ImageView? = null
        var progLight9: ImageView? = null
        var progLight10: ImageView? = null

        var updated: View? = null

        fun setProgLightsAll(view: ImageView) {
        }

        var switchedOnLights: View? = null

        var special: View? = null

        var isSpecialCategory: Boolean = false

        var badgeContainer: View? = null
        var timeBadge: ImageView? = null
        var comboBadge: ImageView? = null
        var wrongAnswerBadge: ImageView? = null
        var minComboBadge: ImageView? = null
        var pointsBonusBadge: ImageView? = null

        var levelVinyls: ImageView? = null

        var categoryNameInnerContainer: View? = null

        /**
         * Copied from the category on each bind and read by the one-second timer.
         */
        var isLocked: Boolean = false
        var publishDate: Long = 0
        var closeDate: Long = 0
        /**
         * Whole days until closing as computed at bind time; Integer.MAX_VALUE when the category
         * has no close date.
         */
        var closeInDays: Long = 0

        /**
         * Set by the click listeners and cleared at the start of each bind.
         */
        var wasClicked: Boolean = false

        /**
         * The ten light views in order, also stored on the row under the lights tag.
         */
        val lights: MutableList<View?> = ArrayList()

        /**
         * Locked categories hide badges and best score; unlocked ones show them along with a vinyl
         * image for the level. Regular categories reveal badges by level: time and combo from 2,
         * wrong answer from 3, points bonus from 4, min combo from 5, so level 3 shows time, combo
         * with its x3 image, and wrong answer. Special categories always show time, combo and
         * wrong answer, add points bonus from 2 and min combo from 3, and use the x3, x4 and x5
         * combo images at levels 1, 2 and 3.
         */
        fun setBadgeViews(level: Int, isLocked: Boolean, isSmallScreen: Boolean) {
            if (isLocked) {

                if (!isSmallScreen) {
                    if (isSpecialCategory) {
                        categoryNameContainer?.setBackgroundResource(R.drawable.list_elemt_bckg_purple_blank)
                    } else {
                        categoryNameContainer?.setBackgroundResource(R.drawable.list_elemt_bckg_blue_blank)
                    }

                }

                badgeContainer?.visibility = View.GONE
                categoryBestScoreContainer?.visibility = View.GONE
            } else {
                if (!isSmallScreen) {
                    if (isSpecialCategory) {
                        categoryNameContainer?.setBackgroundResource(R.drawable.list_elemt_bckg_light_purple)
                    } else {
                        categoryNameContainer?.setBackgroundResource(R.drawable.list_elemt_bckg_light_blue)
                    }
                }

                badgeContainer?.visibility = View.VISIBLE
                categoryBestScoreContainer?.visibility = View.VISIBLE

                setVinylsImage(level)

                if (!isSpecialCategory) {
                    comboBadge?.visibility = View.INVISIBLE
                    if (level < 5) {
                        minComboBadge?.visibility = View.INVISIBLE
                    }
                    if (level < 4) {
                        pointsBonusBadge?.visibility = View.INVISIBLE
                    }
                    if (level < 3) {
                        wrongAnswerBadge?.visibility = View.INVISIBLE
                    }
                    if (level < 2) {
                        timeBadge?.visibility = View.INVISIBLE
                    }


                    if (level > 1) {
                        timeBadge?.visibility = View.VISIBLE
                        comboBadge?.visibility = View.VISIBLE
                        when (level) {
                            3 -> comboBadge?.setImageResource(R.drawable.badge_combo_x3_filled)
                            4 -> comboBadge?.setImageResource(R.drawable.badge_combo_x4_filled)
                            5 -> comboBadge?.setImageResource(R.drawable.badge_combo_x5_filled)
                        }
                        if (level > 2) {
                            wrongAnswerBadge?.visibility = View.VISIBLE
                        }
                        if (level > 3) {
                            pointsBonusBadge?.visibility = View.VISIBLE
                        }
                        if (level > 4) {
                            minComboBadge?.visibility = View.VISIBLE
                        }
                    }
                } else {
                    timeBadge?.visibility = View.VISIBLE
                    comboBadge?.visibility = View.VISIBLE
                    wrongAnswerBadge?.visibility = View.VISIBLE
                    if (level < 3) {
                        minComboBadge?.visibility = View.INVISIBLE
                    }
                    if (level < 2) {
                        pointsBonusBadge?.visibility = View.INVISIBLE
                    }

                    when (level) {
                        1 -> comboBadge?.setImageResource(R.drawable.badge_combo_x3_filled)
                        2 -> comboBadge?.setImageResource(R.drawable.badge_combo_x4_filled)
                        3 -> comboBadge?.setImageResource(R.drawable.badge_combo_x5_filled)
                    }

                    if (level > 1) {
                        pointsBonusBadge?.visibility = View.VISIBLE
                    }
                    if (level > 2) {
                        minComboBadge?.visibility = View.VISIBLE
                    }
                }
            }
        }

        /**
         * Regular categories have images for levels 1 to 5 and special ones for 1 to 3; any other
         * level leaves the current image unchanged.
         */
        private fun setVinylsImage(level: Int) {
            if (isSpecialCategory) {
                when (level) {
                    1 -> levelVinyls?.setImageResource(R.drawable.level_vinyls_1_special)
                    2 -> levelVinyls?.setImageResource(R.drawable.level_vinyls_2_special)
                    3 -> levelVinyls?.setImageResource(R.drawable.level_vinyls_3_special)
                }
            } else {
                when (level) {
                    1 -> levelVinyls?.setImageResource(R.drawable.level_vinyls_1)
                    2 -> levelVinyls?.setImageResource(R.drawable.level_vinyls_2)
                    3 -> levelVinyls?.setImageResource(R.drawable.level_vinyls_3)
                    4 -> levelVinyls?.setImageResource(R.drawable.level_vinyls_4)
                    5 -> levelVinyls?.setImageResource(R.drawable.level_vinyls_5)
                }
            }
        }
    }

}
