package guess.song.music.pop.quiz.activities

import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

object ResultActivityUtil {

    /**
     * Callback of a message sent to a friend whose score was beaten: the outcome is only logged.
     */
    class SendMessageCallback : Callback {
        override fun onFailure(call: Call, e: IOException) {
            Log.e("GTS", "message to player not sent: " + call.request().url(), e)
        }

        override fun onResponse(call: Call, response: Response) {
            Log.d("GTS", "message to player sent: " + response.code())
        }
    }
}
