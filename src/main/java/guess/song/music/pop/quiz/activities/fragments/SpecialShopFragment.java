/*
 * Shows the special offer tab: a countdown of the time left on the offer, plus Twitter and
 * Facebook share buttons. Using a button records its use and sets 50 coins to add in
 * SpecialOfferService, and used buttons are greyed out and made unclickable. onCreateView inflates
 * the layout, sets the first time text and wires the buttons. Each onResume starts a background
 * thread that refreshes the text every second and greys the used buttons. The UI thread and the
 * countdown thread share one SimpleDateFormat, so every use locks on it, and the Facebook result
 * reaches its callback only through onActivityResult.
 */
package guess.song.music.pop.quiz.activities.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.veldazo.mobile.tools.commonutils.ApplicationUtils;
import com.veldazo.mobile.tools.commonutils.ResourceUtils;
import com.veldazo.mobile.tools.commonutils.ThreadUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import guess.song.music.pop.quiz.activities.main.TweetOnClickListener;
import guess.song.music.pop.quiz.service.SpecialOfferService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import cyrotro.song.music.pop.quiz.R;

public class SpecialShopFragment extends Fragment {

    /**
     * Set to UTC in onCreateView, so a duration in milliseconds formatted as a Date reads as a
     * clock, e.g. 3,725,000 ms gives 01:02:05. HH is the hour of the day, so 25 hours left prints
     * 01:00:00.
     */
    final DateFormat format = new SimpleDateFormat("HH:mm:ss");
    /**
     * Volatile so a running countdown thread sees when a later resume replaces it, and its loop
     * then stops.
     */
    private volatile Thread countDownThread;
    private TextView timeLeftTV;
    /**
     * Null until the first Facebook share; a new one is created for each share.
     */
    private CallbackManager callbackManager;

    @Override
    public void onResume() {
        super.onResume();
        // A new countdown thread starts on each resume and replaces the previous one. Its loop
        // ends once the fragment is not visible or a newer thread has started.
        startCountDown();
        // Any exception while greying the buttons is logged without detail, and the resume goes
        // on.
        try {
            setButtonsActiveState();
        } catch (Exception e) {
            Log.e("GTS", "special shop tab");
        }
    }

    /**
     * The buttons are checked against the stored flags on every resume. A Twitter use recorded on
     * click shows as greyed only after the fragment resumes again.
     */
    private void setButtonsActiveState() {
        View v = getView();

        if (SpecialOfferService.isTwitterUsed(getActivity())) {
            turnOffTwitterButton(v);
        }

        if (SpecialOfferService.isFacebookUsed(getActivity())) {
            turnOffFacebookButton(v);
        }
    }

    /**
     * Both the text view and the button view lose their clickability and get grey backgrounds.
     */
    private void turnOffTwitterButton(View v) {
        v.findViewById(R.id.special_twitter_button_txt).setClickable(false);
        v.findViewById(R.id.special_twitter_button).setClickable(false);
        v.findViewById(R.id.special_twitter_button_txt).setBackgroundResource(R.drawable.gray_bckg);
        v.findViewById(R.id.special_twitter_button).setBackgroundResource(R.drawable.gray_button_bckg_4);
    }

