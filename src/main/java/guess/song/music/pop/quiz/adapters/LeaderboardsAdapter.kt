/*
 * Shows each LeaderboardInfo as a list row and reuses inflated rows through a ViewHolder kept in
 * the row's tag. Tapping a row switches it to its pressed background and icon, plays a sound, and
 * opens LeaderboardsActivity with that leaderboard's id and name. The pressed look stays until the
 * recycled row is bound again, and that bind restores the default look.
 */
package guess.song.music.pop.quiz.adapters

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.veldazo.mobile.tools.sound.SoundUtils
import com.garbevik.server.leaderboard.model.LeaderboardInfo
import com.bravadex.caffeine.ViewUtils

import guess.song.music.pop.quiz.activities.LeaderboardsActivity

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

import cyrotro.song.music.pop.quiz.R

class LeaderboardsAdapter(
    private val activity: Activity, resource: Int,
    private val leaderboard: List<LeaderboardInfo>
) : ArrayAdapter<LeaderboardInfo>(activity.applicationContext, resource, leaderboard), KoinComponent {

    /**
     * Resolved lazily from Koin, so a SoundUtils definition must be in the started Koin context
     * before the first row is tapped.
     */
    private val soundUtils: SoundUtils by inject()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var viewHolder: ViewHolder

        // ADD HOLDER TO THE ROW
        var row = convertView
        // A null convertView means there is no recycled row, so one is inflated with attachToRoot
        // false and the list adds it. Its views are looked up once and kept in the tag so later
        // binds skip findViewById.
        if (row == null) {
            val inflater = LayoutInflater.from(activity)
            row = inflater.inflate(R.layout.leaderboard_row, parent, false)
            viewHolder = ViewHolder()
            viewHolder.name = row!!.findViewById(R.id.title) as TextView
            viewHolder.nameContainer = ViewUtils.findViewById(row, R.id.name_container)
            viewHolder.image = row.findViewById(R.id.image) as ImageView
            viewHolder.row = row.findViewById(R.id.container)
            row.setTag(viewHolder)
        } else {
            viewHolder = row.getTag() as ViewHolder
        }

        val leaderboardInfo = leaderboard[position]

        if (leaderboardInfo != null) {
            viewHolder.name!!.text = leaderboardInfo.name
            // The listener is replaced on every bind, so a recycled row always opens the
            // leaderboard now at its position, not the one it showed before.
            viewHolder.row!!.setOnClickListener {
                viewHolder.nameContainer!!.setBackgroundResource(R.drawable.list_elemt_bckg_blue_pressed)
                viewHolder.image!!.setImageResource(R.drawable.leaderboards_icon_pressed)
                viewHolder.wasClicked = true
                soundUtils.playSound(R.raw.pop_low)
                val leaderboardIntent = Intent(activity, LeaderboardsActivity::class.java)
                leaderboardIntent.putExtra("leaderboard", leaderboardInfo.id)
                leaderboardIntent.putExtra("leaderboardName", leaderboardInfo.name)
                leaderboardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(leaderboardIntent)
                activity.overridePendingTransition(R.anim.enter_anim_slide_left, R.anim.exit_anim_slide_left)
            }
        }

        //----< PUT DEFAULT ROW IF NEEDED
        if (viewHolder.wasClicked == true) {
            // The reset runs on the next bind of a clicked holder, for example when the list
            // redraws after returning from the leaderboard. Clearing wasClicked makes it run only
            // once.
            viewHolder.nameContainer!!.setBackgroundResource(R.drawable.list_elemt_bckg_blue)
            viewHolder.image!!.setImageResource(R.drawable.leaderboards_icon)
            viewHolder.wasClicked = false
        }

        return row
    }

    /**
     * The view fields are nullable and are filled only when a row is inflated. wasClicked records
     * that the row is showing its pressed look.
     */
    class ViewHolder {
        var image: ImageView? = null
        var name: TextView? = null
        var nameContainer: View? = null
        var row: View? = null
        var wasClicked: Boolean = false
    }
}
