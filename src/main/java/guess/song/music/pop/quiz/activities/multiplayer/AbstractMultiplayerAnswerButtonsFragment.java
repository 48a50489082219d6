/*
 * Base for the multiplayer answer-button fragments. It sets a per-screen-size character limit and
 * wraps answer texts that are too wide onto two lines by measuring them. Its listeners recolour
 * the buttons and report each answer to MultiPlayerActivity under the player number that a
 * subclass returns. The usable text width is kept in a field that onViewCreated sets and
 * setButtonText reads.
 */
package guess.song.music.pop.quiz.activities.multiplayer;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.veldazo.mobile.tools.font.PimpTextView;

import guess.song.music.pop.quiz.activities.MultiPlayerActivity;
import guess.song.music.pop.quiz.activities.round.AbstractButtonsFragment;

import cyrotro.song.music.pop.quiz.R;

/**
 * 
 * Parent class for multi-player answer buttons
 *  
 */
public abstract class AbstractMultiplayerAnswerButtonsFragment extends AbstractButtonsFragment {
	
	/**
	 * Pixel width left for text in one answer view: the first view's width minus twice the
	 * horizontal padding; it stays 0 until set.
	 */
	int availableTextSpaceWidth;
	
	@Override
	protected View.OnClickListener getIncorrectAnswerButtonListener(int numberInList) {
		return new IncorrectAnswerButtonListener(numberInList);
	}
	@Override
	protected View.OnClickListener getCorrectAnswerButtonListener(int id) {
		return new CorrectAnswerButtonListener(id);
	}
	
	@Override
	protected int getAnswerButtonCharsCount() {
		// Masks screenLayout down to its size bits: large and xlarge allow any length, normal
		// allows 19 characters, small 16, and any other size 20.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE){
			return Integer.MAX_VALUE;
		}
		else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE){
			return Integer.MAX_VALUE;
		}
		else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL){
			return 19;
		}
		else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL){
			return 16;
		}
		else return 20;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Skips the computation when the list or its first view is missing; all answer views are
		// taken to share the first view's width.
		if (getAnswerTextViews()!=null && getAnswerTextViews().get(0)!=null){
			availableTextSpaceWidth = (int)Math.floor(getAnswerTextViews().get(0).getWidth() - 
										(2*getActivity().getResources().getDimension(R.dimen.multiplayer_answer_button_padding_horizontal_reversed)));
		}	
	}
	
	protected float getAvailableSpace(){
		return availableTextSpaceWidth;
	}
	
	@Override
	protected void setButtonText(PimpTextView textView, String newText){
		float textSize = getActivity().getResources().getDimension(R.dimen.multiplayer_answer_button_text_size);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		
		int length = newText.length();
		try{
			// breakText returns how many characters fit in the width minus the shadow offset; for
			// example, if 20 of 30 characters fit, sub is 20, which is less than 30, so the text
			// is split.
			int sub = (int) Math.floor(textView.getPaint().breakText(newText, true, getAvailableSpace()-textView.getCustomeShadowDx(), null));
			if (sub<length){
				// The character at the returned index is replaced by a newline, giving two lines;
				// any exception while splitting leaves the text on one line.
				int space = getLastSpace(newText, newText.length());
				StringBuilder results = new StringBuilder(newText.substring(0, space));
				results.append("\n").append(newText.substring(space+1, newText.length()));
				newText = results.toString();
			}
		}catch(Exception e){
			// text that can't be split is shown on one line
		}		
		textView.setText(newText);
	}
	class CorrectAnswerButtonListener extends AnswerButtonListener{
		
		public CorrectAnswerButtonListener(int correctAnswerId){
			super(correctAnswerId);
		}
		
		@Override
		protected void setViewAppearance(View v) {	
			v.setBackgroundResource(R.drawable.list_elemt_bckg_green);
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
			getCorrectTextView().setBackgroundResource(R.drawable.list_elemt_bckg_green);	
		}
		@Override
		protected void onAnswer(float spentTime) {
			((MultiPlayerActivity)getActivity()).onWrongAnswer(getPlayer(), spentTime);
		}
	}
	
	/**
	 * Player number sent to the activity with each correct or wrong answer.
	 */
	protected abstract int getPlayer();
}
