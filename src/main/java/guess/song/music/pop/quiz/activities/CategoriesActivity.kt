/*
 * Shows the song categories as pages of a ViewPager, one page per category group, and starts a
 * round when a category is picked. Category groups load on an IO coroutine and are handed to the
 * pager on the main thread; a load failure closes the screen with a toast. While the activity is
 * between onResume and onPause it listens on the event bus for category taps and Facebook sync
 * progress, and it plays a looping background track whose play time is reported when it stops. The
 * avatar fragment opens a Facebook login popup, and a successful login starts a server sync that
 * posts refresh events.
 */
package guess.song.music.pop.quiz.activities

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.veldazo.mobile.stats.service.CategoryStatsService
import com.veldazo.mobile.tools.crash.BugsService
import com.veldazo.mobile.tools.event.bus.EventBus
import com.veldazo.mobile.tools.sound.SoundUtils
import com.veldazo.mobile.tools.timecounter.SimpleTimeCounter
import com.garbevik.facebook.support.android.FacebookSupportService
import com.facebook.AccessToken
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.squareup.otto.Subscribe
import guess.song.music.pop.quiz.Config
import guess.song.music.pop.quiz.db.realm.UnlockedCategoriesDAO
import guess.song.music.pop.quiz.dialogs.CategoryInfoPopup
import guess.song.music.pop.quiz.dialogs.FacebookLoginPopup
import guess.song.music.pop.quiz.dialogs.InfoDialog
import guess.song.music.pop.quiz.dialogs.RateDialog
import guess.song.music.pop.quiz.events.CategoriesUpdatedEvent
import guess.song.music.pop.quiz.events.CategoryClickedEvent
import guess.song.music.pop.quiz.events.CategoryNameClickedEvent
import guess.song.music.pop.quiz.events.FacebookSynchronizationFinishedEvent
import guess.song.music.pop.quiz.events.FacebookSynchronizationStartedEvent
import guess.song.music.pop.quiz.fragments.CoinsFragment
import guess.song.music.pop.quiz.fragments.UserAvatarFragment
import guess.song.music.pop.quiz.model.Category
import guess.song.music.pop.quiz.service.AzureSyncClientFactory
import guess.song.music.pop.quiz.service.CategoryServiceNew
import guess.song.music.pop.quiz.service.CoinsService
import guess.song.music.pop.quiz.service.ErrorShowerService
import guess.song.music.pop.quiz.service.GtsInAppShopService
import guess.song.music.pop.quiz.service.ServerSynchronizationService
import guess.song.music.pop.quiz.service.SongPingService
import guess.song.music.pop.quiz.service.SpecialOfferService
import guess.song.music.pop.quiz.utils.BackgroundMusicPreference
import guess.song.music.pop.quiz.utils.ConfigUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.koin.android.ext.android.inject
import cyrotro.song.music.pop.quiz.R
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.viewpager.widget.ViewPager
import com.veldazo.mobile.tools.event.bus.ShowToastEvent
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import guess.song.music.pop.quiz.adapters.CategoriesPageAdapter
import guess.song.music.pop.quiz.events.PlayerScoreAndAvatarChanged
import guess.song.music.pop.quiz.events.UpdateCoinsViewEvent
import guess.song.music.pop.quiz.model.CategoryGroup
import guess.song.music.pop.quiz.utils.ConnectionUtils
import java.util.concurrent.CancellationException
import org.jetbrains.anko.coroutines.experimental.asReference

class CategoriesActivity : AbstractActivityGTS() {

    /**
     * Companion values are shared by every instance in the process, so they survive the activity
     * being recreated.
     */
    companion object {
        private const val MADONNA_ID = 1115
        /**
         * Counts post-resumes so that the rate dialog is tried only around the second one.
         */
        private var timesShowed = 0
        /**
         * Set when the login popup opens and cleared on the first sync start, so the logged-in
         * toast is posted once per popup.
         */
        var wasLoginPopupDisplayed: Boolean = false
    }

    /**
     * Passed as the player id when versioned coins are fetched for a locked-category tap.
     */
    var facebookId: String? = null

    /**
     * Holds the most recent Facebook sync dialog, so the finished event can dismiss the same
     * dialog that the started event showed.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Created in onCreate; it measures how long the background track has played between start and
     * stop.
     */
    private var simpleTimeCounter: SimpleTimeCounter? = null

