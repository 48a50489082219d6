package guess.song.music.pop.quiz.activities.main.facebook;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.veldazo.mobile.tools.commonutils.ThreadUtils;

import java.lang.ref.WeakReference;

import cyrotro.song.music.pop.quiz.R;

/**
 * Replays a small zoom on the button every 5 seconds until cancelled, then hides the button
 * unless a newer thread has been made since.
 */
class FBLoginButtonAnimationThread extends Thread{
	
	// The newest thread; an older one that ends after it was made leaves the button to it.
	private static FBLoginButtonAnimationThread latest;
	private boolean run = true;
	private final Handler handler;
	private final WeakReference<View> buttonRef;
	private final Animation zoomAnim;
	
	FBLoginButtonAnimationThread(Context context, WeakReference<View> buttonRef){
		zoomAnim = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.samll_zoom);
		zoomAnim.setFillAfter(true);
		// The handler binds to the looper of the constructing thread, which is where the posted
		// view work runs.
		handler = new Handler();
		this.buttonRef = buttonRef;
		latest = this;
	}
	
	@Override
	public void run() {
		while (run){
			handler.post(new Runnable(){
				@Override
				public void run() {
					View button = buttonRef.get();
					if (button!=null && button.getVisibility()==View.VISIBLE){
						button.startAnimation(zoomAnim);
					}
				}
			});	
			// The first zoom is posted at once; cancel takes effect only after the current 5 s
			// sleep ends.
			ThreadUtils.sleep(5000);
		}
		handler.post(new Runnable(){
			@Override
			public void run() {
				if (latest==FBLoginButtonAnimationThread.this && buttonRef.get()!=null){
					buttonRef.get().setVisibility(View.INVISIBLE);
				}
			}
		});	
	}
	
	public void cancel(){
		// Clearing fill-after lets the last zoom revert when it ends.
		zoomAnim.setFillAfter(false);
		run = false;
	}
	
}
