/*
 * Shows a "level reached" popup on top of GTSAlertDialog using its own layout. onCreate reads the
 * level and category from the arguments. onCreateView sets the title and then calls the parent,
 * which calls the inflateView override. That override builds the badges and progress lights,
 * starts the light animations, and registers the "ok" button and the message, so the parent picks
 * them up right after. Dismissing through that button runs an optional Callable.
 */
package guess.song.music.pop.quiz.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldazo.mobile.tools.animations.BasicAnimationListener;

import guess.song.music.pop.quiz.game.CategoryLevelNamesConfig;
import guess.song.music.pop.quiz.model.Category;
import guess.song.music.pop.quiz.service.CategoryServiceNew;
import guess.song.music.pop.quiz.views.CategoryProgressBarViewHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cyrotro.song.music.pop.quiz.R;

public class NewLevelReachedPopup extends GTSAlertDialog {

    private int level;
    private int categoryId;
    private Category category;
    private String categoryName;
    private CategoryProgressBarViewHandler categoryProgressBarViewHandler;
    private View view;
    private List<View> progressLights;
    private Callable onDismissListener;

    public NewLevelReachedPopup() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The arguments must hold a Serializable "category", since its name is read at once. The
        // level defaults to 2 when absent.
        if (bundle != null) {
            level = bundle.getInt("reached_level", 2);
            categoryId = bundle.getInt("category_id");
            category = (Category) bundle.getSerializable("category");
            categoryName = category.getName();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must run before super.onCreateView, because that is where the title field is applied.
        setTitle(getActivity().getString(R.string.level, level));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    View inflateView(LayoutInflater inflater, ViewGroup container) {
        view = inflater.inflate(R.layout.new_level_reached_popup, container, false);

        categoryProgressBarViewHandler = new CategoryProgressBarViewHandler(getActivity(), view);

        categoryProgressBarViewHandler.setBadges(level, category.isSpecial());
        progressLights = prepareProgressLights(level);
        // Animates the lights of the step just completed: for level 3 in a normal category, lights
        // 4 and 5 light up, and prepareProgressLights has already hidden indices 6 and above.
        runNewLevelAnimations(level - 1);
        categoryProgressBarViewHandler.setLevelBigVinylsImage(level, category.isSpecial());

        Dialog dlg = getDialog();
        // Uses the dialog's window here, before the view is returned and attached.
        dlg.getWindow().getAttributes().windowAnimations = R.style.popup_animations;
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setTextButton(getActivity().getString(R.string.ok_thanks), new GTSAlertDialogButtonListener() {
            @Override
            public void onClick(GTSAlertDialog dialog, View view) {
                // Dismisses first, then runs the callback. Any exception it throws is swallowed
                // and its return value is discarded.
                NewLevelReachedPopup.this.dismiss();

                if (onDismissListener != null) {
                    try {
                        onDismissListener.call();
                    } catch (Exception ignored) {
                    }
                }
            }
        });

        // The float cast avoids integer division. Multiplying by 5 maps progress to a name index
        // from 0 to 5: level 3 of 10 gives 0.3 × 5 = 1.5, which truncates to 1, and the last level
        // gives 5.
        float percent = (float) level / CategoryServiceNew.INSTANCE.getMaxLevelsInCategory(category);
        int index = (int) (percent * 5.0F);

        // The looked-up level name acts as a format pattern that receives the category name.
        String levelNameMessage = String.format(CategoryLevelNamesConfig.getInstance().getLevelName(getActivity(), categoryId, index), categoryName);
        setMessage(levelNameMessage);
        return view;
    }

    private void runTurnLightsTurnOnAnimations(int level, List<View> progressLights) {
        // Lights come in pairs per level, and special categories are shifted by one level. With
        // level 2 in a normal category, start = 4, end = 6 − 4 = 2 lights.
        int progressLightStart = category.isSpecial() ? (level + 2) : level;
        progressLightStart *= 2;
        int progressLightEnd = category.isSpecial() ? (level + 3) : (level + 1);
        progressLightEnd *= 2;
        progressLightEnd -= progressLightStart;
        for (int i = 0; i < progressLightEnd; i++) {
            View progressLight = progressLights.get(progressLightStart + i);
            // The speed factor 2 / count keeps a two-light sequence at normal speed. Two lights
            // give factor 1, so the offsets are 1000 and 2000 ms.
            Animation animation = getLightTurnOnAnimation((i + 1) * 1000, 2f / progressLightEnd);
            if (progressLight != null)
                progressLight.startAnimation(animation);
        }
    }

    private Animation getLightTurnOnAnimation(int startOffsetTime, float speedFactor) {
        Animation lightOnAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.light_on);
        lightOnAnimation.setDuration((long) (lightOnAnimation.getDuration() * speedFactor));
        lightOnAnimation.setStartOffset((long) (startOffsetTime * speedFactor));
        lightOnAnimation.setAnimationListener(new BasicAnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
                super.onAnimationRepeat(animation);
                // Clears the offset on repeat so later cycles are not delayed again.
                animation.setStartOffset(0);
            }
        });
        return lightOnAnimation;
    }

    private List<View> prepareProgressLights(int level) {
        try {
            View progressLayer = view.findViewById(R.id.lightsLayer);
            List<View> progressLights = getProgressLights(progressLayer);
            // A special category keeps two more lights visible than a normal one at the same
            // level.
            level = category.isSpecial() ? (level + 1) : level;
            for (int i = (level * 2); i < progressLights.size(); i++) {
                progressLights.get(i).setVisibility(View.INVISIBLE);
            }
            return progressLights;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private List<View> getProgressLights(View view) {
        List<View> progressLights = new ArrayList<>();
        // Index 0 is the star and indices 1 to 9 are the progress lights, ten entries in all. Any
        // id absent from the layer yields a null entry.
        progressLights.add(view.findViewById(R.id.starLight)); //0
        progressLights.add(view.findViewById(R.id.progressLight1));
        progressLights.add(view.findViewById(R.id.progressLight2));
        progressLights.add(view.findViewById(R.id.progressLight3));
        progressLights.add(view.findViewById(R.id.progressLight4));
        progressLights.add(view.findViewById(R.id.progressLight5));
        progressLights.add(view.findViewById(R.id.progressLight6));
        progressLights.add(view.findViewById(R.id.progressLight7));
        progressLights.add(view.findViewById(R.id.progressLight8));
        progressLights.add(view.findViewById(R.id.progressLight9)); //9
        return progressLights;
    }

    /**
     * Any error is ignored, including an index past the ten lights when a high level asks for
     * more.
     */
    private void runNewLevelAnimations(int level) {
        try {
            runTurnLightsTurnOnAnimations(level, progressLights);
        } catch (Exception ignored) {
        }
    }

    /**
     * Run after the "ok" button dismisses the popup.
     */
    public void setOnDismissListener(Callable onDismissListener) {
        this.onDismissListener = onDismissListener;
    }
}
