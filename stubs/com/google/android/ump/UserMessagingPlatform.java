/*
 * Stand-in for the User Messaging Platform (com.google.android.ump), which Maven Central does not
 * serve. Only the members the app calls. It shows no form: consent is "not required" and no form is
 * available, unless a test calls ConsentInformation.setFormAvailableForTest, after which consent is
 * "obtained" with a privacy options form; ConsentForm.shownCount tells how often a form was shown.
 */
package com.google.android.ump;

import android.content.Context;

public class UserMessagingPlatform {

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private static final ConsentInformation consentInformation = new ConsentInformation();

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return consentInformation;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
            OnConsentFormLoadFailureListener onFailure) {
        // Always succeeds at once; the real call loads the form asynchronously and may report
        // failure.
        onSuccess.onConsentFormLoadSuccess(new ConsentForm());
    }
}
