/*
 * Tracks failure state per endpoint, keyed by host, port and protocol, in one shared singleton
 * map. It uses that state to decide whether an error is reported, whether a retry is allowed and
 * when a retry dialog may appear. shouldShowError allows three shown errors per 30-second window,
 * shouldRetry allows three retries with doubling gaps, and markConnectionSuccess zeroes both
 * counters. showErrorIfNeeded and showSmartConnectionDialog post their UI work to the main thread.
 * Dialogs are rate-limited by one timestamp shared by all endpoints, and the newest dialog is held
 * in an atomic reference.
 */
package com.pelromex.ftpclient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLHandshakeException;

/**
 * Manages connection stability and prevents repeated error messages
 * Features:
 * - Frequency-based error suppression
 * - Retry policy with exponential backoff
 * - User choice handling for connection failures
 * - Connection state tracking
 */
public class ConnectionStabilityManager {
    private static final String TAG = "ConnectionStability";
    private static final int MAX_RETRY_ATTEMPTS = 3;
    /**
     * Doubled per retry already taken, giving 2000, 4000 and 8000 ms gaps before attempts one, two
     * and three.
     */
    private static final long RETRY_BACKOFF_BASE_MS = 2000L;
    /**
     * Measured from the most recent shown error, because suppressed errors leave lastErrorTime
     * untouched.
     */
    private static final long ERROR_SUPPRESSION_WINDOW_MS = 30000L; // 30 seconds
    private static final int MAX_ERRORS_PER_WINDOW = 3;
    /**
     * One value for the whole app, not per endpoint, because lastDialogTime is a single field.
     */
    private static final long DIALOG_SUPPRESSION_MS = 5000L; // 5 seconds between dialogs
    
    // Singleton instance
    private static ConnectionStabilityManager instance;
    
    // Connection state tracking
    private final ConcurrentHashMap<String, ConnectionState> connectionStates = new ConcurrentHashMap<>();
    /**
     * Holds the newest dialog built by showSmartConnectionDialog; it is cleared by its buttons,
     * its dismiss listener, a failed show or dismissCurrentDialog.
     */
    private final AtomicReference<AlertDialog> currentDialog = new AtomicReference<>(null);
    private final AtomicLong lastDialogTime = new AtomicLong(0L);
    /**
     * Bound to the main looper, so toasts and dialogs requested from worker threads are shown on
     * the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    /**
     * Mutable counters and timestamps for one endpoint; the fields are atomic or volatile because
     * the manager's methods may run on different threads.
     */
    public static class ConnectionState {
        final AtomicInteger errorCount = new AtomicInteger(0);
        final AtomicLong lastErrorTime = new AtomicLong(0L);
        final AtomicInteger retryAttempts = new AtomicInteger(0);
        final AtomicLong lastRetryTime = new AtomicLong(0L);
        volatile boolean isConnected = false;
        volatile String lastErrorMessage = null;

        /**
         * Private, so entries are only created through getConnectionState.
         */
        private ConnectionState() {}
    }
    
    private ConnectionStabilityManager() {}
    
    /**
     * Creates the instance lazily on first call; synchronized so concurrent first calls share one
     * object.
     */
    public static synchronized ConnectionStabilityManager getInstance() {
        if (instance == null) {
            instance = new ConnectionStabilityManager();
        }
        return instance;
    }
    
    private ConnectionState getConnectionState(String connectionKey) {
        // computeIfAbsent adds an entry on first use, so shouldShowError, shouldRetry and
        // markConnectionSuccess all leave a map entry behind.
        return connectionStates.computeIfAbsent(connectionKey, k -> new ConnectionState());
    }
    
    private String getConnectionKey(String host, int port, String protocol) {
        return host + ":" + port + ":" + protocol;
    }
    
    /**
     * Check if an error message should be shown based on frequency and state
     */
    public boolean shouldShowError(String host, int port, String protocol, String errorMessage) {
        // Returning true also records the error, so calling this counts toward the limit even if
        // the caller then shows nothing.
        String connectionKey = getConnectionKey(host, port, protocol);
        ConnectionState state = getConnectionState(connectionKey);
        long now = System.currentTimeMillis();
        
        // Check if we're in an error suppression window
        long timeSinceLastError = now - state.lastErrorTime.get();
        // Trace: errors at 0 s, 10 s and 20 s are shown with counts 1 to 3. One at 25 s is
        // suppressed (count 3, 5 s gap). One at 51 s is 31 s after the last shown error, so the
        // count resets and it is shown as 1. lastErrorTime starts at 0, so the first call always
        // resets. A gap of exactly 30000 ms neither resets nor suppresses.
        if (timeSinceLastError > ERROR_SUPPRESSION_WINDOW_MS) {
            // Reset error count if outside window
            state.errorCount.set(0);
        }
        
        // Check if we've hit the maximum errors in this window
        if (state.errorCount.get() >= MAX_ERRORS_PER_WINDOW && timeSinceLastError < ERROR_SUPPRESSION_WINDOW_MS) {
            Log.d(TAG, "Suppressing error message for " + connectionKey + " (error count: " + state.errorCount.get() + ")");
            return false;
        }
        
        // Update error state
        state.errorCount.incrementAndGet();
        // Only the shown path updates these, so a suppressed error keeps the older message and
        // timestamp.
        state.lastErrorTime.set(now);
        state.lastErrorMessage = errorMessage;
        // A shown error marks the endpoint disconnected; a suppressed one leaves the flag as it
        // was.
        state.isConnected = false;
        
        Log.d(TAG, "Showing error message for " + connectionKey + " (error count: " + state.errorCount.get() + ")");
        return true;
    }
    
