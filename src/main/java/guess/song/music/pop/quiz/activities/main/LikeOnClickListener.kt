/*
 * Opens a social profile page when its view is clicked, after playing a short sound and logging an
 * analytics event. It first tries an app-scheme URI and falls back to a web URL when that launch
 * fails.
 */
package guess.song.music.pop.quiz.activities.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import com.veldazo.mobile.tools.google.analytics.AnalyticsUtils
import com.veldazo.mobile.tools.sound.SoundUtils
import com.veldazo.mobile.tools.sound.SoundUtilsFactory
import cyrotro.song.music.pop.quiz.R

class LikeOnClickListener(private val context: Context) : View.OnClickListener {

    private val soundUtils: SoundUtils

    init {
        // Fetched once per listener from the factory, for the context given at construction.
        soundUtils = SoundUtilsFactory.getInstance(context)
    }

    private val openFacebookIntent: Intent
        get() {

            try {
                return Intent(
                        Intent.ACTION_VIEW, Uri.parse("fb://profile/100000000000001?_rdr"))
            } catch (e: Exception) {
                return Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://www.facebook.com/ExampleFanPage"))
            }


        }

    override fun onClick(view: View) {
        soundUtils.playSound(R.raw.pop_low)
        AnalyticsUtils.fireEvent(context, "Settings", "Facebook", "Click", null)
        // If startActivity throws, for example ActivityNotFoundException when no installed app
        // handles the scheme, the web page is opened instead; an exception from that second launch
        // propagates out of onClick.
        try {

            val openFacebookIntent = openFacebookIntent
            context.startActivity(openFacebookIntent)
        } catch (e: Exception) {
            val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://www.facebook.com/ExampleFanPage"))
            context.startActivity(intent)
        }

    }
}
