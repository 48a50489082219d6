package guess.song.music.pop.quiz.activities.multiplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cyrotro.song.music.pop.quiz.R;

/**
 * 
 * Fragment representing points cloud in multiyplayer game rounds
 * Parent of reversed and non-reversed versions of the fragmnet
 * 
 */
public abstract class AbstractPointsCloudFragment extends Fragment{
	
	/**
	 * Both views are set in onCreateView, so updatePoints needs the view to exist.
	 */
	private TextView pointsTV;
	private TextView opponentPointsTV;
	private int playerPoints;
	private int opponentPoints;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = inflater.inflate(getLayoutId(), container, false);
		pointsTV = (TextView)result.findViewById(R.id.points);
		opponentPointsTV = (TextView)result.findViewById(R.id.opponent_points);
		return result;
	}	
	
	/**
	 * Main method which updates points on UI
	 * If there are any new points, the method executes the appropriate animation
	 * @param newPoints - points of current player
	 * @param newOpponentPoints - points of opponent
	 */
	public void updatePoints(int newPoints, int newOpponentPoints) {
		pointsTV.setText(String.valueOf(newPoints));
		opponentPointsTV.setText(String.valueOf(newOpponentPoints));
		// Only one counter animates per update. If both rose, the player's counter animates and
		// the opponent's change shows without animation.
		if (newPoints > this.playerPoints){
			animate(pointsTV);
		}else
		if (newOpponentPoints > this.opponentPoints){
			animate(opponentPointsTV);
		}
		// Stored as the baseline for the next comparison; a lower score changes the text without
		// animation.
		this.playerPoints = newPoints;
		this.opponentPoints = newOpponentPoints;
	}	
	
	private void animate(TextView tv){
		tv.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_multiplayer_points));
	}
	
	protected abstract int getLayoutId();
	
}
