/*
 * Drives a four-button answer row for each song. While a song loads the row is hidden. Before it
 * starts, the buttons are filled with shortened answer text and given correct or incorrect click
 * listeners from the subclass. Once it starts, answering opens and an optional timer thread may
 * fade out one wrong answer. A click counts only while the class-wide readyToAnswer flag is set;
 * the first accepted click clears it, cancels the timer, detaches every listener, stops the song
 * and passes the capped play time to the subclass.
 */
package guess.song.music.pop.quiz.activities.round;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.veldazo.mobile.tools.animations.BasicAnimationListener;
import com.veldazo.mobile.tools.crash.BugsService;
import com.veldazo.mobile.tools.font.PimpTextView;

import guess.song.music.pop.quiz.model.Answer;
import guess.song.music.pop.quiz.model.Song;
import guess.song.music.pop.quiz.model.SongListener;
import guess.song.music.pop.quiz.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import cyrotro.song.music.pop.quiz.R;

public abstract class AbstractButtonsFragment extends Fragment implements SongListener {

	/**
	 * Holds the four answer views in layout order, so index i matches answer i of the song; the
	 * list exists only after onCreateView.
	 */
	private List<TextView> answerTextViews;

	/**
	 * Static, so one flag is shared by every instance of this class and its subclasses;
	 * onStartSong sets it and the first accepted click clears it, blocking further answers until
	 * the next song.
	 */
	private volatile static boolean readyToAnswer;

	private Song song;

	/**
	 * Set in onPreStartSong to the answer flagged correct and to its button; subclasses read both
	 * through the getters to color and report the result.
	 */
	private Answer correctAnswer;
	private TextView correctTextView;
	/**
	 * Button of a randomly drawn incorrect answer, handed to the remover thread; null until
	 * onPreStartSong picks one.
	 */
	private PimpTextView wrongAnswerButton;

	private WrongAnswerRemoverThread wrongAnswerRemoverThread;

	/**
	 * Seconds to wait after a song starts before fading out wrongAnswerButton; zero or less starts
	 * no remover thread.
	 */
	private int wrongAnswerRemoveTime;

	public static void setReadyToAnswer(boolean readyToAnswer) {
		AbstractButtonsFragment.readyToAnswer = readyToAnswer;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		BugsService.INSTANCE.log("AbstractButtonsFragment - onAttach(context) " + System.currentTimeMillis());

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		BugsService.INSTANCE.log("AbstractButtonsFragment - onAttach(activity) " + System.currentTimeMillis());
	}

	@Override
	public void onDetach() {
		super.onDetach();
		BugsService.INSTANCE.log("AbstractButtonsFragment - onDetach() " + System.currentTimeMillis());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		BugsService.INSTANCE.log("AbstractButtonsFragment - onCreateView(activity) " + System.currentTimeMillis());
		View v = inflater.inflate(getLayoutId(), container, false);

		// The layout from getLayoutId must contain these four ids, and onPreStartSong later casts
		// each view to PimpTextView.
		final TextView t0 = (TextView) v.findViewById(R.id.string_0);
		final TextView t1 = (TextView) v.findViewById(R.id.string_1);
		final TextView t2 = (TextView) v.findViewById(R.id.string_2);
		final TextView t3 = (TextView) v.findViewById(R.id.string_3);

		answerTextViews = new ArrayList<TextView>();
		answerTextViews.add(t0);
		answerTextViews.add(t1);
		answerTextViews.add(t2);
		answerTextViews.add(t3);
		return v;
	}

	private final Runnable showAnswerRowRunnable = new Runnable() {

		@Override
		public void run() {

			for (View v : answerTextViews) {
				v.setVisibility(View.VISIBLE);
			}
		}
	};

	private final Runnable hideAnswerRowRunnable = new Runnable() {

		@Override
		public void run() {
			for (View v : answerTextViews) {
				v.setVisibility(View.INVISIBLE);
			}
		}
	};

