/*
 * Wraps the Play Billing client as a process-wide singleton that loads in-app prices, credits
 * coins and no-ads status for completed purchases, and launches purchase flows. getInstance builds
 * the one instance and connects it. Once setup reports OK, onBillingSetupFinished fetches SKU
 * details (until one fetch has succeeded), current purchases and purchase history. Prices go into
 * ProductService and the companion's skuDetails map, both of which are shared beyond this object.
 * Purchases from queryPurchases and from onPurchasesUpdated both pass through processPurchases,
 * which credits coins, saves no-ads and then asks the client to consume each purchase.
 */
package com.garbevik.shop

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.veldazo.mobile.tools.ads.NoAdsService
import com.veldazo.mobile.tools.event.bus.EventBus
import com.garbevik.shop.defaultimpl.CounterServiceHolder
import com.garbevik.shop.defaultimpl.NoAdsPurchasedEvent
import com.garbevik.shop.event.OnCoinsAddedEvent
import com.garbevik.shop.product.ProductService

/**
 * Registers itself as all four billing listeners, so setup, SKU-detail, purchase-query and
 * purchase-update callbacks all arrive on this one object; the private constructor leaves
 * getInstance as the only way to create it.
 */
class BluebirdBilling private constructor(private val app: Application) : PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener, PurchasesResponseListener {
    /**
     * Null until connect runs; each method that uses it checks for null first and returns or skips
     * when it is missing.
     */
    private var billingClient: BillingClient? = null
    private val productService: ProductService

    private val applicationContext: Context
    private val skusWithSkuDetails = MutableLiveData<Map<String, SkuDetails>>()

    init {
        productService = ProductService.getInstance(app.applicationContext)
        applicationContext = app.applicationContext
    }

    fun connect() {
        // Builds the client only once; after that, connect does nothing, including after
        // onBillingServiceDisconnected, which only logs and leaves the client in place.
        if (billingClient == null) {
            Log.d(LOG_TAG, "ON_CREATE")
            billingClient = BillingClient.newBuilder(app.applicationContext)
                .setListener(this).enablePendingPurchases().build()
            // A freshly built client is not yet ready, so this normally starts the connection; the
            // result arrives in onBillingSetupFinished.
            if (billingClient != null && !billingClient!!.isReady) {
                Log.d(LOG_TAG, "BillingClient: Start connection...")
                billingClient!!.startConnection(this)
            }
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        Log.d(LOG_TAG, "onBillingSetupFinished: $responseCode $debugMessage")
        if (responseCode == BillingResponseCode.OK) {
            // pricedRefreshed lives in the companion, so once any successful SKU response has
            // stored prices, later setups skip the price query for the rest of the process.
            if (!Companion.pricedRefreshed) {
                querySkuDetails()
            }
            queryPurchases()
            queryHistoric()
        }
    }

    override fun onBillingServiceDisconnected() {
        Log.d(LOG_TAG, "onBillingServiceDisconnected")
    }

    private fun querySkuDetails() {
        Log.d(LOG_TAG, "querySkuDetails")
        val params = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.INAPP)
                .setSkusList(LIST_OF_SKUS)
                .build()
        Log.i(LOG_TAG, "querySkuDetailsAsync")
        if (billingClient != null) {
            billingClient!!.querySkuDetailsAsync(params, this)
        }
    }

