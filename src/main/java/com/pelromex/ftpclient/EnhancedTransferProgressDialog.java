/*
 * Shows a modal progress dialog for FTP transfers and keeps a single live instance in a static
 * field: each show call first dismisses any existing dialog, and dismiss tears everything down.
 * The constructor connects to purchase status, builds the view, and registers a local broadcast
 * receiver. Progress, completion and error broadcasts are posted to the main looper.
 * handleProgressUpdate then updates the file row, the statistics, the title, the elapsed time and
 * the batch header. A native ad loads 3 seconds after creation, but only if ads are not removed
 * and consent is obtained or not required. Cancel stops the transfer and minimize hands the
 * transfer to FTPTransferService in notification mode; both end in dismiss, which cancels pending
 * posts, destroys the ad, detaches the purchase listener and unregisters the receiver.
 */
package com.pelromex.ftpclient;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.pelromex.ftpclient.ads.PurchaseManager;

import java.lang.reflect.Field;

/**
 * The constructor is private, so instances exist only through the static show methods, which store
 * the current one in instance.
 */
public class EnhancedTransferProgressDialog {
    private static final String TAG = "EnhancedTransferDialog";
    /**
     * Holds the dialog being shown, or null after dismiss; because show dismisses first, an
     * earlier dialog's receiver is unregistered before a new one registers.
     */
    private static EnhancedTransferProgressDialog instance;

    // UI components, initialized in createDialog
    private Dialog dialog;
    private TextView transferTitle;
    private TextView transferStatsHeader;
    private TextView currentFileName;
    private TextView currentFileSize;
    private ProgressBar currentFileProgress;
    private TextView currentFilePercentage;
    private TextView transferSpeed;
    private TextView transferSize;
    private TextView transferEta;
    private TextView transferElapsed;
    private TextView cancelButton;
    private TextView minimizeButton;

    // Ad components
    private NativeAdView nativeAdView;
    /**
     * Built once per dialog in initializeAdLoader; loadAd is only called from the delayed task in
     * loadNativeAdWithDelay.
     */
    private AdLoader adLoader;
    /**
     * The ad currently on screen; it is destroyed when a newer ad replaces it, when ads are
     * removed, or on dismiss.
     */
    private NativeAd currentNativeAd;

    /**
     * Either MainActivity's own manager read by reflection or a fresh instance, and it can be null
     * if that field is null; shouldShowAds handles the null case.
     */
    private PurchaseManager purchaseManager;
    private PurchaseManager.PurchaseStatusListener purchaseStatusListener;

    private Context context;
    private BroadcastReceiver progressReceiver;
    private Handler mainHandler;
    /**
     * Elapsed time is measured from dialog creation, not from the start_time extra carried by
     * progress intents.
     */
    private long startTime;
    private boolean isUpload = false;
    private boolean isPaused = false;
    private boolean isMultipleFiles = false;
    private boolean isFolderTransfer = false;
    /**
     * Subtracted from the elapsed time in updateElapsedTime; it starts at 0.
     */
    private long pausedTime = 0;

    // Enhanced tracking variables
    private int totalFiles = 1;
    private int completedFiles = 0;
    /**
     * Last header text written, so updateBatchProgress can skip identical updates; reset to empty
     * when the header is hidden.
     */
    private String lastHeaderText = "";
    private String currentFolderName = "";
    private long totalBytesTransferred = 0;
    private long totalSize = 0;
    private long currentSpeed = 0;
    
    // Constructor
    private EnhancedTransferProgressDialog(Context context) {
        // Stored as given; when it is a MainActivity, setupPurchaseManager and shouldShowAds use
        // that activity directly.
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.startTime = System.currentTimeMillis();
        
        // Initialize purchase manager
        setupPurchaseManager();
        
        // Runs after setupPurchaseManager because it ends in loadNativeAdWithDelay, which reads
        // purchaseManager through shouldShowAds and posts to mainHandler, so both must already
        // exist.
        createDialog();
        // Registered last, so no broadcast is handled before every view field has been looked up.
        setupBroadcastReceiver();
    }
    // Create the dialog
    private void createDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent because the view is handed to the dialog builder below.
        View dialogView = inflater.inflate(AppResources.layout.dialog_transfer_progress_new, null);

