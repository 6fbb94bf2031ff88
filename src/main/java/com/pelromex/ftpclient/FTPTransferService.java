package com.pelromex.ftpclient;
import android.app.NotificationManager;
import android.app.Service;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.pelromex.ftpclient.FTPConnectionsList.FTPConnection;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

public class FTPTransferService extends Service {
    private static final String TAG = "FTPTransferService";

    private static final int NOTIFICATION_ID = 1001;
    private static final long CONNECTION_CHECK_INTERVAL = 30000; // 30 seconds

    // Flag tracking the progress notification state
    private static volatile boolean isProgressNotificationActive = false;
    private static final Object progressLock = new Object();

    private static final long RETRY_DELAY_MS = 5000; // 5 seconds
    private static final int MAX_AUTO_RETRY_ATTEMPTS = 3;

    /**
     * Static, so cancellation, the transfer thread and the pending transfer are shared by every
     * instance of this service.
     */
    private static volatile boolean isGlobalTransferCancelled = false;
    private static final Object transferStateLock = new Object();

    // Static reference to current transfer thread
    private static volatile Thread currentTransferThread = null;

    private FTPClient ftpClient;
    private SFTPClient sftpClient;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private LocalBroadcastManager localBroadcastManager;
    private Handler mainHandler;
    private SharedPreferences preferences;

    private boolean passiveMode;
    private boolean overwriteExisting;
    private boolean showHiddenFiles;

    /**
     * Allowed to refer to the constant declared below because a static final String is set before
     * any instance field.
     */
    private String CHANNEL_ID = BASE_CHANNEL_ID;
    private static final String BASE_CHANNEL_ID = "FTP_TRANSFER_CHANNEL";

    /**
     * Details of a single transfer, kept so it can be retried
     */
    public static class TransferInfo {
        /**
         * Starts at 0 for a new transfer; MAX_AUTO_RETRY_ATTEMPTS is 3.
         */
        int retryCount = 0;
        String action;
        FTPConnection connection;
        String localPath;
        String remotePath;
        String fileName;

        public TransferInfo(String action, FTPConnection connection, String localPath, String remotePath,
                String fileName) {
            this.action = action;
            this.connection = connection;
            this.localPath = localPath;
            this.remotePath = remotePath;
            this.fileName = fileName;
        }
    }

    // Static reference to the current pending transfer
    private static volatile TransferInfo pendingTransfer = null;

    // Static flag to control auto-resume behavior (default enabled)
    private static volatile boolean isAutoResumeEnabled = true;

    // Static flag to track connection health
    private static volatile boolean isConnectionHealthy = true;

    private static volatile long lastConnectionCheck = 0;

    // Intent actions
    public static final String ACTION_DOWNLOAD_FILE = "com.pelromex.ftpclient.DOWNLOAD_FILE";

    public static final String ACTION_DOWNLOAD = "com.pelromex.ftpclient.DOWNLOAD";
    public static final String ACTION_UPLOAD = "com.pelromex.ftpclient.UPLOAD";
    public static final String ACTION_DOWNLOAD_FOLDER = "com.pelromex.ftpclient.DOWNLOAD_FOLDER";
    public static final String ACTION_UPLOAD_FILE = "com.pelromex.ftpclient.UPLOAD_FILE";
    public static final String ACTION_STOP = "com.pelromex.ftpclient.STOP";
    public static final String ACTION_RENAME_FILE = "com.pelromex.ftpclient.RENAME_FILE";
    public static final String ACTION_DELETE_FILE = "com.pelromex.ftpclient.DELETE_FILE";
    public static final String ACTION_CREATE_FOLDER = "com.pelromex.ftpclient.CREATE_FOLDER";
    public static final String ACTION_CHANGE_PERMISSIONS = "com.pelromex.ftpclient.CHANGE_PERMISSIONS";
    public static final String ACTION_COPY_FILES = "com.pelromex.ftpclient.COPY_FILES";
    public static final String ACTION_MOVE_FILES = "com.pelromex.ftpclient.MOVE_FILES";

