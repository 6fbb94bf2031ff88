package com.pelromex.ftpclient;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.pelromex.ftpclient.FTPConnectionsList.FTPConnection;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * Runs the queued FTP, FTPS and SFTP operations one at a time, as a foreground service on API 26
 * and up. pendingTransfer, isAutoResumeEnabled and the two locks are static, so they are shared by
 * every instance of the service.
 */
public class FTPTransferService extends Service {
    // State for auto-retry of interrupted transfers
    private static volatile TransferInfo pendingTransfer;
    private static volatile boolean isAutoResumeEnabled = true;
    /**
     * Guards the pendingTransfer retry bookkeeping in scheduleAutoRetry and shouldRetryTransfer.
     */
    private static final Object transferStateLock = new Object();

    private String CHANNEL_ID = "FTP_TRANSFER_CHANNEL";
    private ExecutorService executorService;
    private NotificationManager notificationManager;
    private SFTPClient sftpClient;
    private LocalBroadcastManager localBroadcastManager;
    private Handler mainHandler;
    private boolean passiveMode;
    private boolean showProgressNotifications;
    private PowerManager.WakeLock wakeLock;
    private boolean isTransferring = false;
    private volatile boolean isServiceDestroyed = false;
    private volatile boolean currentOperationIsUpload = false; // Track current operation type

    // Transfer queue management
    private Queue<TransferTask> transferQueue = new LinkedList<>();

    // Enhanced tracking for multiple file progress
    private int totalFilesInBatch = 0;
    private int completedFilesInBatch = 0;
    /**
     * When totalFilesInCurrentFolder is above zero, the folder counters take precedence over the
     * batch counters in detailed progress broadcasts.
     */
    private int totalFilesInCurrentFolder = 0;
    private int completedFilesInCurrentFolder = 0;
    // Synchronization for progress notifications
    private static final Object progressLock = new Object();
    /**
     * Changed under progressLock in safeStopSelf; restartForegroundService re-posts notification
     * 1001 only while this is true.
     */
    private static volatile boolean isProgressNotificationActive;
    private volatile boolean isStopping = false;

    /**
     * Starts at most one task per call, and only when none is running. Otherwise the task stays
     * queued.
     */
    private void processTransferQueue() {
        Log.d("FTPTransferService", "=== PROCESSING TRANSFER QUEUE ===");
        Log.d("FTPTransferService", "isTransferring: " + isTransferring);
        Log.d("FTPTransferService", "Queue size: " + transferQueue.size());
        Log.d("FTPTransferService", "Queue empty: " + transferQueue.isEmpty());

        if (!isTransferring && !transferQueue.isEmpty()) {
            TransferTask task = transferQueue.poll();
            // poll() returns null on an empty queue, so this guard keeps a null task from being
            // dispatched.
            if (task == null) {
                Log.d("FTPTransferService", "No task available from queue");
                return;
            }

            Log.d("FTPTransferService", "Processing task: " + task.action + " for file: " + task.fileName);

            // Track if current operation is upload
            currentOperationIsUpload = "com.pelromex.ftpclient.UPLOAD".equals(task.action);
            // Set before dispatch, so any further call to this method skips until the flag is
            // cleared again.
            isTransferring = true;

            // The wake lock is taken before the work starts; releaseWakeLock only releases it if
            // it is still held.
            acquireWakeLock();

            if ("com.pelromex.ftpclient.UPLOAD".equals(task.action)) {
                startUpload(task.connection, task.localPath, task.remotePath, task.fileName);
            } else if ("com.pelromex.ftpclient.DOWNLOAD".equals(task.action)) {
                startDownload(task.connection, task.localPath, task.remotePath, task.fileName);
            } else if ("com.pelromex.ftpclient.DOWNLOAD_FOLDER".equals(task.action)) {
                startFolderDownload(task.connection, task.localPath, task.remotePath, task.fileName);
            } else if ("com.pelromex.ftpclient.CREATE_FOLDER".equals(task.action)) {
                startCreateFolder(task.connection, task.remotePath, task.folderName);
            } else if ("com.pelromex.ftpclient.DELETE_FILE".equals(task.action)) {
                startDeleteFile(task.connection, task.remotePath, task.fileName);
            } else if ("com.pelromex.ftpclient.RENAME_FILE".equals(task.action)) {
                // RENAME_FILE_DIRECT does not clean up the names; RENAME_FILE runs both names
                // through sanitizeFilename.
                startRenameFile(task.connection, task.remotePath, task.oldName, task.newName);
            } else if ("com.pelromex.ftpclient.RENAME_FILE_DIRECT".equals(task.action)) {
                startRenameFileDirect(task.connection, task.remotePath, task.oldName, task.newName);
            } else if ("com.pelromex.ftpclient.DELETE_FILE_DIRECT".equals(task.action)) {
                startDeleteFileDirect(task.connection, task.remotePath, task.fileName);
            } else if ("com.pelromex.ftpclient.CREATE_FOLDER_DIRECT".equals(task.action)) {
                startCreateFolderDirect(task.connection, task.remotePath, task.folderName);
            } else if ("com.pelromex.ftpclient.CREATE_FILE_DIRECT".equals(task.action)) {
                startCreateFileDirect(task.connection, task.remotePath, task.fileName);
            } else if ("com.pelromex.ftpclient.EXTRACT_ARCHIVE".equals(task.action)) {
                // The argument order here differs from the other start methods: fileName and
                // folderName come before remotePath and localPath.
                startArchiveExtraction(task.connection, task.fileName, task.folderName, task.remotePath, task.localPath);
            } else if ("com.pelromex.ftpclient.CHANGE_PERMISSIONS".equals(task.action)) {
                // For this action, task.newName carries the permission string, not a file name.
                startChangePermissions(task.connection, task.remotePath, task.fileName, task.newName);
            } else if ("com.pelromex.ftpclient.COPY_FILES".equals(task.action)) {
                startCopyFiles(task.connection, task.sourceFiles, task.fileNames, task.sourcePath, task.targetPath);
            } else if ("com.pelromex.ftpclient.MOVE_FILES".equals(task.action)) {
                startMoveFiles(task.connection, task.sourceFiles, task.fileNames, task.sourcePath, task.targetPath);
            }
        } else {
            Log.d("FTPTransferService", "Skipping queue processing - isTransferring: " + isTransferring + ", isEmpty: " + transferQueue.isEmpty());
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            Log.d("FTPTransferService", "WakeLock released - device can sleep normally");
        }
    }

