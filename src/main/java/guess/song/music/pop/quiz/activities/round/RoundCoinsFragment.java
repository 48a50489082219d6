/*
 * Shows the player's coin count during a round and animates gains. The count comes from a
 * CoinsService that onCreate obtains with the context saved in onAttach, and it is shown again on
 * each resume. animateUserGainedCoins slides the panel in; when that animation ends, a background
 * thread counts the number up one coin at a time and then shows the stored total. slideOutLayout
 * hides the panel again.
 */
package guess.song.music.pop.quiz.activities.round;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.veldazo.mobile.tools.animations.BasicAnimationListener;
import com.veldazo.mobile.tools.sound.SoundUtilsFactory;

import guess.song.music.pop.quiz.service.CoinsService;
import guess.song.music.pop.quiz.service.CoinsServiceCryptographicFactory;
import guess.song.music.pop.quiz.utils.Utils;

import cyrotro.song.music.pop.quiz.R;

public class RoundCoinsFragment extends Fragment {

    private CoinsService coinsService;
    private TextView coinsTextView;
    private Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for onCreate, which runs after onAttach and needs it to obtain the coins service.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        coinsService = CoinsServiceCryptographicFactory.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.round_money_fragment, container, false);
        coinsTextView = (TextView) v.findViewById(R.id.coins_textView);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        setCoinsToTextView(String.valueOf(coinsService.getCoins()));

    }

    private void setCoinsToTextView(String coinsInString) {
        coinsTextView.setText(coinsInString);
    }

    /**
     * The view is made visible before the slide-in starts so the animation can be seen; the
     * count-up waits for onAnimationEnd.
     */
    public void animateUserGainedCoins(final int newCoins, final int coinsBefore) {
        getView().setVisibility(View.VISIBLE);
        final Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.coins_slide_in);
        a.setAnimationListener(new BasicAnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                getView().setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animateTextView(newCoins, coinsBefore);
            }
        });

        getView().startAnimation(a);
    }

    /**
     * Counts from coinsBefore to coinsBefore + newCoins inclusive on a worker thread, pausing 100
     * ms per step and posting each value to the UI thread: newCoins 3 with coinsBefore 10 shows
     * 10, 11, 12, 13 over about 400 ms.
     */
    private void animateTextView(final int newCoins, final int coinsBefore) {


        // Separate thread
        new Thread(new Runnable() {

            @Override
            public void run() {
                playCoins();
                for (int i = 0; i < newCoins + 1; i++) {
                    Activity activity = getActivity();
                    // While the fragment is hidden or detached, a step posts nothing and skips its
                    // pause, so the loop finishes at once.
                    if (activity != null && isVisible()) {
                        final int finalI = i;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                coinsTextView.setText(String.valueOf(coinsBefore + finalI));
                            }
                        });
                        // Gently wait so that numbers
                        // do not flash
                        Utils.sleep(100);
                    }
                }
                // Counting ended, show the stored coins
                Activity activity = getActivity();
                // The final text comes from the service rather than from the counter, so the shown
                // value matches the stored coins even when the count-up was skipped.
                if (activity != null && RoundCoinsFragment.this.isVisible()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setCoinsToTextView(String.valueOf(coinsService.getCoins()));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Set to GONE after the slide-out, so the panel no longer takes layout space;
     * animateUserGainedCoins makes it visible again.
     */
    public void slideOutLayout() {
        if (this.isVisible()) {
            final Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.coins_slide_out);
            a.setAnimationListener(new BasicAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    getView().setVisibility(View.GONE);
                }
            });
            getView().startAnimation(a);
        }
    }

    private void playCoins() {
        SoundUtilsFactory.INSTANCE.getInstance(getActivity()).playSound(R.raw.coins_shake);
    }

}