    /**
     * Check if we should retry a connection based on retry policy
     */
    public boolean shouldRetry(String host, int port, String protocol, Exception error) {
        // A true result uses up one attempt, so callers should retry only when this returns true.
        // Non-retryable errors are rejected first and never use up an attempt.
        String connectionKey = getConnectionKey(host, port, protocol);
        ConnectionState state = getConnectionState(connectionKey);
        
        // Don't retry if error is not retryable
        if (isNonRetryableError(error)) {
            Log.d(TAG, "Non-retryable error for " + connectionKey + ": " + error.getClass().getSimpleName());
            return false;
        }
        
        int attempts = state.retryAttempts.get();
        // After three true results this stays false until markConnectionSuccess or
        // resetConnectionState clears the counter.
        if (attempts >= MAX_RETRY_ATTEMPTS) {
            Log.d(TAG, "Max retry attempts reached for " + connectionKey);
            return false;
        }
        
        long now = System.currentTimeMillis();
        long timeSinceLastRetry = now - state.lastRetryTime.get();
        // Trace: attempts 0, 1 and 2 give 2000, 4000 and 8000 ms. lastRetryTime starts at 0, so
        // the first retry passes at once. markConnectionSuccess keeps lastRetryTime, so a first
        // retry within 2000 ms of the previous one is refused.
        long backoffDelay = RETRY_BACKOFF_BASE_MS * (1L << attempts);
        
        // A refusal here uses up no attempt; calling again after the wait can succeed.
        if (timeSinceLastRetry < backoffDelay) {
            Log.d(TAG, "Still in backoff period for " + connectionKey + " (need to wait " + (backoffDelay - timeSinceLastRetry) + "ms more)");
            return false;
        }
        
        // Update retry state
        state.retryAttempts.incrementAndGet();
        state.lastRetryTime.set(now);
        
        Log.d(TAG, "Retry attempt " + state.retryAttempts.get() + " for " + connectionKey);
        return true;
    }
    
    /**
     * Mark successful connection and reset error state
     */
    public void markConnectionSuccess(String host, int port, String protocol) {
        String connectionKey = getConnectionKey(host, port, protocol);
        ConnectionState state = getConnectionState(connectionKey);
        
        // The error and retry timestamps are kept; only the counters, message and flag change.
        state.isConnected = true;
        state.errorCount.set(0);
        state.retryAttempts.set(0);
        state.lastErrorMessage = null;
        
        Log.d(TAG, "Connection successful for " + connectionKey);
    }
    
    /**
     * Reset connection state
     */
    public void resetConnectionState(String host, int port, String protocol) {
        String connectionKey = getConnectionKey(host, port, protocol);
        // Drops every counter and timestamp; the next call for this endpoint starts from a fresh
        // state.
        connectionStates.remove(connectionKey);
        Log.d(TAG, "Reset connection state for " + connectionKey);
    }
    
    /**
     * Show the error as a toast unless it is suppressed
     */
    public void showErrorIfNeeded(Context context, String host, int port, String protocol, 
                                 String errorMessage, boolean showToast) {
        // The error is counted even when showToast is false; in that case the posted task only
        // logs.
        if (shouldShowError(host, port, protocol, errorMessage)) {
            // Toasts must be shown on the main thread; the caller's context is captured and used
            // when the task runs.
            mainHandler.post(() -> {
                if (showToast) {
                    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                } else {
                    Log.d(TAG, "Error toast suppressed: " + errorMessage);
                }
            });
        }
    }
    