    /**
     * Uses the application context so the Intent does not hold onto the caller. On API 26 and up
     * it must use startForegroundService, which requires the service to call startForeground soon
     * after it starts.
     */
    public static void renameFile(Context context, FTPConnection connection, String remotePath, String oldName, String newName) {

        Context appContext = context.getApplicationContext();

        Intent intent = new Intent(appContext, FTPTransferService.class);
        intent.setAction("com.pelromex.ftpclient.RENAME_FILE");
        intent.putExtra("connection", connection);
        intent.putExtra("remote_path", remotePath);
        intent.putExtra("old_name", oldName);
        intent.putExtra("new_name", newName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(intent);
        } else {
            appContext.startService(intent);
        }
    }

    /**
     * Builds full paths from sanitized names. A name with doubled or Unicode spaces is therefore
     * renamed using its cleaned-up form, not the exact name the server lists.
     */
    private void renameFile(FTPConnection connection, String remotePath, String oldName, String newName) throws Exception {
        String sanitizedOldName = sanitizeFilename(oldName);
        String sanitizedNewName = sanitizeFilename(newName);

        // Adds a "/" only if one is missing. "/docs" and "/docs/" both give "/docs/a.txt" for
        // "a.txt".
        String oldPath = remotePath.endsWith("/") ? remotePath + sanitizedOldName : remotePath + "/" + sanitizedOldName;
        String newPath = remotePath.endsWith("/") ? remotePath + sanitizedNewName : remotePath + "/" + sanitizedNewName;

        Log.d("FTPTransferService", "Rename operation: '" + oldName + "' -> '" + newName + "'");
        Log.d("FTPTransferService", "Sanitized paths: '" + oldPath + "' -> '" + newPath + "'");

        mainHandler.post(() -> updateNotification("Renaming file",
                oldName + "' to '" + newName + "'...", 50, 100));

        if (connection.getProtocol() == FTPConnection.Protocol.SFTP) {
            if (sftpClient == null) {
                sftpClient = new SFTPClient();
            }
            // Created lazily and kept in the field, so later SFTP operations reuse the same
            // SFTPClient object.
            sftpClient.connect(connection);
            sftpClient.renameFile(oldPath, newPath);
            sftpClient.disconnect();
        } else {
            FTPClient ftpClient;
            if (connection.getProtocol() == FTPConnection.Protocol.FTPS) {
                ftpClient = new FTPSClient();
            } else {
                ftpClient = new FTPClient();
            }

            try {
                ftpClient.connect(connection.getHost(), connection.getPort());
                ftpClient.login(connection.getUsername(), connection.getPassword());

                // For FTPS, PBSZ 0 followed by PROT P asks the server to encrypt the data channel
                // as well as the control channel. Both are sent after login.
                if (connection.getProtocol() == FTPConnection.Protocol.FTPS) {
                    ((FTPSClient) ftpClient).execPBSZ(0);
                    ((FTPSClient) ftpClient).execPROT("P");
                }

                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                // In passive mode EPSV is turned off so the client sends plain PASV over IPv4. If
                // that call fails, it is logged and the rename still goes ahead.
                if (passiveMode) {
                    ftpClient.enterLocalPassiveMode();
                    // Also disable EPSV
                    try {
                        ftpClient.setUseEPSVwithIPv4(false);
                        Log.d("FTPTransferService", "EPSV disabled for create folder operation");
                    } catch (Exception e) {
                        Log.w("FTPTransferService", "Could not disable EPSV for create folder", e);
                    }
                }

                if (!ftpClient.rename(oldPath, newPath)) {
                    throw new IOException("Failed to rename file: " + ftpClient.getReplyString());
                }

            } finally {
                // Logs out and disconnects only if the connect succeeded. This runs whether the
                // rename succeeded or threw.
                if (ftpClient.isConnected()) {
                    ftpClient.logout();
                    ftpClient.disconnect();
                }
            }
        }
    }