    /**
     * Read from the intent on each resume. A null value routes to RoundActivity, the same as
     * SINGLE_PLAYER.
     */
    private var mode: GameMode? = null

    private var coinsFragment: CoinsFragment? = null
    private var userAvatarFragment: UserAvatarFragment? = null
    var facebookLoginPopup: FacebookLoginPopup? = null
    private var soundToggleButton: View? = null

    var wasPromotionPopupDisplayed = false

    /**
     * Refreshed on each resume; it decides whether a locked tap tries a coins sync before falling
     * back to the locked flow.
     */
    private var isLoggedInToFacebook: Boolean = false

    /**
     * A new player is created on each start; it is released in stopBackgroundMusic and onDestroy.
     */
    private var mediaPlayer: MediaPlayer? = null

    val coinsService: CoinsService by inject()
    val soundUtils: SoundUtils by inject()
    val serverSynchronizationService: ServerSynchronizationService by inject()
    val categoryStatsService: CategoryStatsService by inject()


    /**
     * The icon is set from the in-memory flag on every resume, so it matches the current setting
     * whichever screen changed it.
     */
    override fun onResume() {
        super.onResume()
        // Registering here and unregistering in onPause keeps the @Subscribe handlers active only
        // while the activity is in the foreground.
        EventBus.register(this)
        launch(Dispatchers.Main) {
            checkDueCoins()
            if (Config.isBackgroundMusicEnabled) {
                    (soundToggleButton as ImageView).setImageResource(R.drawable.btn_settings_sound_on)

            } else {
                (soundToggleButton as ImageView).setImageResource(R.drawable.btn_settings_sound_off)
            }
            mode = getGameMode(intent)
            isLoggedInToFacebook = FacebookSupportService.isLoggedInToFacebook(applicationContext)
            if (isLoggedInToFacebook) {
                serverSynchronizationService.getFacebookProfile(ProfileLoadedListener(this@CategoriesActivity))
            }
        }
        // This call sits outside the coroutine, so music starts in the same step as the resume
        // instead of after the queued main-thread work.
        startBackgroundMusic()
    }

    /**
     * Trace: the first call finds 0 and sets 1; the second finds 1, tries the rate dialog and sets
     * 2; later calls skip the dialog. If tryShow throws, the increment is skipped, so the next
     * resume tries again.
     */
    override fun onPostResume() {
        super.onPostResume()
        try {
            if (timesShowed == 1) {
                RateDialog.tryShow(this, supportFragmentManager, "rate_dialog")
            }
            timesShowed++
        } catch (e: Exception) {
            Log.e("GTS", "Error while trying to show rate dialog", e)
        }
    }

    /**
     * If the coins fragment is visible, the check runs at once. Otherwise an IO coroutine waits
     * 500 ms and then runs the same check.
     */
    private fun checkDueCoins() {
        if (coinsFragment?.isVisible == true) {
            GtsInAppShopService.checkDueCoins(this)
        } else {
            launch(Dispatchers.IO) {
                delay(500)
                GtsInAppShopService.checkDueCoins(this@CategoriesActivity)
            }
        }
    }

    /**
     * Unregistering first stops bus events from reaching the activity while the music is stopped
     * and its play time is reported.
     */
    override fun onPause() {
        EventBus.unregister(this)
        stopBackgroundMusic()
        super.onPause()
    }

