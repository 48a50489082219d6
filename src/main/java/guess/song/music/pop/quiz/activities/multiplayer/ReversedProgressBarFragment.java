/*
 * Shows a song's playback progress in the reversed layout, as a SongListener. onStartSong resets
 * the bar on the UI thread and starts a background thread that reads the song's position every 300
 * ms and posts it to the bar. onStopSong stops that polling through the isPlaying flag and sets
 * the final position. A position within 200 of the end fills the bar completely.
 */
package guess.song.music.pop.quiz.activities.multiplayer;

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

/**
 * 
 * Progress for preview of multiplayer song for reversed layout version
 * 
 */
public class ReversedProgressBarFragment extends Fragment implements SongListener{
	
	private ProgressBar progressBar;
	private ImageView leftImage;
	private volatile boolean isPlaying;
	/**
	 * Raised by one for each polling thread started; a thread keeps polling only while its number
	 * is the latest, so a new song retires the older thread.
	 */
	private volatile int drawGeneration;
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.progressbar_fragment_reversed, container, false);
		progressBar = (ProgressBar) result.findViewById(R.id.progress_bar);
		leftImage = ((ImageView)result.findViewById(R.id.left_image));
		return result;
	}
	@Override
	public void onStartSong(final Song song) {
		// When the fragment is hidden, a starting song neither resets nor draws the bar.
		if (this.isVisible()){
			Runnable updateRunnable = new Runnable(){
				@Override
				public void run() {
					progressBar.setMax(song.getDuration());
					progressBar.setProgress(0);
					isPlaying = true;
					startDrawingProgress(song);
					leftImage.setImageResource(R.drawable.prog_bar_left_rev);
				}
			};
			getActivity().runOnUiThread(updateRunnable);
		}
	}
	
	private void startDrawingProgress(final Song song){
		final Runnable showProgressRunnable = new Runnable(){
			@Override
			public void run() {
				// Fills the bar near the end: with a max of 30000 and a position of 29850, the gap
				// of 150 is under 200, so the bar shows 30000.
				if (progressBar.getMax()-song.getCurrentPosition()<200){
					progressBar.setProgress(progressBar.getMax());
				}else{
					progressBar.setProgress(song.getCurrentPosition());
				}
			}
		};
		
		final int generation = ++drawGeneration;
		Thread progressThread = new Thread(new Runnable(){
			@Override
			public void run() {
				// Polls every 300 ms and posts the update to the bar's thread until the song stops,
				// the fragment is hidden or a newer song has started drawing.
				while (isPlaying && isVisible() && generation == drawGeneration) {
					ThreadUtils.sleep(300);	
					progressBar.post(showProgressRunnable);	
				}
			}
		});
		progressThread.start();
	}
		
	@Override
	public void onStopSong(Song song) {
		// Clearing the flag ends the polling loop at its next check, after at most one more sleep
		// and post.
		isPlaying = false;
		if (progressBar.getMax()-song.getCurrentPosition()<200){
			progressBar.setProgress(progressBar.getMax());
			// The filled end image is shown only when the song stopped near its end.
			leftImage.setImageResource(R.drawable.prog_bar_left_filled_rev);
		}else{
			progressBar.setProgress(song.getCurrentPosition());
		}
	}

	@Override
	public void onSongLoaded() {
	}

	@Override
	public void onFailedSong(Exception e) {
	}

	@Override
	public void onLoadingSong() {
	}
	@Override
	public void onPreStartSong(Song song) {
	}
	
}