    public static void renameFileDirect(Context context, FTPConnection connection, String remotePath, String oldName, String newName) {
        Context appContext = context.getApplicationContext();

        Intent intent = new Intent(appContext, FTPTransferService.class);
        intent.setAction("com.pelromex.ftpclient.RENAME_FILE_DIRECT");
        intent.putExtra("connection", connection);
        intent.putExtra("remote_path", remotePath);
        intent.putExtra("old_name", oldName);
        intent.putExtra("new_name", newName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(intent);
        } else {
            appContext.startService(intent);
        }
    }

    /**
     * Uses the names exactly as given, with no sanitizing. For FTP it first changes into
     * remotePath and then renames with bare names relative to that directory.
     */
    private void renameFileDirect(FTPConnection connection, String remotePath, String oldName, String newName) throws Exception {
        mainHandler.post(() -> updateNotification(
                getString(R.string.renaming_file),
                getString(R.string.renaming) + oldName + getString(R.string.to) + newName + "'...",
                50, 100));

        if (connection.getProtocol() == FTPConnection.Protocol.SFTP) {
            if (sftpClient == null) {
                sftpClient = new SFTPClient();
            }
            sftpClient.connect(connection);

            String oldRemotePath = remotePath.endsWith("/") ? remotePath + oldName : remotePath + "/" + oldName;
            String newRemotePath = remotePath.endsWith("/") ? remotePath + newName : remotePath + "/" + newName;

            Log.d("FTPTransferService", "SFTP Direct rename: '" + oldRemotePath + "' -> '" + newRemotePath + "'");

            if (!sftpClient.renameFile(oldRemotePath, newRemotePath)) {
                throw new IOException("Failed to rename SFTP file: " + oldName + " to " + newName);
            }
        } else {
            FTPClient ftpClient = createFTPClient(connection);
            ftpClient.connect(connection.getHost(), connection.getPort());

            if (!ftpClient.login(connection.getUser(), connection.getPass())) {
                throw new IOException("FTP login failed: " + ftpClient.getReplyString());
            }

            // If the directory change fails, the rename is never attempted. The server's reply
            // text is added to the exception message.
            if (!ftpClient.changeWorkingDirectory(remotePath)) {
                throw new IOException("Failed to change to directory: " + remotePath + " - " + ftpClient.getReplyString());
            }

            Log.d("FTPTransferService", "FTP Direct rename: '" + oldName + "' -> '" + newName + "' in directory: " + remotePath);

            if (!ftpClient.rename(oldName, newName)) {
                throw new IOException("Failed to rename FTP file: " + ftpClient.getReplyString());
            }
        }
    }