        // Now initialize UI components
        transferTitle = dialogView.findViewById(AppResources.id.transfer_title);
        transferStatsHeader = dialogView.findViewById(AppResources.id.transfer_stats_header);
        currentFileName = dialogView.findViewById(AppResources.id.current_file_name);
        currentFileSize = dialogView.findViewById(AppResources.id.current_file_size);
        currentFileProgress = dialogView.findViewById(AppResources.id.current_file_progress);
        currentFilePercentage = dialogView.findViewById(AppResources.id.current_file_percentage);
        transferSpeed = dialogView.findViewById(AppResources.id.transfer_speed);
        transferSize = dialogView.findViewById(AppResources.id.transfer_size);
        transferEta = dialogView.findViewById(AppResources.id.transfer_eta);
        transferElapsed = dialogView.findViewById(AppResources.id.transfer_elapsed);
        cancelButton = dialogView.findViewById(AppResources.id.cancelButton);
        minimizeButton = dialogView.findViewById(AppResources.id.minimizeButton);
        
        // The ad container inside this layout; populateNativeAdView later looks up the headline,
        // body, button and icon views inside it.
        nativeAdView = dialogView.findViewById(AppResources.id.native_ad_view);
        

        // Setup initial values
        currentFileProgress.setMax(100);
        transferTitle.setText(AppResources.string.preparing_transfer);
        transferStatsHeader.setText(""); // Initially empty, will be populated based on transfer type
        transferStatsHeader.setVisibility(View.GONE); // Initially hidden
        currentFileName.setText(AppResources.string.waiting_for_file);
        currentFilePercentage.setText("0%");
        transferSpeed.setText("0 KB/s");
        transferSize.setText("0 MB");
        transferEta.setText("00:00");
        transferElapsed.setText("00:00");
        // Stops the transfer before dismissing, because dismissing unregisters the receiver and
        // later broadcasts would go unseen.
        cancelButton.setOnClickListener(v -> cancelTransfer());
        minimizeButton.setOnClickListener(v -> minimizeToNotification());
        // Initialize ad loader and load ad
        initializeAdLoader();
        // Called before the dialog is built; the actual load waits 3 seconds, and show displays
        // the dialog right after the constructor returns.
        loadNativeAdWithDelay();

        // Not cancelable, so back presses and outside taps do not close it; only the cancel and
        // minimize buttons or a call to dismiss close it.
        dialog = new MaterialAlertDialogBuilder(context)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        // Transparent window background
        if (dialog.getWindow() != null) {
            // Makes the window background transparent so that only the inflated layout draws the
            // dialog's surface.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    // Method to cancel the transfer
    private void cancelTransfer() {
        FTPTransferManager.stopTransfer(context);
        dismiss();
    }

    // Method to dismiss the dialog
    public static void dismiss() {
        // Does nothing when no dialog exists, which lets each show overload call it
        // unconditionally before creating a new instance.
        if (instance != null) {
            instance.dismissDialog();
            // Cleared so that showIfNeeded creates a fresh dialog next time instead of inspecting
            // this dismissed one.
            instance = null;
        }
    }

    // Clean up and dismiss dialog
    private void dismissDialog() {
        // Only dismisses a dialog that is actually showing; the cleanup below runs either way.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Drops the delayed ad load and other pending posts, so none reaches the dismissed dialog
        mainHandler.removeCallbacksAndMessages(null);
        
        if (currentNativeAd != null) {
            currentNativeAd.destroy();
            currentNativeAd = null;
        }

        // Detaches this dialog's listener so later purchase changes no longer post work for a
        // dismissed dialog.
        if(purchaseManager != null && purchaseStatusListener != null) {
            purchaseManager.setPurchaseStatusListener(null);
        }

        if (progressReceiver != null) {
            // A failure here is only logged, so dismissal still finishes and dismiss still clears
            // instance.
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(progressReceiver);
            } catch (Exception e) {
                Log.e(TAG, "Error unregistering receiver: " + e.getMessage());
            }
        }
    }

