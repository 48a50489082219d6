package com.veldazo.mobile.tools.activities;

import android.app.Activity;

/**
 * A piece of behaviour that an AbstractFragmentActivity runs at its create, resume and pause; each
 * step does nothing unless a subclass overrides it.
 */
public class BaseActivityAction {

    private final Activity activity;

    public BaseActivityAction(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void onCreateAction() {
    }

    public void onResumeAction() {
    }

    public void onPauseAction() {
    }
}
