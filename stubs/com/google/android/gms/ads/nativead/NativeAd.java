/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which Maven Central does not serve.
 * Only the members the app calls. It serves no ad: a banner stays empty, a native ad request is
 * answered "no fill" through onAdFailedToLoad, and MobileAds.requestCount tells how many were made.
 */
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

/** Never created by the stand-in, which serves no ad. */
public abstract class NativeAd {

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract Image getIcon();

    public abstract void destroy();
}
