/*
 * Runs a half-second decelerating animation on the ad view when an ad arrives; every other ad
 * callback does nothing.
 */
package cyrotro.song.music.pop.quiz.utils;

import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

public class FlipAdListener implements AdListener {

	private View adView;

	private String TAG = "FlipAdListener";
	
	public FlipAdListener(View adView) {
		this.adView = adView;
	}

	@Override
	public void onDismissScreen(Ad ad) {
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode err) {
	}

	@Override
	public void onLeaveApplication(Ad ad) {
	}

	/**
	 * Called when an Ad is received successfully.
	 */
	public void onReceiveAd(Ad ad) {
		try {
			Flip3dAnimation flipAnimator = new Flip3dAnimation(90, 0, 0, 0);
			flipAnimator.setDuration(500);
			// Keeps the animation's final state once it ends, so the view does not snap back to
			// its starting pose.
			flipAnimator.setFillAfter(true);
			flipAnimator.setInterpolator(new DecelerateInterpolator());
			adView.startAnimation(flipAnimator);
		} catch (Exception e) {
			// Failures while building or starting the animation are only logged, so they never
			// reach the ad library's caller.
			Log.e(TAG, "Error in animatin ad after receive.", e);
		}
	}

	/**
	 * Called before the resulting view is presented.
	 */
	public void onPresentScreen(Ad ad) {
	}
}
