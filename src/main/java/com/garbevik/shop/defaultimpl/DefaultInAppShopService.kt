/*
 * Opens the shop activity as a full or basic shop, first marking the shop as displayed and then
 * passing shop type, special-tab flag and environment as intent extras. The activity class is read
 * from the string resource "shop_activity_class_name" and loaded by reflection, with ShopActivity
 * used only when that resource is absent. Opening the full shop also starts a background IO
 * coroutine that runs the autopromotion check once per install, guarded by a boolean in private
 * shared preferences. checkDueCoins runs the autopromotion check before handing off to the base
 * class.
 */
package com.garbevik.shop.defaultimpl

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.veldazo.mobile.tools.commonutils.ApplicationUtils
import com.veldazo.mobile.tools.commonutils.ResourceUtils
import com.garbevik.shop.InAppShopService
import com.garbevik.shop.autopromotion.AutopromotionUtils

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

abstract class DefaultInAppShopService protected constructor() : InAppShopService() {

    // Shop activity class configured in resources, ShopActivity when none is set
    private val Context.shopClass: Class<*>?
        get() {
            val className = ResourceUtils.getStringFromResources("shop_activity_class_name", this)
            // A resource naming a class that cannot be loaded gives null here, not the
            // ShopActivity fallback.
            return if (className != null) {
                try {
                    // The resource must hold a fully qualified class name for forName to find it.
                    Class.forName(className)
                } catch (e: ClassNotFoundException) {
                    null
                }
            } else {
                ShopActivity::class.java
            }
        }

    fun showFullShop(activity: Activity, showSpecialTab: Boolean = false,tab :Int = 0) {
        // The returned Job is not awaited, so the shop activity starts while the first-start check
        // may still be running.
        checkAutopromotedApplicationsOnFirstStart(activity)

        setWasShopDisplayed(activity.applicationContext, true)
        val shopClass = activity.applicationContext.shopClass

        val shopIntent = Intent(activity, shopClass)
        shopIntent.putExtra("shop_type", "full_shop")
        shopIntent.putExtra("tab",tab)
        shopIntent.putExtra("showSpecialTab", showSpecialTab)
        shopIntent.putExtra("env", ApplicationUtils.getEnvironment(activity))
        activity.startActivity(shopIntent)
    }

    @OptIn(DelicateCoroutinesApi::class)
    private fun checkAutopromotedApplicationsOnFirstStart(activity: Activity): Job =
        GlobalScope.launch(Dispatchers.IO) {
            // The flag is cleared only after checkAutopromotion returns, so if that call throws,
            // the check runs again on the next full-shop open.
            if(activity.applicationContext.isFirstStart()) {
                AutopromotionUtils.checkAutopromotion(activity.applicationContext)
                activity.applicationContext.setFirstStartToFalse()
            }
        }

    fun showBasicShop(activity: Activity, showSpecialTab: Boolean) {
        setWasShopDisplayed(activity.applicationContext, true)
        val shopClass = activity.applicationContext.shopClass

        val shopIntent = Intent(activity, shopClass)
        // The basic shop is chosen by the fragment tag "basic_shop" as the shop_type value, where
        // the full shop uses "full_shop".
        shopIntent.putExtra("shop_type", GoogleBasicShopFragment.FRAGMENT_TAG)
        shopIntent.putExtra("showSpecialTab", showSpecialTab)
        shopIntent.putExtra("env", ApplicationUtils.getEnvironment(activity))
        activity.startActivity(shopIntent)
    }

    override fun checkDueCoins(activity: Activity) {
        val context = activity.applicationContext
        checkAutopromotion(context)
        // Autopromotion is checked before the base class handles due coins.
        super.checkDueCoins(activity)
    }

    private fun checkAutopromotion(context: Context) {
        AutopromotionUtils.checkAutopromotion(context)
    }

    companion object {
        private const val IN_APP_SHOP_PREFS = "in_app_shop_service_prefs"
        private const val IS_FIRST_START_PREF = "isFirstStartInAppShop"
        /**
         * A missing preference reads as true, so a fresh install counts as a first start.
         */
        internal fun Context.isFirstStart() =
            getSharedPreferences(IN_APP_SHOP_PREFS, Context.MODE_PRIVATE).getBoolean(IS_FIRST_START_PREF, true)
        internal fun Context.setFirstStartToFalse() =
            getSharedPreferences(IN_APP_SHOP_PREFS, Context.MODE_PRIVATE).edit().putBoolean(IS_FIRST_START_PREF, false).apply()
    }


}
