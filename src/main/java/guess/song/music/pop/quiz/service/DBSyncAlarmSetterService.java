/*
 * Service that, once created, hands DBSyncAlarmTask to a new background thread and immediately
 * stops itself; it does not support binding.
 */
package guess.song.music.pop.quiz.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DBSyncAlarmSetterService extends Service {
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        final Thread thread = new Thread(new DBSyncAlarmTask(this));
        thread.start();
        // stopSelf does not end the thread, so the task keeps running after the service is
        // destroyed.
        stopSelf();
    }
}
