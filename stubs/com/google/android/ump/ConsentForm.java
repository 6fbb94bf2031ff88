/*
 * Stand-in for the User Messaging Platform (com.google.android.ump), which Maven Central does not
 * serve. Only the members the app calls. It shows no form: consent is "not required" and no form is
 * available, unless a test calls ConsentInformation.setFormAvailableForTest, after which consent is
 * "obtained" with a privacy options form; ConsentForm.shownCount tells how often a form was shown.
 */
package com.google.android.ump;

import android.app.Activity;

/** A form that shows nothing and reports itself dismissed without an error. */
public class ConsentForm {

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    private static int shown = 0;

    ConsentForm() {
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        shown++;
        // Dismisses at once without error; the real form calls back when the user closes it.
        listener.onConsentFormDismissed(null);
    }

    /** How many times a form was shown so far. */
    public static int shownCount() {
        return shown;
    }
}
