// Stand-in for Google Play Billing Library v4 (com.android.billingclient.api.PurchasesResponseListener). Java, so Kotlin
// overrides may take nullable or non-null lists.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
