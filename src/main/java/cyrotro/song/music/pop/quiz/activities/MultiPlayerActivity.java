/*
 * Runs a two-player song quiz on one screen: a round is loaded for the category passed in the
 * launch intent, then songs play one at a time while both players answer on their own four
 * buttons. Loading is chained through wait jobs. createRound waits for connectivity and builds the
 * round, then calls createNewSong, which waits again and passes the song's player future to
 * startQuestion. startQuestion wires both button sets to AnswerButtonListener and a completion
 * listener, and both of these end by calling startNewSong with a delay. The songStarting state
 * from the base class lets only the first click per song count, and set wins are carried between
 * replays as intent extras.
 */
package cyrotro.song.music.pop.quiz.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;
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
import cyrotro.song.music.pop.quiz.model.HistoryAnswer;
import cyrotro.song.music.pop.quiz.model.Round;
import cyrotro.song.music.pop.quiz.model.Song;
import cyrotro.song.music.pop.quiz.service.RoundService;
import cyrotro.song.music.pop.quiz.service.RoundServiceFactory;
import cyrotro.song.music.pop.quiz.utils.InternetDialogWaiterJob;
import cyrotro.song.music.pop.quiz.utils.Utils;
import cyrotro.song.music.pop.quiz.viewutils.AbstractAfterWaitJob;
import cyrotro.song.music.pop.quiz.viewutils.AfterWaitJob;
import cyrotro.song.music.pop.quiz.viewutils.WaitAndDoUtil;

/**
 * Shares songMediaPlayer, vinylImage, soundUtils and the songStarting state with
 * AbstractRoundActivity; both players' views are kept as paired P1/P2 fields and handled in
 * parallel.
 */
public class MultiPlayerActivity extends AbstractRoundActivity {
    private static final String TAG = "RoundActivity";

    private LinearLayout answersP1Row1;
    private LinearLayout answersP1Row2;

    private TextView summaryP1TextView;
    private RelativeLayout summaryP1AnswerRL;

    private LinearLayout answersP2Row1;
    private LinearLayout answersP2Row2;

    private TextView summaryP2TextView;
    private RelativeLayout summaryP2AnswerRL;

    private ProgressBar progressBarP1;
    private ProgressBar progressBarP2;

    private RoundService roundService;
    private TextView secondsTextView;

    /**
     * Null until WaitOnInternetAndLoadSongsXml builds it; scores, songs and answer timing are all
     * read from it afterwards.
     */
    private Round round;
    private Button buttonP1A1;
    private Button buttonP1A2;
    private Button buttonP1A3;
    private Button buttonP1A4;
    private Button buttonP2A1;
    private Button buttonP2A2;
    private Button buttonP2A3;
    private Button buttonP2A4;

    /**
     * Sets won by each player across replays. They are read from the launch extras with a default
     * of 0, raised when a round ends with a strict winner, and passed on by playAgain.
     */
    private int p1Sets;
    private int p2Sets;

    /**
     * Each player's four answer buttons in screen order; index i shows the song's i-th answer, so
     * both players see the same order.
     */
    private List<Button> p1Buttons;
    private List<Button> p2Buttons;

    private LinearLayout plateLinearLayout;
    private RelativeLayout plateWithSecondsRL;
    private Category category;
    private LinearLayout playAgainButton;
    private TextView player1Points;
    private TextView player2Points;
    private LinearLayout progressRLP1;
    private LinearLayout progressRLP2;
    /**
     * Asset path of the typeface for the seconds readout; the local Typeface of the same name in
     * onCreate shadows this field.
     */
    private String font = "abeak.ttf";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before setContentView adds content, so these window
        // calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);


        setContentView(R.layout.multiplayer_round);

        super.initialize();

        // Opens the Flurry analytics session before createRound logs the round-start event.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

        buttonP1A1 = (Button) this.findViewById(R.id.button_p1_a1);
        buttonP1A2 = (Button) this.findViewById(R.id.button_p1_a2);
        buttonP1A3 = (Button) this.findViewById(R.id.button_p1_a3);
        buttonP1A4 = (Button) this.findViewById(R.id.button_p1_a4);

        buttonP2A1 = (Button) this.findViewById(R.id.button_p2_a1);
        buttonP2A2 = (Button) this.findViewById(R.id.button_p2_a2);
        buttonP2A3 = (Button) this.findViewById(R.id.button_p2_a3);
        buttonP2A4 = (Button) this.findViewById(R.id.button_p2_a4);

