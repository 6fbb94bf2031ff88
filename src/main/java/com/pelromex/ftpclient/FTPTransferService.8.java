package com.pelromex.ftpclient;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.pelromex.ftpclient.FTPConnectionsList.FTPConnection;
import com.pelromex.ftpclient.utils.InAppReviewManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FTPTransferService extends Service {
    
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private LocalBroadcastManager localBroadcastManager;
    
    // Transfer state protection mechanisms
    private static final Object transferStateLock = new Object();
    
    // Progress notification control
    private static final Object progressLock = new Object();
    /**
     * Static, so the foreground state is shared by every instance of the service; it is written
     * under progressLock.
     */
    private static volatile boolean isProgressNotificationActive = false;
    /**
     * When false, updates re-post the plain builder notification instead of a progress
     * notification.
     */
    private boolean showProgressNotifications;
    
    // Service lifecycle management
    private volatile boolean isServiceDestroyed = false;
    private volatile boolean isStopping = false;

    private Handler mainHandler;
    private ExecutorService executorService;
    private FTPClient ftpClient;
    private SFTPClient sftpClient;
    /**
     * Not synchronized; stopTransfer clears it from whatever thread calls that method.
     */
    private Queue<TransferTask> transferQueue = new LinkedList<>();
    private boolean isTransferring = false;
    private PowerManager.WakeLock wakeLock;


    /**
     * Static, like the cancel flag, so stopTransfer can reach the running transfer thread from any
     * instance; both are changed under transferStateLock.
     */
    private static volatile Thread currentTransferThread = null;
    private static volatile boolean isGlobalTransferCancelled = false;

    // Auto retry functionality
    private static volatile boolean isAutoResumeEnabled = true;
    /**
     * Holds the single transfer that an auto-retry would replay; it is written under
     * transferStateLock.
     */
    private static volatile TransferInfo pendingTransfer = null;
    private static volatile boolean isConnectionHealthy = true;

    
    /**
     * Holds the arguments of a transfer so it can be replayed. retryCount starts at 0 for each new
     * instance.
     */
    public static class TransferInfo {
        String action;
        FTPConnection connection;
        String localPath;
        String remotePath;
        String fileName;
        int retryCount = 0;
        
        public TransferInfo(String action, FTPConnection connection, String localPath, String remotePath, String fileName) {
            this.action = action;
            this.connection = connection;
            this.localPath = localPath;
            this.remotePath = remotePath;
            this.fileName = fileName;
        }
    }
    


	/**
	 * Only decides what happens when the remote file is already at least as large as the local
	 * one.
	 */
	private boolean overwriteExisting;

    
	
	/**
	 * Cancels the running transfer, drops queued tasks and ends the service.
	 */
	private void stopTransfer() {
		Log.d("FTPTransferService", "Stopping transfer and clearing queue");
		isTransferring = false;
		
		// The cancel flag is set before the interrupt, so an interrupted thread that checks the
		// flag already sees it as true.
		synchronized (transferStateLock) {
			isGlobalTransferCancelled = true;
			Log.d("FTPTransferService", "Global transfer cancellation flag set to true");
			
			if (currentTransferThread != null && currentTransferThread.isAlive()) {
				Log.d("FTPTransferService", "Interrupting current transfer thread: " + currentTransferThread.getName());
				currentTransferThread.interrupt();
			}
		}
		
		transferQueue.clear();
		
		// Abort and disconnect are network calls, so they go to the executor instead of running on
		// the calling thread.
		if (ftpClient != null && ftpClient.isConnected()) {
			executorService.execute(() -> {
				try {
					Log.d("FTPTransferService", "Aborting FTP transfer on background thread");
					ftpClient.abort();
					ftpClient.disconnect();
					Log.d("FTPTransferService", "FTP transfer aborted and disconnected successfully");
				} catch (IOException e) {
					Log.e("FTPTransferService", "Error stopping transfer on background thread", e);
				}
			});
		}
		
		// Passing true also removes notification 1001.
		stopForeground(true);
		stopSelf();
	}
    
	
	
	/**
	 * Any failure here is logged and swallowed, so review tracking can never fail a transfer.
	 */
	private void trackSuccessfulTransfer() {
		try {
			InAppReviewManager reviewManager =
				new InAppReviewManager(this);
			reviewManager.trackSuccessfulTransfer();
		} catch (Exception e) {
			Log.w("FTPTransferService", "Failed to track successful transfer for review", e);
		}
	}
	
    /**
     * Uses ID 1001, the same ID passed to startForeground, so each notify replaces the foreground
     * notification.
     */
    private void updateNotification(String title, String content, int progress, int max) {
        // Check if service is destroyed before processing
        if (isServiceDestroyed) {
            Log.w("FTPTransferService", "Service destroyed - skip notification update");
            return;
        }

        // Use synchronized block to prevent race conditions
        synchronized (progressLock) {
            // Check foreground state before updating
            if (!isProgressNotificationActive) {
                Log.w("FTPTransferService", "Foreground not active - skip notification update");
                return;
            }

            try {
                if (showProgressNotifications) {
                    // Update progress notification (foreground service notification)
                    Notification notification = createProgressNotification(title, content, progress, max);
                    notificationManager.notify(1001, notification);
                } else {
                    // Update regular notification only (suppress progress notification)
                    if (notificationBuilder != null) {
                        notificationManager.notify(1001, notificationBuilder.build());
                    }
                }
                Log.d("FTPTransferService", "Notification updated (progressVisible=" + showProgressNotifications + ")");
            } catch (Exception e) {
                Log.e("FTPTransferService", "Failed to update notification", e);
            }
        }

        // Always send broadcast with actual progress data
        Intent broadcastIntent = new Intent("com.pelromex.ftpclient.PROGRESS_UPDATE");
        broadcastIntent.putExtra("message", title + ": " + content);
        broadcastIntent.putExtra("progress", progress);
        broadcastIntent.putExtra("max_progress", max);
        broadcastIntent.putExtra("start_time", System.currentTimeMillis());
        localBroadcastManager.sendBroadcast(broadcastIntent);

        Log.d("FTPTransferService", "=== PROGRESS BROADCAST SENT ===");
        Log.d("FTPTransferService", "Action: com.pelromex.ftpclient.PROGRESS_UPDATE");
        Log.d("FTPTransferService", "Message: " + title + ": " + content);
        Log.d("FTPTransferService", "Progress: " + progress + "/" + max);
    }
    
    private void updateProgressNotification(String text, int progress, int maxProgress, boolean indeterminate) {
        updateNotification("FTP Transfer", text, progress, maxProgress);
    }
	

    /**
     * Uses its own FTPClient rather than the shared ftpClient. Progress covers only the range 50
     * to 95 of 100.
     */
    private void uploadDirectoryToFTP(FTPConnection connection, File localDir, String remoteDir) throws Exception {
        // Collect all files
        List<File> allFiles = new ArrayList<>();
        collectAllFiles(localDir, allFiles);
        int totalFiles = allFiles.size();
        
        FTPClient tempClient = new FTPClient();
        // Counts attempted files, including those whose storeFile returned false.
        int uploadedFiles = 0;
        try {
            tempClient.connect(connection.getHost(), connection.getPort());
            if (!tempClient.login(connection.getUsername(), connection.getPassword())) {
                throw new Exception("FTP login failed");
            }
            
            tempClient.enterLocalPassiveMode();
            tempClient.setFileType(FTP.BINARY_FILE_TYPE);
            
            createRemoteDirectoryStructure(tempClient, remoteDir);
            
            for (File file : allFiles) {
				
                // The relative path comes from the URIs, so it uses '/' separators, for example
                // "sub/a.txt" under localDir.
                String relativePath = localDir.toURI().relativize(file.toURI()).getPath();
                String remoteFilePath = remoteDir + "/" + relativePath.replace('\\', '/');
				
                // Create directories as needed
                String remoteParent = remoteFilePath.substring(0, remoteFilePath.lastIndexOf('/'));
                createRemoteDirectoryStructure(tempClient, remoteParent);
				
                // Upload file
                try (FileInputStream fis = new FileInputStream(file)) {
                    boolean success = tempClient.storeFile(remoteFilePath, fis);
                    if (!success) {
                        Log.w("FTPTransferService", "Failed to upload file: " + remoteFilePath);
                    }
                }
                
                uploadedFiles++;
                // Integer maths. With 10 files, after the 3rd file the value is 50 + 135/10 = 63,
                // and after the 10th it is 95. totalFiles is never 0 here, because an empty list
                // skips the loop.
                int progress = 50 + (uploadedFiles * 45 / totalFiles);
                final String currentFileName = file.getName();
                mainHandler.post(() -> {
                    updateNotification("Remote Extraction", "Uploading: " + currentFileName, progress, 100);
                });
            }
            
        } finally {
            // Runs on both success and failure. Close errors are logged only, so they never hide
            // an upload exception.
            try {
                if (tempClient.isConnected()) {
                    tempClient.logout();
                    tempClient.disconnect();
                }
            } catch (Exception e) {
                Log.w("FTPTransferService", "Error closing FTP connection: " + e.getMessage());
            }
        }
        
        Log.d("FTPTransferService", "Remote extraction upload completed: " + uploadedFiles + " files uploaded");
    }
    
    /**
     * Throws if the local file is missing. SFTP connections return early and take the SFTP path;
     * every other protocol uses FTP.
     */
    private void uploadFile(FTPConnection connection, String localPath, String remotePath, String fileName) throws IOException {
        File localFile = new File(localPath, fileName);
        
        if (!localFile.exists()) {
            throw new IOException("Local file does not exist: " + localFile.getAbsolutePath());
        }
        
        long fileSize = localFile.length();
        Log.d("FTPTransferService", "Starting upload of " + fileName + " (" + fileSize + " bytes)");
        
        // Show upload start notification
        mainHandler.post(() -> {
            updateNotification(getString(R.string.uploading) + ": " + fileName, getString(R.string.starting_upload), 0, 100);
        });
        
        connectToServer(connection);
        
        // Check connection protocol and use appropriate method
        String protocol = connection.getStringProtocol();
        if (protocol.equals("SFTP")) {
            uploadFileViaSFTP(connection, localFile, remotePath, fileName, fileSize);
            return;
        }
        
        // Fallback to FTP upload
        createRemoteDirectories(remotePath);
        
        String remoteFilePath = remotePath.endsWith("/") ? remotePath + fileName : remotePath + "/" + fileName;
        Log.d("FTPTransferService", "Attempting to upload to: " + remoteFilePath);
        
        boolean shouldResume = false;
        long resumeOffset = 0;
        // A failed listing is logged and leaves shouldResume false, so the file is uploaded in
        // full.
        try {
            FTPFile[] existingFiles = ftpClient.listFiles(remoteFilePath);
            if (existingFiles.length > 0) {
				
                long existingSize = existingFiles[0].getSize();
                // Resume happens only when the remote file is partial, 0 < remote < local.
                // Example: 40 MB of 100 MB already on the server shows 40%. A remote size of 0
                // falls through to a full upload.
                if (existingSize > 0 && existingSize < fileSize) {
					shouldResume = true;
					resumeOffset = existingSize;
					Log.d("FTPTransferService", "Resuming upload from offset: " + existingSize + " bytes for: " + fileName);
					mainHandler.post(() -> {
						updateNotification(String.format(getString(R.string.resuming_upload_notification), fileName),
						String.format(getString(R.string.continuing_from_offset), formatFileSize(existingSize)), (int)(existingSize * 100 / fileSize), 100);
					});
                } else if (existingSize >= fileSize) {
                    if (overwriteExisting) {
                        Log.d("FTPTransferService", "File already complete, overwriting: " + fileName);
                    } else {
                        Log.d("FTPTransferService", "File already complete and overwrite is disabled: " + fileName);
                        mainHandler.post(() -> {
							showErrorNotification(String.format(getString(R.string.file_exists_overwrite_disabled), fileName));
                        });
                        return;
                    }
                }
            }
        } catch (IOException e) {
            Log.w("FTPTransferService", "Could not check for resume capability: " + e.getMessage());
        }
        
        // Set up transaction context for auto-retry
        synchronized (FTPTransferService.transferStateLock) {
            // Recorded before any bytes move, so a connection failure mid-transfer leaves the data
            // needed to replay it. localPath is rebuilt from the file's parent.
            pendingTransfer = new TransferInfo("com.pelromex.ftpclient.UPLOAD_FILE", connection, localFile.getParent(), remotePath, fileName);
        }
        
        try (FileInputStream rawInputStream = new FileInputStream(localFile)) {
            // Use ProgressInputStream for actual upload progress tracking
            try (ProgressInputStream progressStream = new ProgressInputStream(
                rawInputStream,
                fileSize,
                fileName,
                true, // isUpload = true
                resumeOffset
            )) {
                boolean success;
                
                if (shouldResume && resumeOffset > 0) {
                    // Resume upload from offset using FTP REST command
                    if (rawInputStream.skip(resumeOffset) != resumeOffset) {
                        throw new IOException("Could not skip to resume position: " + resumeOffset);
                    }
                    
                    // Commons Net sends REST with this offset before the next STOR, so the server
                    // continues writing at that position.
                    ftpClient.setRestartOffset(resumeOffset);
                    Log.d("FTPTransferService", "FTP REST command set to: " + resumeOffset);
                    
                    Log.d("FTPTransferService", "Starting resumed upload for: " + fileName + " from offset: " + resumeOffset);
                    success = ftpClient.storeFile(remoteFilePath, progressStream);
                    
                    if (!success) {
                        String replyString = ftpClient.getReplyString();
                        throw new IOException("FTP resume upload failed for: " + fileName + 
                            " (Reply code: " + ftpClient.getReplyCode() + ", Reply: " + replyString + ")");
                    }
                } else {
                    // Regular full upload
                    Log.d("FTPTransferService", "Starting full upload for: " + fileName);
                    success = ftpClient.storeFile(remoteFilePath, progressStream);
                    
                    if (!success) {
                        String replyString = ftpClient.getReplyString();
                        throw new IOException("FTP upload failed for: " + fileName + 
                            " (Reply code: " + ftpClient.getReplyCode() + ", Reply: " + replyString + ")");
                    }
                }
                
                Log.d("FTPTransferService", "Upload completed successfully for: " + fileName);
                
                // Clear pending transfer on success
                synchronized (FTPTransferService.transferStateLock) {
                    pendingTransfer = null;
                }
                
                if (!success) {
                    String replyString = ftpClient.getReplyString();
                    throw new IOException("FTP upload failed for: " + fileName + 
                        " (Reply code: " + ftpClient.getReplyCode() + ", Reply: " + replyString + ")");
                }
                
                mainHandler.post(() -> {
                    showSuccessNotification("Upload completed: " + fileName);
                });
                sendCompletionBroadcast("Upload completed: " + fileName);
                
                Log.d("FTPTransferService", "Upload successful: " + fileName + " to " + remoteFilePath);
            }
        } catch (IOException e) {
            Log.e("FTPTransferService", "FTP upload error: " + e.getMessage(), e);
            
            // Check if we should attempt auto-retry
            if (isAutoResumeEnabled && isConnectionError(e) && shouldRetryTransfer()) {
                Log.d("FTPTransferService", "Connection error detected, scheduling auto-retry for: " + fileName);
                scheduleAutoRetry();
                // Don't throw exception here, let the retry mechanism handle it
                return;
            } else {
                // No retry, clear pending transfer and throw exception
                synchronized (FTPTransferService.transferStateLock) {
                    pendingTransfer = null;
                }
                throw e;
            }
        }
    }
    
    /**
     * Needs an SFTP client that is already connected. It never sets pendingTransfer; on a failure
     * that is not retried, it clears pendingTransfer.
     */
    private void uploadFileViaSFTP(FTPConnection connection, File localFile, String remotePath, String fileName, long fileSize) throws IOException {
        if (sftpClient == null || !sftpClient.isConnected()) {
            throw new IOException("SFTP client not connected");
        }
        
        String remoteFilePath = remotePath.endsWith("/") ? remotePath + fileName : remotePath + "/" + fileName;
        Log.d("FTPTransferService", "Attempting SFTP upload to: " + remoteFilePath);
        
        boolean shouldResume = false;
        long resumeOffset = 0;
        
        // Uses the same rules as the FTP path: resume when the remote file is partial, and when it
        // is complete either overwrite or return.
        if (sftpClient.fileExists(remoteFilePath)) {
            try {
                long existingSize = sftpClient.getFileSize(remoteFilePath);
                
                if (existingSize > 0 && existingSize < fileSize) {
                    shouldResume = true;
                    resumeOffset = existingSize;
                    Log.d("FTPTransferService", "Resuming SFTP upload from offset: " + existingSize + " bytes for: " + fileName);
                    mainHandler.post(() -> {
						updateNotification(String.format(getString(R.string.resuming_upload_notification), fileName),
						String.format(getString(R.string.continuing_from_offset), formatFileSize(existingSize)), (int)(existingSize * 100 / fileSize), 100);
                    });
                } else if (existingSize >= fileSize) {
                    if (overwriteExisting) {
                        Log.d("FTPTransferService", "File already complete, overwriting: " + fileName);
                    } else {
                        Log.d("FTPTransferService", "File already complete and overwrite is disabled: " + fileName);
                        mainHandler.post(() -> {
							showErrorNotification(String.format(getString(R.string.file_exists_overwrite_disabled), fileName));
                        });
                        return;
                    }
                }
            } catch (Exception e) {
                Log.w("FTPTransferService", "Could not get SFTP file size for resume check: " + e.getMessage());
            }
        }
        
        // Create progress listener with notification updates
        final String finalFileName = fileName;
        SFTPClient.ProgressListener progressListener = new SFTPClient.ProgressListener() {
            @Override
            public void onProgress(long bytesTransferred, long totalBytes) {
                // Guards against division by zero for empty files. The percentage is always taken
                // against the local file size.
                int progress = fileSize > 0 ? (int) (bytesTransferred * 100 / fileSize) : 0;
                mainHandler.post(() -> updateNotification(getString(R.string.uploading) + ": " + finalFileName,
                        formatFileSize(bytesTransferred) + " / " + formatFileSize(fileSize), progress, 100));
            }
        };
        
        try {
            boolean success;
            
            if (shouldResume && resumeOffset > 0) {
                // Resume upload from offset
                Log.d("FTPTransferService", "Starting SFTP resume upload from offset: " + resumeOffset);
                success = sftpClient.uploadFileResume(localFile.getAbsolutePath(), remoteFilePath, resumeOffset, progressListener);
            } else {
                // Regular full upload
                Log.d("FTPTransferService", "Starting SFTP full upload");
                success = sftpClient.uploadFile(localFile.getAbsolutePath(), remoteFilePath, progressListener);
            }
            
            if (success) {
                mainHandler.post(() -> {
					showSuccessNotification(String.format(getString(R.string.upload_complete) + finalFileName));
                });
				sendCompletionBroadcast(String.format(getString(R.string.upload_complete) + finalFileName));
                Log.d("FTPTransferService", "SFTP upload successful: " + finalFileName + " to " + remoteFilePath);
            } else {
                throw new IOException("SFTP upload failed for: " + finalFileName);
            }
            
        } catch (IOException e) {
            Log.e("FTPTransferService", "SFTP upload error: " + e.getMessage(), e);
            
            // Check if we should attempt auto-retry
            if (isAutoResumeEnabled && isConnectionError(e) && shouldRetryTransfer()) {
                Log.d("FTPTransferService", "Connection error detected, scheduling auto-retry for: " + finalFileName);
                scheduleAutoRetry();
                // Don't throw exception here, let the retry mechanism handle it
                return;
            } else {
                // No retry, clear pending transfer and throw exception
                synchronized (FTPTransferService.transferStateLock) {
                    pendingTransfer = null;
                }
                throw new IOException("SFTP upload failed: " + e.getMessage(), e);
            }
        }
    }
    
    // Switches progress display to notifications
    public void enableNotificationMode() {
        showProgressNotifications = true;
        Log.d("FTPTransferService", "Notification mode enabled - progress will now show in notifications");
        
        // If currently active, update to progress notification immediately
        if (isProgressNotificationActive && notificationBuilder != null) {
            try {
                notificationManager.notify(1001, notificationBuilder.build());
            } catch (Exception e) {
                Log.e("FTPTransferService", "Failed to switch to progress notification", e);
            }
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("FTPTransferService", "Service created");
        
        // These fields are static and outlive earlier instances, so a cancel left over from a
        // stopped service would otherwise end the new transfers at once.
        synchronized (transferStateLock) {
            isGlobalTransferCancelled = false;
            currentTransferThread = null;
            Log.d("FTPTransferService", "Global transfer state reset for new service instance");
        }
        
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mainHandler = new Handler(Looper.getMainLooper());
        // A single thread, so queued tasks such as the abort and disconnect run one at a time, in
        // the order they were submitted.
        executorService = Executors.newSingleThreadExecutor();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialize wake lock for long-running transfers
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Partial wake lock: it keeps the CPU running while the screen is off. It is created here
        // but not acquired.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
            "FTPClient::TransferWakeLock");
        Log.d("FTPTransferService", "WakeLock initialized for transfer operations");

        // Load user preferences
        loadUserPreferences();

        try {
            createNotificationChannel();
        } catch (Throwable t) {
            // Log and create a fallback channel so callers won't crash when channels are missing
            Log.w("FTPTransferService", "createNotificationChannel failed; will continue with fallback channel", t);
            ensureFallbackChannel();
        }

        // Ensure foreground service notification is created immediately after channel is created.
        try {
            // The flag is set under progressLock together with startForeground, so
            // updateNotification never posts to 1001 before the foreground notification exists.
            synchronized (progressLock) {
                if (!isStopping && !isProgressNotificationActive) {
                    Notification startNotification = createInitialNotificationSafely();
                    startForeground(1001, startNotification);
                    isProgressNotificationActive = true;
                    Log.d("FTPTransferService", "Foreground started in onCreate() after channel creation");
                }
            }
        } catch (Exception e) {
            Log.e("FTPTransferService", "Unable to start foreground in onCreate", e);
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("FTPTransferService", "Service onDestroy called - cleaning up notifications and resources");
        
        // Mark service as destroyed to prevent further notification updates
        isServiceDestroyed = true;
        
        // Reset progress notification flag
        synchronized (progressLock) {
            isProgressNotificationActive = false;
        }
        
        // Release wake lock
        releaseWakeLock();
        
        if (notificationManager != null) {
            notificationManager.cancel(1001);
            Log.d("FTPTransferService", "Progress notification cancelled (ID: " + 1001 + ")");
        }
        
        // Ensure the foreground service is properly stopped
        try {
            stopForeground(true); // true = remove notification
            Log.d("FTPTransferService", "Foreground service stopped with notification removal");
        } catch (Exception e) {
            Log.w("FTPTransferService", "Error stopping foreground service", e);
        }
        
        isTransferring = false;
        isConnectionHealthy = false;

        // ExecutorService shutdown with timeout and disconnect on separate thread
        if (executorService != null && !executorService.isShutdown()) {
            // Execute disconnect on ExecutorService first
            executorService.execute(() -> disconnectFromServer());

            // Then shutdown the ExecutorService
            executorService.shutdownNow();
            try {
                // Blocks the thread that calls onDestroy for up to 5 seconds.
                if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                    Log.w("FTPTransferService", "ExecutorService did not terminate gracefully within timeout");
                }
            } catch (InterruptedException e) {
                Log.w("FTPTransferService", "Interrupted while waiting for executor termination", e);
                // Restores the interrupt status that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
        } else {
            // Fallback: disconnect on new thread if ExecutorService already shutdown
            new Thread(() -> disconnectFromServer(), "FTP-Disconnect-Thread").start();
        }
    }
    
}
