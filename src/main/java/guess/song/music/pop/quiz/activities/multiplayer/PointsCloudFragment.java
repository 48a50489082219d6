package guess.song.music.pop.quiz.activities.multiplayer;

import cyrotro.song.music.pop.quiz.R;

/**
 * 
 * Fragment representing points cloud in multiyplayer game rounds
 * 
 */
public class PointsCloudFragment extends AbstractPointsCloudFragment{
	
	@Override
	protected int getLayoutId() {
		// Non-reversed layout; it must contain the points and opponent_points views the parent
		// looks up.
		return R.layout.multiplayer_points_cloud_fragment;
	}
}
