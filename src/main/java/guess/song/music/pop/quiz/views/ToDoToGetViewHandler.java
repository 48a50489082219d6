/*
 * Fills a screen section that shows up to two challenges and two rewards for one category and
 * level. Challenges are loaded through the shared ChallengeManager, and each row gets a
 * PieGraphGTS showing progress, or a check mark once the challenge is unlocked. A newly unlocked
 * challenge plays a delayed zoom with a sound once per challenge class, category and level,
 * tracked in SharedPreferences; a counter of running animations fires the completion listener when
 * the last one ends. The class also inflates a trophy layout into the trophy container.
 */
package guess.song.music.pop.quiz.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldazo.mobile.tools.animations.BasicAnimationListener;
import com.veldazo.mobile.tools.sound.SoundUtilsFactory;

import guess.song.music.pop.quiz.challange.Challenge;
import guess.song.music.pop.quiz.challange.ChallengeManager;
import guess.song.music.pop.quiz.challange.ChallengeManagerFactory;
import guess.song.music.pop.quiz.game.EnumLevelConfigProvider;
import guess.song.music.pop.quiz.game.EnumLevelConfigProviderForSpecialCategory;
import guess.song.music.pop.quiz.game.LevelConfigProvider;
import guess.song.music.pop.quiz.model.Category;

import java.util.List;

import cyrotro.song.music.pop.quiz.R;

public class ToDoToGetViewHandler {

    /**
     * Called at most once per handler, after the completion animations finish, and only when the
     * handler was built with showNextLevelReachedPopup set.
     */
    public interface AllChallengesCompletedListener{
        void onAllChallengesCompletedListener();
    }

    // ViewGroups
    private final ViewGroup[] challengeInfoContainers;
    final ViewGroup[] rewardsInfoContainers;
    private final ViewGroup toDoToGetContainer;

    private final ViewGroup challengesRewardsDescContainer;

    private final ChallengeManager challengeManager;

    //context
    private final Context context;
    private final Handler handler;

    /**
     * Incremented when a delayed animation is posted and decremented when it ends; reaching zero
     * means no completion animation is running.
     */
    private volatile int animationsToRun;
    /**
     * Cleared on the first listener call, so the listener fires once even if the counter returns
     * to zero more than once.
     */
    private boolean showNextLevelReachedPopup;

    /**
     * The Handler binds to the calling thread's Looper, so the delayed runnables run on the thread
     * that builds this object.
     */
    public ToDoToGetViewHandler(Context context, View parent, boolean showNextLevelReachedPopup){
        this.context = context;
        challengeManager = ChallengeManagerFactory.getInstance(context);
        this.showNextLevelReachedPopup = showNextLevelReachedPopup;
        challengesRewardsDescContainer = parent.findViewById(R.id.challenges_rewards_desc_container);
        challengeInfoContainers = new ViewGroup[]{
                    parent.findViewById(R.id.challenge_info_container_1),
                    parent.findViewById(R.id.challenge_info_container_2)
                };

        rewardsInfoContainers = new ViewGroup[]{
                    parent.findViewById(R.id.reward_info_container_1),
                    parent.findViewById(R.id.reward_info_container_2)
                };

        toDoToGetContainer = parent.findViewById(R.id.todotoget_container);
        handler= new Handler ();
    }

    public void setChallengesAndRewardsInfoTexts(Category category, int level, boolean showAnimation) {
        setChallengesAndRewardsInfoTexts(category, level, showAnimation, null);
    }

