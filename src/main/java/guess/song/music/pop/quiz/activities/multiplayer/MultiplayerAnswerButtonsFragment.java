/*
 * Answer buttons for player 2 in the normal layout. invalidateButtons resets every button to blue
 * with the standard padding and text size and recomputes the usable text width. The listeners
 * declared here take the place of the base ones, so each change of background to green or red is
 * followed by setValidPadding, which keeps the padding taken from the dimension resources.
 * lightCorrectAnswer marks the correct answer in blue-green.
 */
package guess.song.music.pop.quiz.activities.multiplayer;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import guess.song.music.pop.quiz.activities.MultiPlayerActivity;

import cyrotro.song.music.pop.quiz.R;

/**
 * 
 * Fragment representing answer buttons in Multiplayer game
 * 
 */
public class MultiplayerAnswerButtonsFragment extends AbstractMultiplayerAnswerButtonsFragment {
			
	@Override
	protected void invalidateButtons() {
		// Recomputed on every reset so that setButtonText measures text against the first view's
		// current width.
		availableTextSpaceWidth = (int)Math.floor(getAnswerTextViews().get(0).getWidth() - 
				(2*getActivity().getResources().getDimension(R.dimen.multiplayer_answer_button_padding_horizontal_reversed)));
		for (TextView tv : getAnswerTextViews()){
			tv.setBackgroundResource(R.drawable.list_elemt_bckg_blue);
			float textSize = getActivity().getResources().getDimension(R.dimen.multiplayer_answer_button_text_size);
			float bottomP = getActivity().getResources().getDimension(R.dimen.multiplayer_answer_button_padding_bottom);
			float topP = getActivity().getResources().getDimension(R.dimen.multiplayer_answer_button_padding_top);
			
			int sidesP = (int) getActivity().getResources().getDimension(R.dimen.multiplayer_answer_button_padding_horizontal_reversed);
			tv.setPadding(sidesP, (int)topP, sidesP, (int)bottomP);
			tv.setTextSize(textSize);
			
		}
	}
	/**
	 * Reapplies the top, bottom and side padding from resources after a background change, since a
	 * new background drawable can bring its own padding; it returns the Resources object.
	 */
	private Resources setValidPadding(View v){
		Resources res = getActivity().getResources();
		int topP = (int) res.getDimension(R.dimen.multiplayer_answer_button_padding_top);
		int bottomP = (int) res.getDimension(R.dimen.multiplayer_answer_button_padding_bottom);
		int sidesP = (int) res.getDimension(R.dimen.multiplayer_answer_button_padding_horizontal_reversed);
		v.setPadding(sidesP, topP, sidesP, bottomP);
		return res;
	}
	
	public void lightCorrectAnswer(){
		getCorrectTextView().setBackgroundResource(R.drawable.list_elemt_bckg_blue_green);
		setValidPadding(getCorrectTextView());		
	}
	
	/**
	 * Builds the listener classes declared below, which shadow the base class's classes of the
	 * same name and add the padding step.
	 */
	@Override
	protected View.OnClickListener getIncorrectAnswerButtonListener(int numberInList) {
		return new IncorrectAnswerButtonListener(numberInList);
	}
	@Override
	protected View.OnClickListener getCorrectAnswerButtonListener(int id) {
		return new CorrectAnswerButtonListener(id);
	}
	
	@Override
	protected int getLayoutId() {		
		return R.layout.multiplayer_answers_fragment;
	}
	
	@Override
	protected int getPlayer() {
		// Marks this fragment's answers as player 2's when they are reported to
		// MultiPlayerActivity.
		return 2;
	}
	
	class CorrectAnswerButtonListener extends AnswerButtonListener{
		
		public CorrectAnswerButtonListener(int correctAnswerId){
			super(correctAnswerId);
		}
		@Override
		protected void setViewAppearance(View v) {	
			v.setBackgroundResource(R.drawable.list_elemt_bckg_green);
			setValidPadding(v);
		}
		@Override
		protected void onAnswer(float spentTime) {
			((MultiPlayerActivity)getActivity()).onCorrectAnswer(getPlayer(), spentTime);
		}
	}
	class IncorrectAnswerButtonListener extends AnswerButtonListener{
		public IncorrectAnswerButtonListener(int correctAnswerId){
			super(correctAnswerId);
		}
		@Override
		protected void setViewAppearance(View v) {
			v.setBackgroundResource(R.drawable.list_elemt_bckg_red);
			// Both the wrong button and the correct button get new backgrounds, so the padding is
			// restored on both.
			getCorrectTextView().setBackgroundResource(R.drawable.list_elemt_bckg_green);			
			setValidPadding(getCorrectTextView());
			setValidPadding(v);
		}
		@Override
		protected void onAnswer(float spentTime) {
			((MultiPlayerActivity)getActivity()).onWrongAnswer(getPlayer(), spentTime);
		}
	}
}
