/*
 * Shows the end-of-round results from the ResultActivityExtras passed in the launching intent. A
 * background task adds one row per answered song to the list at 600 ms intervals with a pop sound,
 * then appends a summary of points, best combo, coins and average time. The summary compares each
 * figure with the stored best for the category, saves and badges each improvement, and a new
 * points best triggers leaderboard handling. isInFront, set by onResume and onPause, decides
 * whether sounds play. Play again leads to the rate request screen or back to category selection,
 * and a shared preference hides the movie quiz promotion once it has been tapped.
 */
package cyrotro.song.music.pop.quiz.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.swarmconnect.Swarm;
import com.swarmconnect.SwarmActivity;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.List;

import cyrotro.song.music.pop.quiz.R;
import cyrotro.song.music.pop.quiz.factories.CategoryServiceFactory;
import cyrotro.song.music.pop.quiz.model.HistoryAnswer;
import cyrotro.song.music.pop.quiz.model.ResultActivityExtras;
import cyrotro.song.music.pop.quiz.service.CategoryService;
import cyrotro.song.music.pop.quiz.service.LeaderBoardService;
import cyrotro.song.music.pop.quiz.service.LeaderBoardServiceFactory;
import cyrotro.song.music.pop.quiz.service.RateRequestService;
import cyrotro.song.music.pop.quiz.service.RateRequestServiceFactory;
import cyrotro.song.music.pop.quiz.utils.FlipAdListener;
import cyrotro.song.music.pop.quiz.utils.SoundUtils;
import cyrotro.song.music.pop.quiz.utils.Utils;

public class ResultActivity extends SwarmActivity {

    /**
     * Banner with id ad; loaded in addAddsToView and destroyed in onDestroy.
     */
    private AdView adView;
    private SoundUtils soundUtils;
    private CategoryService categoryService;
    private RateRequestService rateRequestService;
    private LeaderBoardService leaderBoardService;
    /**
     * True between onResume and onPause; the background row task reads it before playing each pop
     * sound, so no sound plays while the screen is hidden.
     */
    private boolean isInFront;
    private final String TAG = ResultActivity.class.getSimpleName();

    public ResultActivity() {
    }