        // Grouping the buttons lets prepareButtons, the show/hide helpers and the completion
        // listener handle each player's set as one list.
        p1Buttons = Arrays.asList(buttonP1A1, buttonP1A2, buttonP1A3, buttonP1A4);
        p2Buttons = Arrays.asList(buttonP2A1, buttonP2A2, buttonP2A3, buttonP2A4);

        player1Points = (TextView) this.findViewById(R.id.p1_points);
        player2Points = (TextView) this.findViewById(R.id.p2_points);

        progressRLP1 = (LinearLayout) this.findViewById(R.id.progress_layout_P1);
        progressBarP1 = (ProgressBar) this.findViewById(R.id.progressBar_P1);
        progressRLP2 = (LinearLayout) this.findViewById(R.id.progress_layout_P2);
        progressBarP2 = (ProgressBar) this.findViewById(R.id.progressBar_P2);

        plateWithSecondsRL = (RelativeLayout) this.findViewById(R.id.plate_seconds_ll);
        plateLinearLayout = (LinearLayout) this.findViewById(R.id.plate_ll);
        secondsTextView  = (TextView) this.findViewById(R.id.seconds);

        answersP1Row1 = (LinearLayout) this.findViewById(R.id.answers_p1_row1);
        answersP1Row2 = (LinearLayout) this.findViewById(R.id.answers_p1_row2);
        summaryP1TextView = (TextView) this.findViewById(R.id.sumarry_answers_ll_p1);

        answersP2Row1 = (LinearLayout) this.findViewById(R.id.answers_p2_row1);
        answersP2Row2 = (LinearLayout) this.findViewById(R.id.answers_p2_row2);
        summaryP2TextView = (TextView) this.findViewById(R.id.sumarry_answers_ll_p2);
        summaryP2AnswerRL = (RelativeLayout) this.findViewById(R.id.sumarry_answers_rl_p2);
        summaryP1AnswerRL = (RelativeLayout) this.findViewById(R.id.sumarry_answers_rl_p1);

        playAgainButton = (LinearLayout) this.findViewById(R.id.play_again);

        Typeface font = Typeface.createFromAsset(getAssets(), this.font);
        secondsTextView.setTypeface(font);

        // Starts the wait-job chain that loads the round; the set counters read below are only
        // used once a round ends or is replayed.
        createRound();

