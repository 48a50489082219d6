/*
 * Shows a finished round's totals: a points counter that climbs in a background task, the average
 * answer time, the correct answers and coins, and an optional best-score stamp. The host calls
 * prepareResultLayout once the view exists. It starts the counter and fills the labels, then
 * either runs a chain of three zoom animations that reveal the stat containers one by one with a
 * pop sound, or shows them all together. The best-score badge animates only after the counter
 * reaches its final value.
 */
package guess.song.music.pop.quiz.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.veldazo.mobile.tools.animations.BasicAnimationListener;
import com.veldazo.mobile.tools.sound.SoundUtils;
import com.veldazo.mobile.tools.sound.SoundUtilsFactory;

import guess.song.music.pop.quiz.model.ResultActivityExtras;

import java.text.DecimalFormat;

import cyrotro.song.music.pop.quiz.R;

public class RoundSummaryFragment extends Fragment {
    /**
     * Captured in onCreate and used to load sounds and animations, so prepareResultLayout must run
     * after onCreate.
     */
    private Activity activity;
    private View view;
    private View bestScoreBadge;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.round_summary_fragment, container, false);
        bestScoreBadge = view.findViewById(R.id.best_score_badge);
        return view;
    }

    /**
     * Must run after onCreateView, since it reads views from the inflated layout. The three stat
     * containers start invisible, and the animation chain reveals them, or they are shown at once
     * when animations are disabled.
     */
    public void prepareResultLayout(float avgTime, final int points, ResultActivityExtras resultActivityExtras, boolean disableAnims, final boolean isBestScore) {
        final SoundUtils soundUtils = SoundUtilsFactory.INSTANCE.getInstance(activity);
        final View avgTimeContainer = view.findViewById(R.id.avg_time_container);
        final View coinsContainer = view.findViewById(R.id.coins_container);
        final View correctAnswersContainer = view.findViewById(R.id.correct_answers_container);

        avgTimeContainer.setVisibility(View.INVISIBLE);
        coinsContainer.setVisibility(View.INVISIBLE);
        correctAnswersContainer.setVisibility(View.INVISIBLE);

        final TextView pointsView = (TextView) view.findViewById(R.id.round_points_val);

        // Counting runs off the main thread. publishProgress delivers each value to
        // onProgressUpdate on the main thread, which is the only place pointsView is written.
        AsyncTask<Void, Integer, Void> asyncTask = new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // counts the shown points up in steps of 5
                int firstPartTime = points / 1000;
                // Each step sleeps points / 1000 ms in integer division, so scores under 1000
                // count up without pausing. Running to points + 5 makes the last published value
                // exactly points, e.g. 12 publishes 0, 5, 10, 12. A score of 2500 takes 502 steps
                // of 2 ms, about one second.
                for (int i = 0; i <= points+5; i = i + 5) {
                    publishProgress(Math.min(points, i));
                    sleep(firstPartTime);
                }
                return null;
            }

            // An interrupt is only printed; the loop keeps counting.
            private void sleep(int time) {
                try {
                    Thread.sleep(time);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onProgressUpdate(Integer... integers) {
                pointsView.setText(String.valueOf(integers[0]));
            }

            // Runs on the main thread after the last count, so the stamp never starts before the
            // final points are shown. It waits 200 ms, reveals the badge as it starts and plays a
            // sound when it ends.
            @Override
            protected void onPostExecute(Void aVoid) {
                if (isBestScore) {
                    Animation animation = AnimationUtils.loadAnimation(activity, R.anim.stamp);
                    animation.setAnimationListener(new BasicAnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            bestScoreBadge.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            SoundUtilsFactory.INSTANCE.getInstance(activity).playSound(R.raw.correct);
                        }
                    });
                    animation.setStartOffset(200L);
                    bestScoreBadge.startAnimation(animation);
                }
            }
        };

        // The labels below are filled right away while the counter runs in parallel.
        asyncTask.execute((Void)null);

        // avgTime is treated as milliseconds and shown with one decimal, e.g. 4560 becomes 4.56
        // and then "4.6s".
        float avgSecond = avgTime / 1000f;
        String avgTimeStr = String.valueOf(new DecimalFormat("0.0").format(avgSecond)) + "s";
        TextView avgTimeView = (TextView) view.findViewById(R.id.round_result_avg_time_val);
        avgTimeView.setText(avgTimeStr);

        TextView correctAnswersView = (TextView) view.findViewById(R.id.round_result_correct_answers_val);
        correctAnswersView.setText("x" + String.valueOf(resultActivityExtras.getSongGuessed()));

        TextView coinsView = (TextView) view.findViewById(R.id.round_result_coins_val);
        coinsView.setText("x" + resultActivityExtras.getCoints());


        // Each container's animation starts when the previous one ends: average time first, then
        // correct answers, then coins, each with a pop sound at its start.
        if (!disableAnims) {
            // Separate instances are loaded so each one can carry its own listener and start the
            // next step in the chain.
            final Animation firstAnim = AnimationUtils.loadAnimation(activity, R.anim.zoom_in_out);
            final Animation secondAnim = AnimationUtils.loadAnimation(activity, R.anim.zoom_in_out);
            final Animation thirdAnim = AnimationUtils.loadAnimation(activity, R.anim.zoom_in_out);
            firstAnim.setAnimationListener(new BasicAnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    avgTimeContainer.setVisibility(View.VISIBLE);
                    soundUtils.playSound(R.raw.pop);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    correctAnswersContainer.setVisibility(View.VISIBLE);
                    correctAnswersContainer.startAnimation(secondAnim);
                }
            });


            secondAnim.setAnimationListener(new BasicAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    coinsContainer.setVisibility(View.VISIBLE);
                    coinsContainer.startAnimation(thirdAnim);
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    soundUtils.playSound(R.raw.pop);
                }
            });

            thirdAnim.setAnimationListener(new BasicAnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    soundUtils.playSound(R.raw.pop);
                }
            });
            // Starting this first animation sets off the whole chain.
            avgTimeContainer.startAnimation(firstAnim);
        } else {
            // Without animations, all three containers appear at once and no pop sound plays.
            avgTimeContainer.setVisibility(View.VISIBLE);
            correctAnswersContainer.setVisibility(View.VISIBLE);
            coinsContainer.setVisibility(View.VISIBLE);
        }
    }
}
