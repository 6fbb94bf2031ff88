/*
 * Puts a fresh AdMob banner into the given container and requests an ad whose adaptive size is
 * based on the container's width in density-independent pixels, using the screen width when the
 * container has not been laid out yet.
 */
package com.pelromex.ftpclient.ads;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class BannerAdManager {
    
    public static void loadAdaptiveBanner(Activity activity, FrameLayout container, String unitId) {
        AdView adView = new AdView(activity);
        adView.setAdUnitId(unitId);
        // Clearing the container first means a repeated call replaces the earlier banner instead
        // of stacking a second one.
        container.removeAllViews();
        container.addView(adView);
        adView.setAdSize(getAdSize(activity, container));
        adView.loadAd(new AdRequest.Builder().build());
    }
    
    private static AdSize getAdSize(Activity activity, ViewGroup container) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        int adWidthPixels = container.getWidth();
        // A width of 0 means layout has not run yet, so the full display width is used instead.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }
        
        // The width is converted from pixels to dp, for example 1080 px at density 2.625 gives 411
        // dp; the cast truncates any fraction.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, (int) (adWidthPixels / density));
    }
}
