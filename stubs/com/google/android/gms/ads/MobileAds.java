/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which Maven Central does not serve.
 * Only the members the app calls. It serves no ad: a banner stays empty, a native ad request is
 * answered "no fill" through onAdFailedToLoad, and MobileAds.requestCount tells how many were made.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    static int requests = 0;

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Calls back at once, inside initialize; the real SDK reports completion asynchronously.
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }

    /** Ad requests made so far (banner and native), all answered with no ad. */
    public static int requestCount() {
        return requests;
    }
}
