/*
 * Stand-in for the User Messaging Platform (com.google.android.ump), which Maven Central does not
 * serve. Only the members the app calls. It shows no form: consent is "not required" and no form is
 * available, unless a test calls ConsentInformation.setFormAvailableForTest, after which consent is
 * "obtained" with a privacy options form; ConsentForm.shownCount tells how often a form was shown.
 */
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {

    public interface ConsentStatus {
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private static boolean formAvailable = false;

    ConsentInformation() {
    }

    /** For tests only: true answers "consent obtained, privacy options form available". */
    public static void setFormAvailableForTest(boolean available) {
        formAvailable = available;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        // Succeeds at once and ignores its inputs; the real call fetches consent state over the
        // network and may call onFailure.
        onSuccess.onConsentInfoUpdateSuccess();
    }

    public boolean isConsentFormAvailable() {
        return formAvailable;
    }

    public int getConsentStatus() {
        return formAvailable ? ConsentStatus.OBTAINED : ConsentStatus.NOT_REQUIRED;
    }
}
