/*
 * Concrete answer row for the round screen: it inflates round_answers_fragment, sets button text
 * as given and reports each accepted click to the hosting RoundActivity.
 */
package guess.song.music.pop.quiz.activities.round;

import android.view.View;

import com.veldazo.mobile.tools.font.PimpTextView;

import guess.song.music.pop.quiz.activities.RoundActivity;

import cyrotro.song.music.pop.quiz.R;

public class AnswerButtonsFragment extends AbstractButtonsFragment {

	@Override
	protected void setButtonText(final PimpTextView b, String txt) {
		b.setText(txt);
	}

	@Override
	protected View.OnClickListener getIncorrectAnswerButtonListener(int i) {
		return new IncorrectAnswerButtonListener(i);
	}

	/**
	 * A wrong pick turns the clicked button red and the correct button green, then calls
	 * onWrongAnswer with the capped time and the correct answer.
	 */
	class IncorrectAnswerButtonListener extends AnswerButtonListener {

		public IncorrectAnswerButtonListener(int i) {
			super(i);
		}

		@Override
		protected void setViewAppearance(View view) {
			//make the background of the incorrect selection red
			view.setBackgroundResource(R.drawable.list_elemt_bckg_red);
			//show the correct text view in its color
			getCorrectTextView().setBackgroundResource(R.drawable.list_elemt_bckg_green);
		}

		@Override
		protected void onAnswer(float answerTime) {
			((RoundActivity) getActivity()).onWrongAnswer(answerTime, getCorrectAnswer());
		}
	}

	/**
	 * A right pick turns only the clicked button green and then calls onCorrectAnswer.
	 */
	class CorrectAnswerButtonListener extends AnswerButtonListener {
		public CorrectAnswerButtonListener(int i) {
			super(i);
		}

		@Override
		protected void setViewAppearance(View view) {
			view.setBackgroundResource(R.drawable.list_elemt_bckg_green);
		}

		@Override
		protected void onAnswer(float answerTime) {
			((RoundActivity) getActivity()).onCorrectAnswer(answerTime, getCorrectAnswer());
		}
	}

	@Override
	protected View.OnClickListener getCorrectAnswerButtonListener(int i) {
		return new CorrectAnswerButtonListener(i);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.round_answers_fragment;
	}

}
