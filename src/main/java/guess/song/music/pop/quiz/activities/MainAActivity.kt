/*
 * The home screen of the quiz wires the play, multiplayer, achievements, leaderboard, shop and
 * avatar views. On creation it also runs one-time migrations of category levels and scores in a
 * background coroutine, each guarded by a preference flag. Facebook login drives much of the flow:
 * a FacebookLoginClickedEvent can come from a click, the avatar, the capped automatic prompt or an
 * expired token, and while the activity is registered on the bus it opens a login popup for a
 * logged-out user. A successful login, or a live token on resume, starts server synchronization.
 * Its listener updates the leaderboard player and refreshes the avatar and coins fragments. The
 * nested callbacks reach the activity, button and fragments only through weak references, so those
 * objects can be collected while a callback is pending.
 */
package guess.song.music.pop.quiz.activities

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import com.veldazo.mobile.consent.AdsConsentFragment
import com.veldazo.mobile.leaderboards.domain.Player
import com.veldazo.mobile.leaderboards.service.LeaderboardInfoService
import com.veldazo.mobile.leaderboards.service.LeaderboardService
import com.veldazo.mobile.support.google.base.BaseGamesService
import com.veldazo.mobile.support.google.common.GPlusSupportUtils
import com.veldazo.mobile.tools.CommonPreferencesName
import com.veldazo.mobile.tools.capping.CappingEvent
import com.veldazo.mobile.tools.commonutils.DeviceUtils
import com.veldazo.mobile.tools.crash.BugsService
import com.veldazo.mobile.tools.event.bus.EventBus
import com.veldazo.mobile.tools.score.ScoreServiceCryptographicImpl
import com.veldazo.mobile.tools.score.ScoreServiceImpl
import com.veldazo.mobile.tools.sound.SoundUtils
import com.garbevik.adverts.AdmobInterstitial
import com.garbevik.facebook.support.android.FacebookSupportService
import com.garbevik.facebook.support.android.OnFacebookLogoutListener
import com.garbevik.facebook.support.core.FacebookUser
import com.garbevik.shop.BluebirdBilling
import com.facebook.AccessToken
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.squareup.otto.Subscribe

import guess.song.music.pop.quiz.achivement.AchievementManager
import guess.song.music.pop.quiz.achivement.achievements.FakeMusicMasterCandidate
import guess.song.music.pop.quiz.activities.main.SettingsFragment
import guess.song.music.pop.quiz.activities.main.facebook.FBLoginButtonAnimationActivityAction
import guess.song.music.pop.quiz.db.PlayerDAO
import guess.song.music.pop.quiz.dialogs.BestScoreBeatenPopup
import guess.song.music.pop.quiz.dialogs.FacebookLoginPopup
import guess.song.music.pop.quiz.events.ClearMp3CacheEvent
import guess.song.music.pop.quiz.events.PlayerScoreAndAvatarChanged
import guess.song.music.pop.quiz.factories.RewardServiceFactory
import guess.song.music.pop.quiz.fcm.PlayerMessageHandler
import guess.song.music.pop.quiz.fragments.CoinsFragment
import guess.song.music.pop.quiz.fragments.GoogleSignInFragment
import guess.song.music.pop.quiz.fragments.UserAvatarCappingEventFactory
import guess.song.music.pop.quiz.fragments.UserAvatarFragment
import guess.song.music.pop.quiz.service.CategoryService
import guess.song.music.pop.quiz.service.CategoryServiceNew
import guess.song.music.pop.quiz.service.GtsInAppShopService
import guess.song.music.pop.quiz.service.ServerSynchronizationService
import guess.song.music.pop.quiz.service.SpecialOfferService
import guess.song.music.pop.quiz.utils.Utils

import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.android.ext.android.inject
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

import cyrotro.song.music.pop.quiz.R

/**
 * Implements OnFacebookLogoutListener so the settings fragment, which receives this activity in
 * onCreate, can call onFacebookLogout.
 */
