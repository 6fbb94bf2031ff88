/*
 * Adds one to a successful-transfer counter in the app's default shared preferences each time
 * trackSuccessfulTransfer is called.
 */
package com.pelromex.ftpclient.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Keeps the count of successful transfers in the app's default preferences
 */
public class InAppReviewManager {
    private static final String KEY_SUCCESSFUL_TRANSFERS = "successful_transfers";

    private final SharedPreferences preferences;

    public InAppReviewManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public void trackSuccessfulTransfer() {
        // A missing key reads as 0, so the first call stores 1. apply queues the write to disk in
        // the background.
        int count = preferences.getInt(KEY_SUCCESSFUL_TRANSFERS, 0) + 1;
        preferences.edit().putInt(KEY_SUCCESSFUL_TRANSFERS, count).apply();
    }
}
