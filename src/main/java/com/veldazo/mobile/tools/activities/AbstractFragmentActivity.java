package com.veldazo.mobile.tools.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the added BaseActivityActions together with the activity's create, resume and pause.
 */
public class AbstractFragmentActivity extends FragmentActivity {

    private final List<BaseActivityAction> activityActions = new ArrayList<>();

    private boolean created;

    /**
     * An action added after onCreate gets its onCreateAction at once; one added while the
     * activity is resumed waits for the next resume.
     */
    public void addActivityAction(BaseActivityAction activityAction) {
        activityActions.add(activityAction);
        if (created) {
            activityAction.onCreateAction();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = true;
        for (BaseActivityAction activityAction : new ArrayList<>(activityActions)) {
            activityAction.onCreateAction();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (BaseActivityAction activityAction : new ArrayList<>(activityActions)) {
            activityAction.onResumeAction();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (BaseActivityAction activityAction : new ArrayList<>(activityActions)) {
            activityAction.onPauseAction();
        }
    }
}
