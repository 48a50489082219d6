/*
 * Runs one single-player quiz round. On creation it builds four answer buttons, waits for
 * connectivity and asks the round service for a round in the category passed in the intent. It
 * then moves song by song until the round has no next song, when the results screen opens with a
 * summary. For each song it waits up to 25 seconds for the song's audio future, picks an artist or
 * title question at random, plays the clip while a background task tracks the progress bar, and
 * wires each button to an AnswerButtonListener. A click stops playback, turns the elapsed
 * milliseconds into points with a streak multiplier, records a history entry, animates points and
 * coins, and schedules the next song; the inherited song-starting flag gates clicks between an
 * answer and the next playback.
 */
package cyrotro.song.music.pop.quiz.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import cyrotro.song.music.pop.quiz.R;
import cyrotro.song.music.pop.quiz.exceptions.GuessSongError;
import cyrotro.song.music.pop.quiz.model.Answer;
import cyrotro.song.music.pop.quiz.model.Category;
import cyrotro.song.music.pop.quiz.model.Combo;
import cyrotro.song.music.pop.quiz.model.HistoryAnswer;
import cyrotro.song.music.pop.quiz.model.ResultActivityExtras;
import cyrotro.song.music.pop.quiz.model.Round;
import cyrotro.song.music.pop.quiz.model.Song;
import cyrotro.song.music.pop.quiz.service.CoinsService;
import cyrotro.song.music.pop.quiz.service.CoinsServiceFactory;
import cyrotro.song.music.pop.quiz.service.RoundService;
import cyrotro.song.music.pop.quiz.service.RoundServiceFactory;
import cyrotro.song.music.pop.quiz.utils.FlipAdListener;
import cyrotro.song.music.pop.quiz.utils.InternetDialogWaiterJob;
import cyrotro.song.music.pop.quiz.utils.SoundUtils;
import cyrotro.song.music.pop.quiz.utils.Utils;
import cyrotro.song.music.pop.quiz.viewutils.AbstractAfterWaitJob;
import cyrotro.song.music.pop.quiz.viewutils.AfterWaitJob;
import cyrotro.song.music.pop.quiz.viewutils.WaitAndDoUtil;

/**
 * The inner classes below read and write the fields round, roundService and coinsService and the
 * views directly, and call the activity's methods without qualification.
 */
public class RoundActivity extends AbstractRoundActivity {

    private static final String TAG = "RoundActivity";

    private ImageView wowImageView;
    private TextView pointsTextView;

    private ImageView multiplierImageView;
    private LinearLayout answersLinearLayout;
    private LinearLayout progressRL;
    private ProgressBar progressBar;

    private TextView categoryNameTextView;
    /**
     * Holds the four answer buttons created in onCreate; startQuestion pairs button i with answer
     * i of each song, so both sides must have at least four entries.
     */
    private final List<Button> answerButtons = new ArrayList<Button>();
    /**
     * Null until WaitOnInternetAndLoadSongsXml gets a round from the service; most methods here
     * read it without a null check, so they must only run after that succeeds.
     */
    private Round round;
    private RoundService roundService;

    private RelativeLayout plateWithSecondsRL;
    private RelativeLayout plateLinearLayout;
    private TextView secondsTextView;
    private TextView coinsTextView;
    private CoinsService coinsService;

    /**
     * Starts true and is cleared when the first song is set up.
     */
    private boolean countDownToStart = true;
    /**
     * Asset file name of the typeface applied to the seconds and points labels.
     */
    private String font = "abeak.ttf";

    private AdView adView;

    @Override
    protected void onDestroy() {
        // adView is only assigned in addAddsToView, so it may still be null if onCreate stopped
        // before that step.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, which is why this comes
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.round);
        super.initialize();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

        coinsService = CoinsServiceFactory.getInstance(this);