	/**
	 * Posts the visibility change through runOnUiThread, so it runs on the UI thread whichever
	 * thread calls; nothing happens when the fragment has no activity.
	 */
	private void showAnswerButtons() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(showAnswerRowRunnable);
		}
	}

	private void hideAnswerButtons() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(hideAnswerRowRunnable);
		}
	}

	/**
	 * Opens answering and, when a remove time is set, starts a fresh timer for the button picked
	 * in onPreStartSong, so that method must run first for this song.
	 */
	@Override
	public void onStartSong(Song song) {
		this.song = song;
		AbstractButtonsFragment.readyToAnswer = true;
		if (wrongAnswerRemoveTime > 0) {

			wrongAnswerRemoverThread = new WrongAnswerRemoverThread(wrongAnswerButton);
			wrongAnswerRemoverThread.start();
		}
	}

	/**
	 * Resets and refills all four buttons for the coming song; answers are read by index 0 to 3,
	 * so the song must carry at least four.
	 */
	@Override
	public void onPreStartSong(final Song song) {
		showAnswerButtons();
		invalidateButtons();
		if (song == null) {
			Log.w("GTS", "no song");
		}
		if (song.getAnswers() == null) {
			Log.w("GTS", "no answers");
		}
		// Copies the song's Amazon id onto the first correct answer only.
		for (Answer a : song.getAnswers()) {
			if (a.isCorrect()) {
				a.setAmazonId(song.getAmazonId());
				break;
			}
		}

		// pick a random wrong answer that may be removed later
		Random r = new Random();
		Answer wAnswer;
		// Redraws an index from 0 to 3 until it hits an incorrect answer, so the loop ends only if
		// one of the first four answers is incorrect.
		while ((wAnswer = song.getAnswers().get(r.nextInt(4))).isCorrect())
			;
		wrongAnswerButton = null;
		for (int i = 0; i < 4; i++) {
			final Answer a = song.getAnswers().get(i);
			final PimpTextView b = (PimpTextView) answerTextViews.get(i);
			animateButton(i, b);

			// setup buttons
			String txt;
			// The question type picks the shown field: movie first, then artist, otherwise the
			// song title.
			if (song.isMovieQuestion()) {
				txt = a.getMovie();
			} else if (song.isArtistQuestion()) {
				txt = a.getArtist();
			} else {
				txt = a.getTitle();
			}

			int maxButtonCharsCount = getAnswerButtonCharsCount();
			// If shortening throws, the artist name is tried instead; if that throws too, txt
			// keeps its unshortened value.
			try {
				txt = Utils.shortText(txt, maxButtonCharsCount, "...");
			} catch (Exception e) {
				Log.e("GTS", e.getMessage(), e);
				try {
					txt = Utils.shortText(a.getArtist(), maxButtonCharsCount, "...");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			b.setText(txt);
			setButtonText(b, txt);
			if (a.isCorrect()) {
				b.setOnClickListener(getCorrectAnswerButtonListener(i));
				correctTextView = b;
				correctAnswer = a;
			} else {
				b.setOnClickListener(getIncorrectAnswerButtonListener(i));
			}
			b.resizeText();
			// Compared by reference, so only the exact Answer object drawn above marks its button
			// for removal.
			if (a == wAnswer) {
				wrongAnswerButton = b;
			}
		}

	}

	/**
	 * Returns the last space within the first maxButtonCharsCount characters, or
	 * maxButtonCharsCount when there is none: "Hello World Tour" with 8 cuts to "Hello Wo" and
	 * gives 5. substring throws when txt is shorter than the limit, and that exception is
	 * rethrown.
	 */
	protected int getLastSpace(String txt, int maxButtonCharsCount) {
		int space;
		try {

			space = txt.substring(0, maxButtonCharsCount).lastIndexOf(" ");
		} catch (Exception e) {
			throw e;
		}
		if (space == -1) {
			space = maxButtonCharsCount;
		}
		return space;
	}

	/**
	 * Restores the blue background and the dimension-based pixel text size on every button,
	 * undoing the last answer's red or green marks and any resizing; failures, such as having no
	 * activity, are only logged.
	 */
	protected void invalidateButtons() {
		try {

			for (final TextView b : answerTextViews) {
				b.setBackgroundResource(R.drawable.list_elemt_bckg_blue);
				b.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.round_answers_fragment_answer_button_text_size));
			}
		} catch (Exception e) {
			Log.e("GTS", e.getMessage(), e);
		}
	}

	@Override
	public void onSongLoaded() {

	}

	@Override
	public void onLoadingSong() {
		hideAnswerButtons();
	}

	@Override
	public void onFailedSong(Exception e) {

	}

	/**
	 * Staggers the slide-in by position, at 0, 100, 200 and 300 ms for buttons 0 to 3; nothing
	 * animates while the fragment is hidden.
	 */
	private void animateButton(int pos, final View b) {
		if (this.isVisible()) {
			final Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.to_left_after);
			a.setStartOffset(pos * 100);
			b.startAnimation(a);
		}
	}

	/**
	 * Fades a button out and then leaves it INVISIBLE, so it still holds its place in the row; the
	 * animation is started on the UI thread because the remover thread calls this.
	 */
	private void animateButtonOut(final View button) {
		if (this.isVisible()) {
			Activity activity = getActivity();
			if (activity != null) {
				final Animation animo = AnimationUtils.loadAnimation(activity, R.anim.answer_button_out_animation);

				animo.setAnimationListener(new BasicAnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						button.setVisibility(View.INVISIBLE);
					}
				});
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						button.startAnimation(animo);
					}
				});
			}
		}
	}

	@Override
	public void onStopSong(Song song) {

	}

	/**
	 * Maximum characters per answer button by screen size class: unlimited for large and xlarge,
	 * 25 for small, and 28 for normal or any other value.
	 */
	protected int getAnswerButtonCharsCount() {
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				== Configuration.SCREENLAYOUT_SIZE_LARGE) {
			//large screen
			return Integer.MAX_VALUE;
		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				== Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			// xlarge screen
			return Integer.MAX_VALUE;
		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				== Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			// normal screen
			return 28;
		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				== Configuration.SCREENLAYOUT_SIZE_SMALL) {
			// small screen
			return 25;
		} else {
			// unknown screen size
			return 28;
		}
	}

	/**
	 * Sleeps wrongAnswerRemoveTime seconds (5 gives 5000 ms), then fades out its view only if the
	 * fragment is still visible and no click has cancelled it; an interrupt ends the sleep early
	 * and falls through to the same check.
	 */
	private class WrongAnswerRemoverThread extends Thread {
		private final View view;
		boolean isCanceled = false;

		public WrongAnswerRemoverThread(View view) {
			this.view = view;
		}

		@Override
		public void run() {
			try {
				Thread.sleep(wrongAnswerRemoveTime * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (AbstractButtonsFragment.this.isVisible() && !isCanceled) {
				animateButtonOut(view);
			}

		}

		public void cancel() {
			this.isCanceled = true;
		}
	}

	/**
	 * Click logic shared by both answer kinds; the index argument is not kept, and subclasses
	 * decide only how the clicked view looks and what gets reported.
	 */
	public abstract class AnswerButtonListener implements View.OnClickListener {
		public AnswerButtonListener(int i) {
		}

		@Override
		public void onClick(View view) {
			// Ignores clicks before a song is set or after another click has already been
			// accepted.
			if (song != null && AbstractButtonsFragment.readyToAnswer) {
				AbstractButtonsFragment.readyToAnswer = false;
				if (wrongAnswerRemoverThread != null) {
					wrongAnswerRemoverThread.cancel();
				}
				// Detaching all four listeners also blocks further taps on this round's buttons
				// until onPreStartSong assigns new ones.
				clearOnClickListeners();

				song.stop();
				// The play position is capped at 10000, so a position of 12500 is reported as
				// 10000.0.
				float answerTime = Math.min(song.getCurrentPosition(), 10000.0F);
				setViewAppearance(view);

				onAnswer(answerTime);
			}
		}

		protected abstract void onAnswer(float answerTime);

		protected abstract void setViewAppearance(View view);

	}

	public void setWrongAnswerRemoveTime(int wrongAnswerRemoveTime) {
		this.wrongAnswerRemoveTime = wrongAnswerRemoveTime;
	}

	public void clearOnClickListeners() {
		for (TextView tv : answerTextViews) {
			tv.setOnClickListener(null);
		}
	}

	protected TextView getCorrectTextView() {
		return correctTextView;
	}

	protected Answer getCorrectAnswer() {
		return correctAnswer;
	}

	protected List<TextView> getAnswerTextViews() {
		return answerTextViews;
	}

	protected abstract int getLayoutId();

	protected abstract void setButtonText(PimpTextView b, String txt);

	protected abstract View.OnClickListener getIncorrectAnswerButtonListener(int i);

	protected abstract View.OnClickListener getCorrectAnswerButtonListener(int i);

}
