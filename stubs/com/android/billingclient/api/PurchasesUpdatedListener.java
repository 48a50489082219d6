// Stand-in for Google Play Billing Library v4 (com.android.billingclient.api.PurchasesUpdatedListener). Java, so Kotlin
// overrides may take nullable or non-null lists.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
