/*
 * Answer buttons for player 1 in the reversed portrait layout, using the _rev backgrounds and the
 * reversed top and bottom padding dimensions. invalidateButtons resets every button to blue with
 * that padding and text size and recomputes the usable text width. It logs and swallows any
 * exception. The listeners here shadow the base ones, so each change of background to green or red
 * is followed by setValidPadding.
 */
package guess.song.music.pop.quiz.activities.multiplayer;

import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import guess.song.music.pop.quiz.activities.MultiPlayerActivity;

import cyrotro.song.music.pop.quiz.R;

/**
 * 
 * Answer buttons for multiplayer songs for reversed layout portrait mode layout  
 * 
 */
public class MultiplayerAnswerButtonsReversedFragment extends AbstractMultiplayerAnswerButtonsFragment{
		
	@Override
	protected void invalidateButtons() {
		try{
			// Width of the first answer view minus twice the side padding; the int cast drops the
			// fractional part.
			availableTextSpaceWidth = (int) (getAnswerTextViews().get(0).getWidth() - 
					(2*getActivity().getResources().getDimension(R.dimen.multiplayer_answer_button_padding_horizontal_reversed)));
			
			for (TextView tv : getAnswerTextViews()){
					tv.setBackgroundResource(R.drawable.list_elemt_bckg_blue_rev);
					Resources res = setValidPadding(tv);
					tv.setTextSize(res.getDimension(R.dimen.multiplayer_answer_button_text_size));
					
				
			}
		}catch(Exception e){
			Log.e("GTS", e.getMessage(), e);
		}
	}
	
	/**
	 * Unlike the normal fragment, this takes top and bottom padding from the reversed dimensions;
	 * it returns Resources so that invalidateButtons can read the text size from it.
	 */
	private Resources setValidPadding(View v){
		Resources res = getActivity().getResources();
		int topP = (int) res.getDimension(R.dimen.multiplayer_answer_button_padding_top_reversed);
		int bottomP = (int) res.getDimension(R.dimen.multiplayer_answer_button_padding_bottom_reversed);
		int sidesP = (int) res.getDimension(R.dimen.multiplayer_answer_button_padding_horizontal_reversed);
		v.setPadding(sidesP, topP, sidesP, bottomP);
		return res;
	}
	
	@Override
	protected View.OnClickListener getIncorrectAnswerButtonListener(int id) {
		return new IncorrectAnswerButtonListener(id);
	}
	@Override
	protected View.OnClickListener getCorrectAnswerButtonListener(int id) {
		return new CorrectAnswerButtonListener(id);
	}
	
	public void lightCorrectAnswer(){
		getCorrectTextView().setBackgroundResource(R.drawable.list_elemt_bckg_blue_green_rev);
		setValidPadding(getCorrectTextView());		
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.multiplayer_answers_fragment_reversed;
	}
	
	@Override
	protected int getPlayer() {
		// Marks this fragment's answers as player 1's when they are reported to
		// MultiPlayerActivity.
		return 1;
	}
		
	class CorrectAnswerButtonListener extends AnswerButtonListener{
		
		public CorrectAnswerButtonListener(int correctAnswerId){
			super(correctAnswerId);
		}
		@Override
		protected void setViewAppearance(View v) {	
			v.setBackgroundResource(R.drawable.list_elemt_bckg_green_rev);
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
			v.setBackgroundResource(R.drawable.list_elemt_bckg_red_rev);
			// Shows the correct answer in green next to the red wrong choice, then restores the
			// padding on both buttons.
			getCorrectTextView().setBackgroundResource(R.drawable.list_elemt_bckg_green_rev);			
			setValidPadding(getCorrectTextView());
			setValidPadding(v);
		}
		@Override
		protected void onAnswer(float spentTime) {
			((MultiPlayerActivity)getActivity()).onWrongAnswer(getPlayer(), spentTime);
		}
	}
}
