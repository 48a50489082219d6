/*
 * Shows a list of promoted applications. The layout's my_apps_list container receives an
 * ApplicationsListView built from GooglePlayAutopromotedApplications.getAll() with the
 * application_row layout for each row. Back closes the activity with a slide-right transition.
 */
package guess.song.music.pop.quiz.activities;

import android.os.Bundle;
import android.view.ViewGroup;

import com.veldazo.mobile.tools.autopromotion.ApplicationsListView;
import com.garbevik.shop.autopromotion.GooglePlayAutopromotedApplications;

import java.util.Arrays;

import cyrotro.song.music.pop.quiz.R;

public class MyAppsActivity extends AbstractActivityGTS{

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_apps);
        ViewGroup layout = (ViewGroup) findViewById(R.id.my_apps_list);
        ApplicationsListView applicationsListView = new ApplicationsListView(this, R.layout.application_row, Arrays.asList(GooglePlayAutopromotedApplications.getAll()));
        layout.addView(applicationsListView);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // The transition is overridden right after finishing, so leaving uses the slide-right
        // animations.
        overridePendingTransition(R.anim.enter_anim_slide_right,R.anim.exit_anim_slide_right);
    }
}
