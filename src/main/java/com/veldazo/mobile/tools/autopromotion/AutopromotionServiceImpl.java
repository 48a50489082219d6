package com.veldazo.mobile.tools.autopromotion;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.veldazo.mobile.tools.commonutils.ApplicationUtils;

import guess.song.music.pop.quiz.utils.ConfigUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * Tracks which of the promoted applications have been installed. An application found installed
 * is marked in the "autopromotion_service_prefs" preferences and stays marked, so each one is
 * rewarded at most once and is not promoted again.
 */
public class AutopromotionServiceImpl implements AutopromotionService {

    private final List<Application> applications;
    private final Context context;
    private final Random random = new Random();

    public AutopromotionServiceImpl(List<Application> applications, Context context) {
        this.applications = applications;
        this.context = context.getApplicationContext();
    }

    /**
     * Calls callable once for every application that is on the device now but was never marked,
     * and marks it.
     */
    @Override
    public void checkIfNewApplicationsHasBeenInstalledInSeparatedThread(final Callable<?> callable) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Application application : getInstalledApplications()) {
                    if (!wasMarkedAsInstalled(application)) {
                        markApplicationAsInstalled(application);
                        try {
                            callable.call();
                        } catch (Exception e) {
                            Log.e("AutopromotionService", e.getMessage(), e);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * The applications of the list that are on the device now.
     */
    @Override
    public List<Application> getInstalledApplications() {
        List<Application> installed = new ArrayList<>();
        for (Application application : applications) {
            if (isInstalled(application)) {
                installed.add(application);
            }
        }
        return installed;
    }

    /**
     * A random application that is not on the device and never was, among those promoted in the
     * user's country (an empty country list means everywhere); the chance of each is its weight.
     * Null when there is none.
     */
    @Override
    public Application getRandomNeverInstalledApplication() {
        String country = ConfigUtils.getLastSavedCountyCode(context);
        country = country == null ? "" : country.toLowerCase(Locale.ENGLISH);
        List<Application> candidates = new ArrayList<>();
        int totalWeight = 0;
        for (Application application : applications) {
            boolean promotedHere = application.getCountries().isEmpty() || application.getCountries().contains(country);
            if (promotedHere && application.getWeight() > 0 && !wasMarkedAsInstalled(application) && !isInstalled(application)) {
                candidates.add(application);
                totalWeight += application.getWeight();
            }
        }
        if (candidates.isEmpty()) {
            return null;
        }
        int draw = random.nextInt(totalWeight);
        for (Application application : candidates) {
            draw -= application.getWeight();
            if (draw < 0) {
                return application;
            }
        }
        return candidates.get(candidates.size() - 1);
    }

    @Override
    public boolean isInstalled(Application application) {
        return ApplicationUtils.isInstalled(application.getAppPackage(), context);
    }

    @Override
    public void markApplicationAsInstalled(Application application) {
        getPreferences().edit().putBoolean(application.getAppPackage(), true).apply();
    }

    private boolean wasMarkedAsInstalled(Application application) {
        return getPreferences().getBoolean(application.getAppPackage(), false);
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("autopromotion_service_prefs", Context.MODE_PRIVATE);
    }
}