    /**
     * Dismiss the current dialog if it is showing
     */
    public void dismissCurrentDialog() {
        // A dialog that is stored but not yet showing is left in place.
        AlertDialog dialog = currentDialog.get();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            currentDialog.set(null);
        }
    }
    
    /**
     * Get a short connection status summary
     */
    public String getConnectionStats(String host, int port, String protocol) {
        String connectionKey = getConnectionKey(host, port, protocol);
        // Uses get rather than getConnectionState, so asking for stats never creates an entry.
        ConnectionState state = connectionStates.get(connectionKey);
        
        if (state == null) {
            return "No connection data";
        }
        
        // For example, "Connected: false, Errors: 2, Retries: 1, Last Error: Timeout".
        return String.format("Connected: %s, Errors: %d, Retries: %d, Last Error: %s",
            state.isConnected, state.errorCount.get(), state.retryAttempts.get(),
            state.lastErrorMessage != null ? state.lastErrorMessage : "None");
    }
    
    /**
     * Clear all connection states
     */
    public void clearAllStates() {
        connectionStates.clear();
        Log.d(TAG, "Cleared all connection states");
    }
    
    /**
     * Build the error message with troubleshooting suggestions
     */
    private String buildSmartErrorMessage(String host, int port, String protocol, String errorMessage) {
        StringBuilder message = new StringBuilder();
        
        message.append("Connection to ").append(host).append(":").append(port).append(" failed.\n\n");
        
        // Add specific error details if available
        if (errorMessage != null && !errorMessage.isEmpty()) {
            // A null or empty message skips this block, so the text goes straight from the failure
            // line to the suggestions.
            message.append("Error: ").append(errorMessage).append("\n\n");
        }

        // Add helpful troubleshooting suggestions
        message.append("Common solutions:\n");
        message.append("• Check your internet connection\n");
        message.append("• Verify server address and port\n");
        message.append("• Check firewall settings\n");
        message.append("• Try again in a moment\n\n");

        message.append("Would you like to retry the connection?");
        
        return message.toString();
    }
    
    /**
     * Check if error is non-retryable (authentication, invalid host, etc.)
     */
    private boolean isNonRetryableError(Exception e) {
        // A null exception counts as retryable.
        if (e == null) return false;

        String message = e.getMessage();
        if (message != null) {
            // Lower-casing makes the keyword match case-insensitive. "530" and "550" are plain
            // substrings, so any message containing those digits is treated as non-retryable.
            message = message.toLowerCase();
            if (message.contains("authentication") ||
                   message.contains("login") ||
                   message.contains("password") ||
                   message.contains("530") ||
                   message.contains("unknown host") ||
                   message.contains("name resolution") ||
                   message.contains("permission") ||
                   message.contains("access denied") ||
                   message.contains("550")) {
                return true;
            }
        }

        // Reached only when no keyword matched; these exception types are non-retryable whatever
        // their message says.
        return e instanceof UnknownHostException ||
               e instanceof CertificateException ||
               e instanceof SSLHandshakeException;
    }
    
    /**
     * Show connection error dialog with retry option
     */
    public void showSmartConnectionDialog(Context context, String host, int port, String protocol,
                                        String errorMessage, Runnable onRetry) {
        // Returns before touching the timestamp, so a null context does not delay the next dialog.
        if (context == null) return;

        // Check if we should suppress this dialog (prevent spam)
        long now = System.currentTimeMillis();
        // lastDialogTime starts at 0, so the first dialog passes. Within 5000 ms of any earlier
        // dialog, even for another host, this returns without showing anything or running onRetry.
        if (now - lastDialogTime.get() < DIALOG_SUPPRESSION_MS) {
            Log.d(TAG, "Suppressing dialog - too soon after last dialog");
            return;
        }

        // Dismiss any existing dialog
        AlertDialog existingDialog = currentDialog.get();
        if (existingDialog != null && existingDialog.isShowing()) {
            Log.d(TAG, "Dismissing existing dialog to show new one");
            // Dismissing fires that dialog's own dismiss listener, which clears currentDialog only
            // while it still holds that dialog.
            existingDialog.dismiss();
        }
        
        // Update last dialog time
        lastDialogTime.set(now);
        
        // Build error message with troubleshooting suggestions
        String message = buildSmartErrorMessage(host, port, protocol, errorMessage);
        
        // Create and show dialog
        AlertDialog dialog = new MaterialAlertDialogBuilder(context)
                .setTitle("Connection Issue")
                .setMessage(message)
                .setPositiveButton("Retry", (dialogInterface, which) -> {
                    // The reference is cleared before the callback runs, so a dialog opened by
                    // onRetry is not wiped afterwards.
                    Log.d(TAG, "User chose to retry from smart dialog");
                    currentDialog.set(null);
                    if (onRetry != null) {
                        onRetry.run();
                    }
                })
                .setNegativeButton("Cancel", (dialogInterface, which) -> {
                    Log.d(TAG, "User cancelled from smart dialog");
                    currentDialog.set(null);
                })
                .setOnDismissListener(dialogInterface -> {
                    // Clears only this dialog, not a newer one stored after it was dismissed
                    currentDialog.compareAndSet((AlertDialog) dialogInterface, null);
                })
                .create();
        
        // Stored before it is shown, so a dismissCurrentDialog call in between sees isShowing
        // false and keeps it.
        currentDialog.set(dialog);
        
        // Show dialog on main thread
        mainHandler.post(() -> {
            // show can throw, for example when the context's window token is no longer valid; the
            // catch logs and drops the reference.
            try {
                dialog.show();
                Log.d(TAG, "Smart connection dialog shown");
            } catch (Exception e) {
                Log.e(TAG, "Error showing smart dialog", e);
                currentDialog.set(null);
            }
        });
    }
}
