/*
 * Creates and caches one Google Analytics tracker per TrackerName, each with automatic activity
 * tracking and a one-hour session timeout. APP_TRACKER uses an id read from string resources, and
 * every other name uses the global property id. For one specific package, it also assigns a random
 * A/B group once, saves it in shared preferences, and tags the tracker with it on every call.
 */
package main.java.com.bluebird.mobile.tools.google.analytics

import android.content.Context
import android.util.Log
import com.veldazo.mobile.tools.commonutils.ResourceUtils
import com.veldazo.mobile.tools.google.analytics.TrackerName
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import java.util.HashMap
import java.util.Random

object TrackerHolder {

    /**
     * This cache is shared by all callers, and because getTracker is synchronized, each name
     * builds its tracker only once.
     */
    private val mTrackers = HashMap<TrackerName, Tracker>()
    private var GLOBAL_PROPERTY_ID = "UA-00000000-0" // Default GLOBAL_PROPERTY_ID

    @Synchronized fun getTracker(context: Context, trackerId: TrackerName): Tracker {
        if (!mTrackers.containsKey(trackerId)) {
            val analytics = GoogleAnalytics.getInstance(context)
            val appPropertyId = getAppPropertyId(context)
            var tracker: Tracker = if (trackerId === TrackerName.APP_TRACKER) {
                analytics.newTracker(appPropertyId)
            } else if (trackerId === TrackerName.GLOBAL_TRACKER) {
                analytics.newTracker(GLOBAL_PROPERTY_ID)
            } else {
                analytics.newTracker(GLOBAL_PROPERTY_ID)
            }
            tracker.enableAutoActivityTracking(true)
            // The timeout is in seconds, so 60*60 gives 3600, which is one hour.
            tracker.setSessionTimeout(60*60L)
            mTrackers[trackerId] = tracker
        }
        val tracker = mTrackers[trackerId]

        // Check A/B testing for category_groups!!!
        if("cyrotro.song.music.pop.quiz" == context.applicationInfo.packageName){
            val sharedPref = context.getSharedPreferences("GTS", Context.MODE_PRIVATE)
            var abTestValue = sharedPref.getString("ABTestValue_CATEGORIES_GROUPS", "")
            // An empty value means no group is stored yet, so one is drawn and saved, and later
            // calls reuse it.
            if ("" == abTestValue) {
                abTestValue = if (Random().nextBoolean()) "CATEGORIES_GROUPS_TRUE" else "CATEGORIES_GROUPS_FALSE"
                Log.w("BluebirdApplication", "new abTestValue=$abTestValue")
                sharedPref.edit().putString("ABTestValue_CATEGORIES_GROUPS", abTestValue).apply()
            }
            tracker!!.set("&cd1", abTestValue)
        }
        return tracker!!
    }

    // Get the tracking id from resources
    private fun getAppPropertyId(context: Context): String {
        return ResourceUtils.getStringFromResources("ga_trackingId", context)
    }
}
