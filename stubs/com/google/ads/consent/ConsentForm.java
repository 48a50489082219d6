// Stand-in for Google's ads consent library (com.google.ads.consent.ConsentForm): the form loads at once and,
// when shown, closes at once with the answer that system properties give: "consent.formStatus" (a
// ConsentStatus name, default NON_PERSONALIZED) and "consent.adFree" (default false).
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {
    private final Context context;
    private final ConsentFormListener listener;
    private final boolean personalizedAdsOption;
    private final boolean adFreeOption;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean loaded;

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener != null ? builder.listener : new ConsentFormListener() {
        };
        personalizedAdsOption = builder.personalizedAdsOption;
        adFreeOption = builder.adFreeOption;
    }

    /**
     * Loading succeeds at once here; the real form loads its page over the network and may report
     * an error.
     */
    public void load() {
        mainHandler.post(() -> {
            loaded = true;
            listener.onConsentFormLoaded();
        });
    }

    /** A form offers personalized ads and ad-free only when built with those options. */
    public void show() {
        mainHandler.post(() -> {
            if (!loaded) {
                listener.onConsentFormError("Consent form is not ready to be displayed.");
                return;
            }
            listener.onConsentFormOpened();
            // The answer comes from a system property instead of a user; a name that is not a
            // ConsentStatus makes valueOf throw.
            ConsentStatus status = ConsentStatus.valueOf(System.getProperty("consent.formStatus", ConsentStatus.NON_PERSONALIZED.name()));
            if (status == ConsentStatus.PERSONALIZED && !personalizedAdsOption) {
                status = ConsentStatus.NON_PERSONALIZED;
            }
            boolean adFree = adFreeOption && Boolean.getBoolean("consent.adFree");
            ConsentInformation.getInstance(context).setConsentStatus(status);
            listener.onConsentFormClosed(status, adFree);
        });
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener;
        private boolean personalizedAdsOption;
        private boolean adFreeOption;

        /**
         * The privacy policy URL is ignored here; the real form links to it.
         */
        public Builder(Context context, URL privacyPolicyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalizedAdsOption = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFreeOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
