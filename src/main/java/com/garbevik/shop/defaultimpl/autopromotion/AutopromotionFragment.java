/*
 * Fragment that shows one promoted application in a "get app" button and opens its store page on
 * tap, or hides its whole layout when the service offers no candidate. onCreate builds an
 * AutopromotionService over the candidate array. That array starts as
 * GooglePlayAutopromotedApplications.values() and may be replaced by one restored from saved
 * state. onCreateView reuses or replaces the pick held in a static field, so one pick carries
 * across fragment instances until the service reports it installed. onSaveInstanceState writes the
 * array under the "applications" key that the restore step reads.
 */
package com.garbevik.shop.defaultimpl.autopromotion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.veldazo.mobile.tools.autopromotion.Application;
import com.veldazo.mobile.tools.autopromotion.AutopromotionService;
import com.veldazo.mobile.tools.autopromotion.AutopromotionServiceImpl;
import com.veldazo.mobile.tools.sound.SoundUtilsFactory;
import cyrotro.song.music.pop.quiz.R;
import com.garbevik.shop.autopromotion.GooglePlayAutopromotedApplications;

import java.io.Serializable;
import java.util.Arrays;

public class AutopromotionFragment extends Fragment {
    /**
     * Static, so it outlives this fragment instance; onCreateView replaces it only when it is null
     * or the service reports it installed.
     */
    private static Application autopromotedApplication; // only for caching

    private Application[] autopromotedApplications = GooglePlayAutopromotedApplications.values();

    private Activity activity;

    private AutopromotionService autopromotionService;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tryRestoreAutopromotedAppsFromBundle(savedInstanceState);
        autopromotionService = new AutopromotionServiceImpl(Arrays.asList(autopromotedApplications), activity);
    }

    private void tryRestoreAutopromotedAppsFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            try {
                // A missing key or a value of another type ends in an exception caught below,
                // leaving the default values() array in place.
                AutopromotedApps appsFromBundle = (AutopromotedApps) savedInstanceState.getSerializable("applications");
                autopromotedApplications = appsFromBundle.apps;
            } catch (Exception e) {
                Log.e("in-app-shop", e.getMessage(), e);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.autopromotion_layout, container, false);

        if (autopromotionService != null) {
            if (autopromotedApplication == null || autopromotionService.isInstalled(autopromotedApplication)) {
                autopromotedApplication = autopromotionService.getRandomNeverInstalledApplication();
            }

            View buttonGetApp = result.findViewById(R.id.button_get_app_container);

            // A null pick means the service offered no candidate, so the whole layout is made
            // invisible instead of showing an empty button.
            if (autopromotedApplication != null) {
                ImageView appIcon = (ImageView) buttonGetApp.findViewById(R.id.app_icon);
                TextView appName = (TextView) buttonGetApp.findViewById(R.id.app_desc_text);
                TextView appNameText = (TextView) buttonGetApp.findViewById(R.id.app_name_text);

                appName.setText(autopromotedApplication.getRecommendation(getActivity()));
                appNameText.setText(autopromotedApplication.getUserFriendlyName(getActivity()));

                appIcon.setImageResource(autopromotedApplication.getIconResourceId());

                buttonGetApp.setVisibility(View.VISIBLE);
                buttonGetApp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoundUtilsFactory.INSTANCE.getInstance(getContext().getApplicationContext()).playSound(R.raw.pop);
                        // Reads the static field at click time, so it opens whichever application
                        // is cached then, passing "shop" along with it.
                        Intent intent = autopromotedApplication.getIntentToStore(getActivity(), "shop");
                        activity.startActivity(intent);
                    }
                });
            } else {
                result.setVisibility(View.INVISIBLE);
            }
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The array is wrapped in a Serializable holder so it can go through putSerializable and
        // be cast back by tryRestoreAutopromotedAppsFromBundle.
        AutopromotedApps autopromotedApps = new AutopromotedApps(autopromotedApplications);
        outState.putSerializable("applications", autopromotedApps);
    }

    private static class AutopromotedApps implements Serializable {
        private Application[] apps;

        public AutopromotedApps(Application[] apps) {
            this.apps = apps;
        }
    }
}
