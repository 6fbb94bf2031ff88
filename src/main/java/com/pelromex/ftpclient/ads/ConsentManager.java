/*
 * Runs the User Messaging Platform consent flow before ads load and lets the app reopen the form
 * later. requestConsent refreshes consent info, then either loads the form and shows it when
 * consent is required or goes straight to the callback. Every branch, failures included, ends in
 * exactly one onConsentGiven call, so callers continue whatever the outcome. The static
 * isFormAvailable flag set by the latest update gates showPrivacyOptionsForm and
 * isPrivacyMenuAvailable, so both do nothing or report false until an update has found a form.
 */
package com.pelromex.ftpclient.ads;

import android.app.Activity;
import android.util.Log;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

public class ConsentManager {
    
    public interface ConsentCallback {
        void onConsentGiven();
    }
    
    /**
     * Static, so it is shared by all activities; it stays false until a consent update reports a
     * form.
     */
    private static boolean isFormAvailable = false;
    
    public static void requestConsent(Activity activity, ConsentCallback callback) {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        ConsentInformation cm = UserMessagingPlatform.getConsentInformation(activity);
        cm.requestConsentInfoUpdate(activity, params,
                () -> {
                    isFormAvailable = cm.isConsentFormAvailable();
                    if (isFormAvailable) {
                        loadForm(activity, callback);
                    } else {
                        callback.onConsentGiven();
                    }
                },
                formError -> {
                    Log.w("ConsentManager", "Consent info update failed: " + formError.getMessage());
                    // Reset on failure so the privacy menu is hidden rather than left showing a
                    // stale availability.
                    isFormAvailable = false;
                    callback.onConsentGiven();
                });
    }
    
    private static void loadForm(Activity activity, ConsentCallback callback) {
        UserMessagingPlatform.loadConsentForm(activity, consentForm -> {
            // The form is shown only while consent is still REQUIRED; otherwise the stored choice
            // stands and the flow continues at once.
            if (UserMessagingPlatform.getConsentInformation(activity).getConsentStatus() ==
                    ConsentInformation.ConsentStatus.REQUIRED) {
                consentForm.show(activity, formError -> {
                    if (formError != null) {
                        Log.w("ConsentManager", "Form error: " + formError.getMessage());
                    }
                    // Runs after the form closes, whether or not showing it reported an error.
                    callback.onConsentGiven();
                });
            } else {
                callback.onConsentGiven();
            }
        }, formError -> {
            Log.w("ConsentManager", "Load form error: " + formError.getMessage());
            callback.onConsentGiven();
        });
    }
    
    public static void showPrivacyOptionsForm(Activity activity) {
        if (!isFormAvailable) {
            return;
        }
        // A new form is loaded on each call and shown without checking consent status, so users
        // can change an earlier choice.
        UserMessagingPlatform.loadConsentForm(activity, consentForm -> {
            consentForm.show(activity, formError -> {
                if (formError != null) {
                    Log.w("ConsentManager", "Privacy form error: " + formError.getMessage());
                }
            });
        }, formError -> {
            Log.w("ConsentManager", "Failed to load privacy form: " + formError.getMessage());
        });
    }
    
    public static boolean isPrivacyMenuAvailable() {
        return isFormAvailable;
    }
}