    /**
     * Loads the challenges before reading them; only the first two are shown, and unused challenge
     * rows become INVISIBLE so they still keep their space.
     */
    public void setChallengesAndRewardsInfoTexts(Category category, int level, boolean showAnimation, AllChallengesCompletedListener listener ) {
            challengeManager.loadChallenges(category.getId(), level, category.isSpecial());
            List<Challenge> challenges = challengeManager.getChallenges();

            for (int i = 0; i < 2; i++){
                if ( i < challenges.size() ){
                    Challenge c = challenges.get(i);
                    setChallengeInfoRow(c, category.getId(), level, showAnimation, i, listener);
                } else {
                    challengeInfoContainers[i].setVisibility(View.INVISIBLE);
                }
            }

        // Special categories take their rewards from a separate level table.
        LevelConfigProvider levelConfig = category.isSpecial() ?
                EnumLevelConfigProviderForSpecialCategory.getForLevel(level) :
                EnumLevelConfigProvider.getForLevel(level);

        String[] rewardsDesc = levelConfig.getGameLevelConfig().getDescription(context);
        int[] rewardIcons = levelConfig.getGameLevelConfig().getRewardIconId();
        if (rewardsDesc != null){
            // Clearing first lets the same two reward row views be added back in order on each
            // call, since addView refuses a view that still has a parent.
            challengesRewardsDescContainer.removeAllViews();
            for (int i = 0; i< 2; i++){
                if ( i < rewardsDesc.length ){
                    String s = rewardsDesc[i];
                    // rewardIcons is read with the same index, so it has to hold at least as many
                    // entries as rewardsDesc.
                    addRewardDescInfoRow(challengesRewardsDescContainer, s, rewardIcons[i],rewardsInfoContainers[i]);
                } else {
                    rewardsInfoContainers[i].setVisibility(View.INVISIBLE);
                    challengesRewardsDescContainer.addView(rewardsInfoContainers[i]);
                }
            }
        }

    }

