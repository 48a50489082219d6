package com.garbevik.shop

import android.app.Activity
import android.content.Context
import com.veldazo.mobile.tools.capping.CappingEvent
import com.garbevik.shop.google.GoogleInAppBillingService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Base class of the In-App Shop service; each project that uses the shop provides an implementation.
 *
 * Inherit this class to get access to core methods of In-Shop Service
 */
abstract class InAppShopService protected constructor() {

    /**
     * Checks for due coins. The default implementation does nothing.
     * @param activity current activity
     */
    open fun checkDueCoins(activity: Activity) {}

    /**
     * Stores whether the shop was displayed, off the main thread.
     * @param context current context
     * @param wasDisplayed shopped state
     */
    fun setWasShopDisplayed(context: Context, wasDisplayed: Boolean) {
        GlobalScope.launch(Dispatchers.IO) {
            val pref = context.getSharedPreferences(IN_APP_SHOP_PREFS, Context.MODE_PRIVATE)
            pref.edit()
                    .putBoolean(WAS_SHOP_DISPLAYED, wasDisplayed)
                    .apply()
        }
    }

    companion object {
        internal const val IN_APP_SHOP_PREFS = "in_app_shop_service_prefs"
        internal const val WAS_SHOP_DISPLAYED = "was_shop_displayed_pref"
    }

    init {
        /*
         * Caps the Google prices refresh to once a day
         */
        CappingEvent.Builder()
                .setEventName("google prices refresh")
                .setDuration(86400)
                .setTimeUnit(TimeUnit.SECONDS)
                .setTimes(1)
                .skipFirstUsages(0)
                .create()
        GoogleInAppBillingService.instance()
    }
}