    override fun onSkuDetailsResponse(billingResult: BillingResult, list: List<SkuDetails>?) {
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        when (responseCode) {
            // Codes are grouped here only to pick a log level; any code not listed falls to the
            // empty else branch.
            BillingResponseCode.FEATURE_NOT_SUPPORTED, BillingResponseCode.USER_CANCELED, BillingResponseCode.ITEM_ALREADY_OWNED, BillingResponseCode.ITEM_NOT_OWNED -> Log.wtf(LOG_TAG, "onSkuDetailsResponse: $responseCode $debugMessage")
            BillingResponseCode.OK -> Log.i(LOG_TAG, "onSkuDetailsResponse: $responseCode $debugMessage")
            BillingResponseCode.SERVICE_DISCONNECTED, BillingResponseCode.SERVICE_UNAVAILABLE, BillingResponseCode.BILLING_UNAVAILABLE, BillingResponseCode.ITEM_UNAVAILABLE, BillingResponseCode.DEVELOPER_ERROR, BillingResponseCode.ERROR -> Log.e(LOG_TAG, "onSkuDetailsResponse: $responseCode $debugMessage")
            else -> {
            }
        }
        if (responseCode == BillingResponseCode.OK) {
            val expectedSkuDetailsCount = LIST_OF_SKUS.size
            // A null list on OK stores no prices and leaves pricedRefreshed false, so the next
            // successful setup queries prices again.
            if (null == list) {
                skusWithSkuDetails.postValue(emptyMap())
                Log.e(LOG_TAG, "onSkuDetailsResponse: "
                        + "Expected " + expectedSkuDetailsCount + ", "
                        + "Found null SkuDetails. "
                        + "Check to see if the SKUs you requested are correctly published "
                        + "in the Google Play Console.")
            } else {
                for (skuDetails in list) {
                    // Each returned SKU overwrites its price in ProductService and its entry in
                    // the shared map; SKUs missing from the response keep what they had, so if
                    // only basic and noads come back, the other three keep their earlier prices.
                    productService.setProductPrice(skuDetails.sku, skuDetails.price)
                    Companion.skuDetails[skuDetails.sku] = skuDetails
                }

                // Set even when the list has fewer entries than LIST_OF_SKUS, an empty list
                // included.
                Companion.pricedRefreshed = true
            }
        }
    }

    fun queryPurchases() {
        if (billingClient == null) {
            return
        }
        // Not being ready is only logged; the query is still sent and its outcome goes to
        // onQueryPurchasesResponse.
        if (!billingClient!!.isReady) {
            Log.e(LOG_TAG, "queryPurchases: BillingClient is not ready")
        }
        Log.d(LOG_TAG, "queryPurchases: INAPP")
        billingClient!!.queryPurchasesAsync(BillingClient.SkuType.INAPP, this)
    }

