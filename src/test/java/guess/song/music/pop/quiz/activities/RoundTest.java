/*
 * Robolectric tests of the single-player round, its result screen and the scoring rules behind
 * them. Setup gives every clip a length, calls AppFlow.trackPlayers, and gives the package a
 * signature. roundIntent gets the category list through a blocking coroutine call, and startRound
 * builds RoundActivity and pumps the looper until a song is drawn. The tests answer through
 * AppFlow helpers and then check points, coins, button backgrounds, progress lights, the result
 * screen, and challenge draws with level-ups. Combo and Round rules are also checked directly.
 */
package guess.song.music.pop.quiz.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static guess.song.music.pop.quiz.AppFlow.BUTTONS;
import static guess.song.music.pop.quiz.AppFlow.answer;
import static guess.song.music.pop.quiz.AppFlow.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import guess.song.music.pop.quiz.AppFlow;
import guess.song.music.pop.quiz.challange.Challenge;
import guess.song.music.pop.quiz.challange.ChallengeGroupsConfig;
import guess.song.music.pop.quiz.challange.ChallengeManager;
import guess.song.music.pop.quiz.challange.ChallengeManagerFactory;
import guess.song.music.pop.quiz.dialogs.NewLevelReachedPopup;
import guess.song.music.pop.quiz.fragments.CategoryProgressFragment;
import guess.song.music.pop.quiz.game.EnumLevelConfigProvider;
import guess.song.music.pop.quiz.game.GameState;
import guess.song.music.pop.quiz.model.Category;
import guess.song.music.pop.quiz.model.Combo;
import guess.song.music.pop.quiz.model.HistoryAnswer;
import guess.song.music.pop.quiz.model.ResultActivityExtras;
import guess.song.music.pop.quiz.model.Round;
import guess.song.music.pop.quiz.service.CategoryService;
import guess.song.music.pop.quiz.service.CategoryServiceNew;
import guess.song.music.pop.quiz.service.CoinsServiceCryptographicFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import cyrotro.song.music.pop.quiz.R;

@RunWith(RobolectricTestRunner.class)
public class RoundTest {