    // Formatting helpers
    private String formatFileSize(long bytes) {
        // Uses binary units. For example, 1536 bytes becomes "1.5 KB" and 5,242,880 becomes "5.0
        // MB". The 1024*1024*1024 limit still fits in an int, and String.format uses the default
        // locale's decimal separator.
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        return String.format("%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }  private String formatTime(long seconds) {
        // Shows hours only when there is at least one. For example, 3725 seconds gives 1 hour, 2
        // minutes and 5 seconds, shown as "01:02:05", while 125 seconds gives "02:05".
        if (seconds < 0) seconds = 0; // Prevent negative time display

        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;

        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    // Setup broadcast receiver for progress updates
    private void setupBroadcastReceiver() {
        progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Intents without an action are ignored before anything is posted.
                if (action == null) return;

                // The switch is posted to the main looper because every handler it calls changes
                // views; the intent and action are captured by the lambda.
                mainHandler.post(() -> {
                    switch (action) {
                        case "com.pelromex.ftpclient.PROGRESS_UPDATE":
                            handleProgressUpdate(intent);
                            break;

                        case "com.pelromex.ftpclient.TRANSFER_COMPLETE":
                            handleTransferComplete(intent);
                            break;

                        case "com.pelromex.ftpclient.TRANSFER_ERROR":
                            // The message extra may be missing; handleTransferError then shows
                            // "Unknown error".
                            String message = intent.getStringExtra("message");
                            handleTransferError(message);
                            break;
                    }
                });
            }
        };

        // Register for broadcasts
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelromex.ftpclient.PROGRESS_UPDATE");
        filter.addAction("com.pelromex.ftpclient.TRANSFER_COMPLETE");
        filter.addAction("com.pelromex.ftpclient.TRANSFER_ERROR");

        // Registered with LocalBroadcastManager, so only broadcasts sent in this process through
        // the same manager arrive; the receiver is unregistered in dismissDialog.
        LocalBroadcastManager.getInstance(context).registerReceiver(progressReceiver, filter);
    }    // Handle progress update
    private void handleProgressUpdate(Intent intent) {
        // Each missing extra falls back to its default, 0 for numbers and null for strings, and
        // the updates below treat those as unknown values.
        int progress = intent.getIntExtra("progress", 0);
        String fileName = intent.getStringExtra("file_name");
        String message = intent.getStringExtra("message");
        long bytesTransferred = intent.getLongExtra("bytes_transferred", 0);
        long totalSize = intent.getLongExtra("total_size", 0);
        long transferSpeed = intent.getLongExtra("transfer_speed", 0);
        long startTime = intent.getLongExtra("start_time", 0);

        // Get folder details if available
        int totalFilesFromIntent = intent.getIntExtra("total_files", 1);
        int completedFilesFromIntent = intent.getIntExtra("completed_files", 0);

        // Update totalFiles and completedFiles ONLY if new values are provided and make sense
        if (totalFilesFromIntent > 0 && (totalFilesFromIntent != 1 || completedFilesFromIntent != 0 || this.totalFiles == 1)) {
            this.totalFiles = totalFilesFromIntent;
            this.completedFiles = completedFilesFromIntent;
        }

        // Update current file progress
        updateCurrentFileProgress(progress, fileName, message, totalSize);

        // Update overall statistics
        updateTransferStatistics(bytesTransferred, totalSize, transferSpeed, startTime);

        // Update transfer type
        updateTransferType(message);

        // Update elapsed time
        updateElapsedTime();

        // Update batch progress display (this will use current totalFiles and completedFiles)
        updateBatchProgress();
    }    // Handle transfer complete
    /**
     * The intent's extras are not read; the outcome depends only on the counters kept from
     * progress updates.
     */
    private void handleTransferComplete(Intent intent) {
        // Update current file progress to 100%
        currentFileProgress.setProgress(100);
        currentFilePercentage.setText("100%");

        // With totalFiles 5 and completedFiles 4, the check 4 >= 4 holds, so the counter becomes 5
        // and the dialog shows completion. With completedFiles 2, only the file row is reset for
        // the next file.
        if (totalFiles > 1) {
            // If we've completed the final file(s) according to our counter, mark as totally done
            if (completedFiles >= totalFiles - 1) {
                completedFiles = totalFiles;
                updateBatchProgress();

                transferTitle.setText(AppResources.string.transfer_completed);
                transferEta.setText("00:00");
                cancelButton.setVisibility(View.GONE);
                // The button now reads OK, but its click handler is still minimizeToNotification,
                // which starts the service in notification mode and then dismisses.
                minimizeButton.setText(AppResources.string.ok);
            } else {
                // Only part of the batch is complete, prepare for next file
                transferEta.setText(AppResources.string.preparing_transfer);

                // Reset progress for the next item
                mainHandler.postDelayed(() -> {
                    // Runs 500 ms later so the 100% state is visible briefly; dismiss removes this
                    // post if it is still pending.
                    currentFileProgress.setProgress(0);
                    currentFilePercentage.setText("0%");
                    currentFileName.setText(AppResources.string.preparing_transfer);
                }, 500);
            }
        } else {
            // Single file transfer complete
            transferTitle.setText(AppResources.string.transfer_completed);
            transferEta.setText("00:00");
            cancelButton.setVisibility(View.GONE);
            minimizeButton.setText(AppResources.string.ok);
        }
    }

