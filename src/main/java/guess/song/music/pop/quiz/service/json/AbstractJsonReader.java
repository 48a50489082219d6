/*
 * Turns a JSON array string into a list of models, leaving element conversion to subclasses
 * through readMessagesArray; on any failure it returns an empty list instead of throwing.
 */
package guess.song.music.pop.quiz.service.json;

import android.util.Log;

import guess.song.music.pop.quiz.service.bugs.BugsService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class AbstractJsonReader<T> {

    public List<T> readJsonStream(String jsonString) {
        List<T> models;
        try {
            JSONArray jo = new JSONArray(jsonString);
            models = readMessagesArray(jo);
        } catch (Exception e) {
            Log.e("GTS", "Error while parsing json", e);
            // Only failures with no message, or whose message has the String-to-JSONArray text and
            // no "<?xml", are reported; every other failure is only logged.
            boolean ignore = false;
            if (e.getMessage() == null) {
                // exceptions without a message are always reported
            } else if (e.getMessage().contains("<?xml")) {
                ignore = true;
            } else if (!e.getMessage().contains("Value of type java.lang.String cannot be converted to JSONArray")) {
                ignore = true;
            }
            if (!ignore) {
                BugsService.instance.sendException(e);
            }
            // Callers get a new empty list rather than null on failure.
            models = new ArrayList<T>();
        }
        return models;
    }

    protected abstract List<T> readMessagesArray(JSONArray jArray) throws JSONException;

}