class MainAActivity : AbstractActivityGTS(), OnFacebookLogoutListener {
    private val soundUtils: SoundUtils by inject()
    private val serverSynchronizationService: ServerSynchronizationService  by inject()
    /**
     * Looked up in onCreate with a nullable cast, so it stays null if the layout has no
     * user_avatar_fragment.
     */
    private var userAvatarFragment: UserAvatarFragment? = null
    private var coinsFragment: CoinsFragment? = null
    private var facebookSyncProgDialog: ProgressDialog? = null
    /**
     * Built in onCreate and stopped in onStop; onStop would throw if onCreate had not assigned it.
     */
    private lateinit var baseGamesService: BaseGamesService
    /**
     * The three button fields are assigned in onCreate and read in onResume, which resets their
     * backgrounds to the unpressed drawables.
     */
    private lateinit var palyButton: View
    private lateinit var moreAppsButton: View
    private lateinit var multiPlayerButton: View
    private var achievementPopupContainer: View? = null
    private lateinit var fBLoginButtonAnimationActivityAction: FBLoginButtonAnimationActivityAction
    private var scoreServiceCryptographic: ScoreServiceCryptographicImpl? = null
    private var googleSignInFragment: GoogleSignInFragment? = null
    /**
     * Read from the "google_plus_login" intent extra and consumed on the first onResume.
     */
    private var showGoogleSignIn: Boolean = false
    /**
     * Set in onCreate from the pending-notification flag. The IO coroutine reads it to suppress
     * the interstitial, and onResume clears it once the popup is shown, but only for a logged-in
     * user.
     */
    private var showBestScoreBeatenPopup: Boolean = false
    private var facebookLoginButton: View? = null
    private var settingsFragment: SettingsFragment? = null
    /**
     * Limits the automatic login prompt; it is built in onCreate, which runs before onResume reads
     * it.
     */
    private lateinit var facebookPopupCappingEvent: CappingEvent
    /**
     * Created on the first doServerSynchronization call and reused by later syncs.
     */
    private var serverSynchronizationListener: ServerSynchronizationListener? = null

    private val leaderboardService: LeaderboardService by inject()

    private val leaderboardInfoService: LeaderboardInfoService by inject()


    override fun onResume() {
        super.onResume()
        // Registration comes first so the FacebookLoginClickedEvent posted by the coroutine below
        // has a subscriber.
        EventBus.register(this)
        BluebirdBilling.getInstance(application).connect()
        // Click handlers switch these views to their pressed drawables before navigating, and this
        // undoes that when the user returns.
        palyButton.setBackgroundResource(R.drawable.orange_button)
        moreAppsButton.setBackgroundResource(R.drawable.list_elemt_bckg_blue)
        multiPlayerButton.setBackgroundResource(R.drawable.list_elemt_bckg_blue)

        // One-shot request from the launching intent; the flag is cleared even when the fragment
        // is null, so later resumes do not reconnect.
        if (showGoogleSignIn) {
            if (googleSignInFragment != null) {
                googleSignInFragment!!.connectToGooglePlusAndShow(GoogleSignInFragment.SHOW_ACHIEVEMENTS, object : GoogleSignInFragment.OnSignedInToGooglePlusListener {
                    override fun onSignedInToGooglePlus() {
                        // When ResultActivity reports the fake achievement as unlocked, its local
                        // steps are set to the total before an unlock attempt is made.
                        if (ResultActivity.isFirstFakeAchievementUnlocked(applicationContext)) {
                            FakeMusicMasterCandidate.INSTANCE.currentSteps = FakeMusicMasterCandidate.INSTANCE.totalSteps
                        }
                        AchievementManager.getInstance(applicationContext).tryUnlockAchievements(achievementPopupContainer, Utils.singleThreadExecutor)
                    }
                })
            }
            showGoogleSignIn = false
        }
        launch(Dispatchers.Main) {
            if (FacebookSupportService.isLoggedInToFacebook(application)) {
                val accessToken = AccessToken.getCurrentAccessToken()
                if (accessToken != null && !accessToken.isExpired) {
                    // Synchronization runs on a plain thread, so the listener moves its UI work
                    // onto the UI thread with runOnUiThread.
                    Thread { doServerSynchronization() }.start()
                }

                // Logged-in users do not see the login button; the non-null assertion relies on
                // onCreate having found facebookLoginButton.
                facebookLoginButton!!.visibility = View.INVISIBLE
                if (showBestScoreBeatenPopup) {
                    // Both flags are cleared before the message data is read, so a later resume
                    // does not show the same popup again.
                    showBestScoreBeatenPopup = false
                    PlayerMessageHandler.setHasAwaitingNotifications(applicationContext, false)
                    val messageData = PlayerMessageHandler.getDataFromSharedPreferences(applicationContext)
                    showBestScoreBeatenPopup(messageData)
                }
            }
            // Unlike the check in onCreate, this call consumes an allowance. With the capping
            // built in onCreate (1 time per 7 days), a logged-out user gets at most one automatic
            // prompt in that window.
            if (!FacebookSupportService.isLoggedInToFacebook(application) && facebookPopupCappingEvent.canBeUsedAndIncreaseUsage(applicationContext)) {
                BugsService.log("MainAActivity - FacebookLoginClickedEvent - canBeUsed")
                EventBus.post(FacebookLoginClickedEvent())
            }
        }

        // Reassigned on every resume, which replaces the previous listener.
        facebookLoginButton?.setOnClickListener { v ->
            BugsService.log("MainAActivity - FacebookLoginClickedEvent - userClicked")
            EventBus.post(FacebookLoginClickedEvent())
        }
        checkDueCoins()
    }

