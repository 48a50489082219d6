/*
 * Starts a database sync on each broadcast, but only when the local hour is 1 through 9 and
 * DBSyncManager.canSync(2, context) agrees.
 */
package guess.song.music.pop.quiz.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import guess.song.music.pop.quiz.service.DBSyncManager;

import java.util.Calendar;

public class DBSyncTaskReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // At 09:59 the hour is 9 and passes; at 10:00 it is 10 and fails, as does any time from
        // midnight to 00:59.
        if (hour >= 1 && hour < 10 && DBSyncManager.canSync(2, context)) {
            DBSyncManager.getInstance(context).runSync();
        }
    }
}
