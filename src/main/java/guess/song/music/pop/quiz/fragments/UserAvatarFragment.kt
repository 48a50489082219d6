/*
 * Shows the player's avatar and group score, refreshing both on every resume and on each
 * PlayerScoreAndAvatarChanged event received while the fragment is started. The avatar source is
 * Facebook when logged in there, otherwise Google, otherwise a placeholder drawable. For a
 * signed-in source, a capping check decides between downloading a fresh picture and reusing the
 * merged image cached on disk, whose path is kept in shared preferences per source. A downloaded
 * picture is merged with a cloud bitmap, shown, saved to disk, and a separate circle variant is
 * saved as well.
 */
package guess.song.music.pop.quiz.fragments

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.veldazo.mobile.support.google.base.BaseGamesService
import com.veldazo.mobile.support.google.common.GPlusSupportUtils
import com.veldazo.mobile.tools.event.bus.EventBus
import com.veldazo.mobile.tools.score.ScoreService
import com.garbevik.facebook.support.android.FacebookSupportService
import com.squareup.otto.Subscribe

import guess.song.music.pop.quiz.events.PlayerScoreAndAvatarChanged
import guess.song.music.pop.quiz.utils.BitmapUtils

import java.io.IOException
import java.net.URL

import org.koin.android.ext.android.inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import cyrotro.song.music.pop.quiz.R

/**
 * Prefixed with the source name when used, giving for example "google_user_avatar_cloud.png".
 */
private const val USER_AVATAR_CLOUD_FILE_NAME = "_user_avatar_cloud.png"
/**
 * saveFileLocation and getFileLocation append "_" and the source name, so each source has its own
 * key, such as "user_cloud_avatar_location_facebook".
 */
private const val PREF_USER_CLOUD_AVATAR_LOCATION = "user_cloud_avatar_location"
private const val PREFS_NAME: String = "UserAvatarFragment_prefs"

class UserAvatarFragment : Fragment() {
    /**
     * Looked up on every access from the current view, so this is null before the view exists or
     * after it is destroyed.
     */
    private val userAvatar: ImageView? get() = view?.findViewById<ImageView?>(R.id.user_avatar)
    private val userPoints: TextView? get() = view?.findViewById<TextView?>(R.id.user_score)

    companion object {
        // These names select the loader and also prefix the cached file name and the preference
        // key.
        val SOURCE_GOOGLE: String = "google"
        val SOURCE_FACEBOOK: String = "facebook"
    }

    /**
     * Resolved lazily through Koin using the "pointsScoreService" qualifier.
     */
    private val scoreService: ScoreService by inject("pointsScoreService")

    override fun onStart() {
        super.onStart()
        // Registering here and unregistering in onStop means bus events reach this fragment only
        // between start and stop.
        EventBus.register(this)
    }

    override fun onStop() {
        EventBus.unregister(this)
        super.onStop()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.user_avatar_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUserAvatarViewImage()
    }

    /**
     * Runs in GlobalScope, so it is not cancelled with the fragment; the context check exits early
     * if the fragment is detached by the time it runs. Facebook wins when both sign-ins are
     * present.
     */
    private fun setUserAvatarViewImage(): Job = GlobalScope.launch(Dispatchers.Main) {
        context ?: return@launch
        if (FacebookSupportService.isLoggedInToFacebook(requireContext())) {
            setAvatarFromSource(SOURCE_FACEBOOK)
        } else if (GPlusSupportUtils.hasSignedInToGPlus(requireContext())) {
            setAvatarFromSource(SOURCE_GOOGLE)
        } else {
            userAvatar?.setImageResource(R.drawable.user_cloud_2)
        }
    }

    /**
     * The download runs on a plain background thread; if no profile is saved, nothing happens and
     * the current image stays.
     */
    private fun loadAvatarFromFacebook() {
        val savedFacebookProfile = FacebookSupportService.getSavedFacebookProfile(context!!)
        if (savedFacebookProfile != null) {
            Thread(Runnable {
                try {
                    val url: URL = URL(savedFacebookProfile.photoUrl)
                    val mIcon: Bitmap? =
                            url.openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
                    // A null decode result is ignored by mergeBitmapsAndSetToView.
                    mergeBitmapsAndSetToView(mIcon, userAvatar, SOURCE_FACEBOOK)
                } catch (e: IOException) {
                    Log.e("GTS", e.message, e)
                }
            }).start()
        }
    }

    private fun setAvatarFromSource(sourceName: String) {
        val fileLocation = getFileLocation(sourceName)
        val context: Context = context ?: return
        // When this check returns true the picture is fetched from the network; otherwise the
        // cached file is tried first.
        if (UserAvatarCappingEventFactory.getInstance(sourceName).canBeUsedAndIncreaseUsage(context = context)) {
            try {
                if (sourceName == SOURCE_GOOGLE) loadUserImageFromGoogleAndSetToView()
                else loadAvatarFromFacebook()
            } catch (e: Exception) {
                Log.e("GTS", e.message, e)
            }
        } else {
            // Falls back to the network inside when no cached file can be loaded.
            loadUserImageFromDiskAndSetToView(fileLocation, sourceName)
        }
    }