        pointsTextView = (TextView) findViewById(R.id.points);
        answersLinearLayout = (LinearLayout) findViewById(R.id.answers_place);
        wowImageView = (ImageView) findViewById(R.id.wow);
        multiplierImageView = (ImageView) findViewById(R.id.multiplier);
        progressRL = (LinearLayout) findViewById(R.id.progress_layout);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        categoryNameTextView = (TextView) findViewById(R.id.category_name);
        plateWithSecondsRL = (RelativeLayout) findViewById(R.id.plate_seconds_ll);
        plateLinearLayout = (RelativeLayout) findViewById(R.id.plate_ll);
        secondsTextView = (TextView) findViewById(R.id.seconds);
        coinsTextView = (TextView) findViewById(R.id.coins_textview);
        // Shows the stored coin balance; it is refreshed again after each coin bonus is added.
        coinsTextView.setText(String.valueOf(coinsService.getCoins()));
        Typeface font = Typeface.createFromAsset(getAssets(), this.font);
        secondsTextView.setTypeface(font);
        setPointsFont();

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.spinning);
        // The spinning animation is only attached here; startPlaying starts it and stopPlaying or
        // the progress task cancel it.
        vinylImage.setAnimation(animation);
        soundUtils = new SoundUtils(this);

        LayoutInflater inflater = (LayoutInflater) getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        // Inflates each answer row with the container as layout parent but not attached, then adds
        // it explicitly; the same four buttons are reused for every song.
        for (int i = 0; i < 4; i++) {
            LinearLayout singleAnswer = (LinearLayout) inflater.inflate(R.layout.single_answer, answersLinearLayout, false);
            Button button = (Button) singleAnswer.findViewById(R.id.single_answer_button);
            answerButtons.add(button);
            answersLinearLayout.addView(singleAnswer);
        }
        // The round is created last, once every view field that it and later callbacks use has
        // been assigned.
        addAddsToView();
        createRound();
    }

    private void addAddsToView() {
        AdRequest adRequest = new AdRequest();
        adView = (AdView) findViewById(R.id.ad);
        adView.setAdListener(new FlipAdListener(adView));
        adView.loadAd(adRequest);
    }

    /**
     * Reads the Category from the launching intent's extras, logs the round start with the
     * category id as level, and queues the internet wait whose follow-up job loads the round.
     */
    private void createRound() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        Category category = (Category) extras.get("category");

        Map<String, String> articleParams = new LinkedHashMap<String, String>();
        articleParams.put("level", String.valueOf(category.getId()));
        FlurryAgent.logEvent("ROUND_STARTED", articleParams);

        InternetDialogWaiterJob internetWaiterJob = new InternetDialogWaiterJob(this);
        AfterWaitJob afterWaitJob = new WaitOnInternetAndLoadSongsXml(category);
        WaitAndDoUtil loadNextSong = new WaitAndDoUtil(this, internetWaiterJob, afterWaitJob, 15);
        runOnUiThread(loadNextSong);
    }

    private void setPointsFont() {
        Typeface font = Typeface.createFromAsset(getAssets(), this.font);
        pointsTextView.setTypeface(font);
    }

    /**
     * Advances the round: a null next song means the round is over and the results screen opens;
     * otherwise the same internet wait used at the start precedes WaitOnInternetAndLoadNextSong.
     * Being synchronized on the activity, two scheduled calls cannot advance the round at once.
     */
    @Override
    protected synchronized void createNewSong() {
        Song song = round.getNextSong();
        if (song == null) {
            startResultActivityIntent();
        }
        else {
            InternetDialogWaiterJob internetWaiterJob = new InternetDialogWaiterJob(this);
            AfterWaitJob afterWaitJob = new WaitOnInternetAndLoadNextSong(song);
            WaitAndDoUtil loadNextSong = new WaitAndDoUtil(this, internetWaiterJob, afterWaitJob, 30);
            runOnUiThread(loadNextSong);
        }
    }

    /**
     * Copies the round totals into a ResultActivityExtras object passed to ResultActivity;
     * finishing this activity removes the completed round from the back stack.
     */
    private void startResultActivityIntent() {
        List<HistoryAnswer> historyAnswers = round.getHistoryAnswers();

        ResultActivityExtras resultActivityExtras = new ResultActivityExtras();
        resultActivityExtras.setCategoryName(round.getCategory().getName());
        resultActivityExtras.setHistoryAnswers(historyAnswers);
        resultActivityExtras.setPoints(round.getPoints());
        resultActivityExtras.setAvgTime(round.getAverageTimePerSong());
        resultActivityExtras.setCombos(round.getMaxCombo());
        resultActivityExtras.setCategoryId(round.getCategory().getId());
        resultActivityExtras.setCoints(round.getCoins());

        finish();
        Intent resultActivityIntent = new Intent(RoundActivity.this, ResultActivity.class);
        resultActivityIntent.putExtra("resultActivityExtras", resultActivityExtras);
        startActivity(resultActivityIntent);
    }

    private void showAnswerButtons() {
        for (Button button : answerButtons) {
            button.setVisibility(View.VISIBLE);
        }
    }

    private void hideAnswerButtons() {
        for (Button button : answerButtons) {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up one question once the song's audio future is done. It finds the correct answer,
     * takes the MediaPlayer from the future or falls back to streaming the file by name, then
     * labels and wires the four buttons and starts or defers playback. If no player can be
     * obtained, the error screen opens instead of a question.
     */
    private void startQuestion(Future<MediaPlayer> mp, Song song, boolean isAuthorQuestion) {
        // One map per question, shared by all four listeners so that a wrong click can find and
        // highlight the correct button.
        final Map<Button, Answer> answerButtonMap = new HashMap<Button, Answer>();
        Answer correctAnswer = null;
        for (Answer a : song.getAnswers()) {
            if (a.isCorrect()) {
                correctAnswer = a;
                break;
            }
        }
        assert correctAnswer != null;
        // Cleared first so a failed get leaves null and triggers the fallback, instead of keeping
        // the previous song's player.
        songMediaPlayer = null;
        try {
            // Both callers only get here after the future reports done, so get() returns without
            // waiting.
            songMediaPlayer = mp.get();
        }
        catch (InterruptedException ex) {
            Log.e(TAG, "InterruptedException", ex);
        }
        catch (ExecutionException ex) {
            Log.e(TAG, "ExecutionException", ex);
        }
        if(songMediaPlayer == null) {
            // Fallback: stream the song directly from the server
            Log.w("RoundActivity[startQuestion]", "songMediaPlayer is null!!! Will try download it again...");
            songMediaPlayer = new MediaPlayer();
            songMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                songMediaPlayer.setDataSource("http://audio.example/tracks/" + song.getFileName());
                // prepare() is synchronous, so this blocks the UI thread until the stream is ready
                // or fails.
                songMediaPlayer.prepare();
            }  catch (IOException e) {
                Log.e("RoundActivity[startQuestion]", "Awaryjne pobranie piosenki tez sie nie udalo..");
                songMediaPlayer = null;
            }
        }
        if (songMediaPlayer != null) {
            // When the clip ends unanswered, the player is stopped and released and its end
            // position is stored as the question time.
            songMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer md) {
                    stopPlaying(md);
                }
            });

            // Button i receives answer i, so where the correct answer appears follows the song's
            // answer order.
            for (int i = 0; i < 4; i++) {
                final Answer answer = song.getAnswers().get(i);
                Button button = answerButtons.get(i);
                answerButtonMap.put(button, answer);
                animateButton(i, button);

                String answerText = isAuthorQuestion ? answer.getArtist() : answer.getTitle();
                answerText = Utils.shortText(answerText, 35, "...");
                button.setText(answerText);

                // White background and black text reset any green or red left on the button by the
                // previous question.
                button.setBackgroundResource(R.drawable.buton_white);
                button.setTextColor(Color.BLACK);

                // Final copies let each listener capture this question's player and correct
                // answer.
                final MediaPlayer finalMediaPlayer = songMediaPlayer;
                final Answer finalCorrectAnswer = correctAnswer;
                button.setOnClickListener(new AnswerButtonListener(answer, finalMediaPlayer, answerButtonMap, finalCorrectAnswer));
            }
            // If the activity is not in front, playback is deferred and the inherited flag asks
            // for it to start when the activity returns to the front.
            if (super.isInFront()) {
                startPlaying();
            }
            else {
                super.setStartPlayAfterBackToFront(true);
            }
        }
        else {
            startMainActivityWithErrorMessage(GuessSongError.UNEXPECTED_ERROR);
        }
    }

    @Override
    protected void startPlaying() {
        try {
            songMediaPlayer.start();
        }
        catch (IllegalStateException ex) {
            Log.e(TAG, "Error in startPlaying");
        }

        try {
            vinylImage.getAnimation().start();
        }
        catch (Exception ex) {
            Log.e(TAG, "Error in vinylAnimation starting");
        }

        try {
            PlayingAsyncTask playingAsyncTask = new PlayingAsyncTask();
            playingAsyncTask.execute(progressBar);
        }
        catch (Exception ex) {
            Log.e(TAG, "Error in progressBar starting");
        }
        setSongStarting(false);
    }

    private void setArtistOrTitleLabel(boolean bool) {
    }

    /**
     * Runs on a background thread. It sets the bar maximum to the clip duration in milliseconds,
     * samples the position every 300 ms while the player reports playing, and cancels the vinyl
     * spin afterwards. The loop ends when playback stops, by completion or by an answer calling
     * stopPlaying, or when a player call throws.
     */
    class PlayingAsyncTask extends AsyncTask<ProgressBar, Void, Void> {
        @Override
        protected Void doInBackground(ProgressBar... progressBars) {
            try {
                progressBar.setMax(songMediaPlayer.getDuration());
            }
            catch (Exception ex) {
                Log.e(TAG, "Blad podczas ustawienia max w progressbarze");
            }

            try {
                while (songMediaPlayer.isPlaying()) {
                    progressBar.setProgress(songMediaPlayer.getCurrentPosition());
                    Utils.sleep(300);
                }
            }
            catch (Exception ex) {
                Log.e(TAG, "Blad podczas rysowaniu postepu w progressbarze");
            }

            try {
                vinylImage.getAnimation().cancel();

            }
            catch (Exception ex) {
                Log.e(TAG, "Blad podczas zatrzymania animacji vinyla");
            }
            return null;
        }
    }

    @Override
    protected void stopPlaying(MediaPlayer md) {
        if (md != null) {
            try {
                progressBar.setProgress(md.getCurrentPosition());
            }
            catch (Exception ex) {
                Log.e(TAG, "Error in stopPlaying", ex);
            }

            try {
                // getCurrentPosition is evaluated before the setter runs, so if it throws, the
                // round keeps its previous time and stop and release are skipped.
                round.setLastQuestionTimeXXXX(md.getCurrentPosition());
                md.stop();
                md.release();
            }
            catch (Exception ex) {
                Log.e(TAG, "Error in stopPlaying", ex);
            }
        }
        try {
            vinylImage.getAnimation().cancel();
        }
        catch (Exception ex) {
            Log.e(TAG, "Error in stopping vinyl Animation", ex);
        }
    }

    /**
     * Each slide starts 100 ms after the previous one: offsets of 0, 100, 200 and 300 ms for
     * buttons 0 to 3.
     */
    private void animateButton(int i, Button button) {
        Animation toLeftAnim = AnimationUtils.loadAnimation(RoundActivity.this, R.anim.to_left_after);
        toLeftAnim.setStartOffset(i * 100);
        button.startAnimation(toLeftAnim);
    }

    /**
     * Follow-up job run after the internet wait for one song; all of its work is posted to the UI
     * thread.
     */
    class WaitOnInternetAndLoadNextSong extends AbstractAfterWaitJob {

        private final Song song;

        public WaitOnInternetAndLoadNextSong(Song song) {
            this.song = song;
        }

        @Override
        public void doAfetrWait() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean isAuthorQuestion;
                    plateLinearLayout.setVisibility(View.VISIBLE);
                    plateWithSecondsRL.setVisibility(View.GONE);
                    progressRL.setBackgroundResource(R.drawable.progress_bg);
                    // nextInt(10) yields 0 to 9; values 0 to 6 make an artist question, so about 7
                    // in 10 questions ask for the artist and the rest for the title.
                    if(Math.abs(new Random().nextInt(10)) < 7) {
                    isAuthorQuestion = true;
                    }
                    else {
                        isAuthorQuestion = false;
                    }
                    setArtistOrTitleLabel(isAuthorQuestion);

                    if (countDownToStart) {
                        countDownToStart = false;
                    }

                    // If the audio is still loading, the buttons are hidden and a helper thread
                    // waits for it; otherwise the question starts at once.
                    final Future<MediaPlayer> mp = song.getMp3Song();
                    if (!mp.isDone()) {
                        hideAnswerButtons();
                        ProgressDialog progressDialog = null;
                        try {
                            // The dialog is only shown while the activity is in front; otherwise
                            // it stays null, and every dismiss below checks for that.
                            if (isInFront()) {
                                progressDialog = ProgressDialog.show(RoundActivity.this, "", "Loading songs...");
                            }
                            else {
                                progressDialog = null;
                            }
                        }
                        catch (Exception ex) {
                            Log.e(TAG, "Error in showing progressbar");
                        }
                        final ProgressDialog finalProgressDialog = progressDialog;
                        final boolean finalIsAuthorQuestion = isAuthorQuestion;
                        // Polls the future without sleeping; after 25000 ms without completion it
                        // dismisses the dialog and opens the error screen with TIMEOUT, skipping
                        // this question.
                        new Thread() {
                            long start = System.currentTimeMillis();
                            int maxWaitTime = 25000;

                            @Override
                            public void run() {
                                // Busy-wait until the song is loaded or the timeout passes
                                while (!mp.isDone()) {
                                    if (System.currentTimeMillis() - start > maxWaitTime) {
                                        if (finalProgressDialog != null) {
                                            finalProgressDialog.dismiss();
                                        }
                                        startMainActivityWithErrorMessage(GuessSongError.TIMEOUT);
                                        return;
                                    }
                                };
                                // startQuestion touches views, so once the future is done it is
                                // posted back to the UI thread.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (finalProgressDialog != null) {
                                            finalProgressDialog.dismiss();
                                        }
                                        showAnswerButtons();
                                        startQuestion(mp, song, finalIsAuthorQuestion);
                                    }
                                });
                            }
                        }.start();
                    }
                    else {
                        showAnswerButtons();
                        startQuestion(mp, song, isAuthorQuestion);
                    }
                }
            });
        }
    }

