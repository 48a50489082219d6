/*
 * Shows a disclaimer dialog on each click; when the user presses its positive button, the dialog
 * is dismissed and control passes to the wrapped listener.
 */
package guess.song.music.pop.quiz.activities.main;

import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.veldazo.mobile.tools.crash.BugsService;

import guess.song.music.pop.quiz.dialogs.GTSAlertDialog;

/**
 * 
 * Common info listener for main activity layouts
 * 
 */
public class InfoOnClickListener implements View.OnClickListener{
	
	private final FragmentManager fm;
	/**
	 * Wrapped listener to run after the dialog closes; it is always called with a null View, so it
	 * must not depend on its argument.
	 */
	private final View.OnClickListener l; 
	
	
	
	
	public InfoOnClickListener(FragmentManager fm, View.OnClickListener l) {
		this.fm = fm;
		this.l = l;
	}




	@Override
	public void onClick(View v) {
		GTSAlertDialog dialog = new GTSAlertDialog();
		dialog.setMessage("Hereby the authors of this application announce that they do respect the rights of composers and songwriters used in their application. They have exercised the highest diligence to receive the approval of  competent organizations representing their rights. In case someone's copyright were infringed, do not hesitate to contact us.");
		dialog.setTitle("Disclaimer");
		dialog.setPositiveButton(new GTSAlertDialog.GTSAlertDialogButtonListener(){
			@Override
			public void onClick(GTSAlertDialog paramGTSAlertDialog, View paramView) {
				paramGTSAlertDialog.dismiss();
				l.onClick(null);	
			}
		});
		
		FragmentTransaction ft = fm.beginTransaction();
		BugsService.INSTANCE.log("InfoOnClickListener - adding test_dialog");
		ft.add(dialog, "test_dialog");
		// commitAllowingStateLoss lets the dialog be added even after the host's state was saved,
		// where a plain commit would throw.
		ft.commitAllowingStateLoss();
		
	}
	
}