    private void turnOffFacebookButton(View v) {
        v.findViewById(R.id.special_facebook_button_txt).setClickable(false);
        v.findViewById(R.id.special_facebook_button).setClickable(false);
        v.findViewById(R.id.special_facebook_button_txt).setBackgroundResource(R.drawable.gray_bckg);
        v.findViewById(R.id.special_facebook_button).setBackgroundResource(R.drawable.gray_button_bckg_4);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The time zone is set under the same lock that guards all formatting, before any time is
        // shown.
        synchronized (format) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        View v = inflater.inflate(R.layout.gts_special_shop_fragment, container, false);
        setUpTimeTextView(v);

        // super.onClick does the tweet listener's own work first, then the Twitter use and the 50
        // coins are stored. The button is not greyed here.
        TweetOnClickListener twitterButtonListener = new TweetOnClickListener(getActivity()) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                SpecialOfferService.useTwitter(SpecialShopFragment.this.getActivity());
                SpecialOfferService.setCoinsToAdd(50, SpecialShopFragment.this.getActivity());
            }
        };
        v.findViewById(R.id.special_twitter_button).setOnClickListener
                (twitterButtonListener);
        v.findViewById(R.id.special_twitter_button_txt).setOnClickListener
                (twitterButtonListener);

        // Only the Facebook text view gets a listener, and the share goes ahead only when a
        // current access token exists.
        v.findViewById(R.id.special_facebook_button_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUpFacebookShare();
            }
        });
        return v;
    }

    private void setUpTimeTextView(View v) {
        timeLeftTV = (TextView) v.findViewById(R.id.special_left_time);
        long timeLeft = SpecialOfferService.getTimeLeft(getActivity());
        // A negative time left, meaning the offer has ended, is shown as zeros instead of being
        // formatted.
        if (timeLeft < 0l) {
            timeLeftTV.setText("00:00:00");
        } else {
            String timeText;
            synchronized (format) {
                timeText = format.format(new Date(timeLeft));
            }
            timeLeftTV.setText(timeText);
        }
    }

    private void startCountDown() {
        // The application context is taken once on the UI thread, so the background thread can
        // read the service without the activity.
        final Context context = getActivity().getApplicationContext();
        countDownThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // The first update comes after one second, and the text from setUpTimeTextView is
                // shown until then.
                ThreadUtils.sleep(1000l);
                // The end timestamp is read once, and the time left is worked out again from the
                // clock on each tick. With an end 10,000 ms away, the first shown value is about
                // 00:00:09.
                long counterEnd = SpecialOfferService.getCountdownEndTimestamp(context);
                long left = counterEnd - System.currentTimeMillis();
                // Stops with under a millisecond left, when hidden or when replaced. The fresh
                // value is checked again so a negative time is never formatted.
                while (left - 1l > 0l && isVisible() && Thread.currentThread() == countDownThread) {
                    left = counterEnd - System.currentTimeMillis();

                    if(left < 0){
                        break;
                    }

                    final String timeInStr;
                    synchronized (format) {
                        timeInStr = format.format(new Date(left));
                    }
                    // Visibility is checked again before posting, because the fragment may have
                    // been hidden while the text was being formatted.
                    if (isVisible()) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                timeLeftTV.setText(timeInStr);
                            }
                        });
                    }
                    ThreadUtils.sleep(1000l);
                }

            }
        });
        countDownThread.start();
    }

    private void setUpFacebookShare() {
        AccessToken at = AccessToken.getCurrentAccessToken();
        // Without a current access token nothing is shared and nothing is shown.
        if (at != null) {
            publishFeedDialog();
        }
    }

    private void publishFeedDialog() {
        try {
            final FragmentActivity activity = getActivity();

            ResourceUtils.getStringFromResources("app_name", activity);
            String description;
            String link;
            // environment 2 is the Amazon Appstore build
            if (ApplicationUtils.getEnvironment(getActivity()) == 2) {
                description = "Get app for free in Amazon Appstore";
                link = "http://store-link.example/app";
            } else {
                description = "Get app for free in Google Play";
                link = "https://share-link.example/app";
            }

            // Replaces any earlier manager, so onActivityResult forwards only to the dialog
            // created most recently.
            callbackManager = CallbackManager.Factory.create();

            ShareDialog shareDialog = new ShareDialog(this);

            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

                public void onSuccess(Sharer.Result result) {
                    // On success the coins and the Facebook use are stored and the button is
                    // greyed. Cancel and error both show the same generic toast.
                    SpecialOfferService.setCoinsToAdd(50, activity);
                    SpecialOfferService.useFacebook(activity);
                    turnOffFacebookButton(getView());
                }

                public void onCancel() {
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.exception_other), Toast.LENGTH_SHORT).show();
                }

                public void onError(FacebookException exception) {
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.exception_other), Toast.LENGTH_SHORT).show();
                }
            });

            // If link content can't be shown, the callback stays registered but no dialog opens.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                // The SDK takes no title, description or picture any more: the text goes in the quote.
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setQuote("Play amazing Music Game! " + description)
                        .setContentUrl(Uri.parse(link))
                        .build();
                shareDialog.show(linkContent);
            }

        } catch (Exception e) {
            // Any failure while building or showing the share dialog is only logged.
            Log.e("GTS", e.getMessage(), e);
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the share dialog's result on so the FacebookCallback fires (none before a share).
        if (callbackManager != null) callbackManager.onActivityResult(requestCode, resultCode, data);
    }

}