/**
 * Follow-up job run after the internet wait at round start; it sets the activity's roundService
 * and round fields.
 */
class WaitOnInternetAndLoadSongsXml extends AbstractAfterWaitJob {

    private final Category category;

    public WaitOnInternetAndLoadSongsXml(Category category) {
        this.category = category;
    }

    @Override
    public void doAfetrWait() {
        roundService = RoundServiceFactory.getInstance(getApplicationContext());
        round = roundService.createNewRound(category, 10);
        // A null round opens the category list in single mode with the song_download_exception
        // key; this activity is not finished on that path.
        if (round == null) {
            Intent intent = new Intent(RoundActivity.this, CategoriesActivity.class);
            intent.putExtra("singleMode", true);
            intent.putExtra("errMsg", "song_download_exception");
            RoundActivity.this.startActivity(intent);
        } else {
            // The category label and the first song are set up on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    categoryNameTextView.setText(round.getCategory().getName());
                    createNewSong();
                }
            });
        }
    }
}

/**
 * Handles a click on one answer button. Each question creates four of these, sharing one answer
 * map and one player, and as an inner class it updates the activity's round, views and coin
 * service.
 */
class AnswerButtonListener implements View.OnClickListener {

    /**
     * Milliseconds between an answer and the next song: a wrong answer waits all of it, and after
     * a correct one the point count-up uses part of it.
     */
    public static final int TO_NEXT_ROUND_DELAY = 2300;

