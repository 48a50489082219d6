/*
 * Lists every answered song of a finished round, one row each, from a serialized extras object
 * held in the fragment arguments. onCreate reads the extras. onCreateView inflates the layout,
 * registers this fragment as the scroll view's bottom listener and builds the rows at once, so the
 * arguments must be set before the view is created. Each row uses a correct or incorrect layout
 * and shows the artist and title, shortened to a limit set by screen size, plus the answer time.
 * Reaching the bottom can hand control back to the host activity.
 */
package guess.song.music.pop.quiz.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import guess.song.music.pop.quiz.activities.ResultActivity;
import guess.song.music.pop.quiz.model.HistoryAnswer;
import guess.song.music.pop.quiz.model.ResultActivityExtras;
import guess.song.music.pop.quiz.utils.Utils;
import guess.song.music.pop.quiz.views.GTSScrollView;

import java.util.List;

import cyrotro.song.music.pop.quiz.R;

public class RoundDetailsFragment extends Fragment implements GTSScrollView.OnBottomReachedListener {

    /**
     * Stays null when no arguments were set, and building the rows in onCreateView would then
     * throw a NullPointerException.
     */
    private ResultActivityExtras resultActivityExtras;

    private ViewGroup detailsContainer;
    private GTSScrollView scrollView;

    private LayoutInflater inflater;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            resultActivityExtras = (ResultActivityExtras) getArguments().getSerializable("resultActivityExtras");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.round_details_fragment, container, false);
        detailsContainer = (ViewGroup) view.findViewById(R.id.detailsContainer);
        scrollView = (GTSScrollView)view.findViewById(R.id.gtsScrollView);
        scrollView.setOnBottomReachedListener(this);
        // Stored before prepareResultLayout runs, because the row-building code inflates through
        // this field.
        this.inflater = inflater;
        prepareResultLayout(resultActivityExtras);
        return view;
    }

    /**
     * Forwards only when the callback reports an autoclick or an already-seen state. The host must
     * be a ResultActivity or the cast throws, and it receives a null view.
     */
    @Override
    public void onBottomReached(boolean autoclick, boolean alreadySeen) {
        if (autoclick || alreadySeen) {
            ((ResultActivity) getActivity()).onShowDetailsClicked(null);
        }
    }

    /**
     * Rows are appended in list order; an empty list adds nothing.
     */
    private void addResultRows(List<HistoryAnswer> historyAnswers) {
        for (HistoryAnswer historyAnswer : historyAnswers) {
            View songRow;
            if (historyAnswer.isAnswerCorrect()) {
                songRow = inflater.inflate(R.layout.result_song_row_correct, null, false);
            } else {
                songRow = inflater.inflate(R.layout.result_song_row_incorrect, null, false);
            }

            TextView songArtist;
            songArtist = songRow.findViewById(R.id.song_artist);
            String artistStr = historyAnswer.getArtist();
            // Limit for the current screen size, e.g. 19 on a normal screen; if shortText throws,
            // the full artist text is kept.
            int charsCount = getArtistCharsCount();
            try {
                artistStr = Utils.shortText(historyAnswer.getArtist(), charsCount, "...");
            } catch (Exception ignored) {
            }
            songArtist.setText(artistStr);

            TextView songTitle = (TextView) songRow.findViewById(R.id.song_title);
            String title = historyAnswer.getTitle();
            charsCount = getTitleCharsCount();
            try {
                title = Utils.shortText(title, charsCount, "...");
            } catch (Exception ignored) {
            }
            songTitle.setText(title);

            TextView songTime = songRow.findViewById(R.id.song_time);
            songTime.setText(historyAnswer.getTimeStr() + "s");

            // The power-up marker is hidden on every row. The row is made invisible here, and
            // addRow shows it right after attaching it.
            songRow.findViewById(R.id.powerup_used).setVisibility(View.GONE);
            songRow.setVisibility(View.INVISIBLE);

            addRow(songRow);
        }
    }

    private void addRow(View songRow) {
        detailsContainer.addView(songRow);
        songRow.setVisibility(View.VISIBLE);
    }

    /**
     * Checks only the screen size class: large and xlarge return Integer.MAX_VALUE, normal returns
     * 19 and small 17, and any other class, such as undefined, falls back to 19.
     */
    public int getArtistCharsCount() {
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            return Integer.MAX_VALUE;
        }
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return Integer.MAX_VALUE;
        }

        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            return 19;
        }
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            return 17;
        }
        return 19;
    }


    /**
     * Same size checks as the artist limit, with longer values: normal 26, small 23, unmatched 26,
     * and Integer.MAX_VALUE for large and xlarge.
     */
    public int getTitleCharsCount() {
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            return Integer.MAX_VALUE;
        }
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return Integer.MAX_VALUE;
        }

        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            return 26;
        }
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            return 23;
        }
        return 26;
    }

    /**
     * Needs inflater and detailsContainer from onCreateView; each call appends another full set of
     * rows to the container.
     */
    public void prepareResultLayout(ResultActivityExtras resultActivityExtras) {
        addResultRows(resultActivityExtras.getHistoryAnswers());
    }
}