    // Direct operation actions
    public static final String ACTION_RENAME_FILE_DIRECT = "com.pelromex.ftpclient.RENAME_FILE_DIRECT";
    public static final String ACTION_DELETE_FILE_DIRECT = "com.pelromex.ftpclient.DELETE_FILE_DIRECT";
    public static final String ACTION_CREATE_FOLDER_DIRECT = "com.pelromex.ftpclient.CREATE_FOLDER_DIRECT";
    public static final String ACTION_CREATE_FILE_DIRECT = "com.pelromex.ftpclient.CREATE_FILE_DIRECT";

    // Archive-related actions
    public static final String ACTION_EXTRACT_ARCHIVE = "com.pelromex.ftpclient.EXTRACT_ARCHIVE";

    // Broadcast actions for progress updates
    public static final String ACTION_PROGRESS_UPDATE = "com.pelromex.ftpclient.PROGRESS_UPDATE";
    public static final String ACTION_TRANSFER_COMPLETE = "com.pelromex.ftpclient.TRANSFER_COMPLETE";
    public static final String ACTION_TRANSFER_ERROR = "com.pelromex.ftpclient.TRANSFER_ERROR";

    // Intent extras
    public static final String EXTRA_CONNECTION = "connection";
    public static final String EXTRA_LOCAL_PATH = "local_path";
    public static final String EXTRA_REMOTE_PATH = "remote_path";
    public static final String EXTRA_FILE_NAME = "file_name";
    public static final String EXTRA_FILE_NAMES = "file_names";
    public static final String EXTRA_FOLDER_NAME = "folder_name";
    public static final String EXTRA_OLD_NAME = "old_name";
    public static final String EXTRA_NEW_NAME = "new_name";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_PROGRESS = "progress";
    public static final String EXTRA_MAX_PROGRESS = "max_progress";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_START_TIME = "start_time";
    public static final String EXTRA_BYTES_TRANSFERRED = "bytes_transferred";
    public static final String EXTRA_TOTAL_SIZE = "total_size";
    public static final String EXTRA_TRANSFER_SPEED = "transfer_speed";
    public static final String EXTRA_SOURCE_FILES = "source_files";
    public static final String EXTRA_TARGET_PATH = "target_path";
    public static final String EXTRA_SOURCE_PATH = "source_path";
    public static final String EXTRA_COMPLETED_FILES = "completed_files";
    public static final String EXTRA_TOTAL_FILES = "total_files";
    public static final String EXTRA_CURRENT_FILE_INDEX = "current_file_index";

    // Queue-related extras for multi-file operations
    public static final String EXTRA_QUEUE_SIZE = "queue_size";
    public static final String EXTRA_IS_FINAL_TRANSFER = "is_final_transfer";
    public static final String EXTRA_CONNECTION_DATA = "connection_data";

    // Archive operation extras
    public static final String EXTRA_ARCHIVE_PATH = "archive_path";
    public static final String EXTRA_EXTRACTION_TYPE = "extraction_type";

    private ExecutorService executorService;
    private boolean isTransferring = false;
    private Queue<TransferTask> transferQueue = new LinkedList<>();

    // Consolidated progress tracking
    private int totalFilesInBatch = 0;
    private int completedFilesInBatch = 0;
    private int totalFilesInCurrentFolder = 0;
    private int completedFilesInCurrentFolder = 0;

    // Service state tracking
    private volatile boolean isServiceDestroyed = false;
    private volatile boolean currentOperationIsUpload = false;

    // Transfer configuration
    private int connectionTimeout;
    private boolean notificationSound;
    private boolean showProgressNotifications;

    // Transfer tracking with WakeLock and stopping flag
    private PowerManager.WakeLock wakeLock;
    private volatile boolean isStopping = false;