    /**
     * The arrows and the group nav bar stay hidden until setCategoriesToAdapter shows them. The
     * loading spinner is left as it is until then.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Firebase.analytics.apply { }
        setContentView(R.layout.categories)
        BugsService.log("CategoriesActivity - onCreate")
        setAdview()
        simpleTimeCounter = SimpleTimeCounter()
        val context = applicationContext as Context
        findViewById<ImageView>(R.id.previousCategoryArrow).visibility = View.GONE
        findViewById<ImageView>(R.id.nextCategoryArrow).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.category_groups_nav_bar).visibility = View.GONE
        // The cast and the !! need the layout to hold both fragments with their views created by
        // now; otherwise onCreate throws.
        coinsFragment = supportFragmentManager.findFragmentById(R.id.coins_fragment) as CoinsFragment
        coinsFragment!!.view!!.setOnClickListener {
            soundUtils.playSound(R.raw.pop_low)

            // While a special offer runs, the shop opens with the extra arguments true and 2;
            // otherwise it opens with its defaults.
            if (SpecialOfferService.isRunning(context)) {
                GtsInAppShopService.showFullShop(this, true, 2)
            } else {
                GtsInAppShopService.showFullShop(this)
            }
            CoinsFragment.setShakeCloudIfCoinsAdded(context, true)
        }
        userAvatarFragment =
            supportFragmentManager.findFragmentById(R.id.user_avatar_fragment) as UserAvatarFragment
        userAvatarFragment!!.view!!.setOnClickListener(FacebookLoginClickListener(Handler()))
        findViewById<View>(R.id.about_button).setOnClickListener {
            val infoDialog = InfoDialog()
            infoDialog.show(supportFragmentManager, "info_dialog")
            soundUtils.playSound(R.raw.pop)
        }

        soundToggleButton = findViewById(R.id.sound_toggle)
        // A tap flips the Config flag, swaps the icon and starts or stops the music at once; only
        // the stored preference is written later.
        soundToggleButton!!.setOnClickListener { button ->
            if (Config.isBackgroundMusicEnabled) {
                    (button as ImageView).setImageResource(R.drawable.btn_settings_sound_off)
                Config.isBackgroundMusicEnabled = false
                    stopBackgroundMusic()
            } else {
                (button as ImageView).setImageResource(R.drawable.btn_settings_sound_on)
                Config.isBackgroundMusicEnabled = true
                startBackgroundMusic()
            }
            // The in-memory flag is already updated, so persisting it can run in the background,
            // under a shared lock, so the last write stores the flag's latest value.
            launch {
                BackgroundMusicPreference.writeLock.withLock {
                    BackgroundMusicPreference.setBackgroundMusicEnabled(
                        context,
                        Config.isBackgroundMusicEnabled
                    )
                }
            }
        }

        // Loading starts last, after every view and listener is wired.
        getCategoriesAndSetToAdapter()
    }

    /**
     * The unlocked categories are read on IO and passed to the service, which groups the
     * categories and applies its unlock and availability filters. The result or the error is then
     * handed to the main thread.
     */
    private fun getCategoriesAndSetToAdapter() {
        launch(Dispatchers.IO) {
            val unlockedCategories = UnlockedCategoriesDAO.getUnlockedCategories()
            try {
                val categoriesGroupedByCategoryGroup = CategoryServiceNew.getAllCategoriesGroupedByCategoryGroupCheckUnlockAndFilterClosedAndNotAvailableIn30Days(
                    unlockedCategories
                )
                // A null or empty result is treated as a failure and ends in showLoadError
                // on the main thread.
                if (categoriesGroupedByCategoryGroup.isNullOrEmpty()) {
                    throw RuntimeException("categoriesGroupedByCategoryGroup are null")
                }
                // The view changes in setCategoriesToAdapter must run on the main thread, so the
                // result is handed back through Dispatchers.Main.
                launch(Dispatchers.Main) { setCategoriesToAdapter(categoriesGroupedByCategoryGroup) }
            } catch (e: Exception) {
                Log.e("GTS", e.message, e)
                launch(Dispatchers.Main) { showLoadError() }
            }
        }
    }

    /**
     * A null intent or missing extras gives SINGLE_PLAYER. Extras without "game_mode" read the
     * "singleMode" flag that the round screens put when they return here: false gives MULTIPLAYER,
     * otherwise null. An unknown name such as "FOO" gives SINGLE_PLAYER, while "MULTIPLAYER" gives
     * MULTIPLAYER.
     */
    private fun getGameMode(intent: Intent?): GameMode? {
        intent.let {
            if (intent == null) {
                return GameMode.SINGLE_PLAYER
            } else {
                val extras = intent.extras ?: return GameMode.SINGLE_PLAYER
                val modeAsString = extras.getString("game_mode")
                    ?: return if (extras.getBoolean("singleMode", true)) null else GameMode.MULTIPLAYER
                // Names are matched exactly against the enum constants, so "multiplayer" in lower
                // case finds no match and gives SINGLE_PLAYER.
                return GameMode.values().firstOrNull { it.name == modeAsString }
                    ?: GameMode.SINGLE_PLAYER
            }
        }
    }

