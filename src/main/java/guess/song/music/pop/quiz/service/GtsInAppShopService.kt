/*
 * Extends the default in-app shop so that checking due coins also credits coins granted by a
 * special offer.
 */
package guess.song.music.pop.quiz.service

import android.app.Activity
import android.content.Context

import com.veldazo.mobile.tools.event.bus.EventBus
import com.garbevik.shop.defaultimpl.CounterServiceHolder
import com.garbevik.shop.defaultimpl.DefaultInAppShopService
import com.garbevik.shop.event.OnCoinsAddedEvent

object GtsInAppShopService : DefaultInAppShopService() {
    override fun checkDueCoins(activity: Activity) {
        // The base check runs first, then the special offer is checked.
        super.checkDueCoins(activity)
        checkSpecialOffer(activity.applicationContext)
    }

    private fun checkSpecialOffer(context: Context) {
        val coins = SpecialOfferService.getCoinsToAddAndUseThem(context)
        // Only a positive count adds coins and posts OnCoinsAddedEvent to the bus.
        if (coins > 0) {
            CounterServiceHolder.counterService.add(coins)
            EventBus.post(OnCoinsAddedEvent())
        }
    }
}