    /**
     * Shows the challenge's current progress first; an unlocked challenge then switches to the
     * completed graph, right away or after a delayed animation.
     */
    private void setChallengeInfoRow(final Challenge challenge, final int currentCategory,
                                     final int level, final boolean showAnimation,
                                     final int challengePosition, final AllChallengesCompletedListener listener) {
        final ViewGroup rowContainer = challengeInfoContainers[challengePosition];
        final TextView textView = rowContainer.findViewById(R.id.challenge_desc);
        final PieGraphGTS piegraph = rowContainer.findViewById(R.id.challenge_status);

        textView.setText(challenge.getDescription(context));

        createInitPieGraph(challenge, piegraph);

        if (challenge.isUnlocked()) {
            // With showAnimation false the completed graph is shown directly and nothing is
            // stored, so the animation can still play on a later call.
            boolean wasAnimationShown = !showAnimation ||
                    wasAnimationShowed(challenge.getClass().getSimpleName(), currentCategory, level);

            if (! wasAnimationShown){
                // Stored before the animation is posted, so it is not played again even if it
                // never gets to run.
                setAnimationShowed(challenge.getClass().getSimpleName(), currentCategory, level);

                // Row 0 starts after 2875 ms and row 1 after 3625 ms, so the two completions play
                // one after the other.
                handler.postDelayed(new Runnable () {
                    @Override
                    public void run() {
                        animationsToRun++;
                        Animation animationUtils = AnimationUtils.loadAnimation(context, R.anim.challenge_completed_zoom);
                        animationUtils.setAnimationListener(new BasicAnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // The graph switches to the check mark as the zoom starts,
                                // together with the sound.
                                createCompletedPieGraph(challenge, piegraph);
                                SoundUtilsFactory.INSTANCE.getInstance(context.getApplicationContext()).playSound(R.raw.pop_low);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                animationsToRun--;
                                if (animationsToRun == 0){
                                    doOnAllAnimationsFinished(listener);
                                }

                            }
                        });

                        textView.startAnimation(animationUtils);
                    }
                }, 2875 + 750*challengePosition);
            } else {
                createCompletedPieGraph(challenge, piegraph);
            }
        }
    }

    /**
     * Synchronized so that reading and clearing the popup flag happen as one step.
     */
    private void doOnAllAnimationsFinished(AllChallengesCompletedListener listener) {
        synchronized (this){
            if (showNextLevelReachedPopup){
                showNextLevelReachedPopup = false;
                if (listener != null){
                    listener.onAllChallengesCompletedListener();
                }
            }
        }

    }

    /**
     * Sets up the graph for the challenge's current progress.
     */
    private void createInitPieGraph(Challenge challenge, PieGraphGTS pieGraph) {
        pieGraph.setTotalValue(challenge.getTotalSteps());
        pieGraph.setVisibility(View.VISIBLE);

        // The later setBckgPaintColor call replaces this orange value, so the background is drawn
        // with the parsed hex color.
        pieGraph.setBckgPaintColor(context.getResources().getColor(R.color.orange));

        //#351c58
        pieGraph.setBckgPaintColor(Color.parseColor("#351c58"));
        //#7eb705
        pieGraph.setTextColor(Color.parseColor("#7eb705"));

        pieGraph.setSliceColor(context.getResources().getColor(R.color.light_green));

        // A single-round challenge shows a cross with an empty slice instead of a percentage.
        if (challenge.isSingleRound()) {
            pieGraph.draw("X");
            pieGraph.setCurrentValue(0);
        } else {
            // Capped at 100, e.g. 3 of 4 steps gives "75%" and 5 of 4 gives "100%"; the slice
            // value is capped at the total in the same way.
            pieGraph.draw((int) (Math.min(1f, challenge.getCurrentSteps() / (float) challenge.getTotalSteps()) * 100) + "%");
            pieGraph.setCurrentValue(Math.min(challenge.getCurrentSteps(), challenge.getTotalSteps()));
        }
        // Needed because the graph's setters do not redraw it.
        pieGraph.invalidate();

    }

    private void createCompletedPieGraph(Challenge challenge, PieGraphGTS pieGraph) {
        pieGraph.setTotalValue(challenge.getTotalSteps());
        pieGraph.setVisibility(View.VISIBLE);

        pieGraph.setBckgPaintColor(context.getResources().getColor(R.color.orange));

        //#351c58
        pieGraph.setBckgPaintColor(Color.parseColor("#351c58"));
        //#7eb705
        pieGraph.setTextColor(Color.parseColor("#7eb705"));

        pieGraph.setSliceColor(context.getResources().getColor(R.color.light_green));

        pieGraph.draw("V");
        // currentValue equal to totalValue makes the ratio 1, so the graph draws a full disc.
        pieGraph.setCurrentValue(challenge.getTotalSteps());
        pieGraph.invalidate();
    }

    private void addRewardDescInfoRow(ViewGroup parentContainer, String description, int imageResourceId, ViewGroup rewardContainer){
        final TextView textView = rewardContainer.findViewById(R.id.reward_desc);
        textView.setText(description);
        final ImageView imageView = rewardContainer.findViewById(R.id.reward_image);
        imageView.setImageResource(imageResourceId);
        parentContainer.addView(rewardContainer);
    }

    /**
     * The key joins the challenge's simple class name, category id and level with underscores,
     * e.g. category 5, level 3 gives "<SimpleName>_5_3".
     */
    private boolean wasAnimationShowed(String challengeClassName, int currentCatId, int currentLevel) {
        SharedPreferences settings = context.getSharedPreferences("challenge_anim", 0);
        return settings.getBoolean(challengeClassName+"_"+currentCatId+"_"+currentLevel, false);
    }

    private void setAnimationShowed(String challengeClassName, int currentCatId, int currentLevel){
            SharedPreferences settings = context.getSharedPreferences("challenge_anim", 0);
            // apply() writes to disk in the background, while the in-memory value is visible to
            // later reads at once.
            settings.edit().putBoolean(challengeClassName+"_"+currentCatId+"_"+currentLevel, true).apply();
    }

    /**
     * Chooses the trophy layout for the maximum category reached, otherwise the category-completed
     * one.
     */
    public void setTrophyView(String text, boolean isMaxCategoryReached) {
        if (isMaxCategoryReached) {
            setTrophyView(text, R.layout.trophy_view);
        } else {
            setTrophyView(text, R.layout.category_completed_trophy);
        }
    }

    private void setTrophyView(String text, int layoutId) {
        ViewGroup trophyContainer = toDoToGetContainer.findViewById(R.id.trophy_container);
        // With a non-null root, inflate attaches the layout to trophy_container and returns the
        // container, so the text lookup searches the whole container.
        View trophyView = LayoutInflater.from(context).inflate(layoutId, trophyContainer);
        final TextView textView = trophyView.findViewById(R.id.trophy_text);
        textView.setText(text);

    }

}
