/*
 * Turns transfer requests into intents for FTPTransferService and starts that service, so the
 * transfer work runs outside the calling screen. Each start method except startUploadWithoutDialog
 * first calls EnhancedTransferProgressDialog, then switches to the application context, packs the
 * connection, paths and name into extras under a fixed action, refuses to start when the calling
 * activity is finishing or destroyed, and uses startForegroundService on Android 8.0 and later.
 * Start failures are only logged, so callers get no result back. Stopping sends a STOP action to
 * the same service.
 */
package com.pelromex.ftpclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.pelromex.ftpclient.FTPConnectionsList.FTPConnection;

/**
 * Manager class for FTP transfer operations
 */
public class FTPTransferManager {

    private static final String TAG = "FTPTransferManager";

    public static void startDownload(Context context, FTPConnection connection, String localPath, String remotePath, String fileName) {
        // The dialog call comes before the null and activity checks, so it runs even when the
        // service is then not started.
        EnhancedTransferProgressDialog.showIfNeeded(context);
        
        // Get application context to prevent memory leaks
        Context appContext = context != null ? context.getApplicationContext() : null;
        if (appContext == null) {
            Log.e(TAG, "Context is null. Cannot start download service.");
            return;
        }
        
        // The action and extra keys are plain literals shared with whatever reads this intent, so
        // they must change together.
        Intent intent = new Intent(appContext, FTPTransferService.class);
        intent.setAction("com.pelromex.ftpclient.DOWNLOAD");
        // The connection travels as an intent extra and is not checked for null here.
        intent.putExtra("connection", connection);
        intent.putExtra("local_path", localPath);
        intent.putExtra("remote_path", remotePath);
        intent.putExtra("file_name", fileName);

        Log.d(TAG, "Starting download service for file: " + fileName);
        
        try {
            // On Android 8.0+, startForegroundService will only work if app is in foreground
            // Check if activity is available and valid
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                // A finishing or destroyed activity ends the call without starting the service; a
                // non-activity context skips this check.
                if (activity.isDestroyed() || activity.isFinishing()) {
                    Log.w(TAG, "Cannot start service - activity is destroyed or finishing");
                    return;
                }
            }
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android 8.0 and later a service started this way must call startForeground
                // promptly or the system stops the app.
                appContext.startForegroundService(intent);
            } else {
                // Before Android 8.0 a plain start is enough; the background start limits of later
                // versions do not apply.
                appContext.startService(intent);
            }
        } catch (IllegalStateException e) {
            // IllegalStateException: Can't start service - app may be in background
            Log.e(TAG, "Failed to start foreground service - app may be in background", e);
        } catch (Exception e) {
            // Any other failure is logged too; nothing is rethrown, so the caller cannot tell the
            // download did not start.
            Log.e(TAG, "Unexpected error starting service", e);
        }
    }

    /**
     * Same flow as startDownload, but with the DOWNLOAD_FOLDER action and a folder_name extra
     * instead of file_name; the FOLDER dialog is shown directly rather than through showIfNeeded.
     */
    public static void startFolderDownload(Context context, FTPConnection connection, String localPath, String remotePath, String folderName) {
        // Show enhanced progress dialog for folder download with unknown progress initially
        EnhancedTransferProgressDialog.show(context, EnhancedTransferProgressDialog.TransferType.FOLDER, 0, folderName);
        
        // Get application context to prevent memory leaks
        Context appContext = context != null ? context.getApplicationContext() : null;
        if (appContext == null) {
            Log.e(TAG, "Context is null. Cannot start folder download service.");
            return;
        }
        
        Intent intent = new Intent(appContext, FTPTransferService.class);
        intent.setAction("com.pelromex.ftpclient.DOWNLOAD_FOLDER");
        intent.putExtra("connection", connection);
        intent.putExtra("local_path", localPath);
        intent.putExtra("remote_path", remotePath);
        // This key differs from the single-file methods, so a reader of this action must look up
        // folder_name.
        intent.putExtra("folder_name", folderName);

        Log.d(TAG, "Starting folder download service for folder: " + folderName);
        
        try {
            // On Android 8.0+, startForegroundService will only work if app is in foreground
            // Check if activity is available and valid
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity.isDestroyed() || activity.isFinishing()) {
                    Log.w(TAG, "Cannot start service - activity is destroyed or finishing");
                    return;
                }
            }
            
            // Folder downloads use the same version switch, so the same foreground requirement
            // applies on 8.0 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(intent);
            } else {
                appContext.startService(intent);
            }
        } catch (IllegalStateException e) {
            // IllegalStateException: Can't start service - app may be in background
            Log.e(TAG, "Failed to start foreground service - app may be in background", e);
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error starting service", e);
        }
    }

    /**
     * Uploads follow the same steps as startDownload under the UPLOAD action.
     */
    public static void startUpload(Context context, FTPConnection connection, String localPath, String remotePath, String fileName) {
        EnhancedTransferProgressDialog.showIfNeeded(context);
        
        // Get application context to prevent memory leaks
        Context appContext = context != null ? context.getApplicationContext() : null;
        if (appContext == null) {
            Log.e(TAG, "Context is null. Cannot start upload service.");
            return;
        }
        
        Intent intent = new Intent(appContext, FTPTransferService.class);
        intent.setAction("com.pelromex.ftpclient.UPLOAD");
        intent.putExtra("connection", connection);
        intent.putExtra("local_path", localPath);
        intent.putExtra("remote_path", remotePath);
        intent.putExtra("file_name", fileName);
        
        // On Android 8.0+, startForegroundService will only work if app is in foreground
        // Check if activity is available and valid
        try {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity.isDestroyed() || activity.isFinishing()) {
                    Log.w(TAG, "Cannot start service - activity is destroyed or finishing");
                    return;
                }
            }
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(intent);
            } else {
                appContext.startService(intent);
            }
        } catch (IllegalStateException e) {
            // IllegalStateException: Can't start service - app may be in background
            Log.e(TAG, "Failed to start foreground service - app may be in background", e);
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error starting service", e);
        }

        // Logged after a successful start or a caught exception, but not after the early return
        // for a finishing activity.
        Log.d(TAG, "Upload started for: " + fileName);
    }
    
    /**
     * Identical to startUpload except that EnhancedTransferProgressDialog is never called, so no
     * dialog is shown or updated from here.
     */
    public static void startUploadWithoutDialog(Context context, FTPConnection connection, String localPath, String remotePath, String fileName) {
        // Get application context to prevent memory leaks
        Context appContext = context != null ? context.getApplicationContext() : null;
        if (appContext == null) {
            Log.e(TAG, "Context is null. Cannot start upload service.");
            return;
        }

        Intent intent = new Intent(appContext, FTPTransferService.class);
        intent.setAction("com.pelromex.ftpclient.UPLOAD");
        intent.putExtra("connection", connection);
        intent.putExtra("local_path", localPath);
        intent.putExtra("remote_path", remotePath);
        intent.putExtra("file_name", fileName);

        // On Android 8.0+, startForegroundService will only work if app is in foreground
        // Check if activity is available and valid
        try {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity.isDestroyed() || activity.isFinishing()) {
                    Log.w(TAG, "Cannot start service - activity is destroyed or finishing");
                    return;
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(intent);
            } else {
                appContext.startService(intent);
            }
        } catch (IllegalStateException e) {
            // IllegalStateException: Can't start service - app may be in background
            Log.e(TAG, "Failed to start foreground service - app may be in background", e);
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error starting service", e);
        }

        Log.d(TAG, "Upload started for: " + fileName);
    }

    /**
     * Sends the STOP action with plain startService on the given context, which must not be null;
     * no extras are added.
     */
    public static void stopTransfer(Context context) {
        Intent intent = new Intent(context, FTPTransferService.class);
        intent.setAction("com.pelromex.ftpclient.STOP");
        context.startService(intent);
        Log.d(TAG, "Stopping FTP transfer service");
    }

    public static boolean isTransferInProgress(Context context) {
        try {
            // Only checks that the activity manager is reachable
            new Intent(context, FTPTransferService.class);
            return context.getSystemService(Context.ACTIVITY_SERVICE) != null;
        } catch (Exception e) {
            Log.e(TAG, "Error checking transfer status", e);
            // Any exception during the lookup is logged and reported as false.
            return false;
        }
    }
}