        // getExtras() must not be null, so the launching intent has to carry extras, including the
        // category that createRound requires.
        p1Sets = getIntent().getExtras().getInt("p1Sets", 0);
        p2Sets = getIntent().getExtras().getInt("p2Sets", 0);


    }


    /**
     * Reads the category from the launch extras and logs the round start with its id as the level
     * parameter. It then schedules WaitOnInternetAndLoadSongsXml behind InternetDialogWaiterJob
     * through WaitAndDoUtil with 15, run on the UI thread.
     */
    private void createRound() {
        category = (Category) getIntent().getExtras().get("category");

        // Flurry event
        Map<String, String> eventParameters = new LinkedHashMap<>();
        eventParameters.put("level", String.valueOf(category.getId()));

        FlurryAgent.logEvent("MULTIPLAYER_ROUND_STARTED", eventParameters);

        InternetDialogWaiterJob internetDialogWaiterJob = new InternetDialogWaiterJob(this);

        AfterWaitJob afterWaitJob = new WaitOnInternetAndLoadSongsXml(category);

        WaitAndDoUtil loadNextSong = new WaitAndDoUtil(this, internetDialogWaiterJob, afterWaitJob, 15);
        runOnUiThread(loadNextSong);

    }


    /**
     * Synchronized so overlapping calls take songs from the round one at a time. A null song ends
     * the round and shows the summary; otherwise the song is loaded through the same wait-job
     * pattern as createRound, here with 30.
     */
    @Override
    protected synchronized void createNewSong() {
        final Song song = round.getNextSong();

        if (song == null) {
            //End of round - show results
            startResultActivityIntent();
        } else {

            InternetDialogWaiterJob internetDialogWaiterJob = new InternetDialogWaiterJob(this);

            AfterWaitJob afterWaitJob = new WaitOnInternetAndLoadNextSong(song);

            WaitAndDoUtil loadNextSong = new WaitAndDoUtil(this, internetDialogWaiterJob, afterWaitJob, 30);
            runOnUiThread(loadNextSong);

        }

    }

    /**
     * Shows the end-of-round summary in place and starts no activity. It hides the answer rows,
     * shows each player's round points and updates the set counters. For example, 7 to 5 adds a
     * set to player 1 and animates player 1's summary, while 6 to 6 adds no set and runs no
     * animation.
     */
    private void startResultActivityIntent() {

        plateLinearLayout.setVisibility(View.VISIBLE);
        plateWithSecondsRL.setVisibility(View.GONE);


        answersP1Row1.setVisibility(View.GONE);
        answersP1Row2.setVisibility(View.GONE);
        summaryP1AnswerRL.setVisibility(View.VISIBLE);
        summaryP1TextView.setText(String.valueOf(round.getPlayer1Points()));

        answersP2Row1.setVisibility(View.GONE);
        answersP2Row2.setVisibility(View.GONE);
        summaryP2AnswerRL.setVisibility(View.VISIBLE);
        summaryP2TextView.setText(String.valueOf(round.getPlayer2Points()));

        // Resets the progress bars so the last song's position is not left showing.
        progressBarP1.setProgress(0);
        progressBarP2.setProgress(0);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.x3);


        if(round.getPlayer1Points() > round.getPlayer2Points()){
            p1Sets++;

            summaryP1AnswerRL.startAnimation(animation);
        } else if(round.getPlayer2Points() > round.getPlayer1Points()){
            p2Sets++;
            summaryP2AnswerRL.startAnimation(animation);
        }

        // The header now shows sets won, replacing the per-song round points that
        // AnswerButtonListener wrote there.
        player1Points.setText(String.valueOf(p1Sets));
        player2Points.setText(String.valueOf(p2Sets));

        // The play-again control is made visible only here, once the round is over.
        playAgainButton.setVisibility(View.VISIBLE);
    }




    private void showAnswerButtons(List<Button> answerButtons) {
        for (Button button : answerButtons) {
            button.setVisibility(View.VISIBLE);
        }
    }


    /**
     * INVISIBLE rather than GONE keeps each button's space, so the layout does not shift while a
     * song loads.
     */
    private void hideAnswerButtons(List<Button> answerButtons) {
        for (Button button : answerButtons) {
            button.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Resolves the song's MediaPlayer, falling back to a freshly streamed player when the future
     * fails or yields null. It then wires both players' buttons and a completion listener and
     * starts or defers playback. The two maps tie each button to its answer so correct buttons can
     * be found later.
     */
    private void startQuestion(final Future<MediaPlayer> mediaPlayerFuture, final Song song, final boolean artistQuestion) {
        final Map<Button, Answer> answerButtonMapP1 = new HashMap<>();
        final Map<Button, Answer> answerButtonMapP2 = new HashMap<>();

        // The correct answer is passed to every AnswerButtonListener for its history entry; the
        // assert below is checked only when assertions are enabled.
        Answer correctAnswer = null;
        for (Answer answer : song.getAnswers()) {
            if (answer.isCorrect()) {
                correctAnswer = answer;
                break;
            }
        }


        assert correctAnswer != null;
        // Cleared first so a failed get() leaves null and triggers the fallback below instead of
        // reusing the previous song's player.
        songMediaPlayer = null;
        try {
            songMediaPlayer = mediaPlayerFuture.get();
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException", e);
        } catch (ExecutionException e) {
            Log.e(TAG, "ExecutionException", e);
        }

        // The fallback builds a new player on the music stream from the song's file name;
        // prepare() blocks until the source is ready or throws.
        if (songMediaPlayer == null) {
            Log.w(TAG + "[startQuestion]", "songMediaPlayer is null!!! Will try download it again...");
            songMediaPlayer = new MediaPlayer();
            songMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                songMediaPlayer.setDataSource("http://songs.example/guess/" + song.getFileName());
                songMediaPlayer.prepare();
            } catch (IOException e) {
                Log.e(TAG + "[startQuestion]", "Awaryjne pobranie piosenki tez sie nie udalo..");
                songMediaPlayer = null;
            }
        }

        // With no player the question cannot run, so the activity leaves with UNEXPECTED_ERROR.
        if (songMediaPlayer == null) {
            startMainActivityWithErrorMessage(GuessSongError.UNEXPECTED_ERROR);
        } else {

            // Fires when the clip plays to its end. All eight buttons are locked, both players'
            // correct buttons turn green, and the next song follows after 3000 ms.
            songMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {

                    stopPlaying(mediaPlayer);

                    for (Button p1Button : p1Buttons) {
                        p1Button.setClickable(false);
                    }
                    for (Button p1Button : p2Buttons) {
                        p1Button.setClickable(false);
                    }

                    for (Button answerButton : answerButtonMapP1.keySet()) {
                        Answer mappedAnswer = answerButtonMapP1.get(answerButton);
                        if (mappedAnswer.isCorrect()) {
                            answerButton.setBackgroundResource(R.drawable.buton_green);
                            answerButton.setTextColor(Color.WHITE);
                        }
                    }

                    for (Button answerButton : answerButtonMapP2.keySet()) {
                        Answer mappedAnswer = answerButtonMapP2.get(answerButton);
                        if (mappedAnswer.isCorrect()) {
                            answerButton.setBackgroundResource(R.drawable.buton_green);
                            answerButton.setTextColor(Color.WHITE);
                        }
                    }

                    startNewSong(3000);
                }
            });


            // Both sets get the same song and correct answer; the player number decides who a
            // click scores for.
            prepareButtons(song, artistQuestion, answerButtonMapP1, correctAnswer, p1Buttons, 1);
            prepareButtons(song, artistQuestion, answerButtonMapP2, correctAnswer, p2Buttons, 2);


            // When the activity is in the background, the base class's start-after-return flag is
            // set instead of playing now.
            if (isInFront()) {
                startPlaying();
            } else {
                setStartPlayAfterBackToFront(true);
            }
        }
    }

    /**
     * Fills one player's four buttons from the song's first four answers, so the song must have at
     * least four answers and the list four buttons. Each button gets its label, a white style, a
     * staggered slide-in and a new listener bound to the current songMediaPlayer. For that reason
     * startQuestion must set songMediaPlayer before calling this.
     */
    private void prepareButtons(Song song, boolean artistQuestion, Map<Button, Answer> answerButtonMap, Answer correctAnswer, List<Button> answerButtonsP1, int player) {
        for (int i = 0; i < 4; i++) {
            Answer answer = song.getAnswers().get(i);
            Button button = answerButtonsP1.get(i);
            // The caller's map is filled here; the completion listener and the wrong-answer branch
            // read it to find the correct button.
            answerButtonMap.put(button, answer);
            animateButton(i, button);
            String buttonText;
            if (artistQuestion) {
                buttonText = answer.getArtist();
            } else {
                buttonText = answer.getTitle();
            }

            // Labels go through Utils.shortText with a limit of 35 and an ellipsis suffix.
            buttonText = Utils.shortText(buttonText, 35, "...");
            button.setText(buttonText);
            // The style is reset for each question because earlier answers left buttons green or
            // red with white text.
            button.setBackgroundResource(R.drawable.buton_white);
            button.setTextColor(Color.BLACK);

            final MediaPlayer finalMediaPlayer = songMediaPlayer;
            button.setOnClickListener(new AnswerButtonListener(answer, finalMediaPlayer, answerButtonMap, correctAnswer, player));

            // Clickability is restored here because the completion listener turned it off.
            button.setClickable(true);
        }
    }


    /**
     * Starts the clip and the vinyl animation, then one PlayingAsyncTask per player's progress
     * bar. Clearing songStarting at the end opens the answer gate in AnswerButtonListener.
     */
    @Override
    public void startPlaying() {
        songMediaPlayer.start();
        vinylImage.getAnimation().start();

        PlayingAsyncTask playingAsyncTask = new PlayingAsyncTask();
        playingAsyncTask.execute(progressBarP1);

        PlayingAsyncTask playingAsyncTask2 = new PlayingAsyncTask();
        playingAsyncTask2.execute(progressBarP2);

        setSongStarting(false);
    }


    /**
     * Copies the player's position into both progress bars and into the round as the answer time,
     * then stops and releases it. AnswerButtonListener reads that time back, so this must run
     * first. Errors from an already stopped or released player are logged, and the vinyl animation
     * is cancelled either way.
     */
    @Override
    public void stopPlaying(MediaPlayer mediaPlayer) {

        if (mediaPlayer != null) {
            try {
                progressBarP1.setProgress(mediaPlayer.getCurrentPosition());
                progressBarP2.setProgress(mediaPlayer.getCurrentPosition());
                round.setLastQuestionTimeXXXX(mediaPlayer.getCurrentPosition());
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception e) {
                Log.e(TAG, "Error in stopPlaying", e);
            }
        }

        vinylImage.getAnimation().cancel();
    }


    /**
     * Delays each button's slide-in by i × 100 ms, so buttons 0 to 3 start at 0, 100, 200 and 300
     * ms.
     */
    private void animateButton(int i, Button button) {
        Animation toLeftAfterAnimation = AnimationUtils.loadAnimation(this, R.anim.to_left_after);
        toLeftAfterAnimation.setStartOffset(i * 100);
        button.startAnimation(toLeftAfterAnimation);
    }

    /**
     * Finishes this activity and opens CategoriesActivity in multiplayer mode (singleMode false).
     */
    @Override
    public void onBackPressed() {
        finish();
        Intent intent = new Intent(this, CategoriesActivity.class);
        intent.putExtra("singleMode", false);
        startActivity(intent);
    }

    /**
     * Finishes this activity and starts a new one with the same category and the current set
     * counts, which the new onCreate reads as its starting totals.
     */
    public void playAgain (View view){
        Intent playAgainIntent = new Intent(this, MultiPlayerActivity.class);

        playAgainIntent.putExtra("category", category);
        playAgainIntent.putExtra("p1Sets", p1Sets);
        playAgainIntent.putExtra("p2Sets", p2Sets);

        finish();

        startActivity(playAgainIntent);



    }

    /**
     * Opens the categories screen in multiplayer mode; unlike onBackPressed, it does not finish
     * this activity.
     */
    public void backToCategories(View view){
        Intent intent = new Intent(this, CategoriesActivity.class);
        intent.putExtra("singleMode", false);
        startActivity(intent);
    }


    /**
     * Runs after the connectivity wait. It builds the round for the category through the
     * RoundService from the factory, passing 15, then starts the first song on the UI thread.
     */
    class WaitOnInternetAndLoadSongsXml extends AbstractAfterWaitJob {
        private final Category category;

        public WaitOnInternetAndLoadSongsXml(Category category) {
            this.category = category;
        }


        @Override
        public void doAfetrWait() {
            roundService = RoundServiceFactory.getInstance(getApplicationContext());
            // round is assigned before createNewSong is queued, so the first call finds the new
            // round.
            round = roundService.createNewRound(category, 15);


            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    createNewSong();
                }
            });


        }
    }

    /**
     * Runs after the connectivity wait for one song. It resets the plate and progress backgrounds
     * and picks the question type. It starts the question at once if the song's player future is
     * done, or after a bounded wait if not.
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
                    plateLinearLayout.setVisibility(View.VISIBLE);
                    plateWithSecondsRL.setVisibility(View.GONE);

                    progressRLP1.setBackgroundResource(R.drawable.progress_bg);
                    progressRLP2.setBackgroundResource(R.drawable.progress_bg);

                    Random generator = new Random();
                    // nextInt(10) gives 0 to 9, so 0 to 6 mean an artist question (7 in 10) and 7
                    // to 9 a title question.
                    boolean artistQuestion = Math.abs(generator.nextInt(10)) < 7;

                    final Future<MediaPlayer> mediaPlayerFuture = song.getMp3Song();
                    if (!mediaPlayerFuture.isDone()) {

                        // The answer buttons stay hidden while the song loads and reappear just
                        // before startQuestion.
                        hideAnswerButtons(p1Buttons);
                        hideAnswerButtons(p2Buttons);

                        final ProgressDialog dialog;

                        // The dialog is shown only when the activity is in front; otherwise it
                        // stays null, and both dismiss calls check for that.
                        if (isInFront()) {
                            dialog = ProgressDialog.show(MultiPlayerActivity.this, "", "Loading songs...");
                        } else {
                            dialog = null;
                        }

                        final boolean finalArtistQuestion = artistQuestion;
                        // If the future is not done within 25000 ms, the thread dismisses the
                        // dialog and leaves with TIMEOUT. Otherwise it posts the rest of the work
                        // back to the UI thread.
                        new Thread() {
                            int maxWaitTime = 25000;

                            long start = System.currentTimeMillis();

                            public void run() {

                                // Busy-wait until the song is loaded or the timeout passes
                                while (!mediaPlayerFuture.isDone()) {
                                    if (System.currentTimeMillis() - start > maxWaitTime) {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                        startMainActivityWithErrorMessage(GuessSongError.TIMEOUT);
                                        return;
                                    }

                                }

                                // startQuestion changes views and calls get() on the now finished
                                // future, so it runs on the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                        showAnswerButtons(p1Buttons);
                                        showAnswerButtons(p2Buttons);
                                        startQuestion(mediaPlayerFuture, song, finalArtistQuestion);

                                    }
                                });

                            }
                        }.start();
                    } else {
                        startQuestion(mediaPlayerFuture, song, artistQuestion);
                    }
                }
            });

        }
    }


    /**
     * Click handler for one answer button of one player; only the first counted click per song
     * changes scores.
     */
    class AnswerButtonListener implements View.OnClickListener {

        /**
         * Delay before startNewSong after an answer, shorter than the 3000 ms used when a clip
         * plays to its end.
         */
        public static final int TO_NEXT_ROUND_DELAY = 2300;
        private final Answer answer;

        private final MediaPlayer finalMediaPlayer;

        private final Map<Button, Answer> answerButtonMap;

        private Answer correctAnswer;

        private int player;

        AnswerButtonListener(Answer answer, MediaPlayer finalMediaPlayer, Map<Button, Answer> answerButtonMap, Answer correctAnswer, int player) {
            this.answer = answer;
            this.finalMediaPlayer = finalMediaPlayer;
            this.answerButtonMap = answerButtonMap;
            this.correctAnswer = correctAnswer;
            this.player = player;
        }

        @Override
        public void onClick(View v) {

            final Button button = (Button) v;

            // The first click sets songStarting, so later clicks from either player do nothing
            // until startPlaying clears it for the next song.
            if (!isSongStarting()) {
                setSongStarting(true);
                // Stopping first stores the elapsed playback position in the round, which is read
                // back on the next line as the answer time.
                stopPlaying(finalMediaPlayer);

                float time = round.getLastQuestionTimeXXXX();

                plateLinearLayout.setVisibility(View.GONE);
                plateWithSecondsRL.setVisibility(View.VISIBLE);
                // The time is capped at 10 s for both display and points; for example, 4300 ms
                // shows "4.3s".
                time = Math.min(time, 10000.0F);


                DecimalFormat format = new DecimalFormat("0.0");
                String timeStr = format.format(time / 1000);

                secondsTextView.setText(timeStr + "s");

                // The cast applies to time before the division, so 4300 ms gives 100 - 43 + 10 =
                // 67, and the 10000 ms cap gives a floor of 10. These points go only into the
                // history entry; round scores change through the add calls below.
                int points = 100 - (int) time / 100 + 10;

                // A wrong answer gives the point to the opponent
                if (answer.isCorrect()) {
                    soundUtils.play(R.raw.correct);
                    if(player ==1){
                        round.addPlayer1Points();
                    } else {
                        round.addPlayer2Points();
                    }
                } else {
                    if (player == 1) {
                        round.addPlayer2Points();
                    } else {
                        round.addPlayer1Points();
                    }
                }

                player1Points.setText(String.valueOf(round.getPlayer1Points()));
                player2Points.setText(String.valueOf(round.getPlayer2Points()));



                // Each counted click, right or wrong, adds one history entry naming the correct
                // song.
                HistoryAnswer historyAnswer = createHistoryAnswer(timeStr, points, time);
                round.addHistoryAnswer(historyAnswer);

                if (answer.isCorrect()) {
                    button.setBackgroundResource(R.drawable.buton_green);
                    button.setTextColor(Color.WHITE);
                    // Only correct answers add their time to the round.
                    round.addTime(time);


                    startNewSong(TO_NEXT_ROUND_DELAY);
                } else {
                    button.setBackgroundResource(R.drawable.buton_red);
                    button.setTextColor(Color.WHITE);

                    // Marks the correct button in the clicking player's set only; the other
                    // player's buttons keep their colours.
                    for (Button answerButton : answerButtonMap.keySet()) {
                        Answer mappedAnswer = answerButtonMap.get(answerButton);
                        if (mappedAnswer.isCorrect()) {
                            answerButton.setBackgroundResource(R.drawable.buton_green);
                            answerButton.setTextColor(Color.WHITE);
                        }
                    }

                    startNewSong(TO_NEXT_ROUND_DELAY);
                }

            }
        }

        /**
         * Copies the correct answer's artist and title, whether the clicked answer was right, the
         * points, and the capped time as both text and a number.
         */
        private HistoryAnswer createHistoryAnswer(String timeStr, int points, float time) {
            HistoryAnswer historyAnswer = new HistoryAnswer();
            historyAnswer.setArtist(correctAnswer.getArtist());
            historyAnswer.setTitle(correctAnswer.getTitle());
            historyAnswer.setAnswerCorrect(answer.isCorrect());
            historyAnswer.setTimeStr(timeStr);
            historyAnswer.setPoints(points);
            historyAnswer.setTime(time);
            return historyAnswer;
        }
    }
}