    @Override
    protected void onPause() {
        isInFront = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        isInFront = true;
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so both window calls come
        // first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result);
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        categoryService = CategoryServiceFactory.getInstance(this);
        soundUtils = new SoundUtils(getApplicationContext());
        rateRequestService = RateRequestServiceFactory.getInstance(this);
        // Built from the category service created just above, so that line must run first.
        leaderBoardService = LeaderBoardServiceFactory.getInstance(categoryService, this);


        SharedPreferences settings = getSharedPreferences("adMovieQuiz", MODE_PRIVATE);
        // Written as true by movieQuizAd; once set, the promotion stays hidden on every later
        // visit.
        boolean adShowed = settings.getBoolean("showed", false);
        if (adShowed == true) {
            // This local is the promotion view with id adView, not the banner field, which uses id
            // ad.
            View adView = findViewById(R.id.adView);
            adView.setVisibility(View.GONE);
        }

        // The launching intent must carry a ResultActivityExtras under this key for the cast below
        // to succeed.
        Serializable serializedResultActivityExtras = getIntent().getExtras().getSerializable("resultActivityExtras");
        final ResultActivityExtras resultActivityExtras = (ResultActivityExtras) serializedResultActivityExtras;

        final ScrollView resultScrollView = (ScrollView) findViewById(R.id.result_scroll_view);
        final LinearLayout resultListLayout = (LinearLayout) findViewById(R.id.result_list);
        final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView categoryName = (TextView) findViewById(R.id.category_name);
        categoryName.setText(resultActivityExtras.getCategoryName());
        final List<HistoryAnswer> historyAnswers = resultActivityExtras.getHistoryAnswers();
        // Adds the answer rows one by one, then the points summary
        AsyncTask<Void, Void, Void> resultAnimationTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Each row is inflated with attachToRoot false and attached later on the UI
                // thread; the 600 ms sleep paces the reveal, so for example ten answers take about
                // six seconds before the summary appears.
                for (HistoryAnswer historyAnswer : historyAnswers) {
                    final LinearLayout resultRow = (LinearLayout) layoutInflater.inflate(R.layout.result_song_row, resultListLayout, false);
                    TextView artistTextView = (TextView) resultRow.findViewById(R.id.result_artist);
                    // Artist and title go through Utils.shortText with limits 19 and 26 and the
                    // suffix "..." so they fit the row.
                    String artist = Utils.shortText(historyAnswer.getArtist(), 19, "...");
                    artistTextView.setText(artist);
                    TextView titleTextView = (TextView) resultRow.findViewById(R.id.result_title);
                    String title = Utils.shortText(historyAnswer.getTitle(), 26, "...");
                    titleTextView.setText(title);
                    TextView timeTextView = (TextView) resultRow.findViewById(R.id.time_text_view);
                    timeTextView.setText(historyAnswer.getTimeStr() + "s");
                    // Only wrong answers change the time label, giving it a red background;
                    // correct ones keep the layout default.
                    if (!historyAnswer.isAnswerCorrect()) {
                        timeTextView.setBackgroundResource(R.drawable.button_small_red);
                    }
                    // Views may only be changed on the UI thread, so adding the row and scrolling
                    // to it are posted there; fullScroll keeps the newest row in sight.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resultListLayout.addView(resultRow);
                            resultScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            if (isInFront) soundUtils.play(R.raw.pop);
                        }
                    });
                    Utils.sleep(600);
                }
                // Runs on the same background thread after the last row has been queued, so the
                // summary always ends up below all rows.
                prepareResultLayout(layoutInflater, resultListLayout, resultActivityExtras, resultScrollView);
                return null;
            }
        };
        resultAnimationTask.execute((Void) null);

        addAddsToView();
    }

    private void addAddsToView() {
        AdRequest adRequest = new AdRequest();
        adView = (AdView) findViewById(R.id.ad);
        // The listener is attached before loadAd so it receives the load callbacks.
        adView.setAdListener(new FlipAdListener(adView));
        adView.loadAd(adRequest);
    }

    /**
     * Builds the summary view off the UI thread, compares each current figure against the stored
     * category bests, saves and badges each improvement, then posts the view to the UI thread.
     */
    private void prepareResultLayout(final LayoutInflater layoutInflater, final LinearLayout resultListLayout,
                                     final ResultActivityExtras resultActivityExtras, final ScrollView resultScrollView) {
        final LinearLayout resultPointsView = (LinearLayout) layoutInflater.inflate(R.layout.result_points, resultListLayout, false);
        TextView pointsView = (TextView) resultPointsView.findViewById(R.id.points_text_view);
        int categoryId = resultActivityExtras.getCategoryId();
        int currentPoints = resultActivityExtras.getPoints();
        float currentAvgTime = resultActivityExtras.getAvgTime();
        pointsView.setText(String.valueOf(currentPoints));
        TextView maxComboTextView = (TextView) resultPointsView.findViewById(R.id.best_combo_text_view);
        int currentCombos = resultActivityExtras.getCombos();
        // Shows the combo count with a suffix, for example 4 becomes "4 in row".
        maxComboTextView.setText(String.valueOf(currentCombos + " in row"));
        TextView maxCoinsTextView = (TextView) resultPointsView.findViewById(R.id.coins_text_view);
        int currentCoins = resultActivityExtras.getCoints();
        maxCoinsTextView.setText(String.valueOf(currentCoins));
        TextView avgTimeTextView = (TextView) resultPointsView.findViewById(R.id.avg_time_text_view);
        DecimalFormat format = new DecimalFormat("0.0");
        // The average time is in milliseconds; for example 2340 becomes 2.34 seconds and is shown
        // as "2.3" by the pattern "0.0".
        String avgTime = format.format(currentAvgTime / 1000f);
        avgTimeTextView.setText(avgTime);
        CategoryService categoryService = CategoryServiceFactory.getInstance(getApplicationContext());
        // All four bests are read before any save below, so each comparison is against the
        // previous record.
        int maxPoints = categoryService.getMaxPointsInCategory(categoryId);
        int maxCombos = categoryService.getMaxCombosInCategory(categoryId);
        float maxAvgTime = categoryService.getMaxAvgTimeInCategory(categoryId);
        int maxCoins = categoryService.getMaxCoinsInCategory(categoryId);

        // Only a strictly higher score counts; a tie neither saves nor shows the badge.
        if (currentPoints > maxPoints) {
            categoryService.saveMaxPointsInCategory(categoryId, currentPoints);
            View pointsBadgeImageView = resultPointsView.findViewById(R.id.points_badge);
            pointsBadgeImageView.setVisibility(View.VISIBLE);
            // The submit-on-opening flag is set in both branches; only when Swarm is initialised
            // and logged in are the total points also counted and submitted right away.
            if (Swarm.isInitialized() && Swarm.isLoggedIn()) {
                leaderBoardService.setShouldSubmitOnOpeningLeaderBoard();
                leaderBoardService.countTotalPointsAndSubmitScore();
            } else {
                //we have to wait for user to login
                leaderBoardService.setShouldSubmitOnOpeningLeaderBoard();
            }

        }

        // Lower average time is better, so a smaller value replaces the stored one; zero is
        // excluded so a round without a recorded time cannot set a record.
        if (currentAvgTime > 0 && currentAvgTime < maxAvgTime) {
            categoryService.saveMaxAvgTimeInCategory(categoryId, currentAvgTime);
            View avgTimeBadgeImageView = resultPointsView.findViewById(R.id.avg_time_badge);
            avgTimeBadgeImageView.setVisibility(View.VISIBLE);
        }

        if (currentCombos > maxCombos) {
            categoryService.saveMaxCombosInCategory(categoryId, currentCombos);
            View comboBadgeImageView = resultPointsView.findViewById(R.id.combo_badge);
            comboBadgeImageView.setVisibility(View.VISIBLE);
        }

        if (currentCoins > maxCoins) {
            categoryService.saveMaxCoinsInCategory(categoryId, currentCoins);
            View coinsBadge = resultPointsView.findViewById(R.id.coins_badge);
            coinsBadge.setVisibility(View.VISIBLE);
        }

        // The view is added on the UI thread; the scroll is posted again so it runs after the new
        // view has been laid out and the bottom position includes it.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                resultListLayout.addView(resultPointsView);
                resultScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        resultScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        resultScrollView.scrollTo(0, resultScrollView.getBottom());
                    }
                });
                if (isInFront) soundUtils.play(R.raw.pop);

            }
        });

    }

    /**
     * Does not call super, so this screen stays on the stack and CategoriesActivity is opened in
     * single mode on top of it.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(ResultActivity.this, CategoriesActivity.class);
        intent.putExtra("singleMode", true);
        startActivity(intent);
    }

    /**
     * Until the rate request has been shown, each tap adds one to the completed-rounds count;
     * starting from 0, the first two taps raise it to 2 and the third opens RateRequestActivity
     * and marks it shown. After that every tap goes straight to CategoriesActivity in single mode.
     */
    public void playAgain(View view) {
        if (!rateRequestService.wasRateRequestDisplayd()) {
            if (rateRequestService.getRoundsCompleted() >= 2) {
                rateRequestService.setRateRequestDisplayed();
                finish();
                Intent intent = new Intent(view.getContext(), RateRequestActivity.class);
                startActivity(intent);
            } else {
                rateRequestService.incrementRoundCompleted();
                finish();
                Intent intent = new Intent(ResultActivity.this, CategoriesActivity.class);
                intent.putExtra("singleMode", true);
                startActivity(intent);
            }
        } else {
            finish();
            Intent intent = new Intent(ResultActivity.this, CategoriesActivity.class);
            intent.putExtra("singleMode", true);
            startActivity(intent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the analytics session started in onCreate.
        FlurryAgent.onEndSession(this);
    }

    /**
     * Logs the click, saves the flag that hides the promotion on later visits, hides it now, then
     * opens the store page; an exception while hiding is printed and the store page still opens.
     */
    public void movieQuizAd(View view) {
        FlurryAgent.logEvent("MOVIE_AD_CLICK");
        View adView = null;
        try {

            SharedPreferences settings = getSharedPreferences("adMovieQuiz", MODE_PRIVATE);
            Editor editor = settings.edit();
            editor.putBoolean("showed", true);
            editor.commit();

            adView = findViewById(R.id.adView);
            adView.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("market://details?id=com.example.quiz.movies"));

        startActivity(browserIntent);
    }
}