    private fun queryHistoric() {
        if (billingClient != null) {
            // The response code in result is not checked; only a non-null record list is scanned.
            billingClient!!.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP) { result, purchaseHistoryRecords ->
                if (purchaseHistoryRecords != null) {
                    for (record in purchaseHistoryRecords) {
                        val sk = record.skus
                        for (s in sk) {
                            // Each history record naming noads saves the no-ads flag and posts a
                            // NoAdsPurchasedEvent, so two such records post two events.
                            if (s == "noads") {
                                NoAdsService.saveNoAds(applicationContext)
                                EventBus.post(NoAdsPurchasedEvent())
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onQueryPurchasesResponse(billingResult: BillingResult, purchasesList: List<Purchase>) {
        // The response code is not checked here; the list is processed as given.
        processPurchases(purchasesList)
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        Log.d(LOG_TAG, "onPurchasesUpdated: " + responseCode + " " + debugMessage)
        when (responseCode) {
            BillingResponseCode.OK -> {
                // Only an OK result with a list reaches processPurchases; cancellations, owned
                // items and developer errors are just logged, and any other code is ignored.
                if (list == null) {
                    Log.d(LOG_TAG, "onPurchasesUpdated: null purchase list")
                    return
                } else {
                    processPurchases(list)
                }
            }
            BillingResponseCode.USER_CANCELED -> Log.i(LOG_TAG, "onPurchasesUpdated: User canceled the purchase")
            BillingResponseCode.ITEM_ALREADY_OWNED -> Log.i(LOG_TAG, "onPurchasesUpdated: The user already owns this item")
            BillingResponseCode.DEVELOPER_ERROR -> Log.e(LOG_TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                    "does not recognize the configuration. If you are just getting started, " +
                    "make sure you have configured the application correctly in the " +
                    "Google Play Console. The SKU product ID must match and the APK you " +
                    "are using must be signed with release keys.")
        }
    }

    private fun processPurchases(list: List<Purchase>) {
        Log.d(LOG_TAG, "processPurchases: " + list.size + " purchase(s)")
        if (isUnchangedPurchaseList(list)) {
            Log.d(LOG_TAG, "processPurchases: Purchase list has not changed")
            return
        } else {
            for (p in list) {
                // Pending or unspecified purchases are left untouched here, neither credited nor
                // consumed.
                if (p.purchaseState != Purchase.PurchaseState.PURCHASED) {
                    Log.d(LOG_TAG, "processPurchases: purchase not completed, state=" + p.purchaseState)
                    continue
                }
                for (s in p.skus) {
                    // A SKU known to ProductService adds that product's coins once per occurrence
                    // and posts OnCoinsAddedEvent; premium and noads also save the no-ads flag,
                    // and premium does both if ProductService knows it.
                    val product = productService.getProduct(s)
                    if (product != null) {
                        CounterServiceHolder.counterService.add(product.coins)
                        EventBus.post(OnCoinsAddedEvent())
                    }

                    if (s == "premium") {
                        NoAdsService.saveNoAds(applicationContext)
                    }

                    if (s == "noads") {
                        NoAdsService.saveNoAds(applicationContext)
                    }
                }

                // Every completed purchase is consumed whatever its SKUs, and the consume result
                // is ignored; crediting happens first, so a purchase still unconsumed at the next
                // queryPurchases goes through this loop again.
                val consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(p.purchaseToken)
                    .build()
                // Without a client the purchase has already been credited but is not consumed.
                if (billingClient == null) {
                    continue
                }
                billingClient!!.consumeAsync(consumeParams) { billingResult, s -> }
            }
        }
        // Runs on the whole list, skipped purchases included, and before any consumeAsync has
        // answered.
        logAcknowledgementStatus(list)
    }

    private fun logAcknowledgementStatus(list: List<Purchase>) {
        // Counts each purchase's acknowledged flag; three purchases with one acknowledged log
        // acknowledged=1 unacknowledged=2.
        var ack_yes = 0
        var ack_no = 0
        for (purchase in list) {
            if (purchase.isAcknowledged) {
                ack_yes++
            } else {
                ack_no++
            }
        }
        Log.d(LOG_TAG, "logAcknowledgementStatus: acknowledged=" + ack_yes +
                " unacknowledged=" + ack_no)
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        if (billingClient == null) {
            // -1 is also the value of BillingResponseCode.SERVICE_DISCONNECTED, so callers cannot
            // tell a missing client from a disconnected one.
            return -1
        }
        // Not being ready is only logged; the flow is still launched and the library's code
        // returned, while the purchase itself arrives later through onPurchasesUpdated.
        if (!billingClient!!.isReady) {
            Log.e(LOG_TAG, "launchBillingFlow: BillingClient is not ready")
        }
        val billingResult = billingClient!!.launchBillingFlow(activity, params)
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        Log.d(LOG_TAG, "launchBillingFlow: BillingResponse " + responseCode + " "
                + debugMessage)
        return responseCode
    }

    // Always treats the purchase list as changed
    private fun isUnchangedPurchaseList(purchases: List<Purchase>): Boolean {
        return false
    }

    companion object {
        private const val LOG_TAG = "BillingLifecycle"
        /**
         * Volatile so the unlocked null check in getInstance sees an instance written by another
         * thread; the second check inside synchronized stops two threads from both creating one.
         */
        @Volatile
        private var instance: BluebirdBilling? = null
        /**
         * The SKUs whose details querySkuDetails requests as in-app products.
         */
        private val LIST_OF_SKUS =
            listOf("basic", "optimum", "super", "premium", "noads")
        private var pricedRefreshed = false
        /**
         * Shared across the process and filled only by onSkuDetailsResponse; LinkedHashMap keeps
         * SKUs in the order they were first stored.
         */
        private val skuDetails: MutableMap<String, SkuDetails> = LinkedHashMap()

        fun getInstance(app: Application): BluebirdBilling {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = BluebirdBilling(app)
                        // The instance connects once, at creation; later calls return it without
                        // connecting again and ignore their app argument.
                        instance!!.connect()
                    }
                }
            }
            return instance!!
        }


        /**
         * Returns the live map rather than a copy, typed as read-only; it is empty until a
         * successful SKU-details response and changes as later responses arrive.
         */
        @JvmStatic
        fun getSkuDetails(): Map<String, SkuDetails> {
           return skuDetails
        }
    }
}
