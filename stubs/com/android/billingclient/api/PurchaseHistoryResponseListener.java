// Stand-in for Google Play Billing Library v4 (com.android.billingclient.api.PurchaseHistoryResponseListener). Java, so Kotlin
// overrides may take nullable or non-null lists.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> records);
}