    // Handle transfer error
    private void handleTransferError(String errorMessage) {
        transferTitle.setText(AppResources.string.transfer_failed);
        // The file name row shows the error text, replacing the last file name.
        currentFileName.setText(errorMessage != null ? errorMessage : "Unknown error");
        transferEta.setText(AppResources.string.error);

        // Hiding cancel leaves only the OK button, which closes the dialog through
        // minimizeToNotification.
        cancelButton.setVisibility(View.GONE);
        minimizeButton.setText(AppResources.string.ok);
    }

    // Update current file progress
    private void updateCurrentFileProgress(int progress, String fileName, String message, long fileSize) {
        // Update current file progress
        currentFileProgress.setProgress(progress);
        currentFilePercentage.setText(progress + "%");

        // Update current file name
        if (fileName != null && !fileName.isEmpty()) {
            currentFileName.setText(fileName);
        }

        // Update current file size
        if (fileSize > 0) {
            currentFileSize.setText(formatFileSize(fileSize));
        } else {
            currentFileSize.setText("");
        }

        // Only update batch progress if we're tracking multiple files
        if (isMultipleFiles && totalFiles > 0) {
            updateBatchProgress();
        }
    }

    private void updateBatchProgress() {
        // The header appears only for batches of more than one file; the format string receives
        // totalFiles first and completedFiles second, for example 5 and 2.
        if (totalFiles > 1) {
            String formattedText = context.getString(AppResources.string.transfer_progress_format, totalFiles, completedFiles);
            // Skips setText when the formatted text has not changed, so repeated progress
            // broadcasts do not rewrite the same header.
            if (!formattedText.equals(lastHeaderText)) {
                transferStatsHeader.setText(formattedText);
                transferStatsHeader.setVisibility(View.VISIBLE);
                lastHeaderText = formattedText;
            }
        } else {
            transferStatsHeader.setVisibility(View.GONE);
            lastHeaderText = "";
        }
    }

