/*
 * Binds leaderboard scores to list rows, reusing inflated rows through a view holder kept in each
 * row's tag. Each row shows a URL-decoded name, the score, a one-based rank taken from the list
 * position, and a profile picture loaded asynchronously by Ion, or a default icon. The row
 * matching the current user's name and score gets a highlight background, and the first three
 * ranks show a podium container instead of the plain rank text. Holder flags record these changes
 * so a recycled row can be reset when it binds another entry.
 */
package guess.song.music.pop.quiz.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.veldazo.mobile.leaderboards.domain.LeaderboardScore
import com.koushikdutta.ion.Ion
import guess.song.music.pop.quiz.utils.IonTransformation
import java.net.URLDecoder
import cyrotro.song.music.pop.quiz.R

class LeaderboardScoresAdapter : ArrayAdapter<LeaderboardScore> {

    /**
     * Compared with each bound score in getView and dereferenced with !!, so it must be set before
     * any row with a non-null item is bound.
     */
    private var currentUserScore: LeaderboardScore? = null

    constructor(context: Context, resource: Int, objects: List<LeaderboardScore>) : super(context, resource, objects) {}

    fun setCurrentUserScore(currentUserScore: LeaderboardScore?) {
        this.currentUserScore = currentUserScore
    }

    @SuppressLint("SetTextI18n") // numbers don't need to be translated.
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var convertView = convertView
        val holder: ViewHolder
        // Inflation and view lookups happen only for a new row; a recycled row takes its cached
        // holder from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                R.layout.leaderboards_score_row,
                parent, false)

            holder = ViewHolder()
            holder.name = convertView!!.findViewById(R.id
                    .leaderboards_friend_name_text_view) as TextView
            holder.score = convertView.findViewById(R.id.leaderboards_score_text_view) as TextView
            holder.position = convertView.findViewById(R.id.leaderboards_position_text_view) as TextView
            holder.position2 = convertView.findViewById(R.id.leaderboards_position_text_view2) as TextView
            holder.positionPodiumContainer = convertView.findViewById(R.id.leaderboards_position_podium_container)
            holder.image = convertView.findViewById(R.id.image) as ImageView
            holder.container = convertView.findViewById(R.id.score_row)
            // The row container is made disabled and non-clickable.
            holder.container!!.isEnabled = false
            holder.container!!.isClickable = false
            holder.currentUserBckg = convertView.findViewById(R.id.leaderboards_scores_row_current_user_backg)

            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        val score = getItem(position)

        val ion = Ion.getDefault(context)

        // Reconfigures logging on the shared default Ion instance on every bind.
        ion.configure().setLogging("MyLogs", Log.DEBUG)

        if (score != null) {
            val pictureUrl: String
            // A null picture URL becomes an empty string; otherwise the value is percent-decoded
            // as UTF-8.
            pictureUrl = score.pictureUrl?.let { URLDecoder.decode(it, "UTF-8") } ?: ""
            var name = URLDecoder.decode(score.name, "UTF-8")
            // URLDecoder already turns a literal + into a space, so this catches pluses that came
            // from %2B: "Ann%2BBo" decodes to "Ann+Bo" and is shown as "Ann Bo".
            name = name.replace("+", " ")

            holder.name!!.text = name
            holder.score!!.text = score.score.toString()

            // Tests the raw, undecoded value, so a picture loads only when it is non-null and
            // non-empty.
            if (score.pictureUrl != null && "" != score.pictureUrl) {

                Ion.with(holder.image!!)
                        .placeholder(R.drawable.user_circle_small)
                        .error(R.drawable.user_circle_small)
                        .transform(IonTransformation(context.resources.getDimensionPixelSize(R.dimen
                                .leaderboard_score_row_image_dimen),
                                context.resources.displayMetrics.density
                        ))
                        .load(pictureUrl.replace("&migration_overrides={october_2012:true}", ""))
                        .setCallback { e, _ ->
                            if (e != null) {
                                // Load failures are only logged; the error drawable set above is
                                // shown.
                                Log.e("GTS", "Error while loading image: " + pictureUrl, e)
                            }

                        }
            } else {
                holder.image!!.setImageResource(R.drawable.user_circle_small)
            }

            // Rank is one-based: position 0 shows "1".
            holder.position!!.text = (position + 1).toString()

            // Compares the raw name and score, so any entry with the same name and score is also
            // highlighted; the flag lets a reused row hide the highlight again.
            if (score.name == currentUserScore!!.name && score.score == currentUserScore!!.score) {
                holder.wasColorChanged = true
                holder.currentUserBckg!!.visibility = View.VISIBLE
            } else if (holder.wasColorChanged) {
                holder.wasColorChanged = false
                holder.currentUserBckg!!.visibility = View.GONE
            }

            // Positions 0 to 2, ranks 1 to 3, show the rank in the podium's own text view.
            if (position < 3) {
                holder.positionPodiumContainer!!.visibility = View.VISIBLE
                holder.position!!.visibility = View.GONE
                holder.position2!!.text = (position + 1).toString()
                holder.wasTextColorChanged = true
            } else if (holder.wasTextColorChanged) {
                holder.positionPodiumContainer!!.visibility = View.GONE
                holder.position!!.visibility = View.VISIBLE
                holder.wasTextColorChanged = true
            }

        }
        // For a null item, the row is returned without rebinding, keeping whatever it last showed.
        return convertView
    }

    override fun notifyDataSetChanged() {
        super.notifyDataSetChanged()
    }


    /**
     * One holder per inflated row, caching its view lookups together with the two reset flags.
     */
    class ViewHolder {
        var name: TextView? = null
            get() = field
        var score: TextView? = null
            get() = field
        var image: ImageView? = null
            get() = field
        var container: View? = null
            get() = field
        var position: TextView? = null
            get() = field
        var position2: TextView? = null
            get() = field
        var positionPodiumContainer: View? = null
            get() = field
        var wasColorChanged: Boolean = false
            get() = field
        var currentUserBckg: View? = null
            get() = field
        var wasTextColorChanged: Boolean = false
            get() = field
    }


}
