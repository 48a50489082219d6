// Stand-in for Google Play Billing Library v4 (com.android.billingclient.api.PurchaseHistoryRecord).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class PurchaseHistoryRecord {
    private final ArrayList<String> skus;

    /**
     * The real record is built from JSON.
     */
    PurchaseHistoryRecord(List<String> skus) {
        this.skus = new ArrayList<>(skus);
    }

    public ArrayList<String> getSkus() {
        return skus;
    }
}
