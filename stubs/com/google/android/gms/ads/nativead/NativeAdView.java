/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which Maven Central does not serve.
 * Only the members the app calls. It serves no ad: a banner stays empty, a native ad request is
 * answered "no fill" through onAdFailedToLoad, and MobileAds.requestCount tells how many were made.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** The native ad's container as the layout declares it; it holds the views of the ad's parts. */
public class NativeAdView extends FrameLayout {
    private View headlineView;
    private View bodyView;
    private View callToActionView;
    private View iconView;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public View getBodyView() {
        return bodyView;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public void setIconView(View view) {
        iconView = view;
    }

    public View getIconView() {
        return iconView;
    }

    /**
     * Does nothing here; the real NativeAdView binds the ad to the registered views for
     * impressions and clicks.
     */
    public void setNativeAd(NativeAd nativeAd) {
    }
}
