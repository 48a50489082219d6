/*
 * Starts a product purchase through GoogleInAppBillingService, or returns -1 when the fragment has
 * no host activity.
 */
package com.garbevik.shop.google

import com.veldazo.mobile.tools.coroutines.CoroutineFragment

abstract class AbstractInappFragment : CoroutineFragment() {

    fun buyProduct(productId: String): Int {
        if (activity == null) return -1
        return GoogleInAppBillingService.buyProduct(activity, productId)
    }
}