    // Update overall transfer statistics
    private void updateTransferStatistics(long bytesTransferred, long totalSize, long speed, long startTime) {
        // Store these values for later
        this.totalBytesTransferred = bytesTransferred;
        this.totalSize = totalSize;
        this.currentSpeed = speed;

        // Update transfer speed
        if (speed > 0) {
            // Speed is formatted with the size helper, so a speed of 1536 bytes per second shows
            // as "1.5 KB/s".
            transferSpeed.setText(formatFileSize(speed) + "/s");
        } else {
            transferSpeed.setText("0 KB/s");
        }

        // Update transfer size
        if (totalSize > 0) {
            transferSize.setText(formatFileSize(bytesTransferred)); // Show only bytes transferred, not total size
        } else {
            transferSize.setText("0 MB");
        }

        // Calculate ETA based on speed
        if (speed > 0 && totalSize > bytesTransferred) {
            long remainingBytes = totalSize - bytesTransferred;
            long etaSeconds = remainingBytes / speed;

            // Format as clock time
            transferEta.setText(formatTime(etaSeconds));
        } else if (bytesTransferred >= totalSize && totalSize > 0) {
            transferEta.setText(AppResources.string.task_complete);
        } else {
            transferEta.setText("...");
        }
    }

    // Update transfer elapsed time
    private void updateElapsedTime() {
        long currentTime = System.currentTimeMillis();
        // Counts whole seconds since construction. For example, 125,000 ms gives 125 seconds,
        // shown as "02:05".
        long elapsedTimeSeconds = (currentTime - startTime - pausedTime) / 1000;
        transferElapsed.setText(formatTime(elapsedTimeSeconds));
    }

    // Update transfer type text
    private void updateTransferType(String message) {
        // A null message leaves the title and buttons unchanged.
        if (message != null) {
            String lowerMessage = message.toLowerCase();

            // Matching ignores case, and "upload" is checked first, so a message such as
            // "Uploading folder" gets the plain uploading title; the folder branch runs only when
            // neither word appears.
            if (lowerMessage.contains("upload")) {
                isUpload = true;
                transferTitle.setText(AppResources.string.uploading);
                cancelButton.setVisibility(View.VISIBLE);
                minimizeButton.setText(AppResources.string.minimize);
            } else if (lowerMessage.contains("download")) {
                isUpload = false;
                transferTitle.setText(AppResources.string.downloading);
                cancelButton.setVisibility(View.VISIBLE);
                minimizeButton.setText(AppResources.string.minimize);
            } else if (lowerMessage.contains("folder")) {
                isFolderTransfer = true;
                // The folder title relies on isUpload from an earlier message, which is false if
                // no upload message has arrived yet.
                transferTitle.setText(isUpload ?
                        context.getString(AppResources.string.uploading_folder) :
                        context.getString(AppResources.string.downloading_folder));
                cancelButton.setVisibility(View.VISIBLE);
                minimizeButton.setText(AppResources.string.minimize);
            }
        }
    }    // Show dialog
    public static void show(Context context) {
        // Dismissing first unregisters the old receiver and closes the old dialog before a new one
        // is created.
        dismiss();
        instance = new EnhancedTransferProgressDialog(context);
        instance.dialog.show();
    }
      // Show dialog with transfer type information
    public static void show(Context context, TransferType transferType, int totalFiles, String folderName) {
        dismiss();
        instance = new EnhancedTransferProgressDialog(context);
        // Applied after construction but before showing, so the first visible frame already has
        // the file count.
        instance.setTransferType(transferType, totalFiles, folderName);
        instance.dialog.show();
    }
      // Show dialog if needed
    public static void showIfNeeded(Context context) {
        // Null safety check
        if (context == null) {
            Log.w(TAG, "Cannot show progress dialog: context is null");
            return;
        }
        
        // Only show if not already showing
        if (instance == null || instance.dialog == null || !instance.dialog.isShowing()) {
            show(context);
        } else {
            Log.d(TAG, "Progress dialog already showing, skipping duplicate");
        }
    }    // Setup purchase manager and listen for ad changes
    private void setupPurchaseManager() {
        // Access MainActivity's purchaseManager through reflection or create a new instance
        if (context instanceof MainActivity) {
            // Get the purchase manager from the MainActivity through reflection
            MainActivity mainActivity = (MainActivity) context;
            try {
                // Reads MainActivity's private purchaseManager field; any reflection failure falls
                // back to a new PurchaseManager, but a field that is null leaves purchaseManager
                // null.
                Field field = MainActivity.class.getDeclaredField("purchaseManager");
                field.setAccessible(true);
                purchaseManager = (PurchaseManager) field.get(mainActivity);
            } catch (Exception e) {
                Log.w(TAG, "Could not access MainActivity's purchaseManager, creating new instance");
                purchaseManager = new PurchaseManager(context);
            }
        } else {
            purchaseManager = new PurchaseManager(context);
        }

        purchaseStatusListener = new PurchaseManager.PurchaseStatusListener() {
            @Override
            public void onPurchaseStatusChanged(boolean adsRemoved) {
                // Posted to the main looper because it hides views; only removal is handled, so a
                // change back to ads being shown does not reload an ad here.
                mainHandler.post(() -> {
                    if (adsRemoved) {
                        hideNativeAd();
                        Log.d(TAG, "Ads removed - hiding native ad in transfer dialog");
                    }
                });
            }
        };
        
        // Set listener if purchaseManager was obtained successfully
        if (purchaseManager != null) {
            // Replaces whatever listener the manager had, and dismissDialog later sets it to null.
            purchaseManager.setPurchaseStatusListener(purchaseStatusListener);
        }
    }
    
