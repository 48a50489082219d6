/*
 * Shows how far the current song has played. onStartSong resets the bar on the UI thread and
 * starts a polling thread that posts the play position to the bar every 300 ms. onStopSong ends
 * polling and sets the final value, showing the bar full when the stop falls within 200 of its
 * maximum.
 */
package guess.song.music.pop.quiz.activities.round;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.veldazo.mobile.tools.commonutils.ThreadUtils;

import guess.song.music.pop.quiz.model.Song;
import guess.song.music.pop.quiz.model.SongListener;

import cyrotro.song.music.pop.quiz.R;

public class ProgressBarFragment extends Fragment implements SongListener {

	private ProgressBar progressBar;
	private ImageView rightImage;
	/**
	 * Read by the polling thread, hence volatile; each drawing start takes a new generation, so an
	 * older loop exits once a newer song begins.
	 */
	private volatile boolean isPlaying;
	private volatile int drawGeneration;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate now the right layout
		View v = inflater.inflate(R.layout.progressbar_fragment, container, false);
		progressBar = (ProgressBar) v.findViewById(R.id.sec_progress_bar);
		rightImage = (ImageView) v.findViewById(R.id.sec_right);
		return v;
	}

	@Override
	public void onStartSong(final Song song) {
		if (isVisible()) {
			Runnable resetRunnable = new Runnable() {

				@Override
				public void run() {

					// The bar's range is the song duration, which both near-end checks compare
					// against.
					progressBar.setMax(song.getDuration());
					progressBar.setProgress(0);
					isPlaying = true;
					startDrawingProgress(song);
					rightImage.setImageResource(R.drawable.prog_bar_right);
				}
			};
			getActivity().runOnUiThread(resetRunnable);
		}
	}

	private void startDrawingProgress(final Song song) {
		Runnable draw = new Runnable() {

			@Override
			public void run() {
				// Snaps to full when less than 200 remains: with max 30000 and position 29850 the
				// gap is 150, so the bar fills completely.
				if (progressBar.getMax() - song.getCurrentPosition() < 200) {
					progressBar.setProgress(progressBar.getMax());
				} else {
					progressBar.setProgress(song.getCurrentPosition());
				}

			}
		};

		// Polls every 300 ms and posts the update to the bar's UI thread. It stops once isPlaying
		// is false, the fragment is hidden or a newer song has started drawing.
		final int generation = ++drawGeneration;
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (isPlaying && isVisible() && generation == drawGeneration) {
					ThreadUtils.sleep(300);
					progressBar.post(draw);
				}

			}
		}).start();

	}

	@Override
	public void onPreStartSong(Song song) {

	}

	@Override
	public void onStopSong(Song song) {
		isPlaying = false;
		// Only a stop near the end swaps in the filled right-hand image; an earlier stop leaves
		// the bar at the position reached.
		if (progressBar.getMax() - song.getCurrentPosition() < 200) {
			progressBar.setProgress(progressBar.getMax());
			rightImage.setImageResource(R.drawable.prog_bar_right_filled);
		} else {
			progressBar.setProgress(song.getCurrentPosition());
		}
	}



	@Override
	public void onSongLoaded() {

	}

	@Override
	public void onLoadingSong() {

	}

	@Override
	public void onFailedSong(Exception e) {

	}

}