    /**
     * The counter starts before the player, so the measured time includes player creation. An
     * exception is logged instead of interrupting the resume.
     */
    private fun startBackgroundMusic() {
        try {
            if (Config.isBackgroundMusicEnabled) {
                simpleTimeCounter!!.start()
                mediaPlayer = MediaPlayer.create(this, R.raw.madonna_background)
                mediaPlayer!!.isLooping = true
                mediaPlayer!!.start()
            }

        } catch (e: Exception) {
            Log.e("GTS", "Error while starting background music", e)
        }
    }

    /**
     * The counter is read before it is stopped. Trace: 1500 ms of play is not reported; 2500 ms is
     * sent as 2500f with the "BCKG" tag and the last saved country code. Any exception is logged,
     * and the steps after it are skipped.
     */
    private fun stopBackgroundMusic() {
        try {
            if (mediaPlayer?.isPlaying == true) {
                mediaPlayer?.stop()
            }
            mediaPlayer?.release()
            val millis = simpleTimeCounter!!.currentInMillis()
            simpleTimeCounter!!.stop()
            // background track is reported only after it played for at least 2 seconds
            if (millis >= 2000) {
                SongPingService.getInstance().pingSong(
                    MADONNA_ID,
                    millis.toFloat(),
                    "BCKG",
                    ConfigUtils.getLastSavedCountyCode(this)
                )
            }
        } catch (e: java.lang.Exception) {
            Log.e("GTS", "Error while stopping background music", e)
        }
    }

    /**
     * After the default handling, finish is called and a slide-right transition is used, the
     * reverse of the slide-left used when a round starts.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.enter_anim_slide_right, R.anim.exit_anim_slide_right)
    }

    /**
     * GlobalScope is not tied to this activity, so the disconnect keeps running after the activity
     * stops or is destroyed.
     */
    override fun onStop() {
        super.onStop()
        GlobalScope.launch(Dispatchers.IO) { disconnectGamesIfSignedIn(applicationContext) }
    }

    /**
     * The player is released here as well, because the activity can be destroyed with a player
     * that stopBackgroundMusic did not release.
     */
    override fun onDestroy() {
        try {
            mediaPlayer?.release()
        } catch (ex: Exception) {
            Log.e("GTS", ex.message, ex)
        }
        super.onDestroy()
    }


    /**
     * A locked category goes straight to the locked flow when there is no Facebook login or no
     * user info. With a login but no access token, the tap does nothing. Otherwise a dialog stays
     * up while the player's versioned coins are fetched; a non-null reply starts a coins sync on
     * IO.
     */
    @Subscribe
    fun onCategoryClicked(event: CategoryClickedEvent) {
        val category = event.category
        if (category.isLocked) {
            if (!isLoggedInToFacebook || FacebookSupportService.getCurrentUserInfo() == null)
                lockedCategoryClicked(category)
            else {
                if (AccessToken.getCurrentAccessToken() == null)
                    return
                val dialog = ProgressDialog(this, 4)
                dialog.setMessage("synchronizing")
                dialog.show()
                val api = AzureSyncClientFactory.getAzureSyncClient(applicationContext)
                api.getPlayerCoinsVersioned(facebookId) { coinsVersioned ->
                    if (coinsVersioned != null) {
                        launch(Dispatchers.IO) {
                            try {
                                // A failed sync shows the sync-failed error and is logged; the
                                // lock re-check below runs in any case.
                                syncPlayerAndUpdateCoins(this@CategoriesActivity)
                            } catch (e: Exception) {
                                val ms = 60000L
                                ErrorShowerService.showError(
                                    applicationContext, ms, getString(R.string.sync_faild),
                                    getString(R.string.sync_faild_check_time)
                                )
                                Log.e("GTS", "Error while coins sync", e)
                            }
                        }
                    }
                    // isLocked is read again after the server reply instead of reusing the
                    // earlier check; the dialog stays until that reply.
                    this.runOnUiThread {
                        dialog.dismiss()
                        if (category.isLocked) lockedCategoryClicked(category) else
                            unlockedCategoryClicked(category)
                    }
                }
            }

        } else
            unlockedCategoryClicked(category)
    }


