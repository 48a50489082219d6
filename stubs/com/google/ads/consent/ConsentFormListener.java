// Stand-in for Google's ads consent library (com.google.ads.consent.ConsentFormListener). Java, so Kotlin
// overrides may take nullable or non-null values.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public void onConsentFormLoaded() {
    }

    public void onConsentFormOpened() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String reason) {
    }
}
