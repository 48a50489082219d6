// Stand-in for Google Mobile Ads SDK (com.google.android.gms.ads.FullScreenContentCallback). Java, so Kotlin
// overrides may take AdError or AdError?.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