    /**
     * A null mode and SINGLE_PLAYER both go to RoundActivity; only MULTIPLAYER goes to
     * MultiPlayerActivity. The start is recorded in the category stats, and the cloud-shake flag
     * is reset before the activity launches.
     */
    private fun unlockedCategoryClicked(category: Category) {
        val next: Intent
        when (mode) {
            null -> next = Intent(this, RoundActivity::class.java)
            GameMode.MULTIPLAYER -> next = Intent(this, MultiPlayerActivity::class.java)
            else -> next = Intent(this, RoundActivity::class.java)
        }

        categoryStatsService.started(category.id)

        next.putExtra("category", category)
        soundUtils.playSound(R.raw.pop_low)
        val context = applicationContext as Context
        CoinsFragment.setShakeCloudIfCoinsAdded(context, false)
        startActivity(next)
        overridePendingTransition(R.anim.enter_anim_slide_left, R.anim.exit_anim_slide_left)
    }

    /**
     * Wraps the three-argument lockedCategoryClicked in a main-thread coroutine, passing that
     * coroutine's scope and this activity, and returns the Job.
     */
    private fun lockedCategoryClicked(category: Category) = launch(Dispatchers.Main) {
        lockedCategoryClicked(this, this@CategoriesActivity, category)
    }


    /**
     * A locked category behaves as if it were tapped. An unlocked one opens an info popup with the
     * category and its level. The popup's button reuses onCategoryClicked and then dismisses the
     * popup, and every dismissal posts CategoriesUpdatedEvent.
     */
    @Subscribe
    fun onCategoryNameClicked(event: CategoryNameClickedEvent) {
        val category = event.category
        if (category.isLocked)
            onCategoryClicked(CategoryClickedEvent(category))
        else {
            val categoryInfoPopup = CategoryInfoPopup()
            val bundle = Bundle()
            bundle.putSerializable("category", category)
            val level = category.level
            bundle.putInt("level", level)
            categoryInfoPopup.setArguments(bundle)
            categoryInfoPopup.setOnButtonClickListener {
                onCategoryClicked(CategoryClickedEvent(category))
                categoryInfoPopup.dismiss()
            }
            categoryInfoPopup.setOnDismissListener { EventBus.post(CategoriesUpdatedEvent()) }
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            BugsService.log("CategoriesActivity - adding category_info_popup")
            fragmentTransaction.add(categoryInfoPopup, "category_info_popup")
            // commitAllowingStateLoss lets the popup be added even after the activity state has
            // been saved, where a plain commit would throw.
            fragmentTransaction.commitAllowingStateLoss()
        }
    }

    /**
     * Every result is forwarded to the avatar fragment when it exists, so it receives the results
     * of flows it starts through this activity.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (userAvatarFragment != null)
            userAvatarFragment!!.onActivityResult(requestCode, resultCode, data)
    }

    private fun hideFacebookSyncProgDialog() {
        if (progressDialog != null)
            progressDialog!!.dismiss()
    }

    @Subscribe
    fun onFacebookSynchronizationStartedEvent(event: FacebookSynchronizationStartedEvent) {
        showFacebookSyncProgressDialog()
    }

    @Subscribe
    fun onFacebookSynchronizationFinishedEvent(event: FacebookSynchronizationFinishedEvent) {
        hideFacebookSyncProgDialog()
    }

    /**
     * No dialog is shown while the activity is finishing. A delayed post checks the dialog after
     * 15000 ms and dismisses it if it is still showing, so it closes even if no finished event
     * arrives.
     */
    private fun showFacebookSyncProgressDialog() {
        progressDialog = ProgressDialog(this, 4)
        progressDialog!!.setMessage(this.getString(R.string.synchronizing))
        if (!isFinishing) {
            progressDialog!!.show()
            val handler = Handler()
            handler.postDelayed(
                { if (progressDialog!!.isShowing) progressDialog!!.dismiss() },
                15000.toLong()
            )
        }
    }


    /**
     * The click starts a main-thread coroutine, because facebookLoginClick is a suspend function.
     */
    internal inner class FacebookLoginClickListener(handler: Handler) : View.OnClickListener {

        override fun onClick(v: View) {
            launch(Dispatchers.Main) {
                facebookLoginClick()
            }
        }

    }

