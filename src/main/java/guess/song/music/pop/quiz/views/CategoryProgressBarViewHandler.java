/*
 * Drives the badge icons, level vinyl image and progress lights of a category progress bar layout.
 * The constructor looks up the views once, and the setters only change visibility or image
 * resources. setBadges only ever shows badges and switchProgressLights only ever hides lights, so
 * calls on the same view accumulate and nothing resets them.
 */
package guess.song.music.pop.quiz.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cyrotro.song.music.pop.quiz.R;

public class CategoryProgressBarViewHandler {

    private final View view;
    private final ImageView timeBadge, comboBadge, pointsBonusBadge, minComboBadge, wrongAnswerBadge, levelVinyls;
    /**
     * Lights found in the constructor from the root view. switchProgressLights does not use this
     * list; it looks the lights up again under levels_lights_wrap.
     */
    private final List<View> progressLights;

    public CategoryProgressBarViewHandler(Context c, View view) {

        Context applicationContext = c.getApplicationContext();
        this.view = view;

        timeBadge = (ImageView) view.findViewById(R.id.time_bonus_badge);
        comboBadge = (ImageView) view.findViewById(R.id.combo_badge);
        pointsBonusBadge = (ImageView) view.findViewById(R.id.points_bonus_badge);
        wrongAnswerBadge = (ImageView) view.findViewById(R.id.avoid_wrong_answer_badge);
        minComboBadge = (ImageView) view.findViewById(R.id.combo_min_badge);
        levelVinyls = (ImageView) view.findViewById(R.id.levels_vinyls);
        progressLights = getProgressLights(view);
        TextView levelsListTitle = (TextView) view.findViewById(R.id.levels_list_title);
    }

