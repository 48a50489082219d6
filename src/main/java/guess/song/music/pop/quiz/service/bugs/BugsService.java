/*
 * Singleton that sends each exception and log message to both Firebase Crash and Crashlytics;
 * sendEvent records an event name only as a log line.
 */
package guess.song.music.pop.quiz.service.bugs;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.crash.FirebaseCrash;

public class BugsService {
    public final static BugsService instance = new BugsService();

    private BugsService() {
    }

    public void sendException(Exception e) {
        FirebaseCrash.report(e);
        Crashlytics.logException(e);
    }

    public void log(String message) {
        FirebaseCrash.log(message);
        Crashlytics.log(message);
    }

    public void sendEvent(String name) {
        instance.log(name);
    }
}
