/*
 * Runs a waiter on a new background thread, then runs the after-wait job on a one-thread pool,
 * allowing it secondsToWait seconds. If it takes longer, the activity is closed and the main
 * screen is started with a timeout error. Interruption and job failures are only logged.
 */
package cyrotro.song.music.pop.quiz.viewutils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import guess.song.music.pop.quiz.activities.MainAActivity;
import cyrotro.song.music.pop.quiz.exceptions.GuessSongError;

public class WaitAndDoUtil implements Runnable {

	private String TAG = "GuessSong";
	
	private final Activity activity;
	private final WaiterJob waiter;
	private final AfterWaitJob afterWaitJob;
	private final int secondsToWait;

	public WaitAndDoUtil(Activity activity, WaiterJob waiter, AfterWaitJob afterWaitJob, int secondsToWait) {
		this.activity = activity;
		this.waiter = waiter;
		this.afterWaitJob = afterWaitJob;
		this.secondsToWait = secondsToWait;
	}
	
	public void run() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Blocks this background thread until the waiter's loop ends, and the after-wait
				// job starts only after that.
				waiter.doJob();
				
				ExecutorService pool = Executors.newFixedThreadPool(1);
				Future<Void> submit = pool.submit(afterWaitJob);
				try {
					// The timeout counts only the after-wait job, not the time spent waiting. It
					// is in seconds, so 10 allows ten seconds.
					submit.get(secondsToWait, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Log.e(TAG, "InterruptedException", e);
					
				} catch (ExecutionException e) {
					Log.e(TAG, "ExecutionException", e);
					
				} catch (TimeoutException e) {
					// On timeout the current activity is finished and MainAActivity is started
					// with GuessSongError.TIMEOUT under the "error" key.
					activity.finish();
					Intent intent = new Intent(activity, MainAActivity.class);
					intent.putExtra("error", GuessSongError.TIMEOUT);
					activity.startActivity(intent);
				} 
				
				// Runs on every path and interrupts a job that is still running, such as one that
				// timed out.
				pool.shutdownNow();

				
			}
		}).start();
	}
}