    /**
     * Runs only when there is no Facebook login. It opens the login popup and attaches a callback
     * whose success dismisses the popup and starts the player and friends sync.
     */
    private suspend fun facebookLoginClick() {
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
                    this@CategoriesActivity.launch(Dispatchers.Main) {
                        try {
                            // Calling the reference throws CancellationException once the popup
                            // has been collected; that case is logged and the dismiss is skipped.
                            val popup = ref()
                            popup.dismiss()
                        } catch (e: CancellationException) {
                            Log.e("GTS", Log.getStackTraceString(e), e)
                        }
                    }

                    // The sync reports in stages. On start it posts the toast; when the player is
                    // done it posts score, category and coins refresh events. When the friends
                    // sync finishes it posts FacebookSynchronizationFinishedEvent, which this
                    // activity uses to hide its sync dialog.
                    serverSynchronizationService.syncPlayerInfoAndFriendsAsync(object : ServerSynchronizationService.ServerSynchronizationListener {
                        override fun onSynchronizationStart() {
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

                // Cancel and error take no action here; the login state is checked again on the
                // next avatar click.
                override fun onCancel() {}

                override fun onError(exception: FacebookException) {

                }
            })

            BugsService.log("CategoriesActivity - adding facebook_login_popup")
            transaction.add(facebookLoginPopup!!, "facebook_login_popup")
            transaction.commitAllowingStateLoss()
        }
    }


    /**
     * The group keys are sorted with the service comparator, and each page index is mapped to a
     * group name for the title. Trace with groups A, B, C: pagesNames is {0:A, 1:B, 2:C}, the
     * first title is A and the last index passed on is 2. The previous arrow starts invisible
     * because page 0 is shown first.
     */
    private suspend fun setCategoriesToAdapter(categoriesGroupedByCategoryGroup: Map<CategoryGroup, List<Category>>) {

        findViewById<ProgressBar>(R.id.spinner).visibility = View.GONE

        val navbar = findViewById<RelativeLayout>(R.id.category_groups_nav_bar)
        navbar.visibility = View.VISIBLE

        findViewById<ImageView>(R.id.previousCategoryArrow).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.nextCategoryArrow).visibility = View.VISIBLE

        val pageName = findViewById<TextView>(R.id.name_of_category_group)

        val groups = categoriesGroupedByCategoryGroup.keys
                .sortedWith(CategoryServiceNew.categoriesGroupsComparator)
        val pagesNames: Map<Int, String> = groups.mapIndexed { i, group -> i to group.name }.toMap()

        pageName.text = pagesNames[0]

        val pager = findViewById<ViewPager>(R.id.categories_container)
        pager.adapter = CategoriesPageAdapter(supportFragmentManager, categoriesGroupedByCategoryGroup)
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(i: Int) {
                pageName.text = pagesNames[i]
                // pagesNames.size - 1 is the last page index; with three groups it is 2.
                setArrowsVisibility(this@CategoriesActivity, i, pagesNames.size - 1)
            }
        })

        findViewById<ImageView>(R.id.previousCategoryArrow).visibility = View.INVISIBLE

        // Setting currentItem also fires onPageSelected, so arrow visibility is updated through
        // both this handler and the page listener.
        findViewById<ImageView>(R.id.previousCategoryArrow).setOnClickListener { pager.currentItem = pager.currentItem - 1; setArrowsVisibility(this, pager.currentItem, pagesNames.size - 1) }
        findViewById<ImageView>(R.id.nextCategoryArrow).setOnClickListener { pager.currentItem = pager.currentItem + 1; setArrowsVisibility(this, pager.currentItem, pagesNames.size - 1) }
    }

    /**
     * Visibility changes only at the ends and at the pages next to them: 0 hides previous and 1
     * shows it; the last index hides next and the one before it shows it. Moving one page at a
     * time always passes through these neighbours. Trace with last index 2: reaching 2 hides next,
     * and going back to 1 shows it again. With a single page, the last index is 0, so position 0
     * hides both arrows.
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
     * Both branches leave the screen through onBackPressed, which finishes the activity. The toast
     * then tells whether the device was offline or another error occurred.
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
