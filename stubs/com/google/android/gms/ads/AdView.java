// Stand-in for Google Mobile Ads SDK (com.google.android.gms.ads.AdView): a blank view whose ad loads at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** As wide as its parent allows, as high as its ad size (no size yet: 0). */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = adSize == null ? 0 : adSize.getHeightInPixels(getContext());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /** The listener hears onAdLoaded on the main looper. */
    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null || adUnitId.isEmpty()) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        post(() -> {
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    /** Nothing to release: no web content runs here. */
    public void destroy() {
    }
}
