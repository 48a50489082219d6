/*
 * Reschedules the sync alarm through DBSyncManager whenever its broadcast arrives, passing the
 * application context rather than the receiver's own.
 */
package guess.song.music.pop.quiz.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import guess.song.music.pop.quiz.service.DBSyncManager;

public class DBSyncTaskSetterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DBSyncManager.scheduleAlarm(context.getApplicationContext());
    }
}