    /**
     * The application context is used for GameState, the coin service and CategoryService, and to
     * build intents.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void registerClips() {
        // The host's part: every bundled clip (res/raw/s<id>) plays for 10 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        AppFlow.trackPlayers();
        // A released app is signed; the package manager of the host gives it a certificate.
        PackageInfo app = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        app.signatures = new Signature[]{new Signature("0a0b")};
    }

    /** The intent the categories screen builds for an unlocked category of the start data. */
    static Intent roundIntent(Context context, int categoryId) throws Exception {
        List<Category> all = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> CategoryServiceNew.INSTANCE.getAllCategories(cont));
        Intent intent = new Intent(context, RoundActivity.class);
        // If no category has the id, the intent carries no category extra; if several match, the
        // last one wins.
        for (Category c : all) if (c.getId() == categoryId) intent.putExtra("category", c);
        return intent;
    }

    /** Plays the round's intro animations until its first song is drawn. */
    static RoundActivity startRound(Intent intent) throws InterruptedException {
        RoundActivity round = Robolectric.buildActivity(RoundActivity.class, intent).setup().get();
        // At most 500 passes of 20 ms each, so up to 10 s of looper time and about 5 s of real
        // sleep. The round is returned even if no song was drawn, and later steps then fail
        // instead.
        for (int i = 0; i < 500 && round.getSong() == null; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        return round;
    }

    private static int resourceOf(android.graphics.drawable.Drawable drawable) {
        // The drawable's source resource id lets backgrounds be compared with R.drawable
        // constants.
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void roundIsPlayedAndScoredThenResultScreenShowsIt() throws Exception {
        // Coins and guessed songs are read as baselines, so the assertions check differences
        // rather than absolute values.
        int coinsBefore = CoinsServiceCryptographicFactory.getInstance(context).getCoins();
        GameState state = GameState.getInstance(context);
        int guessedBefore = state.getSongGuessed();
        RoundActivity round = startRound(roundIntent(context, 1));

        // The returned index is the button that was tapped; it is used to check that button's
        // background.
        int first = answer(round, true, 2000);
        assertEquals(R.drawable.list_elemt_bckg_green, resourceOf(round.findViewById(BUTTONS[first]).getBackground()));
        answer(round, true, 2000);
        answer(round, true, 2000);
        int wrong = answer(round, false, 1000);
        assertEquals(R.drawable.list_elemt_bckg_red, resourceOf(round.findViewById(BUTTONS[wrong]).getBackground()));
        ProgressBar bar = round.findViewById(R.id.sec_progress_bar);
        // Read right after the wrong answer; it must equal the time stored for that answer in the
        // history.
        int barAtWrongAnswer = bar.getProgress();
        answer(round, true, 4000);
        assertTrue(waitFor(() -> shadowOf(round).peekNextStartedActivity() != null));

        // 130 + 130 + 130 + 0 + 100 points (level 1: no multiplier); 5 coins for three in a row.
        Intent result = shadowOf(round).getNextStartedActivity();
        ResultActivityExtras extras = (ResultActivityExtras) result.getSerializableExtra("resultActivityExtras");
        // 130 × 3 + 0 + 100 = 490.
        assertEquals(490, extras.getPoints());
        assertEquals(5, extras.getCoints());
        assertEquals(4, extras.getSongGuessed());
        assertEquals(3, extras.getCombos());
        // Index 3 is the fourth answer, the wrong one.
        assertEquals((int) extras.getHistoryAnswers().get(3).getTime(), barAtWrongAnswer);
        assertTrue(barAtWrongAnswer >= 1000);
        assertEquals("490", ((TextView) round.findViewById(R.id.textViewPoints)).getText().toString());
        // Coins are credited asynchronously; this wait's result is ignored, and the next line
        // makes the check.
        waitFor(() -> CoinsServiceCryptographicFactory.getInstance(context).getCoins() == coinsBefore + 5);
        assertEquals(coinsBefore + 5, CoinsServiceCryptographicFactory.getInstance(context).getCoins());
        ViewGroup lights = (ViewGroup) round.findViewById(R.id.roundProgressFragment);
        // There is one light per song, so 5; child 3 marks the wrong fourth answer.
        assertEquals(5, lights.getChildCount());
        assertEquals(R.drawable.round_progress_filled_wrong,
                resourceOf(((ImageView) lights.getChildAt(3).findViewById(R.id.round_progress_empty)).getDrawable()));

        // The intent recorded from the round becomes the input of the result screen.
        ResultActivity screen = Robolectric.buildActivity(ResultActivity.class, result).setup().get();
        TextView shownPoints = screen.findViewById(R.id.round_points_val);
        assertTrue(waitFor(() -> "490".equals(shownPoints.getText().toString())));
        // Advances the looper 2 s so that delayed UI work runs before the badge is checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.best_score_badge).getVisibility());
        assertEquals("x5", ((TextView) screen.findViewById(R.id.round_result_coins_val)).getText().toString());
        assertEquals("x4", ((TextView) screen.findViewById(R.id.round_result_correct_answers_val)).getText().toString());
        // Matches the mean of the four right answers at 2, 2, 2 and 4 s: 10 / 4 = 2.5.
        assertEquals("2.5s", ((TextView) screen.findViewById(R.id.round_result_avg_time_val)).getText().toString());
        assertTrue(waitFor(() -> state.getSongGuessed() == guessedBefore + 4));
        // The wrong fourth answer broke the streak, so the longest run is the first three.
        assertEquals(3, state.getSongGuessedInRowInLastRound());

        screen.findViewById(R.id.show_details_button).performClick();
        shadowOf(getMainLooper()).idle();
        // One detail row per song: 5.
        assertEquals(5, ((ViewGroup) screen.findViewById(R.id.detailsContainer)).getChildCount());

        // Both buttons go through the interstitial (the stand-in shows one when loaded).
        screen.findViewById(R.id.play_again_1).performClick();
        // Idling runs the work the click posted before the started activity is read.
        shadowOf(getMainLooper()).idle();
        Intent again = shadowOf(screen).getNextStartedActivity();
        assertEquals(RoundActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(1, ((Category) again.getSerializableExtra("category")).getId());
        screen.findViewById(R.id.to_categories_1).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(CategoriesActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fromLevelThreeStreaksMultiplyPointsAndAWrongAnswerFades() throws Exception {
        // The level is saved before the round starts so the round reads level 3.
        CategoryService.saveCategoryLevel(context, 1, 3);
        RoundActivity round = startRound(roundIntent(context, 1));

        assertTrue(waitFor(AppFlow::playing, false));
        // About 5.2 s of real time plus 1 s of looper time pass before the buttons are counted.
        // Exactly one must be hidden, and it must be a wrong answer.
        Thread.sleep(5200);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        int hidden = 0;
        for (int i = 0; i < 4; i++) {
            if (round.findViewById(BUTTONS[i]).getVisibility() == View.INVISIBLE) {
                hidden++;
                assertTrue(!round.getSong().getAnswers().get(i).isCorrect());
            }
        }
        assertEquals(1, hidden);
        // The wrong answer first means the four right answers after it form a new streak.
        answer(round, false, 0);

        // Answers at 2 s give 130 base points: x1, x1, then x2 and x3 from the third in a row.
        for (int i = 0; i < 4; i++) answer(round, true, 2000);
        TextView points = round.findViewById(R.id.textViewPoints);
        // 130 × 1 + 130 × 1 + 130 × 2 + 130 × 3 = 910.
        waitFor(() -> "910".equals(points.getText().toString()));
        assertEquals("910", points.getText().toString());
        assertEquals("x3", ((TextView) round.findViewById(R.id.multiplierImageView)).getText().toString());
    }

    /** The intent a finished round builds: every answer right at 2 s. */
    private Intent resultIntent(Category category, int points, int guessed) {
        // One history entry per guessed song, each correct at 2000 ms; combos are set equal to the
        // number guessed.
        List<HistoryAnswer> answers = new ArrayList<>();
        for (int i = 0; i < guessed; i++) {
            HistoryAnswer answer = new HistoryAnswer();
            answer.setAnswerCorrect(true);
            answer.setTime(2000);
            answers.add(answer);
        }
        ResultActivityExtras extras = new ResultActivityExtras();
        extras.setCategory(category);
        extras.setCategoryId(category.getId());
        extras.setHistoryAnswers(answers);
        extras.setPoints(points);
        extras.setSongGuessed(guessed);
        extras.setCombos(guessed);
        Intent intent = new Intent(context, ResultActivity.class);
        intent.putExtra("resultActivityExtras", extras);
        intent.putExtra("categoryName", category.getName());
        return intent;
    }

    @Test
    public void bothDrawnChallengesRaiseTheLevelAndTheNewLevelPopupShows() throws Exception {
        // The category is taken from the same start data that the categories screen uses.
        Category category = (Category) roundIntent(context, 2).getSerializableExtra("category");
        ChallengeManager challenges = ChallengeManagerFactory.getInstance(context);

        // Level 1 draws 2 of its 3 challenges (400 points in a round, 800 in all, 8 songs in all).
        Robolectric.buildActivity(ResultActivity.class, resultIntent(category, 700, 5)).setup();
        List<Challenge> drawn = new ArrayList<>(challenges.getChallenges());
        assertEquals(2, drawn.size());
        assertTrue(drawn.get(0) != drawn.get(1));
        assertTrue(Arrays.asList(ChallengeGroupsConfig.LEVEL_1.getChallenges()).containsAll(drawn));
        assertTrue(!drawn.get(0).isUnlocked() || !drawn.get(1).isUnlocked());
        assertEquals(1, CategoryService.getCategoryLevel(context, 2));

        // The second screen reuses the same two challenges and brings the totals to 1400 points
        // and 10 songs, past 800 and 8. Both unlock and the level rises to 2.
        ResultActivity second = Robolectric.buildActivity(ResultActivity.class, resultIntent(category, 700, 5)).setup().get();
        assertEquals(drawn, challenges.getChallenges());
        assertTrue(drawn.get(0).isUnlocked() && drawn.get(1).isUnlocked());
        assertEquals(2, CategoryService.getCategoryLevel(context, 2));

        View buttons = second.findViewById(R.id.bottom_buttons);
        // The bottom buttons stay hidden until the new-level popup is closed.
        assertEquals(View.INVISIBLE, buttons.getVisibility());
        CategoryProgressFragment progress = (CategoryProgressFragment) second.getSupportFragmentManager()
                .findFragmentById(R.id.category_progress_fragment);
        // Each poll advances the looper 100 ms until the popup fragment is added under its tag.
        assertTrue(waitFor(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return progress.getChildFragmentManager().findFragmentByTag("congrats_popup") != null;
        }));
        NewLevelReachedPopup popup = (NewLevelReachedPopup) progress.getChildFragmentManager().findFragmentByTag("congrats_popup");
        shadowOf(getMainLooper()).idle();
        // Clicking the popup's button and idling 2 s makes the bottom buttons visible again.
        popup.getDialog().findViewById(R.id.text_button).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, buttons.getVisibility());
    }

    @Test
    public void comboAndLevelBonusRules() {
        // Level 1 never multiplies; coins come from the third answer in a row: 5, 7, then 10.
        Combo third = Combo.getComboByCorrectAnswers(3, 1, 1);
        assertEquals(1, third.getMultiplier());
        assertEquals(5, third.getCoins());
        assertEquals(7, Combo.getComboByCorrectAnswers(4, 5, 1).getCoins());
        assertEquals(10, Combo.getComboByCorrectAnswers(7, 5, 1).getCoins());
        // The multiplier (streak minus one) stops at the level's max combo.
        assertEquals(3, Combo.getComboByCorrectAnswers(6, 3, 1).getMultiplier());
        // Level 5 starts every streak at x2.
        int minCombo = EnumLevelConfigProvider.getPowerupsForLevel(5).getMinCombo();
        // The minimum combo from level 5's config gives an empty streak a multiplier of x2.
        assertEquals(2, Combo.getEmptyCombo(minCombo).getMultiplier());

        // Level 4 adds 15% to every answer's points.
        Round round = new Round(new Category());
        round.setGameLevelConfig(EnumLevelConfigProvider.getPowerupsForLevel(4));
        round.addPoints(100);
        // 100 × 1.15 = 115.
        assertEquals(115, round.getPoints());
    }
}