    /**
     * With lastBadgeFilled false, a count of 1 or less shows nothing, and 2 shows the time and
     * combo badges. 3 adds the wrong-answer badge and the x3 combo image, 4 adds the points badge
     * and x4, and 5 adds the min-combo badge and x5. Above 5, all badges show but the combo image
     * is left as it was.
     */
    public void setBadges(int badgesDisplayedInALVFromHereToSong, boolean lastBadgeFilled){
        if(lastBadgeFilled == false){
            if(badgesDisplayedInALVFromHereToSong > 1){

                timeBadge.setVisibility(View.VISIBLE);
                comboBadge.setVisibility(View.VISIBLE);
                if(badgesDisplayedInALVFromHereToSong == 3) {
                    comboBadge.setImageResource(R.drawable.badge_combo_x3_filled);
                }
                else if(badgesDisplayedInALVFromHereToSong == 4){
                    comboBadge.setImageResource(R.drawable.badge_combo_x4_filled);
                }
                else if(badgesDisplayedInALVFromHereToSong == 5){
                    comboBadge.setImageResource(R.drawable.badge_combo_x5_filled);
                }
                if(badgesDisplayedInALVFromHereToSong > 2){
                    wrongAnswerBadge.setVisibility(View.VISIBLE);
                }
                if(badgesDisplayedInALVFromHereToSong > 3){
                    pointsBonusBadge.setVisibility(View.VISIBLE);
                }
                if(badgesDisplayedInALVFromHereToSong > 4){
                    minComboBadge.setVisibility(View.VISIBLE);
                }
            }
        }
        else{
            // With lastBadgeFilled true, a count n from 1 to 3 gives the same badges and combo
            // image as n + 2 in the other branch. For example, 2 shows the time, x4 combo,
            // wrong-answer and points badges.
            timeBadge.setVisibility(View.VISIBLE);
            comboBadge.setVisibility(View.VISIBLE);
            wrongAnswerBadge.setVisibility(View.VISIBLE);

            if(badgesDisplayedInALVFromHereToSong == 1) {
                comboBadge.setImageResource(R.drawable.badge_combo_x3_filled);
            }
            else if(badgesDisplayedInALVFromHereToSong == 2){
                comboBadge.setImageResource(R.drawable.badge_combo_x4_filled);
            }
            else if(badgesDisplayedInALVFromHereToSong == 3){
                comboBadge.setImageResource(R.drawable.badge_combo_x5_filled);
            }
            if(badgesDisplayedInALVFromHereToSong > 1){
                pointsBonusBadge.setVisibility(View.VISIBLE);
            }
            if(badgesDisplayedInALVFromHereToSong > 2){
                minComboBadge.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Special levels have images for 1 to 3 and normal levels for 1 to 5. Any other value leaves
     * the current image unchanged.
     */
    public void setLevelVinylsImage(int progressBarProvider, boolean isSpecialLevel) {
        if(isSpecialLevel){
            switch (progressBarProvider){
                case 1:
                    levelVinyls.setImageResource(R.drawable.level_vinyls_1_special);
                    break;
                case 2:
                    levelVinyls.setImageResource(R.drawable.level_vinyls_2_special);
                    break;
                case 3:
                    levelVinyls.setImageResource(R.drawable.level_vinyls_3_special);
                    break;
            }
        }else{
            switch (progressBarProvider){
                case 1:
                    levelVinyls.setImageResource(R.drawable.level_vinyls_1);
                    break;
                case 2:
                    levelVinyls.setImageResource(R.drawable.level_vinyls_2);
                    break;
                case 3:
                    levelVinyls.setImageResource(R.drawable.level_vinyls_3);
                    break;
                case 4:
                    levelVinyls.setImageResource(R.drawable.level_vinyls_4);
                    break;
                case 5:
                    levelVinyls.setImageResource(R.drawable.level_vinyls_5);
                    break;
            }
        }
    }

    /**
     * Same mapping with the big images, which start at 2: 2 and 3 for special levels, 2 to 5 for
     * normal ones. Other values change nothing.
     */
    public void setLevelBigVinylsImage(int progressBarProvider, boolean isSpecialLevel) {
        if(isSpecialLevel){
            switch (progressBarProvider){
                case 2:
                    levelVinyls.setImageResource(R.drawable.level_vinyls_big_2_special);
                    break;
                case 3:
                    levelVinyls.setImageResource(R.drawable.level_vinyls_big_3_special);
                    break;
            }
        }else{
            switch (progressBarProvider){
                case 2:
                    levelVinyls.setImageResource(R.drawable.level_vinyls_big_2);
                    break;
                case 3:
                    levelVinyls.setImageResource(R.drawable.level_vinyls_big_3);
                    break;
                case 4:
                    levelVinyls.setImageResource(R.drawable.level_vinyls_big_4);
                    break;
                case 5:
                    levelVinyls.setImageResource(R.drawable.level_vinyls_big_5);
                    break;
            }
        }
    }

    /**
     * Returns ten entries: the nine small lights in order, then the big circle. A light missing
     * under the given root becomes a null entry, since findViewById returns null for it.
     */
    private List<View> getProgressLights(View progressBar){
        List<View> progressLights = new ArrayList<>();

        View progressCircle1 = progressBar.findViewById(R.id.progress_light_1);
        View progressCircle2 = progressBar.findViewById(R.id.progress_light_2);
        View progressCircle3 = progressBar.findViewById(R.id.progress_light_3);
        View progressCircle4 = progressBar.findViewById(R.id.progress_light_4);
        View progressCircle5 = progressBar.findViewById(R.id.progress_light_5);
        View progressCircle6 = progressBar.findViewById(R.id.progress_light_6);
        View progressCircle7 = progressBar.findViewById(R.id.progress_light_7);
        View progressCircle8 = progressBar.findViewById(R.id.progress_light_8);
        View progressCircle9 = progressBar.findViewById(R.id.progress_light_9);
        View progressCircle10 = progressBar.findViewById(R.id.progress_big_circle);

        progressLights.add(progressCircle1);
        progressLights.add(progressCircle2);
        progressLights.add(progressCircle3);
        progressLights.add(progressCircle4);
        progressLights.add(progressCircle5);
        progressLights.add(progressCircle6);
        progressLights.add(progressCircle7);
        progressLights.add(progressCircle8);
        progressLights.add(progressCircle9);
        progressLights.add(progressCircle10);

        return progressLights;
    }

    public void switchProgressLights(int topCategoryProgressLight, boolean isSpecialLevel) {

        try{
            View progresswrap = view.findViewById(R.id.levels_lights_wrap);
            List<View> progressLights = getProgressLights(progresswrap);
            // Each step of topCategoryProgressLight keeps two more lights, and a special level
            // starts two steps further on. Traced: 3 on a normal level gives 6, which hides
            // indices 6 to 9 (lights 7 to 9 and the big circle). 1 on a special level also gives
            // 6. 5 or more on a normal level gives 10 or more and hides nothing.
            int startingProgressLightsFromLeft = isSpecialLevel ? (topCategoryProgressLight + 2) * 2 : (topCategoryProgressLight) * 2;
            for (int i = startingProgressLightsFromLeft; i < progressLights.size(); i++) {
                progressLights.get(i).setVisibility(View.INVISIBLE);
            }

        }catch(Exception e){
            // A negative start index or a missing light throws, and the exception is only printed.
            // Lights already hidden stay hidden.
            e.printStackTrace();
        }


    }

}
