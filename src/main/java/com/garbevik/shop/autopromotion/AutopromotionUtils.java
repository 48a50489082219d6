/*
 * Rewards coins when the user installs apps from the Google Play promotion list.
 * checkAutopromotion builds an AutopromotionServiceImpl over all promoted apps and, once per
 * distinct app list, marks the apps already installed. It then hands the service a callback that
 * credits coins and posts an event.
 */
package com.garbevik.shop.autopromotion;

import android.content.Context;
import android.util.Log;

import com.veldazo.mobile.tools.autopromotion.Application;
import com.veldazo.mobile.tools.autopromotion.AutopromotionService;
import com.veldazo.mobile.tools.autopromotion.AutopromotionServiceImpl;
import com.veldazo.mobile.tools.commonutils.ResourceUtils;
import com.veldazo.mobile.tools.event.bus.EventBus;
import com.garbevik.shop.defaultimpl.CounterServiceHolder;
import com.garbevik.shop.event.OnCoinsAddedEvent;

import java.util.Arrays;
import java.util.concurrent.Callable;

public class AutopromotionUtils {

    /**
     * Checks if a user has installed some new apps from the list of autopromoted
     * Google Play apps and rewards coins for them. Checking it runs on a separated thread
     */
    public static void checkAutopromotion(final Context context){
        Application[] allApplications = GooglePlayAutopromotedApplications.getAll();

        AutopromotionService allApplicationsAutopromotionService = new AutopromotionServiceImpl(Arrays.asList(allApplications), context);

        // Summing package hash codes gives the same key whatever the array order, which matters
        // because getAll returns HashSet order; adding or removing a promoted app changes the key,
        // so the first-run marking runs again for the new list.
        int hashCode = getHashCode(allApplications);
        if (isFirstCheck(context,hashCode)) {
            Log.e("in-app-shop", " Possible culprit!!!!! FIrst run!!!");
            // Records every app already installed before the reward check below runs; the flag is
            // then set false so later calls skip this block.
            for (Application someInstalledApplication : allApplicationsAutopromotionService.getInstalledApplications()) {
                allApplicationsAutopromotionService.markApplicationAsInstalled(someInstalledApplication);
            }
            setIsFirstCheckToFalse(context,hashCode);
        }

        allApplicationsAutopromotionService.checkIfNewApplicationsHasBeenInstalledInSeparatedThread(new Callable() {
            @Override
            public Object call() {
                // The per-app coin amount comes from a string resource and must parse as a decimal
                // integer, or Integer.valueOf throws inside the callback.
                int coinsPerApp = Integer.valueOf(ResourceUtils.getStringFromResources("autopromotion_coins_per_app", context));
                CounterServiceHolder.INSTANCE.getCounterService().add(coinsPerApp);
                EventBus.INSTANCE.post(new OnCoinsAddedEvent());
                return null;
            }
        });
    }

    private static int getHashCode(Application[] allApplications) {
        int result = 0;
        for (Application someInstalledApplication : allApplications) {
            result += someInstalledApplication.getAppPackage().hashCode();
        }
        return result;
    }


    /**
     * A missing key reads as true, so a fresh install or a changed app list counts as a first
     * check.
     */
    private static boolean isFirstCheck(Context context,int apps) {
        return context.getSharedPreferences("autopromotion_utils_prefs", 0)
                .getBoolean("is_first_autopromotion_check" + String.valueOf(apps), true);
    }


    private static void setIsFirstCheckToFalse(Context context, int apps) {
        context.getSharedPreferences("autopromotion_utils_prefs", 0).edit()
                .putBoolean("is_first_autopromotion_check"+ String.valueOf(apps), false).apply();
    }
}
