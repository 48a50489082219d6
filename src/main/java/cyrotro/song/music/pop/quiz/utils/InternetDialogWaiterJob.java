/*
 * Holds a worker thread while the device is offline and shows a "Check internet connection" alert
 * on the UI thread. The inherited doJob loop calls shouldWait and then doOnWait. Each doOnWait
 * sleeps half a second, so connectivity is rechecked about twice a second until it returns.
 */
package cyrotro.song.music.pop.quiz.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import guess.song.music.pop.quiz.activities.AbstractRoundActivity;
import guess.song.music.pop.quiz.utils.ConnectionUtils;
import cyrotro.song.music.pop.quiz.viewutils.AbstractWaiterJob;

public class InternetDialogWaiterJob extends AbstractWaiterJob {

	private final String alertTitle = "";
	private final String alertMessage = "Check internet connection";
	private final String alertButtonText = "OK";
	private final Activity activity;
	private final AlertDialog alertDialog;

	public InternetDialogWaiterJob(Activity activity) {
		this.activity = activity;
		// The dialog is built once and reused, so repeated waits show the same instance instead of
		// stacking new ones.
		alertDialog = new AlertDialog.Builder(activity).create();
		alertDialog.setTitle(alertTitle);
		alertDialog.setMessage(alertMessage);
		alertDialog.setButton(alertButtonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	}

	@Override
	public boolean shouldWait() {
		return ConnectionUtils.isOffline(activity.getApplicationContext());
	}


	@Override
	public void doOnWait() {
		Utils.sleep(500);
		// Starts as true, so other activities, or a round activity whose check throws, still get
		// the alert.
		boolean isInFront = true;
		try {
			if(activity instanceof AbstractRoundActivity) {
				AbstractRoundActivity abstractRoundActivity = (AbstractRoundActivity) activity;
				isInFront = abstractRoundActivity.isInFront();
			}
		} catch( Exception e) {
			Log.e("GuessSong", "InternetDialogWaiterJob", e);
		}
		if(isInFront && !alertDialog.isShowing()) {
			// The dialog is shown on the UI thread because doOnWait runs on the waiting worker
			// thread.
			activity.runOnUiThread(new Runnable() {
				public void run() {						
					alertDialog.show();
				}
			});
		}
	}

}