    /**
     * Despite its name, this never restarts the foreground service. It only re-posts notification
     * 1001, and only while the service is alive and its foreground notification is still marked
     * active.
     */
    private void restartForegroundService(String title, String text, int progress, int max) {
        try {
            if (!isServiceDestroyed && notificationManager != null && isProgressNotificationActive) {
                Log.d("FTPTransferService", "Updating notification after failure (no FGS restart)");
                notificationManager.notify(1001, createProgressNotification(title, text, progress, max));
            } else {
                Log.w("FTPTransferService", "Skipping notification update - service destroyed or foreground not active");
            }
        } catch (Exception e) {
            Log.e("FTPTransferService", "Failed to update notification after failure", e);
        }
    }

    private void safeStopSelf() {
        // isStopping and the foreground state change together under progressLock, so code holding
        // the same lock never sees one updated without the other.
        synchronized (progressLock) {
            isStopping = true;
            try {
                stopForeground(true);
            } catch (Exception e) {
                Log.w("FTPTransferService", "Error stopping foreground service", e);
            }
            isProgressNotificationActive = false;
        }

        // Cancels 1001 explicitly as well as calling stopForeground. Any failure here is ignored
        // so that stopSelf is still reached.
        try {
            if (notificationManager != null) {
                notificationManager.cancel(1001);
            }
        } catch (Exception e) {
            // Ignore
        }

        stopSelf();
    }

    private String sanitizeFilename(String filename) {
        if (filename == null) return null;

        String sanitized = filename
                .replaceAll("[\u200B-\u200D\uFEFF]", "")                    // Zero-width chars
                .replaceAll("[\u00A0\u2000-\u200A\u2028\u2029\u202F\u205F\u3000]", " ") // Unicode spaces -> regular space
                .replaceAll("\\s+", " ")                    // Multiple spaces -> single space
                .trim();

        Log.d("FTPTransferService", "Filename sanitization: '" + filename + "' -> '" + sanitized + "'");
        return sanitized;
    }


    /**
     * Does nothing unless pendingTransfer is set. The count is increased under transferStateLock
     * before the delay is scheduled.
     */
    private void scheduleAutoRetry() {
        synchronized (transferStateLock) {
            if (pendingTransfer != null) {
                pendingTransfer.retryCount++;
                Log.d("FTPTransferService", "Scheduling auto-retry attempt " + pendingTransfer.retryCount + "/" + 3);

                // The delay grows linearly with each attempt: 5 s for attempt 1, 10 s for attempt
                // 2, 15 s for attempt 3.
                long delay = pendingTransfer.retryCount * 5000L; // 5 seconds per attempt

                mainHandler.postDelayed(() -> {
                    // The runnable runs later on the main thread, outside the lock. It checks both
                    // values again because either may have changed during the delay.
                    if (pendingTransfer != null && isAutoResumeEnabled) {
                        Log.d("FTPTransferService", "Executing auto-retry for: " + pendingTransfer.fileName);

                        updateNotification(getString(R.string.retrying_transfer),
                                getString(R.string.attempting_to_resume) + pendingTransfer.fileName +
                                        " (" + pendingTransfer.retryCount + "/" + 3 + ")",
                                0, 100);

                        // Re-queue the transfer task
                        TransferTask retryTask = new TransferTask(
                                pendingTransfer.action,
                                pendingTransfer.connection,
                                pendingTransfer.localPath,
                                pendingTransfer.remotePath,
                                pendingTransfer.fileName
                        );

                        // The retry task carries only action, connection, paths and fileName.
                        // Other task fields are not copied into it.
                        transferQueue.offer(retryTask);

                        // If a transfer is running, the retry just stays queued behind it.
                        if (!isTransferring) {
                            processTransferQueue();
                        }
                    }
                }, delay);
            }
        }
    }

    private void sendCompletionBroadcast(String message) {
        sendCompletionBroadcast(message, null);
    }