    /**
     * Acquire WakeLock to keep device awake during transfers
     */
    private void acquireWakeLock() {
        // Wake locks are reference counted by default, so the isHeld check keeps repeated calls
        // from stacking acquisitions. The timed acquire releases itself after 36000000 ms (10
        // hours) at the latest. A null wakeLock makes this a no-op.
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire(10 * 60 * 60 * 1000L); // Max 10 hours
            Log.d(TAG, "WakeLock acquired for transfer - device will stay awake");
        }
    }

    /**
     * Opens its own connection with fixed 30000 ms timeouts when the client is not connected,
     * instead of going through connectToServer. An already connected client is reused as is.
     */
    private void changeFilePermissions(FTPConnection connection, String remotePath, String fileName, String permissions) throws Exception {
        mainHandler.post(() -> updateNotification("Changing Permissions", "Setting " + permissions + " for " + fileName, 0, 100));

        // Example: "/home" or "/home/" with "a.txt" both give "/home/a.txt".
        String fullPath = remotePath.endsWith("/") ? remotePath + fileName : remotePath + "/" + fileName;

        if ("SFTP".equals(connection.getStringProtocol())) {
            // SFTP permission change
            if (sftpClient == null || !sftpClient.isConnected()) {
                sftpClient = new SFTPClient();
                if (!sftpClient.connect(connection)) {
                    throw new Exception("Failed to connect to SFTP server");
                }
            }

            // Convert permissions string to integer (e.g., "755" -> 755 in octal)
            try {
                // Radix 8: "755" becomes 493. Digits 8 or 9, or an empty string, throw
                // NumberFormatException, which surfaces as "SFTP chmod failed".
                int permissionMode = Integer.parseInt(permissions, 8); // Parse as octal
                sftpClient.changePermissions(fullPath, permissionMode);
                Log.d(TAG, "SFTP permissions changed successfully: " + permissions + " for " + fullPath);
            } catch (Exception e) {
                throw new Exception("SFTP chmod failed: " + e.getMessage());
            }
        } else {
            // FTP permission change using SITE CHMOD command
            if (ftpClient == null || !ftpClient.isConnected()) {
                ftpClient = new FTPClient();
                ftpClient.setConnectTimeout(30000);
                ftpClient.setDefaultTimeout(30000);
                ftpClient.setDataTimeout(30000);

                String encoding = connection.getCharset();
                if (encoding != null && !encoding.trim().isEmpty()) {
                    ftpClient.setControlEncoding(encoding);
                } else {
                    ftpClient.setControlEncoding("UTF-8");
                }

                ftpClient.connect(connection.getHost(), connection.getPort());
                if (!ftpClient.login(connection.getUser(), connection.getPass())) {
                    throw new Exception("FTP login failed");
                }

                if (connection.getIsPassive()) {
                    ftpClient.enterLocalPassiveMode();
                } else {
                    ftpClient.enterLocalActiveMode();
                }
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            }

            try {
                // Change to the directory
                if (!remotePath.equals("/")) {
                    if (!ftpClient.changeWorkingDirectory(remotePath)) {
                        throw new Exception("Failed to change to directory: " + remotePath);
                    }
                }

                // Send SITE CHMOD command
                String command = "CHMOD " + permissions + " " + fileName;
                boolean success = ftpClient.sendSiteCommand(command);

                if (!success) {
                    // Try alternative format (some servers use different format)
                    command = "chmod " + permissions + " " + fileName;
                    success = ftpClient.sendSiteCommand(command);

                    if (!success) {
                        throw new Exception("Server does not support CHMOD command or permission change failed");
                    }
                }

                Log.d(TAG, "FTP permissions changed successfully: " + permissions + " for " + fileName);
            } catch (Exception e) {
                // Also rewraps the exceptions thrown above, so their messages arrive prefixed with
                // "FTP chmod failed:".
                throw new Exception("FTP chmod failed: " + e.getMessage());
            }
        }

        mainHandler.post(() -> updateNotification("Permissions Changed", "Successfully set " + permissions + " for " + fileName, 100, 100));
    }

    /**
     * Check connection health and mark connections as unhealthy if needed
     */
    private void checkConnectionHealth() {
        long currentTime = System.currentTimeMillis();

        // Only check if it's been a while since last check
        if (currentTime - lastConnectionCheck <= CONNECTION_CHECK_INTERVAL) {
            return;
        }

        // Check if current connections are still healthy
        boolean ftpHealthy = ftpClient != null && ftpClient.isConnected();
        boolean sftpHealthy = sftpClient != null && sftpClient.isConnected();

        // Only one client is probed, FTP first. When neither is connected, isConnectionHealthy
        // keeps its previous value.
        if (ftpHealthy) {
            try {
                // Send a no-op command to verify connection is alive
                ftpClient.sendNoOp();
                isConnectionHealthy = true;
                lastConnectionCheck = currentTime;
                Log.d(TAG, "Connection health check passed");
            } catch (IOException e) {
                Log.w(TAG, "Connection health check failed: " + e.getMessage());
                isConnectionHealthy = false;
            }
        } else if (sftpHealthy) {
            try {
                // Test SFTP connection with a simple operation
                sftpClient.getCurrentDirectory();
                isConnectionHealthy = true;
                lastConnectionCheck = currentTime;
                Log.d(TAG, "SFTP connection health check passed");
            } catch (Exception e) {
                Log.w(TAG, "SFTP connection health check failed: " + e.getMessage());
                isConnectionHealthy = false;
            }
        }
    }

    /**
     * Clear the progress notification and leave the foreground state
     */
    private void clearProgressNotification() {
        // Stop foreground service first to remove notification
        try {
            // Passing true removes the foreground notification together with the foreground state.
            stopForeground(true);
            Log.d(TAG, "Foreground service stopped with notification removal");
        } catch (Exception e) {
            Log.w(TAG, "Error stopping foreground service", e);
        }

        // Reset flags
        isProgressNotificationActive = false;

        // Also cancel notification directly as fallback
        if (notificationManager != null) {
            // Covers the case where the notification was posted without the service being in the
            // foreground. It uses the same NOTIFICATION_ID as the progress notification.
            notificationManager.cancel(NOTIFICATION_ID);
            Log.d(TAG, "Progress notification cleared (ID: " + NOTIFICATION_ID + ")");
        }

    }

    /**
     * Adds only regular files, depth first; directories themselves, including empty ones, never
     * appear in fileList. A directory that cannot be listed returns null and is skipped silently.
     */
    private void collectAllFiles(File dir, List<File> fileList) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    collectAllFiles(file, fileList);
                } else {
                    fileList.add(file);
                }
            }
        }
    }

    private void connectToServer(FTPConnection connection) throws IOException {
        Log.d(TAG, "connectToServer called for " + connection.getStringProtocol() + "://" + connection.getHost());

        // Check if already connected (connection reuse)
        if (connection.getStringProtocol().equals("SFTP")) {
            if (sftpClient != null && sftpClient.isConnected()) {
                Log.d(TAG, "SFTP client already connected, reusing connection");
                return;
            }
        } else {
            if (ftpClient != null && ftpClient.isConnected()) {
                Log.d(TAG, "FTP client already connected, reusing connection");
                return;
            }
        }

        if (connection.getStringProtocol().equals("SFTP")) {
            if (sftpClient == null) {
                sftpClient = new SFTPClient();
            }
            if (!sftpClient.connect(connection)) {
                isConnectionHealthy = false;
                throw new IOException("SFTP connection failed to " + connection.getHost());
            } else {
                isConnectionHealthy = true;
                lastConnectionCheck = System.currentTimeMillis();
                Log.d(TAG, "SFTP connection established successfully to " + connection.getHost());
            }
            return;
        }

        if (ftpClient == null) {
            Log.d(TAG, "Creating new FTP client for connection to " + connection.getHost());
            ftpClient = createFTPClient(connection);
        } else {
            Log.d(TAG, "Reusing existing FTP client - connected: " + ftpClient.isConnected());
        }

        // Long timeouts for large files and many files
        int dataTimeout = Math.max(Math.max(connectionTimeout * 15, 15 * 60 * 1000), 50 * 60 * 1000); // at least 50 min or 15x config timeout
        // Same pattern for the socket timeout: 30000 ms gives 300000, then 600000, then 2000000 ms
        // (about 33 minutes). It only rises above 2000000 when connectionTimeout exceeds 200000
        // ms.
        int socketTimeout = Math.max(Math.max(connectionTimeout * 10, 10 * 60 * 1000), 2000000); // at least 2,000,000 ms or 10x config timeout

        ftpClient.setConnectTimeout(connectionTimeout);
        ftpClient.setDefaultTimeout(socketTimeout);
        ftpClient.setDataTimeout(dataTimeout);

        // Keep-alive on the control connection during long transfers
        ftpClient.setControlKeepAliveTimeout(30);
        ftpClient.setControlKeepAliveReplyTimeout(15000);

        // Buffer size for large files
        ftpClient.setBufferSize(1024 * 1024); // 1MB buffer for large file transfers

        Log.d(TAG, "FTP timeouts set - Connection: " + connectionTimeout + "ms, Data: " + dataTimeout + "ms, Socket: " + socketTimeout + "ms");
        Log.d(TAG, "FTP buffer size optimized to " + formatFileSize(1024 * 1024) + " for large file transfers");

        // These two estimates only feed the log line below; they configure nothing on the client.
        long estimatedLargestFileSize = 1000L * 1024 * 1024; // Assume largest file could be 1000MB
        long estimatedTransferTimeMs = 100L * 60 * 1000; // Assume about 100 minutes for such a file

        Log.d(TAG, "Configuration optimized for file size: " + (estimatedLargestFileSize / (1024*1024)) +
                  "MB (estimated transfer time: " + (estimatedTransferTimeMs / (1000*60)) + " minutes)");

        // Set server encoding
        try {
            ftpClient.setControlEncoding("UTF-8");
            Log.d(TAG, "FTP client configured with UTF-8 encoding for Unicode support");
        } catch (Exception e) {
            Log.w(TAG, "Could not set UTF-8 encoding, using default", e);
        }

        // Connect with retry
        int maxRetries = 3;
        int retryCount = 0;
        boolean connected = false;

        while (retryCount < maxRetries && !connected) {
            try {
                Log.d(TAG, "Connection attempt " + (retryCount + 1) + "/" + maxRetries + " to " + connection.getHost());
                ftpClient.connect(connection.getHost(), connection.getPort());
                connected = true;
                Log.d(TAG, "FTP connection established successfully on attempt " + (retryCount + 1));
            } catch (IOException e) {
                retryCount++;
                Log.w(TAG, "Connection attempt " + retryCount + " failed: " + e.getMessage());

                if (retryCount >= maxRetries) {
                    isConnectionHealthy = false;
                    throw new IOException("Failed to connect after " + maxRetries + " attempts: " + e.getMessage(), e);
                }

                // Wait before retry, longer after each failed attempt
                try {
                    // Waits 2000 ms after the first failure and 4000 ms after the second. The
                    // third failure throws above without sleeping. This blocks the calling thread,
                    // so connectToServer must run on a worker thread, as Android also rejects
                    // network calls on the main thread.
                    Thread.sleep(2000 * retryCount);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag before converting to IOException, so callers
                    // that check the interrupt still see the cancellation.
                    Thread.currentThread().interrupt();
                    throw new IOException("Connection interrupted", ie);
                }
            }
        }

        // TCP keep-alive and socket options after connection is established
        try {
            // These socket options need the socket that connect() creates, so they must stay after
            // the retry loop. A failure here is only logged.
            ftpClient.setKeepAlive(true);
            ftpClient.setTcpNoDelay(true);
            ftpClient.setSoLinger(true, 10);
            Log.d(TAG, "TCP keep-alive and socket options enabled after connection");
        } catch (Exception e) {
            Log.w(TAG, "Could not enable socket options, continuing without them", e);
        }

        // Authentication with detailed error reporting
        if (!ftpClient.login(connection.getUser(), connection.getPass())) {
            isConnectionHealthy = false;
            String errorMsg = ftpClient.getReplyString();
            int replyCode = ftpClient.getReplyCode();
            throw new IOException("FTP login failed for user '" + connection.getUser() + "' (Reply code: " + replyCode + ", Reply: " + errorMsg + ")");
        }

        // Mark connection as healthy after successful login
        isConnectionHealthy = true;
        lastConnectionCheck = System.currentTimeMillis();
        Log.d(TAG, "FTP login successful for user: " + connection.getUser() + " - Connection fully established and ready for transfers");


        if (connection.getStringProtocol().equals("FTPS")) {
            // FTPS specific setup for data channel protection
            FTPClient client = ftpClient;
            // PBSZ and PROT are only sent when the client instance is an FTPSClient; otherwise
            // this block does nothing. PBSZ must come before PROT. A failure is logged and the
            // connection stays usable.
            if (client instanceof FTPSClient) {
                FTPSClient ftpsClient = (FTPSClient) client;
                try {
                    ftpsClient.execPBSZ(0); // Set protection buffer size to 0
                    ftpsClient.execPROT("P"); // Set data channel protection level to Private
                    Log.d(TAG, "FTPS data channel protection enabled");
                } catch (Exception e) {
                    Log.w(TAG, "Could not enable FTPS data channel protection", e);
                }
            }
        }

        // Enable UTF-8 support on server if supported (FTP only)
        try {
            // hasFeature sends FEAT to the server. OPTS UTF8 ON is only sent when the server lists
            // UTF8, and any error here leaves the connection as it is.
            if (ftpClient.hasFeature("UTF8")) {
                ftpClient.sendCommand("OPTS UTF8 ON");
                Log.d(TAG, "UTF-8 feature enabled on FTP server");
            } else {
                Log.d(TAG, "FTP server does not support UTF-8 feature");
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not enable UTF-8 feature on server", e);
        }

        // Use the Active/Passive preference - FTP only
        if (passiveMode) {
            ftpClient.enterLocalPassiveMode();

            // Passive mode configuration with EPSV/PASV workaround
            try {
                // Enable EPSV with IPv4
                ftpClient.setUseEPSVwithIPv4(true);
                Log.d(TAG, "EPSV enabled for IPv4 (server compatibility)");

                // Enable passive NAT workaround
                ftpClient.setPassiveNatWorkaround(true);
                Log.d(TAG, "Passive NAT workaround enabled for firewall compatibility");

                // Disable remote verification
                ftpClient.setRemoteVerificationEnabled(false);
                Log.d(TAG, "Remote verification disabled for better EPSV/PASV compatibility");

                Log.d(TAG, "Enhanced passive mode configuration applied with EPSV support");
            } catch (Exception e) {
                Log.w(TAG, "Could not apply enhanced passive mode configuration", e);
            }
            Log.d(TAG, "Using passive mode (user preference)");
        } else {
            ftpClient.enterLocalActiveMode();
            Log.d(TAG, "Using active mode (user preference)");
        }

        // Always use binary mode
        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
        Log.d(TAG, "Using binary transfer mode (default)");

        Log.d(TAG, "Connected to FTP server: " + connection.getHost() +
                " with timeout: " + connectionTimeout + "ms");
    }

    /**
     * sourceFiles and fileNames are read by the same index, so sourceFiles must hold at least as
     * many entries as fileNames. The first failure stops the loop; files copied before it stay
     * copied. With an empty list, only the start and "Copied 0 files" broadcasts are sent, with a
     * maximum of 0.
     */
    private void copyFiles(FTPConnection connection, ArrayList<String> sourceFiles,
                          ArrayList<String> fileNames, String sourcePath, String targetPath) throws Exception {

        Log.d(TAG, "Starting copy operation: " + fileNames.size() + " files from " + sourcePath + " to " + targetPath);

        // Start the copy operation
        sendProgressBroadcast("Copying " + fileNames.size() + " files...", 0, fileNames.size(), "", 0, 0);

        for (int i = 0; i < fileNames.size(); i++) {
            int currentProgress = i + 1;

            // Create progress message with file count
            String progressMessage = fileNames.size() == 1
                ? "Copying: " + fileNames.get(i)
                : "Copying: " + fileNames.get(i) + " (" + currentProgress + "/" + fileNames.size() + ")";

            // Update progress for current file (0% for this file)
            sendProgressBroadcast(progressMessage, i, fileNames.size(), fileNames.get(i), 0, 100);

            // Update notification with progress
            final String finalProgressMessage = progressMessage;
            // The lambda needs effectively final copies of the loop values.
            final int finalI = i;
            mainHandler.post(() -> updateProgressNotification(finalProgressMessage, finalI + 1, fileNames.size(), false));

            String fileName = fileNames.get(i);

            try {
                String sourceFile = sourceFiles.get(i);
                if (connection.getStringProtocol().equals("SFTP")) {
                    copySingleSftpFile(connection, sourceFile, fileName, sourcePath, targetPath);
                } else {
                    copySingleFtpFile(connection, sourceFile, fileName, sourcePath, targetPath);
                }

                // File completed (100% for this file)
                sendProgressBroadcast(progressMessage, i + 1, fileNames.size(), fileName, 100, 100);

                Log.d(TAG, "Successfully copied file: " + fileName);

            } catch (Exception e) {
                Log.e(TAG, "Failed to copy file: " + fileName, e);
                throw new Exception("Copy failed for file: " + fileName + " - " + e.getMessage(), e);
            }
        }

        // All files completed
        sendProgressBroadcast("Copied " + fileNames.size() + " files", fileNames.size(), fileNames.size(), "", 100, 100);
    }

}
