/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which Maven Central does not serve.
 * Only the members the app calls. It serves no ad: a banner stays empty, a native ad request is
 * answered "no fill" through onAdFailedToLoad, and MobileAds.requestCount tells how many were made.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
    private final AdListener adListener;

    private AdLoader(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        MobileAds.requests++;
        if (adListener != null) {
            // Fails at once, inside loadAd; the real AdLoader loads over the network and reports
            // failure later, through the callback.
            adListener.onAdFailedToLoad(new LoadAdError("No fill."));
        }
    }

    public static class Builder {
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
        }

        /** No ad is ever loaded, so the listener is never called. */
        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adListener);
        }
    }
}