    /**
     * The remote_path extra is added only when a path is given, so receivers can tell whether it
     * is present.
     */
    private void sendCompletionBroadcast(String message, String currentRemotePath) {
        Intent intent = new Intent("com.pelromex.ftpclient.TRANSFER_COMPLETE");
        intent.putExtra("message", message);
        if (currentRemotePath != null) {
            intent.putExtra("remote_path", currentRemotePath);
        }
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Sends per-file byte and speed figures together with the folder or batch file counts.
     */
    private void sendDetailedProgressBroadcast(String fileName, String message, int fileProgress, int fileTotal, long bytesTransferred, long totalBytes, long speed, long startTime) {
        Intent progressIntent = new Intent("com.pelromex.ftpclient.PROGRESS_UPDATE");

        // Overall progress info
        progressIntent.putExtra("message", message);
        progressIntent.putExtra("progress", fileProgress);
        progressIntent.putExtra("max_progress", fileTotal);

        // Detailed progress info
        progressIntent.putExtra("file_name", fileName);
        progressIntent.putExtra("bytes_transferred", bytesTransferred);
        progressIntent.putExtra("total_size", totalBytes);
        progressIntent.putExtra("transfer_speed", speed);
        progressIntent.putExtra("start_time", startTime);

        // Current folder/batch file progress
        int totalFiles = totalFilesInCurrentFolder > 0 ? totalFilesInCurrentFolder : totalFilesInBatch;
        // completedFiles is zero-based and the display index is one-based. With 10 files and 3
        // done, completed_files is 3 and current_file_index is 4.
        int currentFile = totalFilesInCurrentFolder > 0 ? completedFilesInCurrentFolder : completedFilesInBatch;
        currentFile++; // Increment for display

        progressIntent.putExtra("total_files", totalFiles);
        progressIntent.putExtra("completed_files", currentFile - 1);
        progressIntent.putExtra("current_file_index", currentFile);

        localBroadcastManager.sendBroadcast(progressIntent);

        Log.d("FTPTransferService", "Detailed progress broadcast sent: " + fileName + " - " + fileProgress + "% (" +
                formatFileSize(bytesTransferred) + "/" + formatFileSize(totalBytes) + ") at " +
                formatFileSize(speed) + "/s [" + (currentFile - 1) + "/" + totalFiles + " files]");
    }

    private void sendErrorBroadcast(String message) {
        sendErrorBroadcast(message, null);
    }

    private void sendErrorBroadcast(String message, String currentRemotePath) {
        Intent intent = new Intent("com.pelromex.ftpclient.TRANSFER_ERROR");
        intent.putExtra("message", message);
        if (currentRemotePath != null) {
            intent.putExtra("remote_path", currentRemotePath);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendProgressBroadcast(String message, int progress, int max) {
        Intent intent = new Intent("com.pelromex.ftpclient.PROGRESS_UPDATE");
        intent.putExtra("message", message);
        intent.putExtra("progress", progress);
        intent.putExtra("max_progress", max);
        // This value is the time the broadcast is sent, so every call sends a new value.
        intent.putExtra("start_time", System.currentTimeMillis()); // Add start time for speed calculation
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * In this form, progress and max_progress hold file counts, not percentages. For file 2 of 5
     * they are 2 and 5; the per-file progress goes in the separate file_progress and file_total
     * extras.
     */
    private void sendProgressBroadcast(String message, int currentFile, int totalFiles, String fileName, int fileProgress, int fileTotal) {
        Intent intent = new Intent("com.pelromex.ftpclient.PROGRESS_UPDATE");
        intent.putExtra("message", message);
        intent.putExtra("progress", currentFile);  // Use currentFile instead of percentage
        intent.putExtra("max_progress", totalFiles);
        intent.putExtra("current_file", currentFile);
        intent.putExtra("total_files", totalFiles);
        intent.putExtra("file_name", fileName);
        intent.putExtra("file_progress", fileProgress);
        intent.putExtra("file_total", fileTotal);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Allows at most 3 retries, matching the "/3" shown in retry notifications. The auto-resume
     * switch is also checked here.
     */
    private boolean shouldRetryTransfer() {
        synchronized (transferStateLock) {
            return pendingTransfer != null && pendingTransfer.retryCount < 3 && isAutoResumeEnabled;
        }
    }

    private void showErrorNotification(String message) {
        // The progress notification stays up while tasks remain queued. Only the last outcome
        // clears it.
        if (transferQueue.isEmpty()) {
            clearProgressNotification();
        }
        if (showProgressNotifications) {
            NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(getString(R.string.transfer_failed))
                    .setContentText(message)
                    .setSmallIcon(currentOperationIsUpload ? android.R.drawable.stat_sys_upload : android.R.drawable.stat_sys_download)
                    .setColor(0xFFF44336) // Red color
                    .setAutoCancel(true)
                    .setTimeoutAfter(6000)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setCategory(NotificationCompat.CATEGORY_ERROR);

            // The progress (1001), success (1002) and error (1003) notifications use separate IDs,
            // so none of them replaces another. This one removes itself after 6 seconds.
            notificationManager.notify(1003, notification.build());
            Log.d("FTPTransferService", "Error notification shown: " + message);
        } else {
            // When progress notifications are turned off, the error is sent as a local broadcast
            // instead of a notification.
            Intent broadcastIntent = new Intent("com.pelromex.ftpclient.TRANSFER_ERROR");
            broadcastIntent.putExtra("message", message);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            Log.d("FTPTransferService", "Error broadcast sent: " + message);
        }
    }

    private void showSuccessNotification(String message) {
        // The success is counted before anything is shown, whether it goes out as a notification
        // or as a broadcast.
        trackSuccessfulTransfer();

        // Clear the progress notification once the queue is drained
        if (transferQueue.isEmpty()) {
            clearProgressNotification();
        }

        if (showProgressNotifications) {
            NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(getString(R.string.transfer_completed))
                    .setContentText(message)
                    .setSmallIcon(currentOperationIsUpload ? android.R.drawable.stat_sys_upload : android.R.drawable.stat_sys_download)
                    .setColor(0xFF4CAF50) // Green color
                    .setAutoCancel(true)
                    .setTimeoutAfter(5000)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setCategory(NotificationCompat.CATEGORY_PROGRESS);

            // Auto-cancels after 5 seconds at low priority, so a run of successes does not
            // interrupt the user.
            notificationManager.notify(1002, notification.build());
            Log.d("FTPTransferService", "Success notification shown: " + message);
        } else {
            Intent broadcastIntent = new Intent("com.pelromex.ftpclient.TRANSFER_COMPLETE");
            broadcastIntent.putExtra("message", message);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            Log.d("FTPTransferService", "Success broadcast sent: " + message);
        }
    }

    private void startArchiveExtraction(FTPConnection connection, String fileName, String folderName, String remotePath, String localPath) {
        this.isTransferring = true;

        if (executorService != null && !executorService.isShutdown()) {
            // The extraction runs on the executor thread, so the queue follow-up below also runs
            // off the main thread.
            executorService.execute(() -> {
                try {
                    extractArchive(connection, fileName, folderName, remotePath, localPath);

                    // Process next task in queue
                    if (!transferQueue.isEmpty()) {
                        processTransferQueue();
                    } else {
                        // No more tasks, stop the service
                        isTransferring = false;
                        stopSelf();
                    }
                } catch (Exception e) {
                    Log.e("FTPTransferService", "Archive extraction failed", e);
                    // The error broadcast reports remotePath, or localPath when remotePath is
                    // null.
                    sendErrorBroadcast("Archive extraction failed: " + e.getMessage(),
                            remotePath != null ? remotePath : localPath);

                    // Process next task even on failure
                    if (!transferQueue.isEmpty()) {
                        processTransferQueue();
                    } else {
                        // No more tasks, stop the service
                        isTransferring = false;
                        stopSelf();
                    }
                }
            });
        } else {
            Log.w("FTPTransferService", "ExecutorService is shutdown, cannot start archive extraction: " + fileName);
            // Clearing the flag here means a later processTransferQueue call is not blocked when
            // the executor is unavailable.
            isTransferring = false; // Reset state
        }
    }

    private void startChangePermissions(FTPConnection connection, String remotePath, String fileName, String permissions) {
        this.isTransferring = true;

        if (executorService != null && !executorService.isShutdown()) {
            executorService.execute(() -> {
                        try {
                            changeFilePermissions(connection, remotePath, fileName, permissions);
                            String successMessage = "Permissions changed to " + permissions + " for " + fileName;
                            // The notification and broadcast are posted to the main thread, while
                            // the worker goes straight on to check the queue. The queue check can
                            // therefore run before the success is shown.
                            mainHandler.post(() -> {
                                showSuccessNotification(successMessage);
                                sendCompletionBroadcast(successMessage, remotePath);
                            });

                            // Process next task in queue
                            if (!transferQueue.isEmpty()) {
                                processTransferQueue();
                            } else {
                                // No more tasks, stop the service
                                isTransferring = false;
                                stopSelf();
                            }
                        } catch (Exception e) {
                            Log.e("FTPTransferService", "Permission change failed for " + fileName, e);
                            sendErrorBroadcast("Permission change failed: " + e.getMessage(), remotePath);

                            // Process next task even on failure
                            if (!transferQueue.isEmpty()) {
                                processTransferQueue();
                            } else {
                                // No more tasks, stop the service
                                isTransferring = false;
                                stopSelf();
                            }
                        }
                    });
        } else {
            Log.w("FTPTransferService", "ExecutorService is shutdown, cannot start permission change for: " + fileName);
            isTransferring = false; // Reset state
        }
    }

}