    private final Answer answer;
    private final MediaPlayer finalMediaPlayer;
    private final Map<Button, Answer> answerButtonMap;
    private Answer correctAnswer;

    AnswerButtonListener(Answer answer, MediaPlayer finalMediaPlayer, Map<Button, Answer> answerButtonMap, Answer correctAnswer) {
        this.answer = answer;
        this.finalMediaPlayer = finalMediaPlayer;
        this.answerButtonMap = answerButtonMap;
        this.correctAnswer = correctAnswer;
    }

    @Override
    public void onClick(View view) {
        final Button button = (Button) view;
        // Clicks are ignored while the flag is set, from an answer until the next song starts
        // playing, so only the first click on a question counts.
        if (!isSongStarting()) {
            setSongStarting(true);
            // Stopping first stores the elapsed playback position in the round, which the next
            // line reads.
            stopPlaying(finalMediaPlayer);
            float lastQuestionTime = round.getLastQuestionTimeXXXX(); //[ms]
            plateLinearLayout.setVisibility(View.GONE);
            plateWithSecondsRL.setVisibility(View.VISIBLE);

            // The time is capped at 10 s, which sets the score's floor. For example, 3456 ms shows
            // as 3.5s and scores 100 - 34 + 10 = 76 base points; 10000 ms or more scores 10, and 0
            // ms scores 110.
            lastQuestionTime = Math.min(lastQuestionTime, 10000);
            DecimalFormat df = new DecimalFormat("0.0");
            String timeStr = df.format(lastQuestionTime / 1000);
            secondsTextView.setText(timeStr + "s");
            int points = 100 - ((int) (lastQuestionTime)) / 100;
            points+=10;

            // The streak grows on a correct answer and resets on a wrong one; base points are
            // computed and stored in the history for both, but only added to the score for a
            // correct answer.
            if (answer.isCorrect()) {
                round.increaseCorrectQuestionsInRow();
                soundUtils.play(R.raw.correct);
            }
            else {
                round.resetCorrectQuestionsInRow();
            }

            // From the third correct answer in a row, the category label shows the streak for 2 s;
            // a helper thread then restores the category name on the UI thread.
            if (round.getCorrectQuestionsInRow() > 2) {
                categoryNameTextView.setText(round.getCorrectQuestionsInRow() + " in row!");

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.sleep(2000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                categoryNameTextView.setText(round.getCategory().getName());

                            }
                        });
                    }
                }).start();
            }

            // The multiplier depends on the current streak; the compound assignment keeps points
            // an int.
            final Combo combo = Combo.getComboByCorrectAnswers(round.getCorrectQuestionsInRow());
            points *= combo.getMultiplier();

            HistoryAnswer historyAnswer = createHistoryAnswer(timeStr, points, lastQuestionTime);

            round.addHistoryAnswer(historyAnswer);
            final String resourceName = combo.getPictureResource();
            // The combo names its drawable by string, which is resolved to a resource id at
            // runtime.
            int resID = getResources().getIdentifier(resourceName, "drawable", getPackageName());
            multiplierImageView.setImageResource(resID);

            // Any combo other than GOOD on a correct answer zooms the badge, then plays the
            // combo's own animation, and awards the combo's coins.
            if (combo != Combo.GOOD && answer.isCorrect()) {
                Animation zoomAnimationResId = AnimationUtils.loadAnimation(RoundActivity.this, R.anim.bonus_zoom);

                multiplierImageView.startAnimation(zoomAnimationResId);
                zoomAnimationResId.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        multiplierImageView.startAnimation(combo.getAnimation(RoundActivity.this));
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                final int coins = combo.getCoins();
                final int coinsBefore = coinsService.getCoins();
                final long startPlaingCoinsTime = System.currentTimeMillis();
                // Counts the displayed balance up in steps of 5, with two coin sounds per step
                // (about 300 ms), and stops the display early once 1200 ms have passed. For
                // example, 20 coins shows +5, +10, +15 and +20, while 50 coins stops after about
                // four steps. The full amount is then added to the service and the round, and the
                // label shows the stored balance in either case.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        for (int i = 5; i < coins + 1; i += 5) {
                            final int finalI = i;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    coinsTextView.setText(String.valueOf(coinsBefore + finalI));
                                }
                            });
                            playCoins();
                            Utils.sleep(150);
                            playCoins();
                            Utils.sleep(150);
                            final long currentPlayingCoinsTime = System.currentTimeMillis();
                            if (currentPlayingCoinsTime - startPlaingCoinsTime > 1200) {
                                break;
                            }
                        }
                        coinsService.addCoins(coins);
                        round.addCoins(coins);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                coinsTextView.setText(String.valueOf(coinsService.getCoins()));
                            }
                        });
                        return null;
                    }


                }.execute((Void) null);
            }
            else {
                // Otherwise any running badge animation is cleared, so no bonus effect carries
                // over to this answer.
                multiplierImageView.clearAnimation();
            }


            if(answer.isCorrect()) {
                button.setBackgroundResource(R.drawable.buton_green);
                button.setTextColor(Color.WHITE);
                // Only correct answers add to the round's time total.
                round.addTime(lastQuestionTime);
                addPointsAndGoToNextQuestion(round, points);

            }
            else {
                button.setBackgroundResource(R.drawable.buton_red);
                button.setTextColor(Color.WHITE);
                // The shared map lets a wrong click find the correct button and mark it green.
                for (Button b : answerButtonMap.keySet()) {
                    Answer a = answerButtonMap.get(b);
                    if(a.isCorrect()) {
                        b.setBackgroundResource(R.drawable.buton_green);
                        b.setTextColor(Color.WHITE);
                    }
                }
                // A wrong answer waits the full delay before the next song.
                startNewSong(TO_NEXT_ROUND_DELAY);
            }


            // The wow image shows whenever the streak counter is nonzero after this answer, and
            // hides itself when its animation ends.
            if (round.getCorrectQuestionsInRow() != 0) {
                wowImageView.setVisibility(View.VISIBLE);
                Animation wowAnimation = AnimationUtils.loadAnimation(RoundActivity.this, R.anim.wow);
                wowAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        wowImageView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                wowImageView.startAnimation(wowAnimation);
            }
        }
    }

    /**
     * Records the correct song's artist and title, not the clicked answer's, together with whether
     * the click was right, its time and its points.
     */
    private HistoryAnswer createHistoryAnswer(String timeStr, int points, float lastQuestionTime) {
        HistoryAnswer historyAnswer = new HistoryAnswer();
        historyAnswer.setArtist(correctAnswer.getArtist());
        historyAnswer.setTitle(correctAnswer.getTitle());
        historyAnswer.setAnswerCorrect(answer.isCorrect());
        historyAnswer.setTimeStr(timeStr);
        historyAnswer.setPoints(points);
        historyAnswer.setTime(lastQuestionTime);
        return historyAnswer;
    }


    /**
     * Counts the score label up from the round's current points in steps of degree every 20 ms on
     * a background task, then commits the points and schedules the next song. The further delay is
     * 2300 minus points × 20, floored at 0. For example, 76 points gives degree 1, 76 steps (about
     * 1520 ms) and 780 ms more; 220 points gives degree 3 and no further delay.
     */
    private void addPointsAndGoToNextQuestion(final Round round, final int points) {
        int sleptTime = points * 20;

        int afterPointsSleepTime;
        if(TO_NEXT_ROUND_DELAY - sleptTime > 0) {
            afterPointsSleepTime = TO_NEXT_ROUND_DELAY - sleptTime;
        }
        else {
            afterPointsSleepTime = 0;
        }
        // degree is 1 below 100 points, 2 from 100 to 199, and so on, which keeps the count-up
        // near 100 steps at most.
        final int degree = points / 100 + 1;
        final int delayAfterPoints = afterPointsSleepTime;
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                Utils.sleep(400);
                for (int i = 0; i < points; i+=degree) {
                    final int pointsToDisplay = round.getPoints() + (i+1);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pointsTextView.setText(String.valueOf(pointsToDisplay));
                        }
                    });
                    Utils.sleep(20);
                }
                // Points are committed only after the count-up, so the intermediate labels are
                // added to the old total.
                round.addPoints(points);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pointsTextView.setText(String.valueOf(round.getPoints()));
                    }
                });
                // Called from the background thread; startNewSong starts its own thread for the
                // wait.
                startNewSong(delayAfterPoints);
                return null;
            }
        };
        asyncTask.execute((Void) null);
    }

    /**
     * Sets the song-starting flag at once so clicks are ignored, sleeps sleepTime ms on a new
     * thread, then runs createNewSong on the UI thread.
     */
    private void startNewSong(final int sleepTime) {
        setSongStarting(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Utils.sleep(sleepTime);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RoundActivity.this.createNewSong();
                    }
                });
            }
        }).start();
    }

    private void playCoins() {
        Utils.play(RoundActivity.this, R.raw.trrrr);
    }
}

    @Override
    public void onBackPressed() {
        finish();
        Intent menu = new Intent(RoundActivity.this, CategoriesActivity.class);
        menu.putExtra("singleMode", true);
        RoundActivity.this.startActivity(menu);
    }

    /**
     * Clicks the first answer button 1.5 s later on the UI thread, unless a song is starting; the
     * click goes through the same listener as a real one.
     */
    private void debugAnswering() {
        if (!isSongStarting()) {
            new AsyncTask<Object, Void, Void>() {
                @Override
                protected Void doInBackground(Object... objects) {
                    Utils.sleep(1500);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            answerButtons.get(0).performClick();
                        }
                    });
                    return null;
                }
            }.execute((Object [])null);
        }
    }
}