    /**
     * Adds BestScoreBeatenPopup as a view-less fragment with the message under "message_data".
     * commitAllowingStateLoss avoids an exception if the state is already saved.
     */
    private fun showBestScoreBeatenPopup(messageData: PlayerMessageHandler.MessageData) {
        val ft = supportFragmentManager.beginTransaction()
        val args = Bundle()
        args.putSerializable("message_data", messageData)
        val bestScoreBeatenPopup = BestScoreBeatenPopup()
        bestScoreBeatenPopup.arguments = args
        BugsService.log("MainAActivity - adding bestScoreBeatenPopup")
        ft.add(bestScoreBeatenPopup, "bestScoreBeatenPopup")
        ft.commitAllowingStateLoss()
    }

    override fun onPause() {
        super.onPause()
        // While unregistered, the bus delivers nothing to this activity, so a login or shop event
        // posted in that time is not handled here.
        EventBus.unregister(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bluebirdBilling = BluebirdBilling.getInstance(application)
        bluebirdBilling.connect()
        setContentView(R.layout.main_layout)
        val ratio = DeviceUtils.getScreenAspectRation(this)
        // Picks the background by aspect ratio. For example, 2340x1080 gives about 2.17, which
        // selects bckg_main_2to1; 1920x1080 gives about 1.78, which selects bckg1920.
        if (ratio > 1.8) {
            (findViewById<View>(R.id.main_layout_bckg_image) as ImageView).setImageResource(R.drawable.bckg_main_2to1)
        } else {
            (findViewById<View>(R.id.main_layout_bckg_image) as ImageView).setImageResource(R.drawable.bckg1920)
        }

        // Destination store for tranferScoresAndCoins, keyed by the same POINTS preference name as
        // the plain store.
        scoreServiceCryptographic = ScoreServiceCryptographicImpl(applicationContext, CommonPreferencesName.POINTS)
        var showInterstitial = false
        val extras = intent.extras
        // Without extras, both showGoogleSignIn and showInterstitial stay false.
        if (extras != null) {
            showGoogleSignIn = extras.getBoolean("google_plus_login", false)
            showInterstitial = extras.getBoolean("showInterstitials", false)
        }
        facebookPopupCappingEvent = CappingEvent.Builder()
                .setEventName("facebook_login_popup")
                .setDuration(7)
                .setTimeUnit(TimeUnit.DAYS)
                .setTimes(1)
                .create()

        // Copy captured as a val so the coroutine below can use it.
        val finalShowInterstitial = showInterstitial
        // Read synchronously so it is set before the IO coroutine checks it.
        showBestScoreBeatenPopup = PlayerMessageHandler.hasAwaitingNotifications(applicationContext)
        baseGamesService = BaseGamesService.Builder(this).build()

        launch(Dispatchers.IO) {
            // the interstitial is skipped when the facebook login popup may be shown instead
            val canShowInterstitial = FacebookSupportService.isLoggedInToFacebook(application) || !facebookPopupCappingEvent.canBeUsed(this@MainAActivity)
            val shouldShowInterstitial = canShowInterstitial && finalShowInterstitial
            // A pending best-score popup also suppresses the interstitial.
            if (!showBestScoreBeatenPopup && shouldShowInterstitial) {
                // Switches from IO back to the activity's own coroutine context to show the loaded
                // ad.
                withContext(this@MainAActivity.coroutineContext) {
                    AdmobInterstitial.showLoaded(this@MainAActivity)
                }
            }

        }

        palyButton = findViewById(R.id.play_button)
        moreAppsButton = findViewById(R.id.more_apps_button)
        multiPlayerButton = findViewById(R.id.multi_player_button)
        achievementPopupContainer = findViewById<View>(R.id.achievement_popup_container)

        // Finds the same view as palyButton; the local is captured by the listener.
        val playButton = findViewById<View>(R.id.play_button)
        BugsService.log("playButton.setOnClickListener")
        playButton.setOnClickListener { v ->
            BugsService.log("MainAActivity - PlayButtonClicked")
            soundUtils.playSound(R.raw.pop_low)
            playButton.setBackgroundResource(R.drawable.orange_button_inversed)
            val intent = Intent(this, CategoriesActivity::class.java)
            // The mode is passed by enum name under "game_mode".
            intent.putExtra("game_mode", GameMode.SINGLE_PLAYER.name)
            startActivity(intent)
            overridePendingTransition(R.anim.enter_anim_slide_left, R.anim.exit_anim_slide_left)
        }

        val multiPlayerButton = findViewById<View>(R.id.multi_player_button)
        BugsService.log("multiPlayerButton.setOnClickListener")
        multiPlayerButton.setOnClickListener { v ->
            BugsService.log("MainAActivity - multiplayerButtonClicked")
            soundUtils.playSound(R.raw.pop_low)
            v.setBackgroundResource(R.drawable.list_elemt_bckg_blue_pressed)
            val intent = Intent(this@MainAActivity, CategoriesActivity::class.java)
            intent.putExtra("game_mode", GameMode.MULTIPLAYER.name)
            startActivity(intent)
            overridePendingTransition(R.anim.enter_anim_slide_left, R.anim.exit_anim_slide_left)
        }

        this.baseGamesService = BaseGamesService.Builder(this).build()
        val sf = supportFragmentManager

        // Nullable cast, so a missing fragment leaves the field null. The settings fragment below
        // uses a non-null cast, so the layout must contain settings_fragment.
        userAvatarFragment = sf.findFragmentById(R.id.user_avatar_fragment) as UserAvatarFragment?

        if (userAvatarFragment != null) {
            BugsService.log("userAvatarFragment.getView().setOnClickListener")
            // The fragment's view can be null if it has not been created yet; then no click
            // handler is attached.
            if (userAvatarFragment!!.view != null) {
                userAvatarFragment!!.view!!.setOnClickListener {
                    BugsService.log("MainAActivity - userAvatarFragmentClicked")
                    EventBus.post(FacebookLoginClickedEvent())
                }
            }
        }
        settingsFragment = sf.findFragmentById(R.id.settings_fragment) as SettingsFragment
        settingsFragment!!.setOnFacebookLogoutListener(this)
        coinsFragment = sf.findFragmentById(R.id.coins_fragment) as CoinsFragment?

        if (coinsFragment != null) {
            BugsService.log("coinsFragment.getView().setOnClickListener")
            coinsFragment!!.view?.setOnClickListener {
                BugsService.log("MainAActivity - coinsFragmentClicked")
                EventBus.post(ShopClickedEvent())
            }
        }


        // Background startup work in a fixed order: achievements, level restore, score transfer,
        // Facebook player refresh, and finally the cache-clear event.
        launch(Dispatchers.IO) {
            if (GPlusSupportUtils.hasSignedInToGPlus(applicationContext)) {
                AchievementManager.getInstance(applicationContext).tryUnlockAchievements(achievementPopupContainer, Utils.singleThreadExecutor)
            }
            // The flag is set even when restoreLevels throws, so the restore is attempted at most
            // once while the preference persists.
            if (!areLevelsRestored()) {
                try {
                    restoreLevels()
                } catch (e: Exception) {
                    e.printStackTrace()
                }


                setLevelsRestored(true)
            }

            // The flag is set inside the transfer only when the encrypted store is available, so
            // an unavailable store means the transfer is retried on the next launch.
            if (!areScoresAndCoinsTransfered()) {
                tranferScoresAndCoins()
            }

            if (FacebookSupportService.isLoggedInToFacebook(applicationContext)) {
                val accessToken = AccessToken.getCurrentAccessToken()
                // A live token triggers a leaderboard update from the saved profile. An expired
                // token marks the user as logged out and asks for login again.
                if (accessToken != null && !accessToken.isExpired) {
                    trieUpdatePlayer()
                    val fbUser = FacebookSupportService.getSavedFacebookProfile(applicationContext)
                    if (fbUser != null) {
                        Log.d("GTS", "updating player facebook user is not null")
                        val player: Player = getLeaderboardsPlayerFromFacebookPlayer(fbUser)
                        leaderboardService.updateLeaderboardPlayer(player, null)
                    }
                } else {
                    FacebookSupportService.saveIsLoggedInToFacebook(this@MainAActivity, false)
                    EventBus.post(FacebookLoginClickedEvent())
                }
            }

            EventBus.post(ClearMp3CacheEvent())
        }


        // Both view-less fragments are added in one transaction. googleSignInFragment must be
        // non-null for achievementsClicked and onActivityResult.
        val ft = supportFragmentManager.beginTransaction()
        googleSignInFragment = GoogleSignInFragment()
        BugsService.log("MainAActivity - adding SignInFragment")
        ft.add(googleSignInFragment!!, "SignInFragment")
        val adsConsentFragment = AdsConsentFragment()
        ft.add(adsConsentFragment, "adsConsentFragment")
        ft.commitAllowingStateLoss()


        facebookLoginButton = findViewById(R.id.facebookLoginButton)
        // Registered with the base activity; FacebookSignInFragmentCallback cancels this animation
        // after a successful login.
        fBLoginButtonAnimationActivityAction = FBLoginButtonAnimationActivityAction(this, facebookLoginButton!!)
        addActivityAction(fBLoginButtonAnimationActivityAction)




        val goldenBall = findViewById<View>(R.id.golden_ball)
        val achievement_button = findViewById<View>(R.id.achievement_button)
        goldenBall.visibility = View.VISIBLE
        achievement_button.visibility = View.VISIBLE
        // The golden ball opens achievements through the sign-in fragment, and achievement_button
        // opens the leaderboard list.
        goldenBall.setOnClickListener { v -> achievementsClicked(goldenBall) }


        achievement_button.setOnClickListener { showLeaderboards() }

    }

    /**
     * Serialized on the activity's monitor; called from the startup IO coroutine.
     */
    @Synchronized
    private fun trieUpdatePlayer() {
        val fbUser = FacebookSupportService.getSavedFacebookProfile(applicationContext)
        if (fbUser != null) {
            Log.d("GTS", "updating player facebook user is not null")
            val player = getLeaderboardsPlayerFromFacebookPlayer(fbUser)
            // Passes 0, so the i > 2 guard in the callee does not stop this update.
            updatePlayerAndRecalculateTotalScore(player, 0)
        }
    }

    private fun showLeaderboards() {
        val intent = Intent(this, LeaderboardsListActivity::class.java)
        // FLAG_ACTIVITY_NEW_TASK is added to the leaderboard intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        overridePendingTransition(R.anim.enter_anim_slide_left, R.anim.exit_anim_slide_left)
    }

    private fun updatePlayerAndRecalculateTotalScore(player: Player, i: Int) {
        if (i > 2) {
            return
        }
        leaderboardService.updateLeaderboardPlayer(player, null)
    }

    /**
     * Called from a plain thread in onResume and from the login callback. Both avatar and coins
     * fragments must be non-null the first time, because the listener is built from them.
     */
    private fun doServerSynchronization() {

        if (serverSynchronizationListener == null) {
            serverSynchronizationListener = ServerSynchronizationListener(
                    WeakReference(this), userAvatarFragment!!, coinsFragment!!)
        }
        serverSynchronizationService.syncPlayerInfoAndFriendsAsync(serverSynchronizationListener!!)

    }


    /**
     * Copies each category's level-0 score from the plain store into the encrypted store, keeping
     * only better scores. It then does the same for five fixed ids.
     */
    private suspend fun tranferScoresAndCoins() {
        withContext(Dispatchers.IO) {
            val fromScoreService = ScoreServiceImpl(
                    applicationContext, CommonPreferencesName.POINTS)
            val available = scoreServiceCryptographic!!.isAvailable()
            val categories = CategoryServiceNew.getAllCategories()
            if (available) {
                for (category in categories) {
                    val score = fromScoreService.getScore(0, category.id)
                    scoreServiceCryptographic!!.submitLevelScoreIfItsBetter(0, category.id, score)
                }

                val ids = intArrayOf(8, 14, 35, 36, 37)
                for (id in ids) {
                    val score = fromScoreService.getScore(0, id)
                    scoreServiceCryptographic!!.submitLevelScoreIfItsBetter(0, id, score)
                }
                // Marked done only inside the available branch; if the store is unavailable,
                // nothing is copied and nothing is recorded.
                setScoresAndCoinsTransfered(true)
            }
        }
    }

    /**
     * Bus handler. The body hops to the main thread before adding fragments, since this event is
     * also posted from IO coroutines.
     */
    @Subscribe
    fun onFacebookLoginClick(facebookLoginClickedEvent: FacebookLoginClickedEvent) = launch(Dispatchers.Main){

        val applicationContext = applicationContext
        // Nothing happens for a user who is already logged in.
        if (!FacebookSupportService.isLoggedInToFacebook(applicationContext)) {
            val facebookLoginPopup = FacebookLoginPopup()

            val mainAActivityWeakRef = WeakReference(this@MainAActivity)
            val button = facebookLoginButton
            val buttonRef: WeakReference<View?> = WeakReference(button)
            // The callback gets weak references to the activity and button plus the application
            // context, so the popup does not keep the activity alive.
            val callback = FacebookSignInFragmentCallback(mainAActivityWeakRef,
                    buttonRef, fBLoginButtonAnimationActivityAction, applicationContext)
            facebookLoginPopup.setSessionCallback(callback)
            val ft = supportFragmentManager.beginTransaction()
            BugsService.log("MainAActivity - adding facebookLoginPopup")
            ft.add(facebookLoginPopup, "facebook_login_popup")
            // commitAllowingStateLoss lets the popup be added even if the activity state was saved
            // before this coroutine ran.
            ft.commitAllowingStateLoss()
        }
    }

    /**
     * Sets each category's level to the largest of 1, its stored level and the level last shown by
     * the progress screen. Example: stored 3 and last shown 5 gives 5; both 0 gives 1.
     */
    private suspend fun restoreLevels() {
        withContext(Dispatchers.IO) {
            val categories = CategoryServiceNew.getAllCategories()
            val applicationContext = applicationContext
            for (category in categories) {
                val sharedPref = applicationContext.getSharedPreferences(
                        "category_progress_fragment_prefs", 0)
                // The key is "last_showed_for_level" followed by the category name, so the name
                // must be non-null.
                val lastShowedForLevel = sharedPref.getInt("last_showed_for_level" + category.name!!, 0)
                val levelToSet = Math.max(1, Math.max(category.level, lastShowedForLevel))
                Log.d("GTS", "lsfl=" + lastShowedForLevel + " cl=" + category.level + " setting " + levelToSet)
                category.level = levelToSet
                CategoryService.saveCategoryLevel(applicationContext, category.id, levelToSet)
            }
        }
    }

    /**
     * Marker events with no state; handlers match on the type alone.
     */
    class FacebookLoginClickedEvent
    class ShopClickedEvent

    /**
     * These four helpers read and write one-time migration flags in the "GTS" preferences.
     */
    private fun areScoresAndCoinsTransfered(): Boolean {
        return getSharedPreferences("GTS", Context.MODE_PRIVATE).getBoolean("are_scores_and_points_transfered_3", false)
    }

    private fun setScoresAndCoinsTransfered(bool: Boolean) {
        getSharedPreferences("GTS", Context.MODE_PRIVATE).edit().putBoolean("are_scores_and_points_transfered_3", bool).apply()
    }

    private fun areLevelsRestored(): Boolean {
        return getSharedPreferences("GTS", Context.MODE_PRIVATE).getBoolean("levels_restored_2", false)
    }

    private fun setLevelsRestored(bool: Boolean) {
        getSharedPreferences("GTS", Context.MODE_PRIVATE).edit().putBoolean("levels_restored_2", bool).apply()
    }


    override fun onDestroy() {
        super.onDestroy()
    }


    /**
     * Plays the click sound and asks the sign-in fragment to connect and show achievements.
     */
    fun achievementsClicked(view: View) {
        BugsService.log("MainAActivity - achievementsClicked")
        soundUtils.playSound(R.raw.pop_low)
        googleSignInFragment!!.connectToGooglePlusAndShow(GoogleSignInFragment.SHOW_ACHIEVEMENTS)
    }

    /**
     * Chooses the shop variant. If a reward is available it calls showFullShop(false, 1);
     * otherwise, if a special offer is running, it calls showFullShop(true, 2); otherwise it uses
     * the default shop. In every case it then flags the coins cloud to shake.
     */
    @Subscribe
    fun shopClicked(shopClickedEvent: ShopClickedEvent) = launch(Dispatchers.Main) {

        BugsService.log("MainAActivity - shopClicked")
        soundUtils.playSound(R.raw.pop_low)
        val rewardService = RewardServiceFactory.getInstance(applicationContext)
        if (rewardService.isRewardAvaiable()) {
            GtsInAppShopService.showFullShop(this@MainAActivity, false, 1)
        } else if (SpecialOfferService.isRunning(this@MainAActivity)) {
            GtsInAppShopService.showFullShop(this@MainAActivity, true, 2)
        } else {
            GtsInAppShopService.showFullShop(this@MainAActivity)
        }

        CoinsFragment.setShakeCloudIfCoinsAdded(applicationContext, true)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards every result to the sign-in fragment, whether or not that fragment started the
        // request.
        googleSignInFragment!!.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Takes the clicked view so it can switch it to the pressed background, which onResume resets
     * for moreAppsButton.
     */
    fun moreApps(view: View) {
        BugsService.log("MainAActivity - moreApps")
        soundUtils.playSound(R.raw.pop_low)
        view.setBackgroundResource(R.drawable.list_elemt_bckg_blue_pressed)
        startActivity(Intent(this, MyAppsActivity::class.java))
        overridePendingTransition(R.anim.enter_anim_slide_left, R.anim.exit_anim_slide_left)
    }

    /**
     * Called from the synchronization listener's callback thread, hence the runOnUiThread hop.
     */
    private fun setPicture() {
        if (userAvatarFragment != null) {
            runOnUiThread { userAvatarFragment!!.updateView() }
        }
    }

    override fun onBackPressed() {
        BugsService.log("MainAActivity - onBackPressed")
        // Sends the task to the background instead of finishing, so the home screen stays in
        // place.
        moveTaskToBack(true)
    }

    override fun onStop() {
        super.onStop()
        baseGamesService.onStop()
        // Launched in GlobalScope, so the disconnect is not tied to the activity's own scope.
        GlobalScope.launch(Dispatchers.Main) {
            if (GPlusSupportUtils.hasSignedInToGPlus(applicationContext)) {
                AchievementManager.getInstance(applicationContext).disconnectGamesClient()
            }
        }


    }


    /**
     * Clears the login flag, zeroes both synchronization timestamps, deletes cached players and
     * logs out of the SDK. It then shows the login button, refreshes the avatar and resets the
     * avatar capping for the Facebook source.
     */
    override fun onFacebookLogout() {
        FacebookSupportService.setIsLoggedInToFacebookAsync(this, false)
        FacebookSupportService.saveLastFriendsSynchronizationTimeAsync(this, 0L)
        FacebookSupportService.saveLastCurrentUserSynchronizationTimeAsync(this, 0L)
        val playerDAO = PlayerDAO(applicationContext)
        playerDAO.deleteAll()
        val loginManager = LoginManager.getInstance()
        loginManager.logOut()
        facebookLoginButton!!.setVisibility(View.VISIBLE)
        if (userAvatarFragment != null) {
            userAvatarFragment!!.updateView()
        }
        UserAvatarCappingEventFactory.getInstance(UserAvatarFragment.SOURCE_FACEBOOK).reset(applicationContext)
    }

    /**
     * Dismisses the dialog only if it exists and is showing; this runs on the UI thread via the
     * sync listener.
     */
    private fun closeFacebookProgDialog() {
        if (facebookSyncProgDialog != null) {
            if (facebookSyncProgDialog!!.isShowing) {
                facebookSyncProgDialog!!.dismiss()
            }
        }
    }

    /**
     * Checks due coins at once if the coins fragment is visible. Otherwise it polls every 50 ms
     * for about one second and then checks anyway. Example: a fragment that becomes visible after
     * 120 ms ends the loop after roughly three delays. Nothing is checked when the fragment is
     * null.
     */
    private fun checkDueCoins() {
        if (coinsFragment != null) {
            if (coinsFragment!!.isVisible) {
                GtsInAppShopService.checkDueCoins(this)
            } else {
                launch(Dispatchers.Main) {
                    val start = System.currentTimeMillis()
                    var tv = 0L
                    while (!coinsFragment!!.isVisible) {
                        if (tv > 1000) {
                            break
                        }
                        delay(50)
                        tv = System.currentTimeMillis() - start
                    }
                    GtsInAppShopService.checkDueCoins(this@MainAActivity)
                }
            }
        }
    }

    /**
     * Opens a share chooser with a plain-text invitation.
     */
    fun testt(view: View) {
        val sendIntent = Intent()
        sendIntent.setAction(Intent.ACTION_SEND)
        sendIntent.setType("text/plain")
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Play with me: http://app.example/play")
        sendIntent.putExtra(Intent.EXTRA_TITLE,"Invite your friends!")
        startActivity(Intent.createChooser(sendIntent, "Invite your friends!"))
    }

    /**
     * A KoinComponent so the synchronization service can be injected into an object that is not an
     * Android component.
     */
    internal class FacebookSignInFragmentCallback(private val mainAActivityWeakReference: WeakReference<MainAActivity>, private val buttonRef: WeakReference<View?>, action: FBLoginButtonAnimationActivityAction,
                                                  context: Context) : FacebookCallback<Any>, KoinComponent {

        private val serverSynchronizationService: ServerSynchronizationService by inject()
        private val fBLoginButtonAnimationActivityActionRef: WeakReference<FBLoginButtonAnimationActivityAction?>
        private val context: Context


        /**
         * Does nothing if the activity is gone. Otherwise it forces a friends sync and starts
         * synchronization, stops the button animation and removes the button from the layout.
         */
        override fun onSuccess(o: Any) {
            val mainAActivity = mainAActivityWeakReference.get()
            if (mainAActivity != null) {
                serverSynchronizationService.setForceFriendsSynchronization(true)
                mainAActivity.doServerSynchronization()

                val fBLoginButtonAnimationActivityAction = fBLoginButtonAnimationActivityActionRef.get()
                if (fBLoginButtonAnimationActivityAction != null) {
                    fBLoginButtonAnimationActivityAction.cancelAnimation()
                }
                val facebookLoggInButton = buttonRef.get()
                facebookLoggInButton?.visibility = View.GONE
            }
        }

        override fun onCancel() {
            onNotLoggedIn()
        }

        /**
         * Shared by cancel and error; it needs no activity, so it still runs after the activity is
         * collected. It clears the login flag, shows the button again if it exists, and posts
         * PlayerScoreAndAvatarChanged.
         */
        private fun onNotLoggedIn() {
            FacebookSupportService.setIsLoggedInToFacebookAsync(context, false)
            if (buttonRef.get() != null) {
                val facebookLoggInButton = buttonRef.get()
                facebookLoggInButton?.visibility = View.VISIBLE
            }
            EventBus.post(PlayerScoreAndAvatarChanged())
        }

        override fun onError(error: FacebookException) {
            onNotLoggedIn()
        }

        init {
            fBLoginButtonAnimationActivityActionRef = WeakReference(action)
            // Keeps the application context rather than the activity passed in.
            this.context = context.applicationContext
        }
    }

    internal class ServerSynchronizationListener(private val mainAActivityWeakReference: WeakReference<MainAActivity>,
                                                 userAvatarFragment: UserAvatarFragment, coinsFragment: CoinsFragment) : ServerSynchronizationService.ServerSynchronizationListener, KoinComponent {
        /**
         * Null when the activity was already collected at construction.
         */
        private var context: Context?
        private val userAvatarFragmentWeakReference: WeakReference<UserAvatarFragment?>
        private val coinsFragmentWeakReference: WeakReference<CoinsFragment?>
        private val leaderboardService: LeaderboardService  by inject()

        override fun onSynchronizationStart() {
            // Shows the logged-in toast only when the shared companion flag is set, and clears the
            // flag so the toast appears once.
            if (wasLoginPopupDisplayed) {
                wasLoginPopupDisplayed = false
                if (mainAActivityWeakReference.get() != null) {
                    val mainAActivity = mainAActivityWeakReference.get()
                    mainAActivity?.runOnUiThread {
                        Toast.makeText(context, context?.resources?.getString(R.string.facebook_logged_in_toast_text), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        override fun onPlayerSynchronizationFinished() {

            var mainAActivity = mainAActivityWeakReference.get()
            Log.d("GTS", "updating player in leaderboards")
            // Falls back to the SDK's current user when no profile was saved.
            var fbUser = FacebookSupportService.getSavedFacebookProfile(context!!)
            if (fbUser == null) {
                fbUser = FacebookSupportService.getCurrentUserInfo()
            }
            if (fbUser != null) {
                Log.d("GTS", "updating player facebook user is not null")

                val player = getLeaderboardsPlayerFromFacebookPlayer(fbUser)
                mainAActivity = mainAActivityWeakReference.get()
                // The picture is refreshed only while the activity is alive; the leaderboard
                // player is updated in both cases.
                if (mainAActivity != null) {
                    mainAActivity.setPicture()
                    updatePlayer(player)
                } else {
                    updatePlayer(player)
                }
            }
            val userAvatarFragment = userAvatarFragmentWeakReference.get()
            if (userAvatarFragment != null) {
                mainAActivity!!.runOnUiThread {
                    userAvatarFragment.updateView()
                }
            }
            val coinsFragment = coinsFragmentWeakReference.get()
            coinsFragment?.updateView(false)
        }

        private fun updatePlayer(player: Player) {
            leaderboardService.updateLeaderboardPlayer(player, null)
        }

        override fun onFacebookFriendsSynchronizationFinished() {
            val mainAActivity = mainAActivityWeakReference.get()
            mainAActivity?.runOnUiThread {
                // Dismisses the progress dialog on the UI thread once friends are synced.
                mainAActivity.closeFacebookProgDialog()
            }
        }

        init {
            // Resolves the application context once from the activity, if it still exists.
            var context: Context?
            if (mainAActivityWeakReference.get() != null) {
                val mainAActivity = mainAActivityWeakReference.get()
                context = mainAActivity!!.applicationContext
            } else {
                context = null
            }
            this.context = context
            this.userAvatarFragmentWeakReference = WeakReference(userAvatarFragment)
            this.coinsFragmentWeakReference = WeakReference(coinsFragment)
        }
    }


    companion object {

        /**
         * Companion field, so its value is shared by every listener and activity instance.
         */
        private var wasLoginPopupDisplayed = false
        /**
         * Copies only id, name and photo URL into a new Player; all other fields keep their
         * defaults.
         */
        private fun getLeaderboardsPlayerFromFacebookPlayer(fbUser: FacebookUser): Player {
            val player = Player()

            player.id = fbUser.id
            player.name = fbUser.name
            player.pictureUrl = fbUser.photoUrl
            return player
        }
    }

}
