/*
 * Plays a short sound on each click, then shows a new rating dialog through the given fragment
 * manager.
 */
package guess.song.music.pop.quiz.activities.main;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.veldazo.mobile.tools.sound.SoundUtils;
import com.veldazo.mobile.tools.sound.SoundUtilsFactory;

import guess.song.music.pop.quiz.dialogs.RateDialog;

import cyrotro.song.music.pop.quiz.R;

/**
 * 
 * Common rate listener for main activity layouts
 * 
 */
public class RateOnClickListener implements View.OnClickListener{
	
	private final FragmentManager fm;
	private final SoundUtils	  soundUtils;
	
	
	public RateOnClickListener(FragmentManager fm, Context c) {
		this.fm = fm;
		// The sound helper is fetched from the factory once here, not again on each click.
		this.soundUtils = SoundUtilsFactory.INSTANCE.getInstance(c);
	}




	@Override
	public void onClick(View v) {
		soundUtils.playSound(R.raw.pop_low);
		RateDialog dialog = new RateDialog();
		dialog.show(fm, "rate_dialog");
	}
	
	
}
