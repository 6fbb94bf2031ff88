/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which Maven Central does not serve.
 * Only the members the app calls. It serves no ad: a banner stays empty, a native ad request is
 * answered "no fill" through onAdFailedToLoad, and MobileAds.requestCount tells how many were made.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
