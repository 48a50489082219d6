package guess.song.music.pop.quiz.activities.multiplayer;

import cyrotro.song.music.pop.quiz.R;

/**
 * 
 * Fragment representing points cloud in multiyplayer game rounds for multiplayer round for reversed portrait mode layout 
 * 
 */
public class PointsCloudReversedFragment extends AbstractPointsCloudFragment{
	
	@Override
	protected int getLayoutId() {
		// Reversed layout; it must also define the points and opponent_points ids used by the
		// parent.
		return R.layout.multiplayer_points_cloud_fragment_reversed;
	}
}