    // Initialize the ad loader
    private void initializeAdLoader() {
        // Builds the loader for the given ad unit; the success callback shows the ad, and the
        // failure callback hides its view.
        adLoader = new AdLoader.Builder(context, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        // Destroy previous ad if exists
                        if (currentNativeAd != null) {
                            // Destroys the earlier ad so this dialog holds at most one NativeAd.
                            currentNativeAd.destroy();
                        }
                        currentNativeAd = nativeAd;
                        // The asset views are filled before the container is made visible.
                        populateNativeAdView(nativeAd, nativeAdView);
                        nativeAdView.setVisibility(View.VISIBLE);
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        Log.d(TAG, "Native ad failed to load: " + adError.getMessage());
                        // Hide the ad view if it fails to load
                        nativeAdView.setVisibility(View.GONE);
                    }
                })
                .build();
    }
    
    // Populate the native ad view with ad content
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        // Set the ad view's assets with the view
        adView.setHeadlineView(adView.findViewById(AppResources.id.ad_headline));
        // The asset views are registered on the ad view before setNativeAd below, which binds the
        // ad to them.
        adView.setBodyView(adView.findViewById(AppResources.id.ad_body));
        adView.setCallToActionView(adView.findViewById(AppResources.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(AppResources.id.ad_icon));

        // Populate the ad views with the native ad assets
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        
        // Body, call to action and icon are optional; when one is null, that view keeps its layout
        // default, while the headline is always set.
        if (nativeAd.getBody() != null) {
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() != null) {
            ((TextView) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() != null) {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
        }

        // Set the ad container
        adView.setNativeAd(nativeAd);
    }
    
    // Load a new native ad after a delay
    private void loadNativeAdWithDelay() {
        // Don't load ads if user has purchased ad removal
        if (!shouldShowAds()) {
            // When ads are removed, the view is hidden at once and no delayed task is posted.
            nativeAdView.setVisibility(View.GONE);
            return;
        }
        
        // Delay ad loading
        mainHandler.postDelayed(() -> {
            // Conditions are checked again after the delay, because the purchase status or the
            // transfer state can change within those 3 seconds.
            if (adLoader != null && !isTransferComplete() && shouldShowAds()) {
                // Check consent status before loading ads
                ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(context);
                // Ads load only when consent is OBTAINED or NOT_REQUIRED; any other status hides
                // the ad view without loading.
                if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED ||
                    consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                    // Consent obtained or not required, proceed with ad loading
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adLoader.loadAd(adRequest);
                } else {
                    // Consent not obtained, skip ad loading for now
                    Log.d(TAG, "Native ad not loaded - consent required but not obtained");
                    nativeAdView.setVisibility(View.GONE);
                }
            }
        }, 3000); // 3 seconds delay
    } // Check if transfer is complete
    private boolean isTransferComplete() {
        // Judged only from the title on screen: true when it contains "Complete" or "Error" with
        // exactly that capitalisation.
        return transferTitle.getText().toString().contains("Complete") || 
               transferTitle.getText().toString().contains("Error");
    }
    
    // Check if ads should be shown based on purchase status
    private boolean shouldShowAds() {
        // The purchase manager's state decides when it exists; otherwise MainActivity's own check
        // is used, and any other context shows ads.
        return purchaseManager != null ? !purchaseManager.areAdsRemoved() : 
               (context instanceof MainActivity ? ((MainActivity) context).shouldShowAds() : true);
    }

    // Hide native ad (for when ads are removed)
    private void hideNativeAd() {
        // Checked for null because this can be reached from the purchase listener as well as from
        // other paths.
        if (nativeAdView != null) {
            nativeAdView.setVisibility(View.GONE);
        }
        if (currentNativeAd != null) {
            currentNativeAd.destroy();
            currentNativeAd = null;
        }
    }
    
    // Switch the transfer to notification mode and close the dialog
    private void minimizeToNotification() {
        // Ensure FTPTransferService is started and in notification mode
        Intent serviceIntent = new Intent(context.getApplicationContext(), FTPTransferService.class);
        // The action tells FTPTransferService to switch to notification mode; the transfer itself
        // is not stopped.
        serviceIntent.setAction("ENABLE_NOTIFICATION_MODE");

        Context appContext = context.getApplicationContext();
        // From API 26, startForegroundService is used; the service then has to call
        // startForeground soon after starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(serviceIntent);
        } else {
            appContext.startService(serviceIntent);
        }
        // The dialog closes only after the service has been asked to take over.
        dismiss();
    }

    // Enum for transfer types
    public enum TransferType {
        /**
         * Passed to the four-argument show overload and applied in setTransferType.
         */
        SINGLE_FILE, MULTIPLE_FILES, FOLDER
    }
    
    // Set transfer type with file count information
    private void setTransferType(TransferType transferType, int totalFileCount, String folderName) {
        // The count is used without validation; later progress intents may still replace it under
        // the rule in handleProgressUpdate.
        this.totalFiles = totalFileCount;
        this.currentFolderName = folderName;
        
        switch (transferType) {
            case SINGLE_FILE:
                this.isMultipleFiles = false;
                this.isFolderTransfer = false;
                // This header text stays hidden, because createDialog set the header to GONE;
                // updateBatchProgress later replaces it with the formatted text and shows it when
                // more than one file is tracked.
                transferStatsHeader.setText("Total files: 1   Complete: 0");
                break;
            case MULTIPLE_FILES:
                this.isMultipleFiles = true;
                this.isFolderTransfer = false;
                transferStatsHeader.setText("Total files: " + totalFileCount + "   Complete: 0");
                break;
            case FOLDER:
                this.isMultipleFiles = true;
                this.isFolderTransfer = true;
                transferStatsHeader.setText("Total files: " + totalFileCount + "   Complete: 0");
                break;
        }
    }
}