    override fun onResume() {
        super.onResume()
        updateView()
    }

    /**
     * Reads the score for group "0" and posts it to the UI thread; nothing is shown when the
     * activity is null or finishing.
     */
    private fun updateScore() {
        val activity: Activity? = activity
        if (activity != null) {
            try {
                if (!activity.isFinishing) {
                    activity.runOnUiThread {
                        userPoints!!.text = scoreService.getGroupScore("0").toString()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    //cache user pic
    private fun loadUserImageFromDiskAndSetToView(fileLocation: String, sourceName: String) {
        // fileLocation is an empty string when no path was saved for this source.
        val mergedDrawable = BitmapUtils.loadImageFromStorage(fileLocation, "$sourceName$USER_AVATAR_CLOUD_FILE_NAME")
        if (mergedDrawable != null) {
            val activity: Activity? = activity
            if (activity != null) {
                if (!activity.isFinishing) {
                    activity.runOnUiThread { userAvatar!!.setImageBitmap(mergedDrawable) }
                }
            }
        } else {
            // With no cached image, the picture is downloaded even though the capping check said
            // not to, so the first run still gets an avatar.
            try {
                if (sourceName == SOURCE_GOOGLE) loadUserImageFromGoogleAndSetToView()
                else loadAvatarFromFacebook()
            } catch (e: Exception) {
                Log.e("GTS", e.message, e)
            }
        }
    }

    private fun loadUserImageFromGoogleAndSetToView() {
        val activity = activity
        try {
            val baseGamesService = BaseGamesService.Builder(activity).build()
            // The callback's drawable is cast to BitmapDrawable; any other drawable type raises an
            // exception that is logged and skipped.
            baseGamesService.getPlayerHiResImage { _, drawable ->
                if (drawable != null) {
                    try {
                        val bitmap: Bitmap? = (drawable as BitmapDrawable).bitmap
                        if(bitmap!=null) mergeBitmapsAndSetToView(bitmap, userAvatar, SOURCE_GOOGLE)
                    } catch (e: Exception) {
                        Log.e("GTS", e.message, e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("GTS", e.message, e)
        }
    }

    private fun mergeBitmapsAndSetToView(userAvatarBitmap: Bitmap?, view: ImageView?, sourceName: String) {
        // Called from background threads and callbacks, so the fragment may already be detached;
        // resources and context below need it attached.
        if (userAvatarBitmap == null || !isAdded) return
        try {
            val result = BitmapUtils.mergeUserAvatarWithCloudBitmaps(
                    BitmapFactory.decodeResource(resources, R.drawable.user_cloud),
                    userAvatarBitmap
            )
            if (result != null) {
                try {
                    val activity: Activity? = activity
                    // The image is only set while the fragment is visible, but saving to disk
                    // below still happens.
                    if (isVisible) {
                        activity!!.runOnUiThread { view!!.setImageBitmap(result) }
                    }
                } catch (e: Exception) {
                    Log.e("GTS", e.message, e)
                }

                // Storing the path lets later capped loads reuse this merged image instead of
                // downloading.
                val fileLocation =  BitmapUtils.saveUserAvatarToDisk(context!!, result, "$sourceName$USER_AVATAR_CLOUD_FILE_NAME")
                saveFileLocation(fileLocation, sourceName)

                //CIRCLE
                val circleBitmap = BitmapFactory.decodeResource(resources, R.drawable.user_circle)
                // The circle variant is saved to disk but not displayed by this fragment.
                val result2 = BitmapUtils.mergeUserAvatarWithCircleBitmaps(
                        circleBitmap,
                        userAvatarBitmap
                )
                BitmapUtils.saveUserAvatarCircleToDisk(context, result2)
                //RECYCLE
                userAvatarBitmap.recycle()
                result2.recycle()
                circleBitmap.recycle()
            }
        } catch (e: Exception) {
            Log.e("GTS", "onImageUriLoaded", e)
        }
    }

    private fun saveFileLocation(fileLocation: String, sourceName: String) {
        // Uses the application context so the same preferences file is shared across fragment
        // instances; apply writes asynchronously.
        val prefs = context!!.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putString(PREF_USER_CLOUD_AVATAR_LOCATION + "_" + sourceName, fileLocation).apply()
    }

    private fun getFileLocation(sourceName: String): String {
        val prefs = context!!.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(PREF_USER_CLOUD_AVATAR_LOCATION + "_" + sourceName, "")!!
    }

    /**
     * Otto delivers this only while registered between onStart and onStop.
     */
    @Subscribe
    fun onPlayerScoreAndAvatarChanged(playerScoreAndAvatarChanged: PlayerScoreAndAvatarChanged) {
        updateView()
    }

    /**
     * Each call starts another avatar load coroutine, so rapid events can run several loads
     * concurrently.
     */
    fun updateView() {
        updateScore()
        setUserAvatarViewImage()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
