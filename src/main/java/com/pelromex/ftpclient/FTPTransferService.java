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

import org.apache.commons.net.io.CopyStreamException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import java.io.InputStream;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import com.jcraft.jsch.ChannelSftp;
import java.io.FileOutputStream;
import java.util.Vector;
import androidx.preference.PreferenceManager;
import com.jcraft.jsch.SftpException;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import android.os.Looper;
import android.os.IBinder;
import com.pelromex.ftpclient.utils.InAppReviewManager;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.io.OutputStream;

/**
 * Serviço em background para gerenciar transferências FTP (upload/download)
 */
public class FTPTransferService extends Service {
    private static final String TAG = "FTPTransferService";

    /**
     * Id of the foreground progress notification. Success notifications use 1002 and error
     * notifications 1003, so neither replaces this one.
     */
    private static final int NOTIFICATION_ID = 1001;
    /**
     * checkConnectionHealth returns at once while no more than 30000 ms have passed since
     * lastConnectionCheck.
     */
    private static final long CONNECTION_CHECK_INTERVAL = 30000; // 30 seconds

    // Flag tracking the progress notification state
    private static volatile boolean isProgressNotificationActive = false;
    /**
     * Guards isProgressNotificationActive and isStopping together with the startForeground and
     * stopForeground calls, so updateNotification cannot post to 1001 between a stopForeground and
     * the flag reset that follows it.
     */
    private static final Object progressLock = new Object();

    /**
     * scheduleAutoRetry multiplies this by the attempt count, so the first, second and third
     * retries wait 5 s, 10 s and 15 s.
     */
    private static final long RETRY_DELAY_MS = 5000; // 5 seconds
    /**
     * shouldRetryTransfer allows a retry only while the pending transfer's retryCount is below 3.
     */
    private static final int MAX_AUTO_RETRY_ATTEMPTS = 3;

    /**
     * Set by stopTransfer and reset only in onCreate. downloadFile returns early while it is set,
     * and the progress streams throw on their next read or write, which is how a running transfer
     * is stopped.
     */
    private static volatile boolean isGlobalTransferCancelled = false;
    /**
     * Lock for pendingTransfer, isGlobalTransferCancelled and currentTransferThread, which the
     * transfer thread and the main thread both touch.
     */
    private static final Object transferStateLock = new Object();

    // Static reference to current transfer thread
    private static volatile Thread currentTransferThread = null;

    /**
     * Shared FTP client for uploads, downloads and folder downloads; connectToServer creates and
     * connects it on first use and reuses it while it stays connected, and changeFilePermissions
     * may also create it.
     */
    private FTPClient ftpClient;
    /**
     * Shared SFTP client; besides transfers, the SFTP branches of create, delete and rename
     * connect it before their work and disconnect it afterwards.
     */
    private SFTPClient sftpClient;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private LocalBroadcastManager localBroadcastManager;
    private Handler mainHandler;
    private SharedPreferences preferences;

    /**
     * These three come from loadUserPreferences. passiveMode is the app-wide preference, unlike
     * the per-connection passive flag that some methods read instead.
     */
    private boolean passiveMode;
    private boolean overwriteExisting;
    private boolean showHiddenFiles;

    /**
     * Starts as the base id; createNotificationChannel switches it to the "_sound" or "_silent" id
     * and ensureFallbackChannel to the fallback id, and every builder in the class reads it.
     */
    private String CHANNEL_ID = BASE_CHANNEL_ID;
    private static final String BASE_CHANNEL_ID = "FTP_TRANSFER_CHANNEL";

    /**
     * Details of a single transfer, kept so it can be retried
     */
    public static class TransferInfo {
        /**
         * Raised by scheduleAutoRetry each time it schedules another attempt for this transfer.
         */
        int retryCount = 0;
        String action;
        FTPConnection connection;
        String localPath;
        String remotePath;
        String fileName;

        /**
         * Holds just what scheduleAutoRetry needs to rebuild a five-field TransferTask.
         */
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

    /**
     * Time in ms of the last successful connect or health check; only successes update it, so a
     * failed check is repeated on the next call.
     */
    private static volatile long lastConnectionCheck = 0;

    // Intent actions
    public static final String ACTION_DOWNLOAD_FILE = "com.pelromex.ftpclient.DOWNLOAD_FILE";

    /**
     * The action strings are matched in onStartCommand's switch; each accepted action becomes one
     * TransferTask that processTransferQueue dispatches by the same string.
     */
    public static final String ACTION_DOWNLOAD = "com.pelromex.ftpclient.DOWNLOAD";
    public static final String ACTION_UPLOAD = "com.pelromex.ftpclient.UPLOAD";
    public static final String ACTION_DOWNLOAD_FOLDER = "com.pelromex.ftpclient.DOWNLOAD_FOLDER";
    /**
     * No case in onStartCommand's switch handles this action, so it falls to the default branch
     * there; it only decides currentOperationIsUpload at the top of onStartCommand.
     */
    public static final String ACTION_UPLOAD_FILE = "com.pelromex.ftpclient.UPLOAD_FILE";
    /**
     * Handled in onStartCommand before the switch, and sent by the Stop action that the progress
     * notifications carry.
     */
    public static final String ACTION_STOP = "com.pelromex.ftpclient.STOP";
    public static final String ACTION_RENAME_FILE = "com.pelromex.ftpclient.RENAME_FILE";
    public static final String ACTION_DELETE_FILE = "com.pelromex.ftpclient.DELETE_FILE";
    public static final String ACTION_CREATE_FOLDER = "com.pelromex.ftpclient.CREATE_FOLDER";
    public static final String ACTION_CHANGE_PERMISSIONS = "com.pelromex.ftpclient.CHANGE_PERMISSIONS";
    public static final String ACTION_COPY_FILES = "com.pelromex.ftpclient.COPY_FILES";
    public static final String ACTION_MOVE_FILES = "com.pelromex.ftpclient.MOVE_FILES";

    // Direct operation actions
    public static final String ACTION_RENAME_FILE_DIRECT = "com.pelromex.ftpclient.RENAME_FILE_DIRECT";
    /**
     * The direct variants are queued like the others but run through their own methods, which
     * differ in client setup and in how the target is located.
     */
    public static final String ACTION_DELETE_FILE_DIRECT = "com.pelromex.ftpclient.DELETE_FILE_DIRECT";
    public static final String ACTION_CREATE_FOLDER_DIRECT = "com.pelromex.ftpclient.CREATE_FOLDER_DIRECT";
    public static final String ACTION_CREATE_FILE_DIRECT = "com.pelromex.ftpclient.CREATE_FILE_DIRECT";

    // Archive-related actions
    public static final String ACTION_EXTRACT_ARCHIVE = "com.pelromex.ftpclient.EXTRACT_ARCHIVE";

    // Broadcast actions for progress updates
    public static final String ACTION_PROGRESS_UPDATE = "com.pelromex.ftpclient.PROGRESS_UPDATE";
    /**
     * Both are sent through LocalBroadcastManager, so only receivers in this app process see them.
     */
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
    /**
     * The meaning of these two varies by sender: a file's percent, a folder's item percent, or a
     * stage of an archive job.
     */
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
    /**
     * Filled by sendDetailedProgressBroadcast and by the six-argument sendProgressBroadcast with
     * file counts for the current batch or folder.
     */
    public static final String EXTRA_COMPLETED_FILES = "completed_files";
    public static final String EXTRA_TOTAL_FILES = "total_files";
    public static final String EXTRA_CURRENT_FILE_INDEX = "current_file_index";

    // Queue-related extras for multi-file operations
    public static final String EXTRA_QUEUE_SIZE = "queue_size";
    public static final String EXTRA_IS_FINAL_TRANSFER = "is_final_transfer";
    public static final String EXTRA_CONNECTION_DATA = "connection_data";

    // Archive operation extras
    public static final String EXTRA_ARCHIVE_PATH = "archive_path";
    /**
     * extractArchive acts on "local" or "remote"; any other value extracts nothing but still
     * reports completion.
     */
    public static final String EXTRA_EXTRACTION_TYPE = "extraction_type";

    /**
     * Created in onCreate as a single-thread executor, so queued jobs run one after another in
     * submission order.
     */
    private ExecutorService executorService;
    /**
     * processTransferQueue dispatches only while this is false; each start method sets it before
     * handing work to the executor and clears it when the job ends.
     */
    private boolean isTransferring = false;
    /**
     * FIFO queue; onStartCommand and scheduleAutoRetry offer to it and processTransferQueue polls
     * from it.
     */
    private Queue<TransferTask> transferQueue = new LinkedList<>();

    // Consolidated progress tracking
    private int totalFilesInBatch = 0;
    /**
     * Batch counters: onStartCommand raises totalFilesInBatch per queued task, the download and
     * upload finishers raise completedFilesInBatch, and all four reset to zero once the queue is
     * empty.
     */
    private int completedFilesInBatch = 0;
    /**
     * Per-folder counters written by downloadFolderRecursively; when non-zero they take precedence
     * over the batch counters in sendDetailedProgressBroadcast.
     */
    private int totalFilesInCurrentFolder = 0;
    private int completedFilesInCurrentFolder = 0;

    // Service state tracking
    private volatile boolean isServiceDestroyed = false;
    /**
     * Chooses the upload or download status icon in every notification the service builds.
     */
    private volatile boolean currentOperationIsUpload = false;

    // Transfer configuration
    private int connectionTimeout;
    /**
     * notificationSound picks the sound or silent channel in createNotificationChannel.
     */
    private boolean notificationSound;
    /**
     * loadUserPreferences always sets this to false; only enableNotificationMode turns it on,
     * after which updateNotification builds full progress notifications.
     */
    private boolean showProgressNotifications;

    // Transfer tracking with WakeLock and stopping flag
    private PowerManager.WakeLock wakeLock;
    /**
     * Set by safeStopSelf and not cleared in this instance, so later onStartCommand calls and the
     * foreground blocks skip startForeground once the service is stopping.
     */
    private volatile boolean isStopping = false;

    /**
     * Acquire WakeLock to keep device awake during transfers
     */
    private void acquireWakeLock() {
        // The isHeld check keeps repeated calls from stacking acquisitions on the
        // reference-counted lock; the lock is released in onDestroy.
        if (wakeLock != null && !wakeLock.isHeld()) {
            // 10 * 60 * 60 * 1000 = 36,000,000 ms, so the lock times out by itself after ten hours
            // even if releaseWakeLock never runs.
            wakeLock.acquire(10 * 60 * 60 * 1000L); // Max 10 hours
            Log.d(TAG, "WakeLock acquired for transfer - device will stay awake");
        }
    }

    /**
     * Sets Unix permissions on one remote entry, reusing the shared clients: SFTP gets the octal
     * mode as an integer, FTP gets SITE CHMOD in the entry's directory. Neither branch disconnects
     * afterwards, so the connection stays available to later tasks that share the client.
     */
    private void changeFilePermissions(FTPConnection connection, String remotePath, String fileName, String permissions) throws Exception {
        mainHandler.post(() -> updateNotification("Changing Permissions", "Setting " + permissions + " for " + fileName, 0, 100));

        // Joins with exactly one slash: "/a/" and "x" give "/a/x", and "/a" and "x" give "/a/x"
        // too.
        String fullPath = remotePath.endsWith("/") ? remotePath + fileName : remotePath + "/" + fileName;

        // The SFTP branch connects the shared sftpClient only if it is missing or disconnected.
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
                // Parses the text as base 8: "755" becomes 493 (0755). A non-octal string such as
                // "rwx" or "789" throws NumberFormatException, which the catch below rethrows as
                // "SFTP chmod failed".
                int permissionMode = Integer.parseInt(permissions, 8); // Parse as octal
                sftpClient.changePermissions(fullPath, permissionMode);
                Log.d(TAG, "SFTP permissions changed successfully: " + permissions + " for " + fullPath);
            } catch (Exception e) {
                // Wraps any failure, including one from changePermissions, in a message that names
                // the SFTP path.
                throw new Exception("SFTP chmod failed: " + e.getMessage());
            }
        } else {
            // FTP permission change using SITE CHMOD command
            if (ftpClient == null || !ftpClient.isConnected()) {
                // A client created here is stored in the shared ftpClient field, so
                // connectToServer later reuses it with these 30 s timeouts instead of configuring
                // its own.
                ftpClient = connection.getProtocol() == FTPConnection.Protocol.FTPS ? new FTPSClient(connection.getImplicitSSL()) : new FTPClient();
                // Fixed 30 s connect, socket and data timeouts, independent of the
                // transfer_timeout preference.
                ftpClient.setConnectTimeout(30000);
                ftpClient.setDefaultTimeout(30000);
                ftpClient.setDataTimeout(30000);

                // Uses the connection's charset for commands and file names, or UTF-8 when none is
                // set.
                String encoding = connection.getCharset();
                if (encoding != null && !encoding.trim().isEmpty()) {
                    ftpClient.setControlEncoding(encoding);
                } else {
                    ftpClient.setControlEncoding("UTF-8");
                }

                ftpClient.connect(connection.getHost(), connection.getPort());
                // On a rejected login the socket is closed before throwing, so the shared field
                // does not keep a connected client that is not logged in.
                if (!ftpClient.login(connection.getUser(), connection.getPass())) {
                    ftpClient.disconnect();
                    throw new Exception("FTP login failed");
                }

                // PBSZ 0 then PROT P: the data channel of this client, reused for transfers, uses TLS too.
                if (connection.getProtocol() == FTPConnection.Protocol.FTPS) {
                    ((FTPSClient) ftpClient).execPBSZ(0);
                    ((FTPSClient) ftpClient).execPROT("P");
                }

                // Follows the connection's own passive flag, not the app-wide passiveMode
                // preference that connectToServer uses.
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
                // The bare name is resolved against the working directory set above;
                // sendSiteCommand returns true only for a positive completion reply.
                boolean success = ftpClient.sendSiteCommand(command);

                // A second try with a lower-case command before giving up.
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
                // Also wraps the "does not support CHMOD" and directory errors, so every FTP
                // failure message starts with "FTP chmod failed".
                throw new Exception("FTP chmod failed: " + e.getMessage());
            }
        }

        // Posted only after one of the branches succeeded, since every failure above throws first.
        mainHandler.post(() -> updateNotification("Permissions Changed", "Successfully set " + permissions + " for " + fileName, 100, 100));
    }

    /**
     * Check connection health and mark connections as unhealthy if needed
     */
    private void checkConnectionHealth() {
        // Probes whichever shared client is connected, FTP first, and updates isConnectionHealthy.
        // When neither is connected nothing changes, and checks closer than
        // CONNECTION_CHECK_INTERVAL apart are skipped.
        long currentTime = System.currentTimeMillis();

        // Only check if it's been a while since last check
        if (currentTime - lastConnectionCheck <= CONNECTION_CHECK_INTERVAL) {
            return;
        }

        // Check if current connections are still healthy
        boolean ftpHealthy = ftpClient != null && ftpClient.isConnected();
        boolean sftpHealthy = sftpClient != null && sftpClient.isConnected();

        // When both clients are connected only the FTP one is probed.
        if (ftpHealthy) {
            try {
                // Send a no-op command to verify connection is alive
                ftpClient.sendNoOp();
                isConnectionHealthy = true;
                lastConnectionCheck = currentTime;
                Log.d(TAG, "Connection health check passed");
            } catch (IOException e) {
                Log.w(TAG, "Connection health check failed: " + e.getMessage());
                // lastConnectionCheck stays unchanged here, so the next call is not throttled.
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
            // stopForeground(true) removes the notification as it leaves the foreground state;
            // failures are logged so the flag reset and cancel below still run.
            stopForeground(true);
            Log.d(TAG, "Foreground service stopped with notification removal");
        } catch (Exception e) {
            Log.w(TAG, "Error stopping foreground service", e);
        }

        // Reset flags
        isProgressNotificationActive = false;

        // Also cancel notification directly as fallback
        if (notificationManager != null) {
            // Cancels 1001 directly as well, covering a notification that was posted without the
            // foreground state.
            notificationManager.cancel(NOTIFICATION_ID);
            Log.d(TAG, "Progress notification cleared (ID: " + NOTIFICATION_ID + ")");
        }

    }

    /**
     * Adds every regular file under dir, depth first, to fileList; directories themselves are not
     * added, so an empty folder contributes nothing.
     */
    private void collectAllFiles(File dir, List<File> fileList) {
        // listFiles returns null for an unreadable path or a non-directory, and such a branch is
        // skipped without error.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Example: dir holding a.txt and sub/b.txt adds a.txt and sub/b.txt, in listing
                // order.
                if (file.isDirectory()) {
                    collectAllFiles(file, fileList);
                } else {
                    fileList.add(file);
                }
            }
        }
    }

    /**
     * Connects the shared client for this connection's protocol unless it is already connected.
     * SFTP only needs SFTPClient.connect; FTP and FTPS get long timeouts, keep-alive, a 1 MiB
     * buffer, up to three connect attempts, login, data channel protection for FTPS, UTF-8 and the
     * passive or active mode from preferences. isConnectionHealthy and lastConnectionCheck record
     * the outcome.
     */
    private void connectToServer(FTPConnection connection) throws IOException {
        Log.d(TAG, "connectToServer called for " + connection.getStringProtocol() + "://" + connection.getHost());

        // Check if already connected (connection reuse)
        if (connection.getStringProtocol().equals("SFTP")) {
            // A connected client is reused as is; its settings, login and working directory come
            // from whoever connected it.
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

        // Reached only when the matching shared client is missing or disconnected.
        if (connection.getStringProtocol().equals("SFTP")) {
            if (sftpClient == null) {
                sftpClient = new SFTPClient();
            }
            // A failed SFTP connect marks the connection unhealthy and throws, so the caller's
            // task fails with this message.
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

        // createFTPClient returns null only for SFTP, which returned above, so the field is set
        // here.
        if (ftpClient == null) {
            Log.d(TAG, "Creating new FTP client for connection to " + connection.getHost());
            ftpClient = createFTPClient(connection);
        } else {
            Log.d(TAG, "Reusing existing FTP client - connected: " + ftpClient.isConnected());
        }

        // Long timeouts for large files and many files
        int dataTimeout = Math.max(Math.max(connectionTimeout * 15, 15 * 60 * 1000), 50 * 60 * 1000); // at least 50 min or 15x config timeout
        // With the default 30 s timeout (30000 ms): data timeout max(450,000, 900,000, 3,000,000)
        // = 3,000,000 ms and socket timeout max(300,000, 600,000, 2,000,000) = 2,000,000 ms. The
        // configured value only wins above 200 s, for example 300 s gives 4,500,000 and 3,000,000
        // ms.
        int socketTimeout = Math.max(Math.max(connectionTimeout * 10, 10 * 60 * 1000), 2000000); // at least 2,000,000 ms or 10x config timeout

        // Connect timeout is the preference itself, 30000 ms by default.
        ftpClient.setConnectTimeout(connectionTimeout);
        // In commons-net the default timeout becomes the socket read timeout when connect opens
        // the socket, which is why it is set before connecting.
        ftpClient.setDefaultTimeout(socketTimeout);
        // Limits how long a read on a data connection may block.
        ftpClient.setDataTimeout(dataTimeout);

        // Keep-alive on the control connection during long transfers
        ftpClient.setControlKeepAliveTimeout(30);
        // During a transfer commons-net sends NOOP on the control connection every 30 s so idle
        // firewalls keep it open, and waits up to 15000 ms for the replies.
        ftpClient.setControlKeepAliveReplyTimeout(15000);

        // Buffer size for large files
        ftpClient.setBufferSize(1024 * 1024); // 1MB buffer for large file transfers

        Log.d(TAG, "FTP timeouts set - Connection: " + connectionTimeout + "ms, Data: " + dataTimeout + "ms, Socket: " + socketTimeout + "ms");
        Log.d(TAG, "FTP buffer size optimized to " + formatFileSize(1024 * 1024) + " for large file transfers");

        // These two estimates only feed the log message below; no setting depends on them.
        long estimatedLargestFileSize = 1000L * 1024 * 1024; // Assume largest file could be 1000MB
        long estimatedTransferTimeMs = 100L * 60 * 1000; // Assume about 100 minutes for such a file

        Log.d(TAG, "Configuration optimized for file size: " + (estimatedLargestFileSize / (1024*1024)) +
                  "MB (estimated transfer time: " + (estimatedTransferTimeMs / (1000*60)) + " minutes)");

        // Set server encoding
        try {
            // Overrides the charset createFTPClient applied from the connection, so this path
            // always sends UTF-8 on the control channel.
            ftpClient.setControlEncoding("UTF-8");
            Log.d(TAG, "FTP client configured with UTF-8 encoding for Unicode support");
        } catch (Exception e) {
            Log.w(TAG, "Could not set UTF-8 encoding, using default", e);
        }

        // Connect with retry
        int maxRetries = 3;
        int retryCount = 0;
        boolean connected = false;

        // Each pass tries once; a successful connect leaves the loop with connected set.
        while (retryCount < maxRetries && !connected) {
            try {
                Log.d(TAG, "Connection attempt " + (retryCount + 1) + "/" + maxRetries + " to " + connection.getHost());
                ftpClient.connect(connection.getHost(), connection.getPort());
                connected = true;
                Log.d(TAG, "FTP connection established successfully on attempt " + (retryCount + 1));
            } catch (IOException e) {
                // retryCount counts failures, so it also sets the next wait: 1 gives 2000 ms, 2
                // gives 4000 ms.
                retryCount++;
                Log.w(TAG, "Connection attempt " + retryCount + " failed: " + e.getMessage());

                // After the third failure the last cause is chained into the thrown IOException.
                if (retryCount >= maxRetries) {
                    isConnectionHealthy = false;
                    throw new IOException("Failed to connect after " + maxRetries + " attempts: " + e.getMessage(), e);
                }

                // Wait before retry, longer after each failed attempt
                try {
                    // Sleeps 2000 * retryCount ms on the transfer thread, so a stopTransfer
                    // interrupt ends the wait.
                    Thread.sleep(2000 * retryCount);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag before throwing so code further up still sees
                    // the cancellation.
                    Thread.currentThread().interrupt();
                    throw new IOException("Connection interrupted", ie);
                }
            }
        }

        // TCP keep-alive and socket options after connection is established
        try {
            // Socket options need an open socket, hence after connect; a failure here is only
            // logged.
            ftpClient.setKeepAlive(true);
            ftpClient.setTcpNoDelay(true);
            // With linger on, closing the socket waits up to 10 s for unsent data instead of
            // dropping it.
            ftpClient.setSoLinger(true, 10);
            Log.d(TAG, "TCP keep-alive and socket options enabled after connection");
        } catch (Exception e) {
            Log.w(TAG, "Could not enable socket options, continuing without them", e);
        }

        // Authentication with detailed error reporting
        if (!ftpClient.login(connection.getUser(), connection.getPass())) {
            isConnectionHealthy = false;
            // Reply text and code are read before disconnecting so the thrown message shows the
            // server's answer.
            String errorMsg = ftpClient.getReplyString();
            int replyCode = ftpClient.getReplyCode();
            // Not left connected, so the next call does not reuse a client that is not logged in
            ftpClient.disconnect();
            throw new IOException("FTP login failed for user '" + connection.getUser() + "' (Reply code: " + replyCode + ", Reply: " + errorMsg + ")");
        }

        // Mark connection as healthy after successful login
        isConnectionHealthy = true;
        // Success is recorded only after login, so a connected but rejected client never counts as
        // healthy.
        lastConnectionCheck = System.currentTimeMillis();
        Log.d(TAG, "FTP login successful for user: " + connection.getUser() + " - Connection fully established and ready for transfers");


        // Compares the protocol string; the instanceof check inside also holds because
        // createFTPClient makes an FTPSClient for "FTPS".
        if (connection.getStringProtocol().equals("FTPS")) {
            // FTPS specific setup for data channel protection
            // PBSZ and PROT are only sent when the client instance is an FTPSClient; otherwise
            // this block does nothing. PBSZ must come before PROT. A failure is logged and the
            // connection stays usable.
            if (ftpClient instanceof FTPSClient) {
                // The cast is safe because of the instanceof test just above.
                FTPSClient ftpsClient = (FTPSClient) ftpClient;
                try {
                    // Explicit-TLS FTP needs PBSZ 0 and PROT P after login so data connections are
                    // encrypted like the control connection.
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
            // hasFeature queries FEAT; servers that list UTF8 are told to use it with OPTS UTF8
            // ON, and any error is only logged.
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
            // Branch taken from the passiveMode preference loaded in loadUserPreferences.
            ftpClient.enterLocalPassiveMode();

            // Passive mode configuration with EPSV/PASV workaround
            try {
                // Enable EPSV with IPv4
                ftpClient.setUseEPSVwithIPv4(true);
                // Lets the client try EPSV on IPv4 hosts too, which some servers behind NAT answer
                // more reliably than PASV.
                Log.d(TAG, "EPSV enabled for IPv4 (server compatibility)");

                // Enable passive NAT workaround
                ftpClient.setPassiveNatWorkaround(true);
                // With the NAT workaround, a private address in a PASV reply is replaced by the
                // host the control connection went to.
                Log.d(TAG, "Passive NAT workaround enabled for firewall compatibility");

                // Disable remote verification
                ftpClient.setRemoteVerificationEnabled(false);
                // Allows data connections whose peer address differs from the control host, which
                // some PASV and EPSV setups need.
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
        // Binary type keeps file bytes unchanged; ASCII mode would rewrite line endings.
        Log.d(TAG, "Using binary transfer mode (default)");

        Log.d(TAG, "Connected to FTP server: " + connection.getHost() +
                " with timeout: " + connectionTimeout + "ms");
    }

    /**
     * Copies each named item by calling copySingleSftpFile or copySingleFtpFile, which open a
     * fresh connection per item, and reports progress through six-argument progress broadcasts and
     * the notification. The first failure stops the loop, leaving earlier copies in place.
     * fileNames drives the loop, so sourceFiles must hold at least as many entries.
     */
    private void copyFiles(FTPConnection connection, ArrayList<String> sourceFiles,
                          ArrayList<String> fileNames, String sourcePath, String targetPath) throws Exception {

        // The opening broadcast reports 0 of N files with a per-file progress of 0/0.
        Log.d(TAG, "Starting copy operation: " + fileNames.size() + " files from " + sourcePath + " to " + targetPath);

        // Start the copy operation
        sendProgressBroadcast("Copying " + fileNames.size() + " files...", 0, fileNames.size(), "", 0, 0);

        // Items run in list order; index i pairs sourceFiles.get(i) with fileNames.get(i).
        for (int i = 0; i < fileNames.size(); i++) {
            // One-based counter for display: the third of five items shows "(3/5)".
            int currentProgress = i + 1;

            // Create progress message with file count
            String progressMessage = fileNames.size() == 1
                ? "Copying: " + fileNames.get(i)
                : "Copying: " + fileNames.get(i) + " (" + currentProgress + "/" + fileNames.size() + ")";

            // Update progress for current file (0% for this file)
            sendProgressBroadcast(progressMessage, i, fileNames.size(), fileNames.get(i), 0, 100);

            // Update notification with progress
            // The lambda needs an effectively final copy of the loop index.
            final int finalI = i;
            // finalI + 1 is the one-based item number; the update is posted to the main thread.
            mainHandler.post(() -> updateProgressNotification(progressMessage, finalI + 1, fileNames.size(), false));

            // The single-item helpers build both paths from sourcePath, targetPath and this name
            // rather than from the sourceFiles entry.
            String fileName = fileNames.get(i);

            // A failure names the item in the rethrown message and keeps the original exception as
            // its cause.
            try {
                String sourceFile = sourceFiles.get(i);
                // Protocol is matched by its string form, as in the other copy and move methods.
                if (connection.getStringProtocol().equals("SFTP")) {
                    copySingleSftpFile(connection, sourceFile, fileName, sourcePath, targetPath);
                } else {
                    copySingleFtpFile(connection, sourceFile, fileName, sourcePath, targetPath);
                }

                // File completed (100% for this file)
                sendProgressBroadcast(progressMessage, i + 1, fileNames.size(), fileName, 100, 100);

                // After this item the broadcast above reports i + 1 completed at 100/100.
                Log.d(TAG, "Successfully copied file: " + fileName);

            } catch (Exception e) {
                Log.e(TAG, "Failed to copy file: " + fileName, e);
                // Thrown to startCopyFiles, which shows the error and clears the progress
                // notification.
                throw new Exception("Copy failed for file: " + fileName + " - " + e.getMessage(), e);
            }
        }

        // All files completed
        sendProgressBroadcast("Copied " + fileNames.size() + " files", fileNames.size(), fileNames.size(), "", 100, 100);
    }

    /**
     * Copies several files over one FTP or FTPS connection, trying the server-side SITE CPFR/CPTO
     * pair first and falling back to a download and re-upload through a temp file. sourceFiles
     * entries are used as full source paths and destinations are destinationPath plus each name.
     */
    private void copyFtpFiles(FTPConnection connection, ArrayList<String> sourceFiles, ArrayList<String> fileNames, String sourcePath, String destinationPath) throws Exception {
        // A private client, so the shared ftpClient and its working directory are not touched.
        FTPClient ftpClient = connection.getProtocol() == FTPConnection.Protocol.FTPS ? new FTPSClient(connection.getImplicitSSL()) : new FTPClient();

        // The finally below disconnects even when login or a copy fails.
        try {
            ftpClient.connect(connection.getHost(), connection.getPort());
            // The login reply is not included in this message.
            if (!ftpClient.login(connection.getUser(), connection.getPass())) {
                throw new IOException("FTP login failed");
            }

            // PBSZ 0 then PROT P: a copy that goes through a download and upload uses TLS there too.
            if (connection.getProtocol() == FTPConnection.Protocol.FTPS) {
                ((FTPSClient) ftpClient).execPBSZ(0);
                ((FTPSClient) ftpClient).execPROT("P");
            }

            // Set passive mode
            if (connection.getIsPassive()) {
                // Passive or active follows the connection's flag here.
                ftpClient.enterLocalPassiveMode();
            } else {
                ftpClient.enterLocalActiveMode();
            }

            // Set file type to binary
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

            // Stops at the first item whose fallback copy throws; earlier copies remain.
            for (int i = 0; i < sourceFiles.size(); i++) {
                String sourceFilePath = sourceFiles.get(i);
                String fileName = fileNames.get(i);

                String destinationFilePath;
                // Example: "/dst" and "a.txt" give "/dst/a.txt"; "/dst/" gives the same.
                if (destinationPath.endsWith("/")) {
                    destinationFilePath = destinationPath + fileName;
                } else {
                    destinationFilePath = destinationPath + "/" + fileName;
                }

                Log.d(TAG, "Copying FTP file: " + sourceFilePath + " -> " + destinationFilePath);

                // Try server-side copy first
                boolean copySuccessful = false;

                // Server-side copy uses the SITE CPFR/CPTO pair. Because of &&, CPTO is sent only
                // after CPFR is accepted with its 350 intermediate reply. A rejected reply or an
                // exception both lead to the download/upload fallback.
                try {
                    // First try SITE CPFR/CPTO commands
                    if (ftpClient.sendCommand("SITE CPFR " + sourceFilePath) == FTPReply.FILE_ACTION_PENDING &&
                            ftpClient.sendSiteCommand("CPTO " + destinationFilePath)) {
                        // Set only when CPFR was accepted and CPTO succeeded; otherwise the
                        // fallback below copies the data.
                        copySuccessful = true;
                        Log.d(TAG, "Server-side copy successful for: " + fileName);
                    }
                } catch (Exception siteCopyException) {
                    Log.w(TAG, "Server-side copy not supported, falling back to download/upload: " + siteCopyException.getMessage());
                }

                // If server-side copy failed, use download/upload method
                if (!copySuccessful) {
                    // The fallback downloads the whole file to the cache directory, so it needs
                    // local space equal to the file size.
                    performFtpCopyFallback(ftpClient, sourceFilePath, destinationFilePath, fileName);
                }
            }

        } finally {
            try {
                // Disconnects without QUIT; failures here are logged so they do not hide an error
                // already thrown.
                if (ftpClient.isConnected()) {
                    ftpClient.disconnect();
                }
            } catch (Exception ftpDisconnectException) {
                Log.w(TAG, "Error disconnecting FTP client", ftpDisconnectException);
            }
        }
    }

    /**
     * Copies several files with a private SFTPClient, one SFTPClient.copyFile per item, and stops
     * at the first item that reports failure.
     */
    private void copySftpFiles(FTPConnection connection, ArrayList<String> sourceFiles, ArrayList<String> fileNames, String sourcePath, String destinationPath) throws Exception {
        // Separate from the shared sftpClient, so a transfer connection is not disturbed.
        SFTPClient sftpClient = new SFTPClient();

        // The finally disconnects even when connect fails.
        try {
            // Connect to SFTP server
            if (!sftpClient.connect(connection)) {
                // SFTPClient.connect reports failure by returning false, turned into an exception
                // here.
                throw new IOException("SFTP connection failed");
            }

            // Destination follows the same one-slash join as the FTP version.
            for (int i = 0; i < sourceFiles.size(); i++) {
                String sourceFilePath = sourceFiles.get(i);
                String fileName = fileNames.get(i);

                String destinationFilePath;
                if (destinationPath.endsWith("/")) {
                    destinationFilePath = destinationPath + fileName;
                } else {
                    destinationFilePath = destinationPath + "/" + fileName;
                }

                Log.d(TAG, "Copying SFTP file: " + sourceFilePath + " -> " + destinationFilePath);

                // Perform the copy operation
                boolean success = sftpClient.copyFile(sourceFilePath, destinationFilePath);

                // A false result aborts the remaining items with the paths named in the message.
                if (!success) {
                    throw new IOException("Failed to copy SFTP file: " + sourceFilePath + " -> " + destinationFilePath);
                }

                Log.d(TAG, "SFTP copy successful for: " + fileName);
            }

        } finally {
            // Always disconnect
            try {
                // Errors while disconnecting are logged so they do not replace an exception
                // already thrown.
                sftpClient.disconnect();
            } catch (Exception disconnectException) {
                Log.w(TAG, "Error disconnecting SFTP client", disconnectException);
            }
        }
    }

    /**
     * Copies one file over a new FTP or FTPS connection in passive mode, trying SITE CPFR/CPTO and
     * falling back to download and re-upload. Both paths are built from the folder arguments and
     * fileName.
     */
    private void copySingleFtpFile(FTPConnection connection, String sourceFilePath, String fileName,
                                   String sourcePath, String destinationPath) throws Exception {
        // One new connection per call, so copying N files opens N connections.
        FTPClient ftpClient = connection.getProtocol() == FTPConnection.Protocol.FTPS ? new FTPSClient(connection.getImplicitSSL()) : new FTPClient();

        // The finally disconnects whenever the socket is still open.
        try {
            // Connect to FTP server
            ftpClient.connect(connection.getHost(), connection.getPort());
            // A rejected login aborts the item before any copy is tried.
            if (!ftpClient.login(connection.getUser(), connection.getPass())) {
                throw new IOException("FTP login failed");
            }

            // PBSZ 0 then PROT P, so the fallback copy's data channel uses TLS too.
            if (connection.getProtocol() == FTPConnection.Protocol.FTPS) {
                ((FTPSClient) ftpClient).execPBSZ(0);
                ((FTPSClient) ftpClient).execPROT("P");
            }

            // Set binary file type
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

            // Set passive mode
            ftpClient.enterLocalPassiveMode();

            // Full paths for source and destination
            String sourcePath_full = sourcePath + "/" + fileName;
            // Joined with a plain "/": "/src" and "a.txt" give "/src/a.txt", while "/src/" would
            // give "/src//a.txt".
            String destPath_full = destinationPath + "/" + fileName;

            // Try server-side copy first (if supported)
            boolean copySuccessful = false;
            // Any exception during the SITE pair counts as "not supported" and leads to the
            // fallback.
            try {
                // Some FTP servers support SITE command for server-side copying
                int replyCode = ftpClient.sendCommand("SITE CPFR " + sourcePath_full);
                // 350 means the server accepted CPFR and waits for the target.
                if (replyCode == FTPReply.FILE_ACTION_PENDING) { // CPFR successful
                    // CPTO goes through sendCommand here, so only the exact 250 reply counts as
                    // success.
                    replyCode = ftpClient.sendCommand("SITE CPTO " + destPath_full);
                    // FILE_ACTION_OK is 250; any other reply leaves copySuccessful false.
                    if (replyCode == FTPReply.FILE_ACTION_OK) { // CPTO successful - copy completed
                        copySuccessful = true;
                        Log.d(TAG, "Server-side copy successful for: " + fileName);
                    }
                }
            } catch (Exception e) {
                // Logged at debug level because a missing SITE copy is expected on many servers.
                Log.d(TAG, "Server-side copy not supported, using download/upload method");
            }

            // If server-side copy failed or not supported, use download/upload method
            if (!copySuccessful) {
                Log.d(TAG, "Attempting download/upload copy for: " + fileName);

                // The fallback reuses this same logged-in client for both the download and the
                // upload.
                performFtpCopyFallback(ftpClient, sourcePath_full, destPath_full, fileName);
            }

        } finally {
            try {
                // Disconnect without QUIT; errors are logged only.
                if (ftpClient.isConnected()) {
                    ftpClient.disconnect();
                }
            } catch (Exception e) {
                Log.w(TAG, "Error disconnecting FTP client", e);
            }
        }
    }

    private void copySingleSftpFile(FTPConnection connection, String sourceFilePath, String fileName,
                                    String sourcePath, String destinationPath) throws Exception {
        // A private SFTP client, created for this one file and disconnected in the finally.
        SFTPClient sftpClient = new SFTPClient();

        try {
            // Connect to SFTP server
            if (!sftpClient.connect(connection)) {
                throw new IOException("SFTP connection failed");
            }

            // Full paths
            String sourcePath_full = sourcePath + "/" + fileName;
            // Joined with "/" like the FTP variant: "/dst" and "a.txt" give "/dst/a.txt".
            String destPath_full = destinationPath + "/" + fileName;

            // Perform the copy operation
            if (!sftpClient.copyFile(sourcePath_full, destPath_full)) {
                throw new IOException("Failed to copy SFTP file: " + sourcePath_full + " -> " + destPath_full);
            }

            // Reached only when copyFile returned true.
            Log.d(TAG, "SFTP copy successful for: " + fileName);

        } finally {
            try {
                // Runs even when connect failed; its errors are logged so they do not mask the
                // copy error.
                sftpClient.disconnect();
            } catch (Exception e) {
                Log.w(TAG, "Error disconnecting SFTP client", e);
            }
        }
    }

    /**
     * Counts regular files in files plus, for each directory, the files beneath it, by changing
     * the shared ftpClient into each subdirectory and listing it. A subdirectory it cannot enter
     * or list counts as zero; entries that are neither files nor directories are not counted.
     * Example: a.txt plus sub holding b and c gives 1 + 2 = 3.
     */
    private int countFilesRecursively(FTPConnection connection, String remotePath, List<FTPFile> files) {
        // The connection argument is only passed on to the recursive calls.
        int count = 0;

        // Hidden entries are counted here even when the download skips them.
        for (FTPFile file : files) {
            // Each plain file counts once, at this level.
            if (file.isFile()) {
                count++;
            } else if (file.isDirectory()) {
                // A listing error for one subdirectory is logged and counted as zero, so counting
                // goes on.
                try {
                    // Example: "/r" and "sub" give "/r/sub".
                    String subPath = remotePath + "/" + file.getName();

                    // If the directory cannot be entered it is skipped, and the working directory
                    // stays where it was.
                    if (ftpClient.changeWorkingDirectory(subPath)) {
                        // listFiles with no argument lists the working directory just entered.
                        FTPFile[] subFiles = ftpClient.listFiles();
                        List<FTPFile> subFilesList = new ArrayList<>();

                        for (FTPFile f : subFiles) {
                            // "." and ".." would otherwise recurse into the same folder or its
                            // parent.
                            if (!f.getName().equals(".") && !f.getName().equals("..")) {
                                subFilesList.add(f);
                            }
                        }

                        // Recursively count files in subdirectory
                        count += countFilesRecursively(connection, subPath, subFilesList);

                        // Return to parent directory
                        ftpClient.changeWorkingDirectory(remotePath);
                    }
                } catch (IOException e) {
                    // Only IOException is caught; the count for the failed subdirectory stays
                    // zero.
                    Log.w(TAG, "Failed to count files in subdirectory: " + file.getName(), e);
                }
            }
        }

        // Used by downloadFolderRecursively as the folder's file total for progress broadcasts.
        return count;
    }

    /**
     * Builds an unconnected FTP or FTPS client with the connection's charset, or UTF-8, and UTF-8
     * autodetection. Returns null for SFTP, which commons-net cannot speak.
     */
    private FTPClient createFTPClient(FTPConnection connection) {
        FTPClient client;

        // FTPS uses TLS in implicit or explicit mode as the connection specifies; plain FTP gets a
        // default client.
        if (connection.getStringProtocol().equals("FTPS")) {
            // For FTPS connections
            client = new org.apache.commons.net.ftp.FTPSClient("TLS", connection.getImplicitSSL());
            // Only FTPS clients get the 1 MiB buffer here; connectToServer sets the same size for
            // both.
            client.setBufferSize(1024 * 1024);
        } else if (connection.getStringProtocol().equals("SFTP")) {
            // SFTP not supported by FTPClient
            return null;
        } else {
            // Regular FTP connection
            client = new FTPClient();
        }

        // Apply charset encoding if specified
        String charset = connection.getCharset();
        // A blank or missing charset falls through to UTF-8 below.
        if (charset != null && !charset.trim().isEmpty()) {
            try {
                // Any exception while applying the name is logged and the client keeps its default
                // encoding.
                client.setControlEncoding(charset);
                Log.d(TAG, "Applied charset encoding: " + charset);
            } catch (Exception e) {
                Log.w(TAG, "Failed to set charset " + charset + ", using default", e);
            }
        } else {
            // Default to UTF-8
            client.setControlEncoding("UTF-8");
            Log.d(TAG, "Applied default charset encoding: UTF-8");
        }

        // Enable auto-detection for UTF-8 support
        client.setAutodetectUTF8(true);

        // Autodetection makes commons-net query FEAT after connecting and switch to UTF-8 when the
        // server lists it.
        return client;
    }

    /**
     * Queues a create-empty-file job by starting the service with ACTION_CREATE_FILE_DIRECT;
     * onStartCommand checks the extras and trims the file name.
     */
    public static void createFileDirect(Context context, FTPConnection connection,
                                        String remotePath, String fileName) {
        // The application context is used for the intent, so the caller's context is not
        // referenced by it.
        Context appContext = context.getApplicationContext();
        // An explicit intent aimed at this service class.
        Intent intent = new Intent(appContext, FTPTransferService.class);
        intent.setAction(ACTION_CREATE_FILE_DIRECT);
        intent.putExtra(EXTRA_CONNECTION, connection);
        intent.putExtra(EXTRA_REMOTE_PATH, remotePath);
        intent.putExtra(EXTRA_FILE_NAME, fileName);

        // From Android O a background start must use startForegroundService, and the service must
        // call startForeground soon after; onCreate and onStartCommand do so first thing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Below O a plain startService is enough.
            appContext.startForegroundService(intent);
        } else {
            appContext.startService(intent);
        }
    }

    /**
     * Creates an empty remote file, over SFTP through the shared client's createEmptyFile, or over
     * FTP and FTPS by storing zero bytes with a new client. Any failure throws, and both branches
     * close their connection afterwards.
     */
    private void createFileDirect(FTPConnection connection, String remotePath, String fileName) throws Exception {
        // Joins with one slash: "/a" and "n.txt" give "/a/n.txt".
        String fullPath = remotePath.endsWith("/") ? remotePath + fileName : remotePath + "/" + fileName;

        // Posted to the main thread; updateNotification skips the update when the foreground
        // notification is not active.
        mainHandler.post(() -> {
            updateNotification("Creating file", fileName + "'...", 50, 100);
        });

        // Protocol is matched by enum here, unlike the string comparison used by the transfer
        // methods.
        if (connection.getProtocol() == FTPConnection.Protocol.SFTP) {
            // Use SFTP client
            if (sftpClient == null) {
                // The shared client is created on first use.
                sftpClient = new SFTPClient();
            }
            // Reuses the sftpClient field, created on first use, and disconnects it afterwards,
            // also when the creation fails.
            sftpClient.connect(connection);
            // The finally disconnects the shared client whether creation succeeded or threw.
            try {
                // A false result becomes an IOException naming the full path.
                boolean success = sftpClient.createEmptyFile(fullPath);
                if (!success) {
                    throw new IOException("Failed to create SFTP file: " + fullPath);
                }
            } finally {
                // Leaves the shared sftpClient disconnected, so the next transfer reconnects it in
                // connectToServer.
                sftpClient.disconnect();
            }
        } else {
            // Use FTP client
            org.apache.commons.net.ftp.FTPClient ftpClient = connection.getProtocol() == FTPConnection.Protocol.FTPS ?
                    new org.apache.commons.net.ftp.FTPSClient(connection.getImplicitSSL()) :
                    new org.apache.commons.net.ftp.FTPClient();

            // The finally closes the connection on every path.
            try {
                // A new client without createFTPClient's charset setup, so it keeps the
                // commons-net default encoding.
                ftpClient.connect(connection.getHost(), connection.getPort());
                // The server's reply text goes into the message on a rejected login.
                if (!ftpClient.login(connection.getUser(), connection.getPass())) {
                    throw new IOException("FTP login failed: " + ftpClient.getReplyString());
                }

                // PBSZ 0 then PROT P so the STOR data connection is encrypted on FTPS.
                if (connection.getProtocol() == FTPConnection.Protocol.FTPS) {
                    ((org.apache.commons.net.ftp.FTPSClient) ftpClient).execPBSZ(0);
                    ((org.apache.commons.net.ftp.FTPSClient) ftpClient).execPROT("P");
                }

                // Binary type, as for real uploads.
                ftpClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);

                // Without the passive preference the client stays in commons-net's default active
                // mode.
                if (passiveMode) {
                    // Passive mode makes the client open the data connection, which usually passes
                    // NAT.
                    ftpClient.enterLocalPassiveMode();
                    // A failure to change the EPSV setting is only logged.
                    try {
                        // Disable EPSV for IPv4
                        ftpClient.setUseEPSVwithIPv4(false);
                        // EPSV off means the client asks for PASV on IPv4 servers.
                        Log.d(TAG, "EPSV disabled for create file operation");
                    } catch (Exception e) {
                        Log.w(TAG, "Could not disable EPSV for create file", e);
                    }
                }

                // Create file by uploading empty content
                java.io.ByteArrayInputStream emptyStream = new java.io.ByteArrayInputStream(new byte[0]);
                // STOR of zero bytes; the server's reply decides success.
                boolean success = ftpClient.storeFile(fullPath, emptyStream);
                // The in-memory stream holds no resources, so closing it only follows the stream
                // contract.
                emptyStream.close();

                // The reply string is read before the finally closes the connection.
                if (!success) {
                    throw new IOException("Failed to create file: " + ftpClient.getReplyString());
                }

            } finally {
                // Logout and disconnect run only if the connect succeeded, so a failed connect
                // does not throw a second time here. A failed logout is logged only, so the
                // socket is still closed and an error already in flight is kept.
                if (ftpClient.isConnected()) {
                    // Logout first; a failure is logged so disconnect still runs.
                    try {
                        ftpClient.logout();
                    } catch (IOException e) {
                        Log.w(TAG, "FTP logout failed: " + e.getMessage());
                    }
                    // Closes the socket after the QUIT attempt.
                    ftpClient.disconnect();
                }
            }
        }
    }

    /**
     * Queues a create-folder job through the same start pattern as createFileDirect, with
     * ACTION_CREATE_FOLDER.
     */
    public static void createFolder(Context context, FTPConnection connection, String remotePath, String folderName) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, FTPTransferService.class);
        intent.setAction(ACTION_CREATE_FOLDER);
        intent.putExtra(EXTRA_CONNECTION, connection);
        intent.putExtra(EXTRA_REMOTE_PATH, remotePath);
        intent.putExtra(EXTRA_FOLDER_NAME, folderName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(intent);
        } else {
            appContext.startService(intent);
        }
    }

    /**
     * Creates one remote directory with a single MKD or SFTPClient.createFolder call; no parent
     * levels are created. Failures throw with the server's reply where one exists.
     */
    private void createFolder(FTPConnection connection, String remotePath, String folderName) throws Exception {
        // Example: "/data" and "new" give "/data/new".
        String fullPath = remotePath.endsWith("/") ? remotePath + folderName : remotePath + "/" + folderName;

        mainHandler.post(() -> {
            updateNotification("Creating folder", folderName + "'...", 50, 100);
        });

        // The SFTP branch reuses the shared client and disconnects it in the finally.
        if (connection.getProtocol() == FTPConnection.Protocol.SFTP) {
            if (sftpClient == null) {
                sftpClient = new SFTPClient();
            }
            // Connects the shared client for this job.
            sftpClient.connect(connection);
            try {
                // A false result becomes an IOException naming the full path.
                if (!sftpClient.createFolder(fullPath)) {
                    throw new IOException("Failed to create SFTP folder: " + fullPath);
                }
            } finally {
                sftpClient.disconnect();
            }
        } else {
            // A new FTP or FTPS client without the charset setup of createFTPClient.
            org.apache.commons.net.ftp.FTPClient ftpClient = connection.getProtocol() == FTPConnection.Protocol.FTPS ?
                    new org.apache.commons.net.ftp.FTPSClient(connection.getImplicitSSL()) :
                    new org.apache.commons.net.ftp.FTPClient();

            // The finally logs out and disconnects whenever the socket is still open.
            try {
                ftpClient.connect(connection.getHost(), connection.getPort());
                if (!ftpClient.login(connection.getUser(), connection.getPass())) {
                    throw new IOException("FTP login failed: " + ftpClient.getReplyString());
                }

                if (connection.getProtocol() == FTPConnection.Protocol.FTPS) {
                    ((org.apache.commons.net.ftp.FTPSClient) ftpClient).execPBSZ(0);
                    ((org.apache.commons.net.ftp.FTPSClient) ftpClient).execPROT("P");
                }

                ftpClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);

                // Passive only with the preference on; EPSV is then turned off for IPv4.
                if (passiveMode) {
                    ftpClient.enterLocalPassiveMode();
                    try {
                        // Disable EPSV for IPv4
                        ftpClient.setUseEPSVwithIPv4(false);
                        Log.d(TAG, "EPSV disabled for create folder operation");
                    } catch (Exception e) {
                        Log.w(TAG, "Could not disable EPSV for create folder", e);
                    }
                }

                // makeDirectory returns false on any non-success reply, for example when the
                // folder already exists.
                boolean success = ftpClient.makeDirectory(fullPath);
                // The reply string explains why MKD was refused.
                if (!success) {
                    throw new IOException("Failed to create directory: " + ftpClient.getReplyString());
                }

            } finally {
                // Same close sequence as createFileDirect: logout errors are logged, then
                // disconnect.
                if (ftpClient.isConnected()) {
                    try {
                        ftpClient.logout();
                    } catch (IOException e) {
                        Log.w(TAG, "FTP logout failed: " + e.getMessage());
                    }
                    ftpClient.disconnect();
                }
            }
        }
    }

    /**
     * Queues the direct create-folder variant; onStartCommand rejects a blank folder name and
     * trims it.
     */
    public static void createFolderDirect(Context context, FTPConnection connection,
                                          String remotePath, String folderName) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, FTPTransferService.class);
        intent.setAction(ACTION_CREATE_FOLDER_DIRECT);
        intent.putExtra(EXTRA_CONNECTION, connection);
        intent.putExtra(EXTRA_REMOTE_PATH, remotePath);
        intent.putExtra(EXTRA_FOLDER_NAME, folderName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(intent);
        } else {
            appContext.startService(intent);
        }
    }

    /**
     * Creates one remote directory like createFolder, but the FTP branch builds its client with
     * createFTPClient so charset and UTF-8 autodetection apply.
     */
    private void createFolderDirect(FTPConnection connection, String remotePath, String folderName) throws Exception {
        String fullPath = remotePath.endsWith("/") ? remotePath + folderName : remotePath + "/" + folderName;

        mainHandler.post(() -> {
            updateNotification("Creating folder", folderName + "'...", 50, 100);
        });

        // SFTP branch matches createFolder: shared client, createFolder, disconnect in finally.
        if (connection.getProtocol() == FTPConnection.Protocol.SFTP) {
            if (sftpClient == null) {
                sftpClient = new SFTPClient();
            }
            sftpClient.connect(connection);
            try {
                if (!sftpClient.createFolder(fullPath)) {
                    throw new IOException("Failed to create SFTP folder: " + fullPath);
                }
            } finally {
                sftpClient.disconnect();
            }
        } else {
            // Unlike createFolder, this path uses createFTPClient, so the connection's charset and
            // FTPS settings (implicit or explicit TLS) apply.
            FTPClient ftpClient = createFTPClient(connection);

            // The finally closes the socket even if login or MKD fails.
            try {
                ftpClient.connect(connection.getHost(), connection.getPort());
                if (!ftpClient.login(connection.getUser(), connection.getPass())) {
                    throw new IOException("FTP login failed: " + ftpClient.getReplyString());
                }

                // PBSZ 0 and PROT P on FTPS; MKD itself goes over the control channel.
                if (connection.getProtocol() == FTPConnection.Protocol.FTPS) {
                    ((org.apache.commons.net.ftp.FTPSClient) ftpClient).execPBSZ(0);
                    ((org.apache.commons.net.ftp.FTPSClient) ftpClient).execPROT("P");
                }

                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

                // Passive with EPSV off only when the preference is on.
                if (passiveMode) {
                    ftpClient.enterLocalPassiveMode();
                    try {
                        // Disable EPSV for IPv4
                        ftpClient.setUseEPSVwithIPv4(false);
                        Log.d(TAG, "EPSV disabled for create folder operation");
                    } catch (Exception e) {
                        Log.w(TAG, "Could not disable EPSV for create folder", e);
                    }
                }

                // MKD with the full path; a refusal throws with the reply text.
                boolean success = ftpClient.makeDirectory(fullPath);
                if (!success) {
                    throw new IOException("Failed to create directory: " + ftpClient.getReplyString());
                }

            } finally {
                if (ftpClient.isConnected()) {
                    try {
                        ftpClient.logout();
                    } catch (IOException e) {
                        Log.w(TAG, "FTP logout failed: " + e.getMessage());
                    }
                    ftpClient.disconnect();
                }
            }
        }
    }

    /**
     * Builds the first foreground notification: an indeterminate bar, a Stop action and the queue
     * size in the title. The builder is also kept in notificationBuilder, which updateNotification
     * and enableNotificationMode re-post.
     */
    private Notification createInitialNotification() {
        // Add queue status to title if we have multiple transfers
        String title = getString(AppResources.string.ftp_transfer_notification_title);
        // Only more than one queued task adds the suffix: three queued gives "<title> • 3
        // transfers queued".
        String queueStatus = transferQueue.size() > 1 ?
                String.format(" \u2022 %d transfers queued", transferQueue.size()) : "";

        // The Stop action sends ACTION_STOP back to this service, which onStartCommand passes to
        // stopTransfer.
        Intent stopIntent = new Intent(this, FTPTransferService.class);
        stopIntent.setAction(ACTION_STOP);

        // Request code 0 with FLAG_UPDATE_CURRENT, so this and createProgressNotification share
        // one PendingIntent; FLAG_IMMUTABLE states the mutability that Android 12 and later
        // require.
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // FOREGROUND_SERVICE_IMMEDIATE asks the system to show the notification at once rather
        // than deferring it; low priority keeps it quiet before Android O.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title + queueStatus)
                .setContentText(getString(AppResources.string.preparing_transfers))
                .setSmallIcon(currentOperationIsUpload ?
                        android.R.drawable.stat_sys_upload : android.R.drawable.stat_sys_download)
                .setColor(0xFF2196F3)
                .setProgress(100, 0, true)
                .setOngoing(true)
                .addAction(AppResources.drawable.ic_close, getString(AppResources.string.stop), stopPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setStyle(new NotificationCompat.BigTextStyle())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);

        // Kept for updateNotification, which re-posts this builder when full progress
        // notifications are off.
        notificationBuilder = builder;
        // Each call creates a fresh builder, replacing the stored one.
        return builder.build();
    }

    /**
     * Returns createInitialNotification's result, or on any Throwable a minimal notification on
     * the fallback channel, so every startForeground call gets a notification.
     */
    private Notification createInitialNotificationSafely() {
        // Throwable is caught, so resource or channel errors do not escape either.
        try {
            // The normal path; its builder is stored for later updates.
            return createInitialNotification();
        } catch (Throwable t) {
            // Extra safety: never crash here
            Log.e(TAG, "createInitialNotification() failed, using fallback notification", t);

            // Ensure the channel exists
            ensureFallbackChannel();

            // Minimal fallback notification
            return new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("FTP Transfer")
                    .setContentText("Starting…")
                    .setSmallIcon(currentOperationIsUpload ?
                            android.R.drawable.stat_sys_upload : android.R.drawable.stat_sys_download)
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .build();
        }
    }

    /**
     * Builds a bare ongoing notification with fixed English text; VISIBILITY_SECRET hides it on
     * the lock screen.
     */
    private Notification createMinimalNotification() {
        // Uses the current CHANNEL_ID, whichever channel that is at the time.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("FTP Transfer Active")
                .setContentText("Transfer in progress...")
                .setSmallIcon(currentOperationIsUpload ? android.R.drawable.stat_sys_upload : android.R.drawable.stat_sys_download)
                .setColor(0xFF2196F3)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build();
    }

    /**
     * On Android O and later creates the notification channel matching the sound preference and
     * points CHANNEL_ID at it. Below O it does nothing and CHANNEL_ID stays the base id, which
     * builders there do not use.
     */
    private void createNotificationChannel() {
        // Channels exist from API 26 only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Logged so the chosen channel can be traced from logcat.
            Log.d(TAG, "=== CREATING NOTIFICATION CHANNEL ===");
            Log.d(TAG, "Sound preference: " + notificationSound);

            // Use different channel IDs for sound vs no-sound versions
            String channelId = BASE_CHANNEL_ID + (notificationSound ? "_sound" : "_silent");
            // Sound uses IMPORTANCE_DEFAULT, silence IMPORTANCE_LOW, which also shows without a
            // sound.
            int importance = notificationSound ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW;


            // Apps cannot change a channel's sound or importance after creating it, so each
            // preference gets its own channel id instead of editing one channel.
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    getString(AppResources.string.ftp_file_transfers),
                    importance
            );

            // User-visible description in the system's channel settings.
            channel.setDescription(getString(AppResources.string.ftp_transfer_channel_description));

            // Sound and vibration are set together from the single preference.
            if (notificationSound) {
                // The default notification sound is used, with no custom audio attributes.
                Uri notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // Null audio attributes leave the system defaults in place.
                channel.setSound(notificationSoundUri, null);
                channel.enableVibration(true);
                Log.d(TAG, "Sound ENABLED with vibration");
            } else {
                // A null sound makes the channel silent.
                channel.setSound(null, null);
                channel.enableVibration(false);
                Log.d(TAG, "Sound DISABLED");
            }

            // Light colour for devices with a notification LED.
            channel.setLightColor(0xFF2196F3);
            channel.setShowBadge(true);

            // Creating an existing id again keeps the user's sound and importance settings.
            notificationManager.createNotificationChannel(channel);

            // Update CHANNEL_ID
            CHANNEL_ID = channelId;

            // Logs the final id and importance.
            Log.d(TAG, "Channel created: " + CHANNEL_ID + " with importance: " + importance);
            Log.d(TAG, "=====================================");
        }
    }

    /**
     * Builds a notification with a progress bar for updateNotification and
     * updateNotificationAfterFailure. The bar is indeterminate only when current and total are
     * both 0: (45, 100) shows 45%, (0, 0) shows a moving bar.
     */
    private Notification createProgressNotification(String title, String message, int current, int total) {
        // Stop action sending ACTION_STOP to the service, like the initial notification.
        Intent stopIntent = new Intent(this, FTPTransferService.class);
        stopIntent.setAction(ACTION_STOP);
        // Same request code and flags as createInitialNotification, so both refer to one
        // PendingIntent.
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // High priority matters only before Android O; on later versions the channel's importance
        // decides.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(currentOperationIsUpload ?
                        android.R.drawable.stat_sys_upload : android.R.drawable.stat_sys_download)
                .setColor(0xFF2196F3)
                .setProgress(total, current, current == 0 && total == 0)
                .setOngoing(true)
                .addAction(AppResources.drawable.ic_close, getString(AppResources.string.stop), stopPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build();
    }

    /**
     * Makes sure every level of remotePath exists, making missing ones one at a time, through the
     * shared ftpClient or, when sftp is true, the shared sftpClient. Failures are logged, not
     * thrown; each new folder triggers a refresh broadcast for its parent.
     */
    private void createRemoteDirectories(String remotePath, boolean sftp) throws IOException {
        // Null, empty and root paths need no work.
        if (remotePath == null || remotePath.isEmpty() || remotePath.equals("/")) {
            return;
        }

        // Splitting "/a/b" gives "", "a", "b"; the empty pieces are skipped below.
        String[] parts = remotePath.split("/");
        // Rebuilt level by level, always with a leading slash, so "a/b" is handled as "/a/b".
        String currentPath = "";

        // Levels are visited from the top down, since a child cannot be made before its parent.
        for (String part : parts) {
            // Leading and doubled slashes produce empty pieces: "//x" yields "", "", "x".
            if (part.isEmpty()) continue;

            // Example for "/a/b": "/a" on the first pass, "/a/b" on the second.
            currentPath += "/" + part;

            // An IOException at one level is logged and the next level is still tried.
            try {
                // First, try to change to the directory
                // If it succeeds, the directory exists and we can skip
                // (over SFTP the service's SFTP client tests and makes each level)
                boolean created = false;
                // Over SFTP the level is tested with fileExists and made with createDirectory.
                if (sftp) {
                    // Short-circuit: created is true only when the level was missing and was made;
                    // an existing level sends no refresh.
                    created = !sftpClient.fileExists(currentPath) && sftpClient.createDirectory(currentPath);
                } else if (!ftpClient.changeWorkingDirectory(currentPath)) {
                    // Directory doesn't exist, create it
                    Log.d(TAG, "Creating remote directory: " + currentPath);

                    // Over FTP a failed change of directory is taken as "missing"; a successful
                    // one leaves the working directory at that level until the reset at the end.
                    created = ftpClient.makeDirectory(currentPath);
                    // A refused MKD is logged and the walk continues; the later STOR then reports
                    // the real error.
                    if (!created) {
                        Log.w(TAG, "Failed to create directory: " + currentPath);
                        // Don't throw exception - continue anyway
                    }
                }

                // A new folder changes its parent's listing ("/a" for "/a/b", "/" for "/a"), so a
                // pane showing the parent reloads it.
                if (created) {
                    // Local broadcast that tells a pane showing the parent folder to reload its
                    // listing.
                    Intent refresh = new Intent("com.pelromex.ftpclient.REFRESH_REMOTE_FILES");
                    // "/a/b" has its last slash at index 2, so the parent is "/a"; "/a" has it at
                    // 0, and max(1, 0) keeps "/".
                    refresh.putExtra("remote_directory", currentPath.substring(0, Math.max(1, currentPath.lastIndexOf('/'))));
                    // Sent through the shared local broadcast manager.
                    localBroadcastManager.sendBroadcast(refresh);
                }

            } catch (IOException e) {
                // Logged only; the loop moves on to the next level.
                Log.w(TAG, "Error checking/creating directory " + currentPath + ": " + e.getMessage());
            }
        }

        // SFTP never moved the FTP client's working directory, so there is nothing to reset.
        if (sftp) {
            return;
        }

        // Return to root
        try {
            // Leaves the shared FTP client at the root rather than at the deepest level that was
            // tested.
            ftpClient.changeWorkingDirectory("/");
        } catch (IOException e) {
            Log.w(TAG, "Failed to return to root directory", e);
        }
    }

    /**
     * Sends MKD for every level of remotePath, top down, ignoring results and errors. Example:
     * "/r/a" sends MKD "/r" then MKD "/r/a".
     */
    private void createRemoteDirectoryStructure(FTPClient ftpClient, String remotePath) {
        // The outer catch only logs, so this never throws to the caller.
        try {
            // Same split as createRemoteDirectories; empty pieces are skipped.
            String[] parts = remotePath.split("/");
            String currentPath = "";

            // Every level is sent even if it exists; makeDirectory then returns false, which is
            // ignored.
            for (String part : parts) {
                // Skips the empty piece before the leading slash and any doubled slashes.
                if (!part.isEmpty()) {
                    // Rebuilt with a leading slash each time.
                    currentPath += "/" + part;
                    try {
                        // Try to create each directory level
                        ftpClient.makeDirectory(currentPath);
                    } catch (Exception e) {
                        // Directory might already exist, ignore the error
                    }
                }
            }
        } catch (Exception e) {
            // Only unexpected errors from the split or loop reach this log.
            Log.w(TAG, "Error creating remote directory structure: " + e.getMessage());
        }
    }

    /**
     * Deletes a local folder tree depth first, removing files and then each emptied directory;
     * results of File.delete are not checked.
     */
    private void deleteDirectory(File dir) {
        // A missing folder means there is nothing to delete.
        if (dir.exists()) {
            // Null for an unreadable folder, in which case only the final delete of dir is tried.
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        // Subfolders are emptied before their own delete.
                        deleteDirectory(file);
                    } else {
                        // A file that cannot be deleted stays, and the delete of its parent folder
                        // then does nothing.
                        file.delete();
                    }
                }
            }
            // Succeeds only once the folder is empty.
            dir.delete();
        }
    }

    /**
     * Deletes a remote FTP folder depth first through the given client: files by full path,
     * subfolders by recursion, then RMD on the emptied folder. Returns false at the first entry
     * that cannot be removed, leaving earlier deletions in place; IOExceptions are logged and
     * rethrown. Example: "/d" with f and s/g sends DELE /d/f, DELE /d/s/g, RMD /d/s, RMD /d, in
     * listing order.
     */
    private boolean deleteDirectoryRecursively(FTPClient client, String remoteDir) throws IOException {
        // The catch exists only to log the failing folder before rethrowing.
        try {
            // Logged per level, so the recursion is visible in logcat.
            Log.d(TAG, "Starting recursive deletion of directory: " + remoteDir);

            // This lists the contents of the target directory, not the current working directory
            org.apache.commons.net.ftp.FTPFile[] files = client.listFiles(remoteDir);

            // An empty or missing listing goes straight to RMD.
            if (files != null && files.length > 0) {
                for (org.apache.commons.net.ftp.FTPFile file : files) {
                    String name = file.getName();

                    // Skip . and .. entries
                    if (name.equals(".") || name.equals("..")) {
                        // Deleting "." or ".." would target this folder or its parent.
                        continue;
                    }

                    // Build the full path for this file/directory
                    // Ensure proper path construction with forward slashes
                    String fullPath;
                    // One-slash join: "/d" and "f" give "/d/f".
                    if (remoteDir.endsWith("/")) {
                        fullPath = remoteDir + name;
                    } else {
                        fullPath = remoteDir + "/" + name;
                    }

                    // The listing's directory flag decides between recursion and DELE.
                    if (file.isDirectory()) {
                        // Recursively delete subdirectory
                        Log.d(TAG, "Recursively deleting subdirectory: " + fullPath);
                        // A failed subfolder ends the whole deletion, so its parent's RMD is never
                        // sent.
                        if (!deleteDirectoryRecursively(client, fullPath)) {
                            Log.e(TAG, "Failed to delete subdirectory: " + fullPath);
                            return false;
                        }
                    } else {
                        // Delete regular file using the full path
                        Log.d(TAG, "Deleting file in directory: " + fullPath);
                        // DELE with the full path, so the working directory does not matter.
                        if (!client.deleteFile(fullPath)) {
                            String reply = client.getReplyString();
                            Log.e(TAG, "Failed to delete file: " + fullPath + " - " + reply);
                            return false;
                        }
                    }
                }
            }

            // After all contents are deleted, remove the directory itself
            Log.d(TAG, "Deleting empty directory: " + remoteDir);
            // RMD succeeds only when the folder is empty, which the loop above ensures on success.
            boolean success = client.removeDirectory(remoteDir);
            if (!success) {
                Log.e(TAG, "Failed to delete empty directory: " + remoteDir + " - " + client.getReplyString());
            }
            // True only when this folder itself was removed.
            return success;
        } catch (IOException e) {
            Log.e(TAG, "Error during recursive directory deletion: " + remoteDir, e);
            // Rethrown unchanged so the caller sees the original IOException.
            throw e;
        }
    }

    /**
     * 删除FTP/SFTP服务器上的文件或文件夹
     */
    public static void deleteFile(Context context, FTPConnection connection, String remotePath, String fileName) {
        // Queues a delete job through the same start pattern as createFileDirect; onStartCommand
        // trims the name and rejects a blank one.
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, FTPTransferService.class);
        intent.setAction(ACTION_DELETE_FILE);
        intent.putExtra(EXTRA_CONNECTION, connection);
        intent.putExtra(EXTRA_REMOTE_PATH, remotePath);
        intent.putExtra(EXTRA_FILE_NAME, fileName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(intent);
        } else {
            appContext.startService(intent);
        }
    }

    /**
     * Deletes one remote file or folder named fileName inside remotePath. It first works out
     * whether the entry is a folder, by listing the parent and, on FTP, by trying to change into
     * it, then deletes a folder recursively or a file directly. FTP has a last fallback that tries
     * folder deletion when DELE fails with a reply that hints at a directory.
     */
    private void deleteFile(FTPConnection connection, String remotePath, String fileName) throws Exception {
        // Validate input parameters
        if (fileName == null || fileName.trim().isEmpty()) {
            // Checked here as well as in onStartCommand, so other callers of this method get the
            // same rule.
            throw new IllegalArgumentException("Filename cannot be null or empty");
        }

        // An empty remotePath is allowed and joins as "/name".
        if (remotePath == null) {
            throw new IllegalArgumentException("Remote path cannot be null");
        }

        // Trimming matches what onStartCommand stores: " a.txt " becomes "a.txt".
        String finalFileName = fileName.trim();
        // The same one-slash join as elsewhere: "/a" and "f" give "/a/f".
        String fullPath;
        // A trailing slash on remotePath is not doubled.
        if (remotePath.endsWith("/")) {
            fullPath = remotePath + finalFileName;
        } else {
            fullPath = remotePath + "/" + finalFileName;
        }

        // Logs the trimmed name and the exact path that will be removed.
        Log.d(TAG, "Attempting to delete file: " + finalFileName + " at path: " + fullPath);

        // Posted to the main thread for the notification.
        mainHandler.post(() -> {
            updateNotification("Deleting file", finalFileName + "'...", 50, 100);
        });

        // The SFTP branch uses the shared client and disconnects it in the finally below.
        if (connection.getProtocol() == FTPConnection.Protocol.SFTP) {
            // SFTP删除
            if (sftpClient == null) {
                // Created on first use.
                sftpClient = new SFTPClient();
            }

            // Connects the shared client for this job.
            sftpClient.connect(connection);

            // Stays false when the entry is not found in the listing, so a plain file delete is
            // tried.
            boolean isDirectory = false;

            // A failed listing is logged and the entry is treated as a file.
            try {
                // 根据文件名在父目录中查找文件，判断文件类型
                for (ChannelSftp.LsEntry entry : sftpClient.listFilesWithAttributes(remotePath)) {
                    // Matching is by exact name against the trimmed value.
                    if (entry.getFilename().equals(finalFileName)) {
                        // The first matching entry decides.
                        isDirectory = entry.getAttrs().isDir();
                        break;
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Could not determine SFTP file type, assuming it's a file: " + e.getMessage());
            }

            // The finally guarantees the disconnect whichever branch runs.
            try {
                // Folders go through deleteSftpDirectoryRecursively, which empties them first.
                if (isDirectory) {
                    Log.d(TAG, "Deleting SFTP directory: " + fullPath);
                    // A false result means some entry under the folder could not be removed.
                    boolean success = deleteSftpDirectoryRecursively(sftpClient, fullPath);
                    if (!success) {
                        throw new IOException("Failed to delete SFTP directory: " + fullPath);
                    }
                } else {
                    Log.d(TAG, "Deleting SFTP file: " + fullPath);
                    // A false result becomes an IOException naming the path.
                    boolean success = sftpClient.deleteFile(fullPath);
                    if (!success) {
                        throw new IOException("Failed to delete SFTP file: " + fullPath);
                    }
                }
            } finally {
                // Reached whether the deletion succeeded or threw.
                sftpClient.disconnect();
            }
        } else {
            // FTP/FTPS删除
            FTPClient clientToUse;
            // A new FTP or FTPS client, without createFTPClient's charset setup.
            if (connection.getProtocol() == FTPConnection.Protocol.FTPS) {
                clientToUse = new FTPSClient(connection.getImplicitSSL());
            } else {
                clientToUse = new FTPClient();
            }

            // The finally logs out and disconnects when the socket is still open.
            try {
                clientToUse.connect(connection.getHost(), connection.getPort());
                if (!clientToUse.login(connection.getUser(), connection.getPass())) {
                    throw new IOException("FTP login failed: " + clientToUse.getReplyString());
                }

                // PBSZ 0 and PROT P, so the LIST data connection is encrypted on FTPS.
                if (connection.getProtocol() == FTPConnection.Protocol.FTPS) {
                    ((FTPSClient) clientToUse).execPBSZ(0);
                    ((FTPSClient) clientToUse).execPROT("P");
                }

                clientToUse.setFileType(FTP.BINARY_FILE_TYPE);

                // Passive with EPSV off only when the preference is on; otherwise the default
                // active mode stays.
                if (passiveMode) {
                    clientToUse.enterLocalPassiveMode();
                    // 禁用EPSV
                    try {
                        clientToUse.setUseEPSVwithIPv4(false);
                        Log.d(TAG, "EPSV disabled for create folder operation");
                    } catch (Exception e) {
                        Log.w(TAG, "Could not disable EPSV for create folder", e);
                    }
                }

                // Decided by the listing first, then by the change-directory test.
                boolean isDirectory = false;

                // Any failure while deciding is logged and deletion goes on with the current
                // guess.
                try {
                    // 逐个检查目录中的文件来确定类型
                    Log.d(TAG, "Listing files in directory: " + remotePath + " to find: " + finalFileName);
                    // Lists the parent folder by path, so the working directory does not matter.
                    org.apache.commons.net.ftp.FTPFile[] files = clientToUse.listFiles(remotePath);
                    Log.d(TAG, "Found " + files.length + " files in directory");

                    // Each entry is logged with its directory flag, to trace how the server's
                    // listing was parsed.
                    for (org.apache.commons.net.ftp.FTPFile file : files) {
                        Log.d(TAG, "Checking file: '" + file.getName() + "' (isDir: " + file.isDirectory() + ")");
                        // Exact match against the trimmed name; the first match decides.
                        if (file.getName().equals(finalFileName)) {
                            isDirectory = file.isDirectory();
                            Log.d(TAG, "Found target item '" + finalFileName + "' - isDirectory: " + isDirectory);
                            break;
                        }
                    }

                    // The second test covers a listing that could not be parsed or did not contain
                    // the name.
                    if (!isDirectory) {
                        // 直接尝试cd到目录来判断
                        try {
                            // Remembered so the working directory can be put back after a
                            // successful test.
                            String currentDir = clientToUse.printWorkingDirectory();
                            Log.d(TAG, "Current directory before test: " + currentDir);
                            // Being able to enter fullPath proves it is a folder; a refusal is
                            // taken to mean a file.
                            if (clientToUse.changeWorkingDirectory(fullPath)) {
                                isDirectory = true;
                                Log.d(TAG, "Successfully changed to directory - confirmed it's a directory");
                                // 切换回原目录
                                clientToUse.changeWorkingDirectory(currentDir);
                            } else {
                                Log.d(TAG, "Cannot change to directory - confirmed it's a file");
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "Directory test failed: " + e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Could not determine file type, will try both deletion methods: " + e.getMessage());
                }

                // Folders are emptied and removed by deleteDirectoryRecursively.
                if (isDirectory) {
                    Log.d(TAG, "Deleting directory: " + fullPath);
                    // False means something under the folder could not be removed; the last reply
                    // is reported.
                    boolean success = deleteDirectoryRecursively(clientToUse, fullPath);
                    if (!success) {
                        throw new IOException("Failed to delete directory: " + clientToUse.getReplyString());
                    }
                } else {
                    Log.d(TAG, "Deleting file: " + fullPath);
                    // DELE with the full path.
                    boolean success = clientToUse.deleteFile(fullPath);
                    // The reply decides whether to try the folder route instead.
                    if (!success) {
                        String reply = clientToUse.getReplyString();
                        Log.w(TAG, "File deletion failed: " + reply);

                        // 如果删除文件失败，检查是否是因为它实际上是一个目录
                        if (reply != null && (reply.contains("Invalid argument") ||
                                reply.contains("550") ||
                                reply.contains("directory"))) {
                            // Reached for replies containing "Invalid argument", "550" or
                            // "directory". Since 550 is also a common reply for a missing file,
                            // that case tries folder deletion too and ends with the "both"
                            // message.
                            Log.d(TAG, "Attempting directory deletion as fallback for: " + fullPath);
                            // Folder deletion on the same path and client.
                            boolean dirSuccess = deleteDirectoryRecursively(clientToUse, fullPath);
                            if (!dirSuccess) {
                                throw new IOException("Failed to delete as both file and directory: " + clientToUse.getReplyString());
                            }
                        } else {
                            // Other replies are reported as a plain file failure.
                            throw new IOException("Failed to delete file: " + reply);
                        }
                    }
                }
            } finally {
                // Logout and disconnect run only while the control connection is still open. An
                // IOException from logout is logged only, so the socket is still closed and any
                // exception already in flight is kept.
                if (clientToUse.isConnected()) {
                    try {
                        clientToUse.logout();
                    } catch (IOException e) {
                        Log.w(TAG, "FTP logout failed: " + e.getMessage());
                    }
                    clientToUse.disconnect();
                }
            }
        }
    }

    /**
     * 直接删除文件或文件夹
     */
    public static void deleteFileDirect(Context context, FTPConnection connection, String remotePath, String fileName) {
        // Queues the direct delete variant; onStartCommand trims the name and rejects a blank one.
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, FTPTransferService.class);
        intent.setAction(ACTION_DELETE_FILE_DIRECT);
        intent.putExtra(EXTRA_CONNECTION, connection);
        intent.putExtra(EXTRA_REMOTE_PATH, remotePath);
        intent.putExtra(EXTRA_FILE_NAME, fileName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(intent);
        } else {
            appContext.startService(intent);
        }
    }

    /**
     * Deletes one remote entry like deleteFile, with differences. The SFTP branch lets a listing
     * error propagate instead of treating the entry as a file. The FTP branch uses
     * createFTPClient, changes into remotePath, finds the entry with a filtered listing and throws
     * "File not found" when it is absent; files are removed by bare name and folders by full path.
     */
    private void deleteFileDirect(FTPConnection connection, String remotePath, String fileName) throws Exception {
        // Posted to the main thread with localized text.
        mainHandler.post(() -> {
            updateNotification(getString(AppResources.string.deleting_file), getString(AppResources.string.deleting) + fileName + "'...", 50, 100);
        });

        // SFTP path: shared client, connected here and disconnected in the finally.
        if (connection.getProtocol() == FTPConnection.Protocol.SFTP) {
            if (sftpClient == null) {
                sftpClient = new SFTPClient();
            }

            // Connects the shared client for this job.
            sftpClient.connect(connection);

            // Stays false when the name is not in the listing.
            boolean isDirectory = false;

            // 使用正确的文件名和路径
            String fullPath;
            // One-slash join of the folder and the name.
            if (remotePath.endsWith("/")) {
                fullPath = remotePath + fileName;
            } else {
                fullPath = remotePath + "/" + fileName;
            }

            Log.d(TAG, "SFTP Direct delete: '" + fullPath + "'");

            // Both the listing and the delete are inside this try, so an error in either still
            // reaches the disconnect.
            try {
                // 根据文件名在父目录中查找文件，判断文件类型
                for (ChannelSftp.LsEntry entry : sftpClient.listFilesWithAttributes(remotePath)) {
                    // Exact match on the name as given; the first match decides.
                    if (entry.getFilename().equals(fileName)) {
                        isDirectory = entry.getAttrs().isDir();
                        break;
                    }
                }

                // One result for both cases, checked below.
                boolean success;
                // Folders go through deleteSftpDirectoryRecursively.
                if (isDirectory) {
                    success = deleteSftpDirectoryRecursively(sftpClient, fullPath);
                } else {
                    success = sftpClient.deleteFile(fullPath);
                }

                // A false result from either route throws with the name.
                if (!success) {
                    throw new IOException("Failed to delete SFTP file/directory: " + fileName);
                }
            } finally {
                sftpClient.disconnect();
            }
        } else {
            // createFTPClient applies the connection's charset and UTF-8 autodetection.
            FTPClient ftpClient = createFTPClient(connection);

            // The finally logs out and disconnects when still connected.
            try {
                // No connect retry here, unlike connectToServer.
                ftpClient.connect(connection.getHost(), connection.getPort());

                // A rejected login throws with the server's reply.
                if (!ftpClient.login(connection.getUser(), connection.getPass())) {
                    throw new IOException("FTP login failed: " + ftpClient.getReplyString());
                }

                // Passive only when the preference is on; EPSV is left at its default here.
                if (passiveMode) {
                    ftpClient.enterLocalPassiveMode();
                }

                // PBSZ 0 then PROT P: the listing below goes over TLS too.
                if (connection.getProtocol() == FTPConnection.Protocol.FTPS) {
                    ((FTPSClient) ftpClient).execPBSZ(0);
                    ((FTPSClient) ftpClient).execPROT("P");
                }

                // 切换到文件所在的目录
                if (!ftpClient.changeWorkingDirectory(remotePath)) {
                    // The later listing and file deletion use names relative to this folder, so
                    // failing to enter it aborts the job.
                    throw new IOException("Failed to change to directory: " + remotePath + " - " + ftpClient.getReplyString());
                }

                // Logged to tie the name to the folder it is looked up in.
                Log.d(TAG, "FTP Direct delete: '" + fileName + "' in directory: " + remotePath);

                // 列出当前目录来确认文件存在
                org.apache.commons.net.ftp.FTPFile[] files = ftpClient.listFiles(".", file ->
                        file.getName().equals(fileName));

                // An empty result means no entry with that exact name exists here.
                if (files.length > 0) {
                    boolean success;
                    // The filter returned only matching entries, so the first is the target.
                    if (files[0].isDirectory()) {
                        Log.d(TAG, "Deleting directory: " + fileName);
                        // 使用当前目录的完整路径来删除子目录
                        String fullPath;
                        if (remotePath.endsWith("/")) {
                            fullPath = remotePath + fileName;
                        } else {
                            fullPath = remotePath + "/" + fileName;
                        }
                        // Folders are deleted by full path through deleteDirectoryRecursively.
                        success = deleteDirectoryRecursively(ftpClient, fullPath);
                    } else {
                        Log.d(TAG, "Deleting file: " + fileName);
                        // 在当前目录中直接删除文件
                        success = ftpClient.deleteFile(fileName);
                    }

                    // The last reply explains which step failed.
                    if (!success) {
                        throw new IOException("Failed to delete FTP file/directory: " + ftpClient.getReplyString());
                    }
                } else {
                    // Not found is reported as an error rather than ignored.
                    throw new IOException("File not found: " + fileName);
                }
            } finally {
                if (ftpClient.isConnected()) {
                    try {
                        ftpClient.logout();
                    } catch (IOException e) {
                        Log.w(TAG, "FTP logout failed: " + e.getMessage());
                    }
                    ftpClient.disconnect();
                }
            }
        }
    }

    /**
     * SFTP counterpart of deleteDirectoryRecursively: lists the folder, deletes files, recurses
     * into subfolders, then removes the emptied folder. Stops with false at the first entry that
     * cannot be removed; exceptions are logged and rethrown.
     */
    private boolean deleteSftpDirectoryRecursively(SFTPClient sftpClient, String remotePath) throws Exception {
        try {
            Log.d(TAG, "Starting recursive SFTP deletion of directory: " + remotePath);

            // Listing of the target folder with attributes, so the directory flag comes with each
            // entry.
            Vector<ChannelSftp.LsEntry> entries = sftpClient.listFilesWithAttributes(remotePath);

            // An empty or null listing goes straight to removing the folder.
            if (entries != null && entries.size() > 0) {
                for (ChannelSftp.LsEntry entry : entries) {
                    String filename = entry.getFilename();

                    // 跳过 . 和 .. 条目
                    if (filename.equals(".") || filename.equals("..")) {
                        continue;
                    }

                    // 构建完整路径
                    String fullPath;
                    if (remotePath.endsWith("/")) {
                        fullPath = remotePath + filename;
                    } else {
                        fullPath = remotePath + "/" + filename;
                    }

                    // The attribute flag decides between recursion and a file delete.
                    if (entry.getAttrs().isDir()) {
                        // 递归删除子目录
                        Log.d(TAG, "Recursively deleting SFTP subdirectory: " + fullPath);
                        // A failed subfolder stops the whole deletion, so its parent is left in
                        // place.
                        if (!deleteSftpDirectoryRecursively(sftpClient, fullPath)) {
                            Log.e(TAG, "Failed to delete SFTP subdirectory: " + fullPath);
                            return false;
                        }
                    } else {
                        // 删除文件
                        Log.d(TAG, "Deleting SFTP file in directory: " + fullPath);
                        // A file that cannot be deleted stops the deletion with false.
                        if (!sftpClient.deleteFile(fullPath)) {
                            Log.e(TAG, "Failed to delete SFTP file: " + fullPath);
                            return false;
                        }
                    }
                }
            }

            // 删除空目录
            Log.d(TAG, "Deleting empty SFTP directory: " + remotePath);
            // Succeeds only when the folder is empty.
            boolean success = sftpClient.deleteDirectory(remotePath);
            if (!success) {
                Log.e(TAG, "Failed to delete empty SFTP directory: " + remotePath);
            }
            return success;

        } catch (Exception e) {
            Log.e(TAG, "Error during recursive SFTP directory deletion: " + remotePath, e);
            throw e;
        }
    }

    /**
     * Closes whichever shared clients are connected, SFTP first, then FTP with QUIT before
     * closing. Runs on the executor from onDestroy, or on its own thread when the executor is
     * already shut down.
     */
    private void disconnectFromServer() {
        // The connected check keeps an unconnected client from being touched.
        if (sftpClient != null && sftpClient.isConnected()) {
            sftpClient.disconnect();
            Log.d(TAG, "SFTP client disconnected");
        }
        
        // The FTP client is logged out before its socket is closed.
        if (ftpClient != null && ftpClient.isConnected()) {
            try {
                // QUIT ends the session on the server side.
                ftpClient.logout();
                ftpClient.disconnect();
                Log.d(TAG, "Disconnected from FTP server");
            } catch (IOException e) {
                Log.e(TAG, "Error disconnecting from FTP server", e);
            }
        }
    }

    /**
     * Starts a single-file download: returns at once if stopTransfer has cancelled transfers,
     * connects or reuses the shared client, hands off to the SFTP or FTP routine, then clears
     * pendingTransfer.
     */
    private void downloadFile(FTPConnection connection, String localDir, String remoteDir, String fileName) throws IOException {
        // The cancel flag is read under the same lock stopTransfer uses to set it.
        synchronized (transferStateLock) {
            // After a Stop, queued downloads that still reach this point return without touching
            // the network.
            if (isGlobalTransferCancelled) {
                return;
            }
        }

        Log.d(TAG, "Starting download: " + fileName + " from " + remoteDir + " to " + localDir);

        // Reuses the shared client when it is already connected; otherwise connects and configures
        // it.
        connectToServer(connection);

        // The protocol string chooses the transfer routine.
        if (connection.getStringProtocol().equals("SFTP")) {
            downloadFileViaSFTP(connection, localDir, remoteDir, fileName);
        } else {
            downloadFileViaFTP(connection, localDir, remoteDir, fileName);
        }

        // pendingTransfer is reset under the state lock once the routine has returned.
        synchronized (transferStateLock) {
            pendingTransfer = null;
        }
    }

    /**
     * Downloads one file by bare name from the shared FTP client's current folder into localDir,
     * with no resume. Used by downloadFolderRecursively, which has already changed into the
     * folder. A connection error may schedule an auto-retry instead of throwing.
     */
    private void downloadFileFromCurrentDirectory(FTPConnection connection, String localDir, String fileName, long fileSize) throws IOException {
        // Rejects empty names, "." and "..", and any name with a path separator:
        // File("a/b").getName() is "b", which differs from "a/b".
        if (fileName == null || fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")
                || !new File(fileName).getName().equals(fileName)) {
            // The pending transfer is cleared before throwing so no retry is tied to an invalid
            // name.
            synchronized (transferStateLock) {
                pendingTransfer = null;
            }
            throw new IOException("Invalid file name for download: " + fileName);
        }
        // The target lies directly inside localDir, thanks to the checks above.
        File localFile = new File(localDir, fileName);
        // Opened without append, so an existing local file is truncated and written from the
        // start.
        try (FileOutputStream outputStream = new FileOutputStream(localFile);
             ProgressOutputStream progressOutputStream = new ProgressOutputStream(outputStream, fileSize, fileName, false)) {

            // RETR by bare name, resolved against the current remote folder.
            boolean success = ftpClient.retrieveFile(fileName, progressOutputStream);
            // retrieveFile returns false on a negative reply; that case throws below with the
            // reply text.
            if (success) {
                // A zero-byte local file counts as failure only when the listing gave the remote
                // file a size, so an empty remote file downloads as an empty file.
                Log.d(TAG, "Successfully downloaded: " + fileName + " to " + localFile.getAbsolutePath());

                // 检查文件是否存在且非空
                if (!localFile.exists() || (localFile.length() <= 0 && fileSize > 0)) {
                    // Thrown inside the try, so the catch below sees it; its message matches no
                    // connection error, so it is rethrown.
                    Log.w(TAG, "File verification failed - File may not exist or be empty");
                    throw new IOException("Downloaded file verification failed for: " + fileName);
                }

                Log.d(TAG, "File verification successful - Size: " + localFile.length() + " bytes");

                // Final copy for use inside the posted lambda.
                final String filePath = localFile.getAbsolutePath();
                // The notification update runs on the main thread.
                mainHandler.post(() -> {
                    updateNotification(
                            getString(AppResources.string.download_complete) + ": " + fileName,
                            getString(AppResources.string.saved_to) + filePath,
                            100,
                            100
                    );
                });
            } else {
                throw new IOException("Failed to download file: " + fileName + " - " + ftpClient.getReplyString());
            }
        } catch (IOException e) {
            Log.e(TAG, "FTP download error: " + e.getMessage(), e);

            // 检查是否是连接错误，如果是则启动自动重试
            if (isAutoResumeEnabled && isConnectionError(e) && shouldRetryTransfer()) {
                // Auto-retry applies when it is enabled, the message looks like a connection error
                // and shouldRetryTransfer allows another attempt.
                Log.d(TAG, "Connection error detected, scheduling auto-retry for: " + fileName);
                // The exception is swallowed, so the folder loop counts this file as done and
                // moves on.
                scheduleAutoRetry();
            } else {
                // 不是连接错误或不应该重试，清除传输状态并抛出异常
                synchronized (transferStateLock) {
                    pendingTransfer = null;
                }
                // Other errors reach the folder loop, which logs them and continues with the next
                // file.
                throw e;
            }
        }
    }

    
    // Whether the given entry name resolves to a location inside the given local folder
    private static boolean isWithinFolder(File folder, String name) throws IOException {
        // Canonical paths resolve "..", "." and symbolic links before the comparison.
        String base = folder.getCanonicalFile().getPath();
        // Adding the separator keeps "/sd/dl2" from passing as inside "/sd/dl".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        // Example with folder "/sd/dl": "a.txt" gives "/sd/dl/a.txt" (inside), "../x" gives
        // "/sd/x" (outside).
        String target = new File(folder, name).getCanonicalFile().getPath();
        // The length test rejects the folder itself: "." resolves to "/sd/dl", which is not longer
        // than "/sd/dl/".
        return target.startsWith(prefix) && target.length() > prefix.length();
    }

    
    // Download file using FTP with resume support
    private void downloadFileViaFTP(FTPConnection connection, String localPath, String remotePath, String fileName) throws IOException {
        // Downloads one file over the shared FTP client with resume support. It changes into
        // remotePath, learns the remote size by LIST and then SIZE, and compares it with any local
        // file to resume, skip or overwrite. It records pendingTransfer, streams through a
        // ProgressOutputStream, optionally after REST, and checks the result. On a connection
        // error it may schedule an auto-retry and return normally, keeping the partial file.
        Log.d(TAG, "FTP download check - ftpClient: " + (ftpClient != null ? "exists" : "null") + ", connected: " + (ftpClient != null ? ftpClient.isConnected() : "N/A"));
        // connectToServer should have connected the shared client; this guards against calls
        // without it.
        if (ftpClient == null || !ftpClient.isConnected()) {
            Log.e(TAG, "FTP client connection failed - ftpClient is " + (ftpClient == null ? "null" : "not connected"));
            throw new IOException("FTP client not connected");
        }
        
        // Change to the remote directory that holds the file
        if (!remotePath.isEmpty()) {
            // After this, listFiles, SIZE and retrieveFile all use the bare fileName relative to
            // this directory. "/" is changed to as well, since a folder download before this task
            // may have left the shared client in another directory. An empty path leaves it.
            if (!ftpClient.changeWorkingDirectory(remotePath)) {
                // The whole routine works with the bare name relative to this folder, so it cannot
                // continue elsewhere.
                throw new IOException("Failed to change to directory: " + remotePath);
            }
        }
        
        // The local target keeps the remote name.
        File targetFile = new File(localPath, fileName);
        // Rejects names that would resolve outside localPath, such as "../x".
        if (!isWithinFolder(new File(localPath), fileName)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        
        // Get file size first for resume functionality
        long fileSize = 0;
        // Size lookup errors are logged; the size then stays 0 and the SIZE fallback is tried.
        try {
            // Use listFiles to get file information which includes file size
            org.apache.commons.net.ftp.FTPFile[] files = ftpClient.listFiles(fileName);
            // The first listed entry's size is used.
            if (files.length > 0) {
                // Remote size in bytes; 0 means unknown to the code below.
                fileSize = files[0].getSize();
                Log.d(TAG, "Retrieved file size for " + fileName + ": " + fileSize + " bytes");
            } else {
                Log.w(TAG, "No files found when listing: " + fileName);
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not get file size for: " + fileName + " - " + e.getMessage());
        }
        
        // Fallback: Try using SIZE command if listFiles didn't work
        if (fileSize <= 0) {
            // SIZE is a separate command that some servers answer when their LIST output is not
            // parsed.
            try {
                // The SIZE command might not be supported by all servers
                String sizeStr = ftpClient.getSize(fileName);
                // Null or empty means the server did not answer SIZE positively.
                if (sizeStr != null && !sizeStr.isEmpty()) {
                    // A non-numeric reply throws NumberFormatException, caught and logged below.
                    fileSize = Long.parseLong(sizeStr);
                    Log.d(TAG, "Retrieved file size using SIZE command for " + fileName + ": " + fileSize + " bytes");
                }
            } catch (Exception sizeExc) {
                Log.w(TAG, "SIZE command failed for: " + fileName + " - " + sizeExc.getMessage());
            }
        }
        // Final copy for the lambdas below; 0 when both lookups failed.
        final long expectedSize = fileSize;
        
        // Check if we can resume
        boolean canResume = false;
        // Offset in bytes for REST and for the append-mode local stream.
        long resumeOffset = 0;
        
        // Worked cases with a remote size of 1000: local 400 resumes from 400; local 1000 with
        // overwrite off is skipped; local 1200 with overwrite on is deleted and downloaded again;
        // local 0 gets a full download. With the size unknown (0), any existing file is skipped or
        // replaced by the overwrite setting.
        if (targetFile.exists()) {
            // Local length in bytes, compared with the remote size.
            long localSize = targetFile.length();
            
            // Only resume if local file is smaller than expected (not equal or larger)
            // If local file is >= server file, we might have already completed it
            if (localSize > 0 && localSize < fileSize) {
                // Resuming appends to the local file and asks the server to start at the same
                // offset.
                canResume = true;
                resumeOffset = localSize;
                Log.d(TAG, "Resuming download from offset: " + resumeOffset + " bytes for: " + fileName);
                
                // The divisor is positive here because 0 < localSize < fileSize; 400 of 1000 shows
                // 40%.
                mainHandler.post(() -> {
                    updateNotification(
                        String.format(getString(AppResources.string.resuming_download_notification), fileName), 
                        String.format(getString(AppResources.string.continuing_from_offset), formatFileSize(localSize)),
                        (int)(localSize * 100 / expectedSize),
                        100);
                });
            } else {
                // If overwrite is disabled, don't download if file already exists
                if (localSize >= fileSize && !overwriteExisting) {
                    // The method returns without error, so the caller treats the file as handled.
                    Log.d(TAG, "File already complete and overwrite is disabled: " + fileName);
                    mainHandler.post(() -> {
                        
                        updateNotification(getString(AppResources.string.file_exists), 
                            fileName + getString(AppResources.string.already_exists_skipping_download), 
                            100, 100);
                    });
                    // pendingTransfer is not set on this path.
                    return;
                }
                // With overwrite on, a complete or larger local copy is removed and fetched again.
                if (localSize >= fileSize) {
                    // Local file is same size or larger - overwrite it
                    Log.d(TAG, "File already complete, overwriting: " + fileName);
                    // Deleting first means the full download below starts from an empty file.
                    targetFile.delete();
                }
            }
        }
        
        // Store pending transfer for auto-resume
        synchronized (transferStateLock) {
            // Recorded before the transfer so scheduleAutoRetry can re-queue the same download; a
            // retry then resumes from whatever local bytes exist.
            pendingTransfer = new TransferInfo(ACTION_DOWNLOAD, connection, localPath, remotePath, fileName);
        }
        
        // Append mode only when resuming; ProgressOutputStream starts its byte count at
        // resumeOffset so the percentage covers the whole file.
        try (FileOutputStream fos = new FileOutputStream(targetFile, canResume);
             ProgressOutputStream out = new ProgressOutputStream(fos, fileSize, fileName, false, resumeOffset)) {
            
            // Resume path: REST then RETR.
            if (canResume && resumeOffset > 0) {
                // Set REST command for resume
                ftpClient.setRestartOffset(resumeOffset);
                // commons-net sends REST before the next RETR and resets the offset to 0 after
                // that transfer.
                Log.d(TAG, "FTP REST command set to: " + resumeOffset);
                
                // Final copy for the lambda below.
                final long startOffset = resumeOffset;
                // Shows the starting percentage, for example 40% for 400 of 1000 bytes.
                mainHandler.post(() -> {
                    updateNotification(
                        String.format(getString(AppResources.string.resuming_download_notification), fileName), 
                        String.format(getString(AppResources.string.continuing_from_offset), formatFileSize(startOffset)),
                        (int)(startOffset * 100 / expectedSize), // Show initial progress
                        100);
                });
                
                Log.d(TAG, "Starting resumed download for: " + fileName + " from offset: " + resumeOffset);
                // RETR by bare name; the server sends bytes from the REST offset onwards.
                boolean success = ftpClient.retrieveFile(fileName, out);
                
                // A false result carries the reply code and text into the exception.
                if (!success) {
                    String reply = ftpClient.getReplyString();
                    throw new IOException("FTP resume download failed for: " + fileName + " (Reply code: " + ftpClient.getReplyCode() + ", Reply: " + reply + ")");
                }
            } else {
                // Start new download
                mainHandler.post(() -> {
                    updateNotification(getString(AppResources.string.downloading) + ": " + fileName,
                        getString(AppResources.string.starting_download, fileName), 0, 100);
                });
                
                Log.d(TAG, "Starting full download for: " + fileName);
                // Full transfer into the truncated or new local file.
                boolean success = ftpClient.retrieveFile(fileName, out);
                
                if (!success) {
                    String reply = ftpClient.getReplyString();
                    throw new IOException("FTP download failed for: " + fileName + " (Reply code: " + ftpClient.getReplyCode() + ", Reply: " + reply + ")");
                }
            }
            
            // Success - clear pending transfer
            Log.d(TAG, "Successfully downloaded: " + fileName + " to " + targetFile.getAbsolutePath());
            // Cleared right after a successful transfer, before the verification check.
            synchronized (transferStateLock) {
                pendingTransfer = null;
            }
            
            // Verify file was downloaded correctly
            if (targetFile.exists() && (targetFile.length() > 0 || expectedSize == 0)) {
                // Only a non-empty file is required here, or any file when the remote size is 0.
                // Its length is not compared with expectedSize.
                Log.d(TAG, "File verification successful - Size: " + targetFile.length() + " bytes");
            } else {
                // Thrown into the catch below; the message is not a connection error, so the file
                // is handled as a permanent failure.
                throw new IOException("Downloaded file verification failed for: " + fileName);
            }
            
            // The absolute path appears in the completion notification.
            String savedLocation = targetFile.getAbsolutePath();

            // Success notification and final progress update run on the main thread.
            mainHandler.post(() -> {
                showSuccessNotification(getString(AppResources.string.download_complete) + ": " + fileName);
                updateNotification(getString(AppResources.string.download_complete),
                    getString(AppResources.string.saved_to) + savedLocation,
                    100, 100);
            });
            // Carries remotePath so a pane showing that folder can reload.
            sendCompletionBroadcast("Downloaded: " + fileName, remotePath);
            
        } catch (IOException e) {
            Log.e(TAG, "FTP download error: " + e.getMessage(), e);
            
            // Check if this is a connection error that can be auto-resumed
            if (isAutoResumeEnabled && isConnectionError(e) && shouldRetryTransfer()) {
                // Connection errors with retries left keep the partial file and pendingTransfer
                // for the retry.
                Log.d(TAG, "Connection error detected, scheduling auto-retry for: " + fileName);
                
                // Don't clean up partial file or pending transfer for retry
                
                // Schedule retry
                scheduleAutoRetry();
                // Returning normally makes startDownload report this attempt as completed.
                return; // Don't throw exception, let retry handle it
            }
            
            // Clean up on permanent failure
            if (!canResume && targetFile.exists()) {
                // Only a fresh download's partial file is removed; a resumed file keeps its
                // earlier bytes plus anything appended.
                targetFile.delete();
                Log.d(TAG, "Cleaned up partial file due to permanent error: " + fileName);
            }
            
            // Rethrown unchanged to startDownload, which reports the error.
            throw e;
        }
    }

    // Download file using SFTP with resume and overwrite support
    private void downloadFileViaSFTP(FTPConnection connection, String localPath, String remotePath, String fileName) throws IOException {
        // Downloads one file over the shared SFTP client with the same resume, skip and overwrite
        // rules as the FTP routine, using the size from SFTPClient.getFileSize. Progress comes
        // from an SFTPProgressCallback throttled to one update per second. Any error deletes the
        // local file and is rethrown as an IOException; this path schedules no auto-retry.
        if (sftpClient == null || !sftpClient.isConnected()) {
            throw new IOException("SFTP client not connected");
        }
        
        // One-slash join of the remote folder and the name.
        String fullRemotePath = remotePath.endsWith("/") ? remotePath + fileName : remotePath + "/" + fileName;
        // The local target keeps the remote name.
        File targetFile = new File(localPath, fileName);
        // Rejects names that would resolve outside localPath.
        if (!isWithinFolder(new File(localPath), fileName)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        
        // Get file size first for resume functionality
        long fileSize = 0;
        // A failed size lookup leaves 0, which disables resume and makes any existing file count
        // as complete.
        try {
            // Remote size in bytes.
            fileSize = sftpClient.getFileSize(fullRemotePath);
        } catch (Exception e) {
            Log.w(TAG, "Could not get SFTP file size for: " + fileName);
        }
        // Final copy for the callback and lambdas.
        final long expectedSize = fileSize;
        
        // Check if we can resume or need to handle overwrite
        boolean canResume = false;
        long resumeOffset = 0;
        
        // Same decision table as the FTP routine: resume when 0 < local < remote, otherwise skip
        // or replace by the overwrite setting.
        if (targetFile.exists()) {
            long localSize = targetFile.length();
            
            // Example: local 400 of remote 1000 resumes at offset 400.
            if (localSize > 0 && localSize < fileSize) {
                // Local file is smaller - we can resume
                canResume = true;
                resumeOffset = localSize;
                Log.d(TAG, "Resuming SFTP download from offset: " + resumeOffset + " bytes for: " + fileName);
                
                // 400 of 1000 shows 40%; the divisor is positive on this branch.
                mainHandler.post(() -> {
                    updateNotification(
                        String.format(getString(AppResources.string.resuming_download_notification), fileName), 
                        String.format(getString(AppResources.string.continuing_from_offset), formatFileSize(localSize)),
                        (int)(localSize * 100 / expectedSize),
                        100);
                });
            } else {
                // If overwrite is disabled, don't download if file already exists
                if (localSize >= fileSize && !overwriteExisting) {
                    // Returns without error, so the file counts as handled.
                    Log.d(TAG, "File already complete and overwrite is disabled: " + fileName);
                    mainHandler.post(() -> {
                        updateNotification("File Exists", fileName + " already exists, skipping download", 100, 100);
                    });
                    return;
                }
                // With overwrite on, a complete or larger local copy is replaced.
                if (localSize >= fileSize) {
                    // Local file is same size or larger - overwrite it
                    Log.d(TAG, "File already complete, overwriting: " + fileName);
                    targetFile.delete();
                }
            }
        }
        
        // Store pending transfer for auto-resume
        synchronized (transferStateLock) {
            // Recorded for consistency with the FTP path; this routine clears it on success.
            pendingTransfer = new TransferInfo(ACTION_DOWNLOAD, connection, localPath, remotePath, fileName);
        }
        
        // Custom progress callback for download
        final long finalResumeOffset = resumeOffset;
        
        // Converts session byte counts into whole-file progress, speed and notifications, at most
        // once per second.
        SFTPProgressCallback progress = new SFTPProgressCallback() {
            // Starts at the resume offset so progress covers the whole file.
            private long totalTransferred = finalResumeOffset;
            // 0 forces an update on the first callback that passes the time test.
            private long lastUpdateTime = 0;
            // Set on the first callback, so the speed excludes connection setup.
            private long speedCalculationStartTime = 0;
            // Bytes already present when timing began, excluded from the speed.
            private long speedCalculationStartBytes = 0;
            
            @Override
            public void onProgress(long transferred) {
                // Runs once, on the first callback.
                if (speedCalculationStartTime == 0) {
                    // Time of the first callback.
                    speedCalculationStartTime = System.currentTimeMillis();
                    // Equals the resume offset at this point, since totalTransferred has not been
                    // updated yet.
                    speedCalculationStartBytes = totalTransferred;
                }
                
                // Example: offset 4 MiB and 1 MiB transferred give 5 MiB of the whole file.
                totalTransferred = finalResumeOffset + transferred;
                
                // Log progress every 1MB
                if (transferred % (1024 * 1024) == 0) {
                    // Logged only when the session count lands exactly on a MiB boundary; the
                    // percentage is 0 with an unknown size.
                    int percentage = expectedSize > 0 ? (int) ((totalTransferred * 100) / expectedSize) : 0;
                    Log.d(TAG, "Download progress: " + percentage + "% (" + 
                          totalTransferred + "/" + expectedSize + " bytes)");
                }
                
                // Throttles updates to one per second or so.
                if (System.currentTimeMillis() - lastUpdateTime > 1000) {
                    // Example: 5 MiB of 10 MiB gives 50.
                    int percentage = expectedSize > 0 ? (int) ((totalTransferred * 100) / expectedSize) : 0;
                    
                    // Calculate real-time speed
                    double speedMBps = calculateTransferSpeed(totalTransferred, speedCalculationStartTime, speedCalculationStartBytes);
                    // Empty text while the speed is 0, so the notification omits it.
                    String speedText = formatTransferSpeed(speedMBps);
                    // Final copy of the running total for the lambda.
                    long transferredNow = totalTransferred;
                    
                    // Notification update on the main thread, showing bytes, percent and speed.
                    mainHandler.post(() -> updateNotification("Downloading " + fileName, 
                        "Downloaded: " + formatFileSize(transferredNow) + "/" + formatFileSize(expectedSize) + 
                        " • " + percentage + "%" + (speedText.isEmpty() ? "" : " • " + speedText), 
                        percentage, 100));
                    
                    // Sent from the transfer thread, as on the FTP path, so the broadcast carries
                    // the batch counts of this file rather than those at a later moment.
                    sendDetailedProgressBroadcast(fileName,
                        "Downloading: " + fileName,
                        percentage, 100, totalTransferred, expectedSize, (long) (speedMBps * 1024 * 1024), speedCalculationStartTime);
                    // Timestamp of this update, the base for the next throttle check.
                    lastUpdateTime = System.currentTimeMillis();
                }
            }
        };
        
        // Any exception here, including the verification failure, ends in the catch that deletes
        // the file.
        try {
            // Resume path appends from resumeOffset.
            if (canResume && resumeOffset > 0) {
                // Resume download
                Log.d(TAG, "Starting SFTP resume download from offset: " + resumeOffset);
                // Progress callbacks arrive during this call on the transfer thread.
                boolean success = sftpClient.downloadFileResume(fullRemotePath, targetFile.getAbsolutePath(), resumeOffset, progress);
                
                if (!success) {
                    throw new IOException("SFTP download failed for: " + fileName);
                }
            } else {
                // Full download
                mainHandler.post(() -> {
                    updateNotification("Downloading " + fileName, "Starting SFTP download...", 0, 100);
                });
                
                Log.d(TAG, "Starting SFTP full download");
                // Full download writes the target from the start.
                boolean success = sftpClient.downloadFile(fullRemotePath, targetFile.getAbsolutePath(), progress);
                
                if (!success) {
                    throw new IOException("SFTP download failed for: " + fileName);
                }
            }
            
            // Success - clear pending transfer
            synchronized (transferStateLock) {
                // Cleared on success before verification.
                pendingTransfer = null;
            }
            
            // Verify file was downloaded correctly
            if (targetFile.exists() && (targetFile.length() > 0 || expectedSize == 0)) {
                // Passes when the file exists and is non-empty, or when the remote size was 0.
                Log.d(TAG, "SFTP download successful: " + fileName + " to " + targetFile.getAbsolutePath());
                
                String savedLocation = targetFile.getAbsolutePath();
                mainHandler.post(() -> {
                    showSuccessNotification("Downloaded: " + fileName);
                    updateNotification("Download Complete", 
                        "Saved to: " + savedLocation,
                        100, 100);
                });
                // Carries remotePath so the remote pane can reload.
                sendCompletionBroadcast("Downloaded: " + fileName, remotePath);
            } else {
                throw new IOException("SFTP download verification failed for: " + fileName);
            }
            
        } catch (Exception e) {
            // Clean up on error
            if (targetFile.exists()) {
                // Any failure, including a failed resume, deletes the local file, so a later
                // attempt starts from zero.
                targetFile.delete();
            }
            // Every error comes out as an IOException with the original as its cause.
            throw new IOException("SFTP download failed: " + e.getMessage(), e);
        }
    }

    // Download a folder and its subfolders over FTP, or hand it off to SFTP
    private void downloadFolderRecursively(FTPConnection connection, String localPath, String remotePath, String folderName) throws IOException {
        // Downloads a remote folder into localPath: creates the local folder, connects, hands SFTP
        // to downloadFolderViaSFTP and walks FTP folders itself. FTP items are filtered (dot
        // entries, hidden files unless shown, names escaping the local folder), files are fetched
        // by bare name from the current folder, and subfolders recurse. A failed file is logged
        // and skipped; the finally returns the shared client to this folder's path.
        Log.d(TAG, "Starting improved folder download: " + folderName + " from " + remotePath);
        
        // First notification while the listing is read.
        mainHandler.post(() -> {
            updateNotification("📂 Downloading: " + folderName, "🔍 Scanning folder contents...", 0, 100);
        });
        // Sent from the transfer thread with 0 bytes and 0 speed, only to show the stage.
        sendDetailedProgressBroadcast(folderName, "📂 Downloading: " + folderName + ": 🔍 Scanning folder contents...", 0, 100, 0, 0, 0, System.currentTimeMillis());
        
        // localPath is the folder that receives this level's items.
        File localFolder = new File(localPath);
        
        // Created with all missing parents; failure to create aborts the whole folder.
        if (!localFolder.exists()) {
            // mkdirs returns true only when it made the folder.
            boolean created = localFolder.mkdirs();
            if (created) {
                Log.d(TAG, "Created local directory: " + localFolder.getAbsolutePath());
            } else {
                throw new IOException("Failed to create local directory: " + localFolder.getAbsolutePath());
            }
        }
        
        // Reuses the shared connection when it is already open, which recursive calls rely on.
        connectToServer(connection); 
        
        // SFTP uses its own recursion and returns here.
        if (connection.getStringProtocol().equals("SFTP")) {
            // Passes the absolute local path and the same remote path and folder name.
            downloadFolderViaSFTP(connection, localFolder.getAbsolutePath(), remotePath, folderName);
            return;
        }
        
        // The finally moves the shared client back to remotePath whether or not the walk
        // succeeded.
        try {
            // Later listings and RETR commands use names relative to this folder.
            if (!ftpClient.changeWorkingDirectory(remotePath)) {
                throw new IOException("Failed to change to remote directory: " + remotePath + " - " + ftpClient.getReplyString());
            }
            
            // Lists the folder just entered.
            FTPFile[] remoteFiles = ftpClient.listFiles();
            Log.d(TAG, "Found " + remoteFiles.length + " items in remote folder: " + remotePath);
            
            // An empty listing is reported and returns as success.
            if (remoteFiles.length == 0) {
                Log.w(TAG, "No files found in folder: " + remotePath);
                mainHandler.post(() -> {
                    updateNotification("📂 " + folderName, getString(AppResources.string.no_files_found_in_folder), 100, 100);
                });
                sendDetailedProgressBroadcast(folderName, "📂 " + folderName + ": No files found in folder", 100, 100, 0, 0, 0, System.currentTimeMillis());
                return;
            }
            
            // Filter out system directories and hidden files if needed
            List<FTPFile> validFiles = new ArrayList<>();
            // Builds the list of items to download, in listing order.
            for (FTPFile file : remoteFiles) {
                // "." and ".." would recurse into the same folder or its parent.
                if (file.getName().equals(".") || file.getName().equals("..")) {
                    continue;
                }
                
                // Hidden names start with "."; they are skipped unless showHiddenFiles is on.
                if (!showHiddenFiles && file.getName().startsWith(".")) {
                    Log.d(TAG, "Skipping hidden file: " + file.getName());
                    continue;
                }
                
                // Rejects names like "../x" that would resolve outside the local folder.
                if (!isWithinFolder(localFolder, file.getName())) {
                    Log.w(TAG, "Skipping entry with invalid name: " + file.getName());
                    continue;
                }
                
                // Items that passed every filter.
                validFiles.add(file);
            }
            
            // A folder with only hidden or rejected entries also returns as success.
            if (validFiles.isEmpty()) {
                Log.w(TAG, "No visible files found in folder after filtering: " + remotePath);
                mainHandler.post(() -> {
                    updateNotification("📂 " + folderName, getString(AppResources.string.no_visible_files_found_in_folder), 100, 100);
                });
                sendDetailedProgressBroadcast(folderName, "📂 " + folderName + ": No visible files found in folder", 100, 100, 0, 0, 0, System.currentTimeMillis());
                return;
            }
            
            // Count total files and folders recursively for accurate progress tracking
            totalFilesInCurrentFolder = countFilesRecursively(connection, remotePath, validFiles);
            // The per-folder counters feed sendDetailedProgressBroadcast. Each nested call
            // overwrites them with its own counts, so after a subfolder returns they describe that
            // subfolder.
            completedFilesInCurrentFolder = 0;
            
            // Progress here counts items at this level, not files below it.
            int totalItems = validFiles.size();
            // Incremented after each item, success or not.
            int completedItems = 0;
            
            // Items are handled in listing order.
            for (FTPFile file : validFiles) {
                // One-based item number for the text: the second of four shows "(2/4)".
                final int currentCompleted = completedItems + 1;
                // Example: item 2 of 4 gives 50.
                final int percentage = (currentCompleted * 100) / totalItems;
                
                // Folders recurse; files are fetched; other entry types only advance the counter.
                if (file.isDirectory()) {
                    // Recursively download subdirectory
                    Log.d(TAG, "Downloading subdirectory: " + file.getName());
                    
                    mainHandler.post(() -> {
                        updateNotification("📂 " + folderName, 
                            getString(AppResources.string.downloading_folder) + file.getName() + " (" + currentCompleted + "/" + totalItems + ")",
                            percentage, 100);
                    });
                    
                    // Example: "/r" and "sub" give "/r/sub".
                    String subRemotePath = remotePath + "/" + file.getName();
                    // The local subfolder lies inside localFolder, which the name check ensured.
                    String subLocalPath = new File(localFolder, file.getName()).getAbsolutePath();
                    
                    // The nested call changes the shared client into the subfolder and its finally
                    // leaves it there.
                    downloadFolderRecursively(connection, subLocalPath, subRemotePath, file.getName());
                    // Moves back to this folder so the next item's bare name resolves here.
                    ftpClient.changeWorkingDirectory(remotePath);
                    
                } else if (file.isFile()) {
                    // Download regular file
                    Log.d(TAG, "Downloading file: " + file.getName() + " (" + file.getSize() + " bytes)");
                    
                    mainHandler.post(() -> {
                        updateNotification("📂 " + folderName, 
                            "📄 Downloading: " + file.getName() + " (" + currentCompleted + "/" + totalItems + ")",
                            percentage, 100);
                    });
                    
                    // A failure for one file is logged and the loop continues.
                    try {
                        // The size from the listing drives progress and the empty-file check.
                        downloadFileFromCurrentDirectory(connection, localFolder.getAbsolutePath(), file.getName(), file.getSize());
                        // Counts only files that returned without throwing.
                        completedFilesInCurrentFolder++;
                    } catch (Exception fileException) {
                        // The exception is logged; the folder download still completes.
                        Log.e(TAG, "Failed to download file: " + file.getName(), fileException);
                        // Continue with other files
                    }
                }
                
                // Counts folders, files and skipped entry types alike.
                completedItems++;
                
                // Update overall progress
                final int finalPercentage = (completedItems * 100) / totalItems;
                
                // Sent after each item with 0 bytes, so receivers read it as an item count.
                sendDetailedProgressBroadcast(folderName, 
                    "📂 " + folderName + ": Downloaded " + completedItems + "/" + totalItems + " items", 
                    finalPercentage, 100, 0, 0, 0, System.currentTimeMillis());
            }
            
            // Send completion notification
            mainHandler.post(() -> {
                updateNotification("📂 " + folderName, getString(AppResources.string.folder_download_completed) + totalItems + getString(AppResources.string.items), 100, 100);
            });
            // Final broadcast for this level; nested levels send their own.
            sendDetailedProgressBroadcast(folderName, "📂 " + folderName + ": Folder download completed", 100, 100, 0, 0, 0, System.currentTimeMillis());
            
        } finally {
            // Always try to return to this folder's remote directory
            try {
                // Each level returns to its own folder, so after recursion the caller sits in the
                // parent path.
                ftpClient.changeWorkingDirectory(remotePath);
            } catch (IOException e) {
                Log.w(TAG, "Failed to return to original directory: " + remotePath, e);
            }
        }
    }

    /**
     * Downloads a remote folder over the shared SFTP client: lists it, filters dot entries, hidden
     * names and names escaping the local folder, creates local subfolders and recurses, and
     * downloads files without a progress listener. Every exception is rethrown as an IOException.
     */
    private void downloadFolderViaSFTP(FTPConnection connection, String localPath, String remotePath, String folderName) throws IOException {
        Log.d(TAG, "Starting SFTP folder download: " + folderName + " from " + remotePath);

        // Created on first use.
        if (sftpClient == null) {
            sftpClient = new SFTPClient();
        }

        // Both catches below wrap failures in IOException.
        try {
            // Connects only when needed, so recursive calls reuse the session.
            if (!sftpClient.isConnected()) {
                // Connects the shared client for this folder walk.
                sftpClient.connect(connection);
            }

            // The listing comes back as a raw Vector from the SFTP library, hence the suppressed
            // warning.
            @SuppressWarnings("unchecked")
            java.util.Vector<ChannelSftp.LsEntry> files = sftpClient.listFilesWithAttributes(remotePath);

            // SFTP listings include "." and ".." entries, which the filter below removes.
            Log.d(TAG, "Found " + files.size() + " items in SFTP folder: " + remotePath);

            // An empty listing is reported and returns as success.
            if (files.isEmpty()) {
                Log.w(TAG, "No files found in SFTP folder: " + remotePath);
                // Resolved before posting so the lambda only captures a string.
                final String noFilesMessage = getString(AppResources.string.no_files_found_in_folder);
                mainHandler.post(() -> {
                    updateNotification("📂 " + folderName, noFilesMessage, 100, 100);
                });

                // Report the empty folder as well
                sendDetailedProgressBroadcast(folderName, "📂 " + folderName + ": No files found in folder", 100, 100, 0, 0, 0, System.currentTimeMillis());
                return;
            }

            // Skip "." and ".." and, unless enabled, hidden files
            java.util.List<ChannelSftp.LsEntry> validFiles = new java.util.ArrayList<>();
            // Local folder for this level, used in the containment check.
            File localBase = new File(localPath);
            // Builds the filtered list in listing order.
            for (ChannelSftp.LsEntry entry : files) {
                // Skips the self and parent entries.
                if (entry.getFilename().equals(".") || entry.getFilename().equals("..")) continue;
                // Hidden names are skipped unless showHiddenFiles is on.
                if (!showHiddenFiles && entry.getFilename().startsWith(".")) continue;
                // Rejects names whose local path would resolve outside this folder, such as
                // "../x".
                if (!isInsideFolder(localBase, new File(localPath + "/" + entry.getFilename()))) {
                    Log.w(TAG, "Skipping entry outside target folder: " + entry.getFilename());
                    continue;
                }
                validFiles.add(entry);
            }

            // When only dot entries were listed this is 0 and the loop below never runs, so the
            // division is never reached with zero.
            int totalFiles = validFiles.size();
            int completedFiles = 0;

            // Items are handled in listing order.
            for (ChannelSftp.LsEntry entry : validFiles) {
                // Incremented before use, so the first of four items shows 25%.
                completedFiles++;
                // Example: item 3 of 4 gives 75.
                final int overallProgress = (completedFiles * 100) / totalFiles;

                // Joined with a plain "/" on both sides.
                String remoteFilePath = remotePath + "/" + entry.getFilename();
                // Local path of this entry, inside localPath as checked above.
                String localFilePath = localPath + "/" + entry.getFilename();

                // Folders are created locally and walked recursively on the same session.
                if (entry.getAttrs().isDir()) {
                    // Create local directory
                    new File(localFilePath).mkdirs();

                    // Recursively download subfolder
                    downloadFolderViaSFTP(connection, localFilePath, remoteFilePath, entry.getFilename());
                } else {
                    // Final copies for the posted lambda.
                    final String notificationTitle = "📂 " + folderName;
                    final String displayFilename = entry.getFilename();
                    final String folderStatusMessage = getString(AppResources.string.downloading) + displayFilename +
                            " (" + completedFiles + "/" + totalFiles + ")";

                    mainHandler.post(() -> {
                        updateNotification(notificationTitle, folderStatusMessage, overallProgress, 100);
                    });

                    // A null listener means no byte-level progress for files inside a folder;
                    // existing local files are written by downloadFile without any resume or
                    // overwrite check here.
                    sftpClient.downloadFile(remoteFilePath, localFilePath, null);
                }
            }
        } catch (com.jcraft.jsch.SftpException e) {
            // Library SFTP errors are wrapped with their message.
            Log.e(TAG, "SFTP error during folder download: " + e.getMessage(), e);
            throw new IOException("SFTP folder download failed: " + e.getMessage(), e);
        } catch (Exception e) {
            // Other exceptions, including IOExceptions from nested calls, are wrapped again, so
            // nested failures repeat the prefix.
            Log.e(TAG, "General error during SFTP folder download: " + e.getMessage(), e);
            // The original exception stays attached as the cause.
            throw new IOException("SFTP folder download failed: " + e.getMessage(), e);
        }
    }

    /**
     * True when target's canonical path lies strictly below base's. Example with base "/sd/dl":
     * "/sd/dl/a" is inside, "/sd/dl/../x" resolves to "/sd/x" and is not.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        // Canonical paths resolve ".." and symbolic links.
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The separator keeps a sibling such as "/sd/dl2" from passing.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    /**
     * Static, so the setting applies to every transfer in the process; the retry checks read it
     * each time.
     */
    public static void enableAutoResume(boolean enable) {
        // Volatile field, so the transfer thread sees the change.
        isAutoResumeEnabled = enable;
        Log.d(TAG, "Auto-resume " + (enable ? "enabled" : "disabled"));
    }

    /**
     * Creates a low-importance fallback channel with fixed text and makes CHANNEL_ID point to it;
     * any error is only logged.
     */
    private void ensureFallbackChannel() {
        // Channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Fetches the manager if onCreate has not set it yet.
                if (notificationManager == null) {
                    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                }

                // Fixed id, separate from the sound and silent channels.
                String fallbackChannelId = "FTP_TRANSFER_CHANNEL_fallback";
                // Fixed English name, so no resource lookup can fail here.
                NotificationChannel channel = new NotificationChannel(
                        fallbackChannelId,
                        "FTP File Transfers",
                        NotificationManager.IMPORTANCE_LOW
                );
                channel.setDescription("Fallback channel for FTP transfers");
                // Creating an existing id again leaves it as it is.
                notificationManager.createNotificationChannel(channel);
                // Every later builder uses this channel.
                CHANNEL_ID = fallbackChannelId; // Use this from now on
            } catch (Exception e) {
                Log.w(TAG, "Failed to ensure fallback channel", e);
            }
        }
    }

    /**
     * Runs an archive job: sourcePath is the archive and destination the extraction type, "local"
     * or "remote". Afterwards it sends a completion broadcast carrying remotePath, or localPath
     * when remotePath is null.
     */
    private void extractArchive(FTPConnection connection, String sourcePath, String destination,
                                String remotePath, String localPath) throws Exception {
        // First stage at 0%.
        mainHandler.post(() -> updateNotification("Archive Extraction", "Preparing extraction...", 0, 100));

        // "local" unpacks straight into localPath.
        if ("local".equals(destination)) {
            extractArchiveLocally(sourcePath, localPath);
        } else if ("remote".equals(destination)) {
            // "remote" unpacks to a temp folder and uploads the result to remotePath.
            extractArchiveToRemote(connection, sourcePath, remotePath);
        }

        mainHandler.post(() -> updateNotification("Archive Extraction", "Extraction completed", 100, 100));

        // Completion broadcast, sent even when the type matched neither branch.
        Intent intent = new Intent(ACTION_TRANSFER_COMPLETE);
        intent.putExtra(EXTRA_MESSAGE, "Archive extraction completed successfully");
        // The path extra falls back to localPath for local extractions.
        intent.putExtra(EXTRA_REMOTE_PATH, remotePath != null ? remotePath : localPath);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Unpacks a ZIP archive into extractPath in two passes: one counts the entries for progress,
     * the second writes them. Names containing ".." or starting with "/" are skipped. Progress
     * goes from 10 to 100.
     */
    private void extractArchiveLocally(String archivePath, String extractPath) throws Exception {
        // Posted at 10% before reading begins.
        mainHandler.post(() -> updateNotification("Local Extraction", "Starting extraction...", 10, 100));

        // The archive is read from a local file.
        File archiveFile = new File(archivePath);
        // Target folder, created if missing.
        File extractDir = new File(extractPath);

        // mkdirs creates all missing parents.
        if (!extractDir.exists()) {
            // Its result is not checked; a failure surfaces when the first file is written.
            extractDir.mkdirs();
        }

        // The second stream, used for extraction, is opened before the counting pass.
        try (java.util.zip.ZipInputStream zipIn = new java.util.zip.ZipInputStream(
                new java.io.FileInputStream(archiveFile))) {

            // First, count total entries for progress calculation
            int totalEntries = 0;
            // A separate stream counts entries, since a ZipInputStream can only be read forward
            // once.
            try (java.util.zip.ZipInputStream countZipIn = new java.util.zip.ZipInputStream(
                    new java.io.FileInputStream(archiveFile))) {
                // Counts every entry, including ones the extraction loop skips.
                while (countZipIn.getNextEntry() != null) {
                    totalEntries++;
                }
            }

            // Reused for each entry the extraction loop reads.
            java.util.zip.ZipEntry entry;
            // Counts every processed entry, skipped ones excluded.
            int entriesProcessed = 0;
            // 8 KiB copy buffer reused for every entry.
            byte[] buffer = new byte[8192];

            // getNextEntry moves to the next entry's data.
            while ((entry = zipIn.getNextEntry()) != null) {
                // The entry name decides the output path.
                String entryName = entry.getName();

                // Skip entries that could escape the target directory
                if (entryName.contains("..") || entryName.startsWith("/")) {
                    // Rejects names such as "../x" and "/etc/x", and also harmless ones like
                    // "a..b.txt", since the test is a substring match.
                    Log.w(TAG, "Skipping potentially dangerous entry: " + entryName);
                    continue;
                }

                // The output path is the entry name resolved under extractDir.
                File outputFile = new File(extractDir, entryName);

                // Create parent directories if needed
                File parentDir = outputFile.getParentFile();
                // Entries may arrive without separate directory entries, so parents are made on
                // demand.
                if (parentDir != null && !parentDir.exists()) {
                    parentDir.mkdirs();
                }

                // Directory entries only create folders.
                if (entry.isDirectory()) {
                    // mkdirs creates the folder and any missing parents.
                    outputFile.mkdirs();
                } else {
                    // Extract file
                    try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                        // Bytes copied per read.
                        int len;
                        // ZipInputStream.read returns data of the current entry only and ends at
                        // the entry's end.
                        while ((len = zipIn.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }

                // Skipped entries never reach this increment.
                entriesProcessed++;
                // Integer arithmetic: with 4 entries, one done gives 10 + 90/4 = 32 and four done
                // give 100; skipped entries keep it below 100.
                final int progress = 10 + (entriesProcessed * 90 / totalEntries); // 10-100%
                // Posted to the main thread for each entry.
                mainHandler.post(() ->
                        updateNotification("Local Extraction", "Extracting: " + entryName, progress, 100));
            }
        }

        Log.d(TAG, "Local extraction completed to: " + extractPath);
    }

    /**
     * Extracts the archive to a temporary cache folder with extractArchiveLocally, uploads the
     * result with uploadDirectoryToFTP, and deletes the temp folder whether or not the upload
     * worked.
     */
    private void extractArchiveToRemote(FTPConnection connection, String archivePath, String remotePath) throws Exception {
        // Remote extraction starts at 5%.
        mainHandler.post(() -> updateNotification("Remote Extraction", "Starting extraction...", 5, 100));

        // Extract to temporary local directory first
        File tempDir = new File(getCacheDir(), "temp_extraction_" + System.currentTimeMillis());
        // The folder name includes the current time so separate runs do not share a folder.
        tempDir.mkdirs();

        // The finally removes the temp folder on success and on failure.
        try {
            // Extract archive locally
            mainHandler.post(() -> updateNotification("Remote Extraction", "Extracting archive...", 10, 100));
            // Local progress runs from 10 to 100 here, then the upload reports 50 to 95.
            extractArchiveLocally(archivePath, tempDir.getAbsolutePath());

            // Upload extracted files
            mainHandler.post(() -> updateNotification("Remote Extraction", "Uploading to FTP server...", 50, 100));
            // The protocol decides how the folder is uploaded.
            uploadDirectoryToFTP(connection, tempDir, remotePath);

        } finally {
            // Clean up temporary directory
            deleteDirectory(tempDir);
        }

        // Logged after cleanup.
        Log.d(TAG, "Remote extraction completed to: " + remotePath);
    }

    /**
     * Binary units with one decimal in the default locale: 512 gives "512 B", 1536 gives "1.5 KB",
     * 5,242,880 gives "5.0 MB".
     */
    private String formatFileSize(long bytes) {
        // Below 1 KiB the whole byte count is shown.
        if (bytes < 1024) return bytes + " B";
        // 1024 * 1024 stays within int range.
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        // 1024^3 = 1,073,741,824 also fits in an int.
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        // Everything from 1 GiB up is shown in GB.
        return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /**
     * Remote path of the task at the head of the queue without removing it, or "/" when the queue
     * is empty or that task has no remote path.
     */
    private String getCurrentRemotePath() {
        if (!transferQueue.isEmpty()) {
            // peek leaves the task in the queue.
            TransferTask task = transferQueue.peek();
            if (task != null && task.remotePath != null) {
                return task.remotePath;
            }
        }
        // Root as the default.
        return "/";
    }

    /**
     * Suffix for progress text: two queued tasks give " • 2 remaining in queue", an empty queue
     * gives an empty string.
     */
    private String getTransferStateInfo() {
        int queueSize = transferQueue.size();
        if (queueSize > 0) {
            return String.format(" • %d remaining in queue", queueSize);
        }
        return "";
    }

    /**
     * Short verb for a task; only ACTION_UPLOAD counts as an upload, every other action reads as a
     * download.
     */
    private String getTransferTypeDescription(String action, boolean isFolder) {
        if (isFolder) {
            return action.equals(ACTION_UPLOAD) ? "Uploading folder" : "Downloading folder";
        } else {
            return action.equals(ACTION_UPLOAD) ? "Uploading" : "Downloading";
        }
    }

    /**
     * Reads the static flag that enableAutoResume sets.
     */
    public static boolean isAutoResumeEnabled() {
        return isAutoResumeEnabled;
    }

    /**
     * Classifies an exception as a network failure by case-sensitive substrings of its own
     * message; the cause is not examined.
     */
    private boolean isConnectionError(Exception e) {
        // Only this exception's message is checked.
        String message = e.getMessage();
        // No message means no match.
        if (message == null) return false;

        // Example: "Connection reset by peer" matches; "connection reset" in lower case does not.
        return message.contains("Connection reset") ||
                message.contains("Connection timed out") ||
                message.contains("Connection refused") ||
                message.contains("Socket closed") ||
                message.contains("Broken pipe") ||
                message.contains("Network is unreachable") ||
                message.contains("Connection lost") ||
                message.contains("Connection aborted") ||
                message.contains("No route to host");
    }

    /**
     * Loads transfer and notification settings from the default shared preferences; onCreate calls
     * it once per service instance.
     */
    private void loadUserPreferences() {
        // The app's default preference file.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Notification preferences
        showProgressNotifications = false;
        // Picks the sound or silent notification channel.
        notificationSound = preferences.getBoolean("notification_sound", false);

        // Transfer preferences
        String timeoutStr = preferences.getString("transfer_timeout", "30");
        // Stored as text in seconds: "30" becomes 30000 ms. A non-numeric value throws
        // NumberFormatException out of onCreate.
        connectionTimeout = Integer.parseInt(timeoutStr) * 1000; // Convert to milliseconds
        // Passive is the default when the preference is missing.
        passiveMode = preferences.getBoolean("passive_mode", true);
        // Off by default, so complete existing files are skipped.
        overwriteExisting = preferences.getBoolean("overwrite_existing", false);

        // FTP preferences
        showHiddenFiles = preferences.getBoolean("show_hidden_files", false);

        Log.d(TAG, "=== PREFERENCES LOADED ===");
        Log.d(TAG, "Progress notifications: " + showProgressNotifications);
        Log.d(TAG, "Notification sound: " + notificationSound);
        Log.d(TAG, "Connection timeout: " + connectionTimeout + "ms");
        Log.d(TAG, "Passive mode: " + passiveMode);
        Log.d(TAG, "=============================");
    }

    /**
     * Moves each named item with moveSingleSftpFile or moveSingleFtpFile, one connection per item,
     * reporting progress like copyFiles. A failing item's exception propagates unchanged and stops
     * the loop; earlier moves stay done.
     */
    private void moveFiles(FTPConnection connectionObject, ArrayList<String> sourceList, ArrayList<String> nameList,
                           String sourcePath, String targetPath) throws Exception {
        // Logs the count and both folders.
        Log.d(TAG, "Starting move operation: " + nameList.size() + " files from " + sourcePath + " to " + targetPath);

        // Opening broadcast: 0 of N, per-file 0/0.
        sendProgressBroadcast("Moving " + nameList.size() + " files...", 0, nameList.size(), "", 0, 0);

        // nameList drives the loop, so sourceList must hold at least as many entries.
        for (int i = 0; i < nameList.size(); i++) {
            // The item's name in both folders.
            String filename = nameList.get(i);

            // A single item omits the counter; otherwise "(2/3)" for the second of three.
            String statusMessage = nameList.size() == 1 ?
                    "Moving: " + filename :
                    "Moving: " + filename + " (" + (i + 1) + "/" + nameList.size() + ")";

            // Per-item start at 0/100 with i items completed.
            sendProgressBroadcast(statusMessage, i, nameList.size(), filename, 0, 100);

            // Final one-based number for the lambda.
            final int progress = i + 1;
            // Notification update posted to the main thread.
            mainHandler.post(() -> updateProgressNotification(statusMessage, progress, nameList.size(), false));

            // Protocol string decides the helper.
            if (connectionObject.getStringProtocol().equals("SFTP")) {
                // The helpers build both paths from the folder arguments and the name.
                moveSingleSftpFile(connectionObject, sourceList.get(i), filename, sourcePath, targetPath);
            } else {
                // FTP and FTPS go through an RNFR/RNTO rename.
                moveSingleFtpFile(connectionObject, sourceList.get(i), filename, sourcePath, targetPath);
            }

            // Item done: i + 1 completed at 100/100.
            sendProgressBroadcast(statusMessage, i + 1, nameList.size(), filename, 100, 100);
        }

        // Closing broadcast with all items done.
        sendProgressBroadcast("Moved " + nameList.size() + " files", nameList.size(), nameList.size(), "", 100, 100);
    }

    /**
     * Moves several files over one FTP or FTPS connection with server-side renames, using
     * sourceList entries as full source paths; the first refused rename throws and stops the loop.
     */
    private void moveFtpFiles(FTPConnection connectionObject, ArrayList<String> sourceList,
                              ArrayList<String> nameList, String sourcePath, String targetPath) throws Exception {
        // A private client, leaving the shared one untouched.
        FTPClient ftpClient = connectionObject.getProtocol() == FTPConnection.Protocol.FTPS ? new FTPSClient(connectionObject.getImplicitSSL()) : new FTPClient();

        // The finally disconnects whenever the socket is open.
        try {
            ftpClient.connect(connectionObject.getHost(), connectionObject.getPort());
            if (!ftpClient.login(connectionObject.getUser(), connectionObject.getPass())) {
                throw new IOException("FTP login failed");
            }

            // Passive or active follows the connection's flag.
            if (connectionObject.getIsPassive()) {
                ftpClient.enterLocalPassiveMode();
            } else {
                ftpClient.enterLocalActiveMode();
            }

            // Renames need no data connection, so the type affects nothing here.
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

            // Items in list order.
            for (int i = 0; i < sourceList.size(); i++) {
                String sourceFile = sourceList.get(i);
                String fileName = nameList.get(i);
                // One-slash join of the target folder and the name.
                String targetFile = targetPath.endsWith("/") ? targetPath + fileName : targetPath + "/" + fileName;

                Log.d(TAG, "Moving FTP file: " + sourceFile + " -> " + targetFile);

                // Server-side rename/move
                if (ftpClient.rename(sourceFile, targetFile)) {
                    Log.d(TAG, "Server-side move successful for: " + fileName);
                } else {
                    // A refused rename stops the loop; earlier moves stay done.
                    throw new IOException("Failed to move file: " + sourceFile + " -> " + targetFile);
                }
            }
        } finally {
            try {
                if (ftpClient.isConnected()) {
                    ftpClient.disconnect();
                }
            } catch (Exception e) {
                Log.w(TAG, "Error disconnecting FTP client", e);
            }
        }
    }

    /**
     * SFTP counterpart of moveFtpFiles, with its own client and one rename per item.
     */
    private void moveSftpFiles(FTPConnection connectionObject, ArrayList<String> sourceList,
                               ArrayList<String> nameList, String sourcePath, String targetPath) throws Exception {
        // Separate from the shared sftpClient.
        SFTPClient sftpClient = new SFTPClient();

        try {
            // A false connect result becomes an exception.
            if (!sftpClient.connect(connectionObject)) {
                throw new IOException("SFTP connection failed");
            }

            for (int i = 0; i < sourceList.size(); i++) {
                String sourceFile = sourceList.get(i);
                String fileName = nameList.get(i);
                // One-slash join of the target folder and the name.
                String targetFile = targetPath.endsWith("/") ? targetPath + fileName : targetPath + "/" + fileName;

                Log.d(TAG, "Moving SFTP file: " + sourceFile + " -> " + targetFile);

                // Use SFTP rename
                if (sftpClient.renameFile(sourceFile, targetFile)) {
                    Log.d(TAG, "SFTP move successful for: " + fileName);
                } else {
                    throw new IOException("Failed to move SFTP file: " + sourceFile + " -> " + targetFile);
                }
            }
        } finally {
            try {
                sftpClient.disconnect();
            } catch (Exception e) {
                Log.w(TAG, "Error disconnecting SFTP client", e);
            }
        }
    }

    /**
     * Moves one item by renaming sourcePath/name to targetPath/name over a new connection in
     * passive mode.
     */
    private void moveSingleFtpFile(FTPConnection connection, String sourceFilePath, String name, String sourcePath, String targetPath) throws Exception {
        // A fresh client per item.
        FTPClient ftpClient = connection.getProtocol() == FTPConnection.Protocol.FTPS ? new FTPSClient(connection.getImplicitSSL()) : new FTPClient();

        try {
            ftpClient.connect(connection.getHost(), connection.getPort());
            if (!ftpClient.login(connection.getUser(), connection.getPass())) {
                throw new IOException("FTP login failed");
            }

            // Type and mode matter only for data connections, which a rename does not open.
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            // Passive mode regardless of the preference.
            ftpClient.enterLocalPassiveMode();

            // Server-side rename/move
            if (ftpClient.rename(sourcePath + "/" + name, targetPath + "/" + name)) {
                Log.d(TAG, "Move successful for: " + name);
            } else {
                // A refusal throws a plain Exception naming the item.
                throw new Exception("Failed to move file: " + name);
            }
        } finally {
            try {
                if (ftpClient.isConnected()) {
                    ftpClient.disconnect();
                }
            } catch (Exception e) {
                Log.w(TAG, "Error disconnecting FTP client", e);
            }
        }
    }

    /**
     * Moves one item by SFTP rename over a new private client.
     */
    private void moveSingleSftpFile(FTPConnection connection, String sourceFilePath, String name, String sourcePath, String targetPath) throws Exception {
        // Disconnected in the finally even if connect failed.
        SFTPClient sftpClient = new SFTPClient();

        try {
            if (!sftpClient.connect(connection)) {
                throw new IOException("SFTP connection failed");
            }

            // Server-side rename
            if (!sftpClient.renameFile(sourcePath + "/" + name, targetPath + "/" + name)) {
                // A false result means the server refused the rename.
                throw new IOException("Failed to move SFTP file: " + name);
            }
            Log.d(TAG, "SFTP move successful for: " + name);

        } finally {
            try {
                sftpClient.disconnect();
            } catch (Exception e) {
                Log.w(TAG, "Error disconnecting SFTP client", e);
            }
        }
    }

    /**
     * Copies one file through the cache directory: downloads sourcePath on the given client,
     * uploads it to targetPath, and deletes the temp file afterwards whether or not the copy
     * succeeded.
     */
    private void performFtpCopyFallback(FTPClient ftpClient, String sourcePath, String targetPath, String filename)
            throws Exception {
        // Download to temp file then upload to target
        java.io.File tempFile = java.io.File.createTempFile("ftp_copy_", "_" + filename, getCacheDir());

        // The finally removes the temp file on every path.
        try {
            // Download source file
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(tempFile)) {
                // RETR into the temp file; a negative reply throws.
                if (!ftpClient.retrieveFile(sourcePath, fos)) {
                    throw new IOException("Failed to download source file: " + sourcePath);
                }
            }

            // Upload to target
            try (java.io.FileInputStream fis = new java.io.FileInputStream(tempFile)) {
                // STOR from the temp file; a negative reply throws.
                if (!ftpClient.storeFile(targetPath, fis)) {
                    throw new IOException("Failed to upload to target: " + targetPath);
                }
            }

            Log.d(TAG, "Fallback copy successful for: " + filename);

        } finally {
            // Removes the local copy so the cache does not grow with every copy.
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }

    }

    /**
     * Runs the next queued task, or stops the service through safeStopSelf when nothing is left.
     */
    private void processNextTask() {
        // The start methods clear isTransferring before calling this, so processTransferQueue will
        // dispatch.
        if (!transferQueue.isEmpty()) {
            processTransferQueue();
        } else {
            // safeStopSelf also removes the foreground notification.
            safeStopSelf();
        }
    }

    /**
     * Takes one task from the queue when none is running and dispatches it by action to its start
     * method, which returns after handing the work to the executor. Several task fields are
     * reused: folder downloads carry the folder name in fileName, archive jobs carry the archive
     * path in fileName and the type in folderName, and permission changes carry the mode in
     * newName.
     */
    private void processTransferQueue() {
        Log.d(TAG, "=== PROCESSING TRANSFER QUEUE ===");
        Log.d(TAG, "isTransferring: " + isTransferring);
        Log.d(TAG, "Queue size: " + transferQueue.size());
        Log.d(TAG, "Queue empty: " + transferQueue.isEmpty());

        // Only one task runs at a time; a busy call leaves the queue for the running task's
        // finisher.
        if (!isTransferring && !transferQueue.isEmpty()) {
            // poll removes the head; the empty check above makes null unlikely.
            TransferTask task = transferQueue.poll();
            if (task == null) {
                Log.d(TAG, "No task available from queue");
                return;
            }

            Log.d(TAG, "Processing task: " + task.action + " for file: " + task.fileName);

            // Track if current operation is upload
            currentOperationIsUpload = ACTION_UPLOAD.equals(task.action);
            // Set here as well as in the start method, before any work begins.
            isTransferring = true;

            // Every dispatched task acquires the wake lock; it is released in onDestroy.
            acquireWakeLock();

            // String comparison against the action constants picks the start method.
            if (ACTION_UPLOAD.equals(task.action)) {
                startUpload(task.connection, task.localPath, task.remotePath, task.fileName);
            } else if (ACTION_DOWNLOAD.equals(task.action)) {
                startDownload(task.connection, task.localPath, task.remotePath, task.fileName);
            } else if (ACTION_DOWNLOAD_FOLDER.equals(task.action)) {
                // The folder name travels in task.fileName from the five-argument constructor.
                startFolderDownload(task.connection, task.localPath, task.remotePath, task.fileName);
            } else if (ACTION_CREATE_FOLDER.equals(task.action)) {
                startCreateFolder(task.connection, task.remotePath, task.folderName);
            } else if (ACTION_DELETE_FILE.equals(task.action)) {
                startDeleteFile(task.connection, task.remotePath, task.fileName);
            } else if (ACTION_RENAME_FILE.equals(task.action)) {
                startRenameFile(task.connection, task.remotePath, task.oldName, task.newName);
            } else if (ACTION_RENAME_FILE_DIRECT.equals(task.action)) {
                startRenameFileDirect(task.connection, task.remotePath, task.oldName, task.newName);
            } else if (ACTION_DELETE_FILE_DIRECT.equals(task.action)) {
                startDeleteFileDirect(task.connection, task.remotePath, task.fileName);
            } else if (ACTION_CREATE_FOLDER_DIRECT.equals(task.action)) {
                startCreateFolderDirect(task.connection, task.remotePath, task.folderName);
            } else if (ACTION_CREATE_FILE_DIRECT.equals(task.action)) {
                startCreateFileDirect(task.connection, task.remotePath, task.fileName);
            } else if (ACTION_EXTRACT_ARCHIVE.equals(task.action)) {
                // fileName holds the archive path and folderName the extraction type.
                startArchiveExtraction(task.connection, task.fileName, task.folderName, task.remotePath, task.localPath);
            } else if (ACTION_CHANGE_PERMISSIONS.equals(task.action)) {
                // newName holds the permission string.
                startChangePermissions(task.connection, task.remotePath, task.fileName, task.newName);
            } else if (ACTION_COPY_FILES.equals(task.action)) {
                startCopyFiles(task.connection, task.sourceFiles, task.fileNames, task.sourcePath, task.targetPath);
            } else if (ACTION_MOVE_FILES.equals(task.action)) {
                startMoveFiles(task.connection, task.sourceFiles, task.fileNames, task.sourcePath, task.targetPath);
            }
        } else {
            Log.d(TAG, "Skipping queue processing - isTransferring: " + isTransferring + ", isEmpty: " + transferQueue.isEmpty());
        }
    }

    /**
     * Releases only a held lock, so calling it twice does not throw.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            Log.d(TAG, "WakeLock released - device can sleep normally");
        }
    }

    /**
     * Queues a rename job; sends old and new names as separate extras.
     */
    public static void renameFile(Context context, FTPConnection connection, String remotePath, String oldName, String newName) {

        // The application context is used for the intent.
        Context appContext = context.getApplicationContext();

        Intent intent = new Intent(appContext, FTPTransferService.class);
        intent.setAction(ACTION_RENAME_FILE);
        intent.putExtra(EXTRA_CONNECTION, connection);
        intent.putExtra(EXTRA_REMOTE_PATH, remotePath);
        intent.putExtra(EXTRA_OLD_NAME, oldName);
        intent.putExtra(EXTRA_NEW_NAME, newName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(intent);
        } else {
            appContext.startService(intent);
        }
    }

    /**
     * Renames an entry in remotePath after cleaning both names with sanitizeFilename, over the
     * shared SFTP client or a new FTP or FTPS client. Only the paths use the cleaned names; logs
     * and messages show the originals.
     */
    private void renameFile(FTPConnection connection, String remotePath, String oldName, String newName) throws Exception {
        // An old name whose server spelling contains zero-width or special spaces is looked up by
        // its cleaned form.
        String sanitizedOldName = sanitizeFilename(oldName);
        String sanitizedNewName = sanitizeFilename(newName);

        // One-slash join for both paths.
        String oldPath = remotePath.endsWith("/") ? remotePath + sanitizedOldName : remotePath + "/" + sanitizedOldName;
        // Same folder, new name.
        String newPath = remotePath.endsWith("/") ? remotePath + sanitizedNewName : remotePath + "/" + sanitizedNewName;

        Log.d(TAG, "Rename operation: '" + oldName + "' -> '" + newName + "'");
        Log.d(TAG, "Sanitized paths: '" + oldPath + "' -> '" + newPath + "'");

        // Posted to the main thread.
        mainHandler.post(() -> updateNotification("Renaming file",
                oldName + "' to '" + newName + "'...", 50, 100));

        // SFTP path: shared client, disconnected in the finally.
        if (connection.getProtocol() == FTPConnection.Protocol.SFTP) {
            if (sftpClient == null) {
                sftpClient = new SFTPClient();
            }
            // Connects the shared client for this job.
            sftpClient.connect(connection);
            try {
                // A false result becomes an IOException naming both names.
                if (!sftpClient.renameFile(oldPath, newPath)) {
                    throw new IOException("Failed to rename SFTP file: " + oldName + " to " + newName);
                }
            } finally {
                sftpClient.disconnect();
            }
        } else {
            // A new client per rename, without the charset setup of createFTPClient.
            FTPClient ftpClient;
            if (connection.getProtocol() == FTPConnection.Protocol.FTPS) {
                ftpClient = new FTPSClient(connection.getImplicitSSL());
            } else {
                ftpClient = new FTPClient();
            }

            try {
                // Connection errors propagate; the finally still runs.
                ftpClient.connect(connection.getHost(), connection.getPort());
                if (!ftpClient.login(connection.getUser(), connection.getPass())) {
                    throw new IOException("FTP login failed: " + ftpClient.getReplyString());
                }

                if (connection.getProtocol() == FTPConnection.Protocol.FTPS) {
                    ((FTPSClient) ftpClient).execPBSZ(0);
                    ((FTPSClient) ftpClient).execPROT("P");
                }

                // Type and passive settings match the other management jobs.
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                // Passive with EPSV off only when the preference is on.
                if (passiveMode) {
                    ftpClient.enterLocalPassiveMode();
                    // Also disable EPSV
                    try {
                        ftpClient.setUseEPSVwithIPv4(false);
                        Log.d(TAG, "EPSV disabled for create folder operation");
                    } catch (Exception e) {
                        Log.w(TAG, "Could not disable EPSV for create folder", e);
                    }
                }

                // RNFR/RNTO with full paths; a refusal throws with the reply text.
                if (!ftpClient.rename(oldPath, newPath)) {
                    throw new IOException("Failed to rename file: " + ftpClient.getReplyString());
                }

            } finally {
                // Logs out and disconnects only if the connect succeeded. This runs whether the
                // rename succeeded or threw; a failed logout is logged only, so the socket is
                // still closed and an error already in flight is kept.
                if (ftpClient.isConnected()) {
                    try {
                        ftpClient.logout();
                    } catch (IOException e) {
                        Log.w(TAG, "FTP logout failed: " + e.getMessage());
                    }
                    ftpClient.disconnect();
                }
            }
        }
    }

    public static void renameFileDirect(Context context, FTPConnection connection, String remotePath, String oldName, String newName) {
        Context appContext = context.getApplicationContext();

        Intent intent = new Intent(appContext, FTPTransferService.class);
        intent.setAction(ACTION_RENAME_FILE_DIRECT);
        intent.putExtra(EXTRA_CONNECTION, connection);
        intent.putExtra(EXTRA_REMOTE_PATH, remotePath);
        intent.putExtra(EXTRA_OLD_NAME, oldName);
        intent.putExtra(EXTRA_NEW_NAME, newName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(intent);
        } else {
            appContext.startService(intent);
        }
    }

    /**
     * Renames an entry without cleaning the names: SFTP renames by full paths on the shared
     * client, FTP changes into remotePath on a createFTPClient client and renames by bare names.
     * The FTP connection is closed without QUIT.
     */
    private void renameFileDirect(FTPConnection connection, String remotePath, String oldName, String newName) throws Exception {
        // Localized text posted to the main thread.
        mainHandler.post(() -> updateNotification(
                getString(R.string.renaming_file),
                getString(R.string.renaming) + oldName + getString(R.string.to) + newName + "'...",
                50, 100));

        // SFTP path with the shared client.
        if (connection.getProtocol() == FTPConnection.Protocol.SFTP) {
            if (sftpClient == null) {
                sftpClient = new SFTPClient();
            }
            // Connects the shared client for this job.
            sftpClient.connect(connection);

            // One-slash join for both full paths.
            String oldRemotePath = remotePath.endsWith("/") ? remotePath + oldName : remotePath + "/" + oldName;
            String newRemotePath = remotePath.endsWith("/") ? remotePath + newName : remotePath + "/" + newName;

            Log.d(TAG, "SFTP Direct rename: '" + oldRemotePath + "' -> '" + newRemotePath + "'");

            try {
                if (!sftpClient.renameFile(oldRemotePath, newRemotePath)) {
                    throw new IOException("Failed to rename SFTP file: " + oldName + " to " + newName);
                }
            } finally {
                sftpClient.disconnect();
            }
        } else {
            // createFTPClient applies charset and UTF-8 autodetection.
            FTPClient ftpClient = createFTPClient(connection);
            try {
                // No passive setting here, so commons-net's default active mode stays; a rename
                // needs no data connection anyway.
                ftpClient.connect(connection.getHost(), connection.getPort());

                if (!ftpClient.login(connection.getUser(), connection.getPass())) {
                    throw new IOException("FTP login failed: " + ftpClient.getReplyString());
                }

                // Names below are relative to this folder.
                if (!ftpClient.changeWorkingDirectory(remotePath)) {
                    throw new IOException("Failed to change to directory: " + remotePath + " - " + ftpClient.getReplyString());
                }

                Log.d(TAG, "FTP Direct rename: '" + oldName + "' -> '" + newName + "' in directory: " + remotePath);

                // Rename by bare names inside the current folder.
                if (!ftpClient.rename(oldName, newName)) {
                    throw new IOException("Failed to rename FTP file: " + ftpClient.getReplyString());
                }
            } finally {
                // Closed whether the rename succeeded or threw
                if (ftpClient.isConnected()) {
                    // Disconnect without logout.
                    ftpClient.disconnect();
                }
            }
        }
    }

    /**
     * This never restarts the foreground service. It only re-posts notification
     * 1001, and only while the service is alive and its foreground notification is still marked
     * active.
     */
    private void updateNotificationAfterFailure(String title, String text, int progress, int max) {
        // Exceptions while building or posting are logged, never thrown.
        try {
            // All three conditions must hold; otherwise nothing is posted.
            if (!isServiceDestroyed && notificationManager != null && isProgressNotificationActive) {
                Log.d(TAG, "Updating notification after failure (no FGS restart)");
                notificationManager.notify(NOTIFICATION_ID, createProgressNotification(title, text, progress, max));
            } else {
                Log.w(TAG, "Skipping notification update - service destroyed or foreground not active");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to update notification after failure", e);
        }
    }

    /**
     * Stops the service: marks it as stopping and leaves the foreground state under progressLock,
     * cancels notification 1001, then calls stopSelf. With isStopping set, later starts in this
     * instance skip startForeground.
     */
    private void safeStopSelf() {
        // Holding the lock keeps updateNotification from posting between stopForeground and the
        // flag reset.
        synchronized (progressLock) {
            // Not reset in this instance, so the foreground blocks stay skipped from here on.
            isStopping = true;
            try {
                // Removes the notification as the foreground state ends; errors are logged.
                stopForeground(true);
            } catch (Exception e) {
                Log.w(TAG, "Error stopping foreground service", e);
            }
            // Tells updateNotification that the foreground notification is gone.
            isProgressNotificationActive = false;
        }

        try {
            // Cancel as a fallback for a notification posted outside the foreground state.
            if (notificationManager != null) {
                notificationManager.cancel(NOTIFICATION_ID);
            }
        } catch (Exception e) {
            // Ignore
        }

        // The system calls onDestroy once the service has no more work.
        stopSelf();
    }

    /**
     * Cleans a name for use in a path: removes zero-width characters and the byte order mark,
     * turns special Unicode spaces into plain spaces, collapses whitespace runs and trims. Null is
     * returned unchanged.
     */
    private String sanitizeFilename(String filename) {
        // Null passes through; the caller then builds a path ending in "null".
        if (filename == null) return null;

        String sanitized = filename
                .replaceAll("[\u200B-\u200D\uFEFF]", "")                    // Zero-width chars
                .replaceAll("[\u00A0\u2000-\u200A\u2028\u2029\u202F\u205F\u3000]", " ") // Unicode spaces -> regular space
                .replaceAll("\\s+", " ")                    // Multiple spaces -> single space
                .trim();

        // Both forms are logged so a mismatch with the server name can be traced.
        Log.d(TAG, "Filename sanitization: '" + filename + "' -> '" + sanitized + "'");
        return sanitized;
    }

    /**
     * Raises the pending transfer's retry count and, after count × 5 s, re-queues it on the main
     * thread as a five-field TransferTask, starting the queue when idle. If pendingTransfer is
     * null by then, or auto-resume was turned off, nothing is queued.
     */
    private void scheduleAutoRetry() {
        // The count and delay are read under the state lock.
        synchronized (transferStateLock) {
            // Nothing is scheduled without a pending transfer.
            if (pendingTransfer != null) {
                // The count lives on the TransferInfo object.
                pendingTransfer.retryCount++;
                Log.d(TAG, "Scheduling auto-retry attempt " + pendingTransfer.retryCount + "/" + MAX_AUTO_RETRY_ATTEMPTS);

                // Attempt 1 waits 5000 ms, attempt 2 waits 10000 ms, attempt 3 waits 15000 ms.
                long delay = pendingTransfer.retryCount * RETRY_DELAY_MS; // 5 seconds per attempt

                // Runs on the main looper after the delay.
                mainHandler.postDelayed(() -> {
                    // Rechecked when the delay ends, since a success, a final failure or a Stop
                    // may have cleared it.
                    if (pendingTransfer != null && isAutoResumeEnabled) {
                        Log.d(TAG, "Executing auto-retry for: " + pendingTransfer.fileName);

                        // Shown before the task is queued again.
                        updateNotification(getString(R.string.retrying_transfer),
                                getString(R.string.attempting_to_resume) + pendingTransfer.fileName +
                                        " (" + pendingTransfer.retryCount + "/" + MAX_AUTO_RETRY_ATTEMPTS + ")",
                                0, 100);

                        // Re-queue the transfer task
                        TransferTask retryTask = new TransferTask(
                                pendingTransfer.action,
                                pendingTransfer.connection,
                                pendingTransfer.localPath,
                                pendingTransfer.remotePath,
                                pendingTransfer.fileName
                        );

                        // The retry joins the end of the queue, behind any tasks already waiting.
                        transferQueue.offer(retryTask);

                        // When a task is running, its finisher will pick up the retry.
                        if (!isTransferring) {
                            processTransferQueue();
                        }
                    }
                }, delay);
            }
        }
    }

    /**
     * Completion broadcast without a folder to refresh.
     */
    private void sendCompletionBroadcast(String message) {
        sendCompletionBroadcast(message, null);
    }

    /**
     * Sends ACTION_TRANSFER_COMPLETE with the message and, when given, the remote folder to
     * reload.
     */
    private void sendCompletionBroadcast(String message, String currentRemotePath) {
        Intent intent = new Intent(ACTION_TRANSFER_COMPLETE);
        intent.putExtra(EXTRA_MESSAGE, message);
        // The path extra is left out for null.
        if (currentRemotePath != null) {
            intent.putExtra(EXTRA_REMOTE_PATH, currentRemotePath);
        }
        // Local broadcast, delivered within the app.
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a progress broadcast with byte counts, speed in bytes per second and file counters.
     * Folder counters win when totalFilesInCurrentFolder is non-zero; otherwise the batch counters
     * are used. Example: no folder, batch total 3 and 1 done give total_files 3, completed_files 1
     * and current_file_index 2.
     */
    private void sendDetailedProgressBroadcast(String fileName, String message, int fileProgress, int fileTotal, long bytesTransferred, long totalBytes, long speed, long startTime) {
        // ACTION_PROGRESS_UPDATE, the action every progress sender uses.
        Intent progressIntent = new Intent(ACTION_PROGRESS_UPDATE);

        // Overall progress info
        progressIntent.putExtra(EXTRA_MESSAGE, message);
        progressIntent.putExtra(EXTRA_PROGRESS, fileProgress);
        progressIntent.putExtra(EXTRA_MAX_PROGRESS, fileTotal);

        // Detailed progress info
        progressIntent.putExtra(EXTRA_FILE_NAME, fileName);
        progressIntent.putExtra(EXTRA_BYTES_TRANSFERRED, bytesTransferred);
        progressIntent.putExtra(EXTRA_TOTAL_SIZE, totalBytes);
        progressIntent.putExtra(EXTRA_TRANSFER_SPEED, speed);
        progressIntent.putExtra(EXTRA_START_TIME, startTime);

        // Current folder/batch file progress
        int totalFiles = totalFilesInCurrentFolder > 0 ? totalFilesInCurrentFolder : totalFilesInBatch;
        // Completed count from the same source as the total.
        int currentFile = totalFilesInCurrentFolder > 0 ? completedFilesInCurrentFolder : completedFilesInBatch;
        // Turned into a one-based index for display.
        currentFile++; // Increment for display

        // Total files of the folder or batch.
        progressIntent.putExtra(EXTRA_TOTAL_FILES, totalFiles);
        // Completed count, restored from the incremented index.
        progressIntent.putExtra(EXTRA_COMPLETED_FILES, currentFile - 1);
        progressIntent.putExtra(EXTRA_CURRENT_FILE_INDEX, currentFile);

        // Sent on the calling thread.
        localBroadcastManager.sendBroadcast(progressIntent);

        Log.d(TAG, "Detailed progress broadcast sent: " + fileName + " - " + fileProgress + "% (" +
                formatFileSize(bytesTransferred) + "/" + formatFileSize(totalBytes) + ") at " +
                formatFileSize(speed) + "/s [" + (currentFile - 1) + "/" + totalFiles + " files]");
    }

    /**
     * Error broadcast without a folder to refresh.
     */
    private void sendErrorBroadcast(String message) {
        sendErrorBroadcast(message, null);
    }

    /**
     * Sends ACTION_TRANSFER_ERROR with the message and, when given, the remote folder.
     */
    private void sendErrorBroadcast(String message, String currentRemotePath) {
        Intent intent = new Intent(ACTION_TRANSFER_ERROR);
        intent.putExtra(EXTRA_MESSAGE, message);
        if (currentRemotePath != null) {
            intent.putExtra(EXTRA_REMOTE_PATH, currentRemotePath);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Minimal progress broadcast used through broadcastProgress; the start time is the send time.
     */
    private void sendProgressBroadcast(String message, int progress, int max) {
        Intent intent = new Intent(ACTION_PROGRESS_UPDATE);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_PROGRESS, progress);
        intent.putExtra(EXTRA_MAX_PROGRESS, max);
        // Set to the send time on every call.
        intent.putExtra(EXTRA_START_TIME, System.currentTimeMillis()); // Add start time for speed calculation
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * In this form, progress and max_progress hold the current file's progress, and
     * completed_files and total_files the file counts. For file 2 of 5 the counts are 2 and 5.
     */
    private void sendProgressBroadcast(String message, int currentFile, int totalFiles, String fileName, int fileProgress, int fileTotal) {
        // Six-argument form used by copy and move.
        Intent intent = new Intent(ACTION_PROGRESS_UPDATE);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_PROGRESS, fileProgress);
        intent.putExtra(EXTRA_MAX_PROGRESS, fileTotal);
        intent.putExtra(EXTRA_COMPLETED_FILES, currentFile);
        intent.putExtra(EXTRA_TOTAL_FILES, totalFiles);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        // The same file progress is also sent under the "file_progress" and "file_total" keys.
        intent.putExtra("file_progress", fileProgress);
        // Duplicate of max_progress under its own key.
        intent.putExtra("file_total", fileTotal);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * True only when a pending transfer exists, its retryCount is below 3, and auto-resume is on.
     */
    private boolean shouldRetryTransfer() {
        // Read under the state lock so the count and reference are consistent.
        synchronized (transferStateLock) {
            return pendingTransfer != null && pendingTransfer.retryCount < MAX_AUTO_RETRY_ATTEMPTS && isAutoResumeEnabled;
        }
    }

    /**
     * Reports an error either as a red high-priority notification (id 1003, gone after 6 s) when
     * progress notifications are on, or as an ACTION_TRANSFER_ERROR broadcast otherwise. With an
     * empty queue it first clears the progress notification.
     */
    private void showErrorNotification(String message) {
        // A queue with more tasks keeps the foreground notification for them.
        if (transferQueue.isEmpty()) {
            clearProgressNotification();
        }
        // With progress notifications off, the app UI receives the error through the broadcast
        // instead.
        if (showProgressNotifications) {
            // Auto-cancels on tap and times out after 6000 ms.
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

            // Id 1003 keeps it separate from the progress notification 1001.
            notificationManager.notify(1003, notification.build());
            Log.d(TAG, "Error notification shown: " + message);
        } else {
            // Local broadcast with just the message.
            Intent broadcastIntent = new Intent(ACTION_TRANSFER_ERROR);
            broadcastIntent.putExtra(EXTRA_MESSAGE, message);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            Log.d(TAG, "Error broadcast sent: " + message);
        }
    }

    /**
     * Reports success the same way as showErrorNotification: a green notification (id 1002, 5 s
     * timeout) or an ACTION_TRANSFER_COMPLETE broadcast, after counting the success for the review
     * prompt and clearing the progress notification when the queue is empty.
     */
    private void showSuccessNotification(String message) {
        // Every success is counted, including the per-file messages within a batch.
        trackSuccessfulTransfer();

        // Clear the progress notification once the queue is drained
        if (transferQueue.isEmpty()) {
            // Only when no tasks remain, so a running batch keeps its notification.
            clearProgressNotification();
        }

        // With notifications off, a completion broadcast is sent instead.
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

            // Id 1002, separate from progress and error notifications.
            notificationManager.notify(1002, notification.build());
            Log.d(TAG, "Success notification shown: " + message);
        } else {
            // Local completion broadcast without a path.
            Intent broadcastIntent = new Intent(ACTION_TRANSFER_COMPLETE);
            broadcastIntent.putExtra(EXTRA_MESSAGE, message);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            Log.d(TAG, "Success broadcast sent: " + message);
        }
    }

    /**
     * Runs extractArchive on the executor, sends an error broadcast on failure, then starts the
     * next task or stops the service with stopSelf.
     */
    private void startArchiveExtraction(FTPConnection connection, String fileName, String folderName, String remotePath, String localPath) {
        // Set before the job is submitted.
        this.isTransferring = true;

        // A shut-down executor would reject the task, so that case only resets the flag.
        if (executorService != null && !executorService.isShutdown()) {
            // Runs on the single transfer thread.
            executorService.execute(() -> {
                try {
                    // fileName carries the archive path and folderName the extraction type, from
                    // the task's fields.
                    extractArchive(connection, fileName, folderName, remotePath, localPath);

                    // Process next task in queue
                    if (!transferQueue.isEmpty()) {
                        // Cleared before processTransferQueue, which dispatches only while it is
                        // false.
                        isTransferring = false;
                        processTransferQueue();
                    } else {
                        // No more tasks, stop the service
                        isTransferring = false;
                        // stopSelf here, not safeStopSelf, so the foreground notification is left
                        // to onDestroy.
                        stopSelf();
                    }
                } catch (Exception e) {
                    // Failures are logged and broadcast; no error notification is shown.
                    Log.e(TAG, "Archive extraction failed", e);
                    sendErrorBroadcast("Archive extraction failed: " + e.getMessage(),
                            remotePath != null ? remotePath : localPath);

                    // Process next task even on failure
                    if (!transferQueue.isEmpty()) {
                        isTransferring = false;
                        processTransferQueue();
                    } else {
                        // No more tasks, stop the service
                        isTransferring = false;
                        // Same stop path as on success.
                        stopSelf();
                    }
                }
            });
        } else {
            // Nothing is run; the task is dropped.
            Log.w(TAG, "ExecutorService is shutdown, cannot start archive extraction: " + fileName);
            isTransferring = false; // Reset state
        }
    }

    /**
     * Runs changeFilePermissions on the executor, reports success on the main thread or an error
     * broadcast, then continues the queue or stops.
     */
    private void startChangePermissions(FTPConnection connection, String remotePath, String fileName, String permissions) {
        // Set before submission.
        this.isTransferring = true;

        if (executorService != null && !executorService.isShutdown()) {
            executorService.execute(() -> {
                        try {
                            // Uses and leaves connected the shared clients.
                            changeFilePermissions(connection, remotePath, fileName, permissions);
                            String successMessage = "Permissions changed to " + permissions + " for " + fileName;
                            // Success notification and completion broadcast are posted together to
                            // the main thread.
                            mainHandler.post(() -> {
                                showSuccessNotification(successMessage);
                                sendCompletionBroadcast(successMessage, remotePath);
                            });

                            // Process next task in queue
                            if (!transferQueue.isEmpty()) {
                                isTransferring = false;
                                processTransferQueue();
                            } else {
                                // No more tasks, stop the service
                                isTransferring = false;
                                // stopSelf directly, as in the archive job.
                                stopSelf();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Permission change failed for " + fileName, e);
                            // Only a broadcast reports the failure here.
                            sendErrorBroadcast("Permission change failed: " + e.getMessage(), remotePath);

                            // Process next task even on failure
                            if (!transferQueue.isEmpty()) {
                                isTransferring = false;
                                processTransferQueue();
                            } else {
                                // No more tasks, stop the service
                                isTransferring = false;
                                stopSelf();
                            }
                        }
                    });
        } else {
            Log.w(TAG, "ExecutorService is shutdown, cannot start permission change for: " + fileName);
            isTransferring = false; // Reset state
        }
    }

    /**
     * Copies all items in one executor task, then goes on with processNextTask.
     */
    private void startCopyFiles(FTPConnection connection, ArrayList<String> filePaths,
                                ArrayList<String> fileNames, String sourcePath, String targetPath) {
        // Set before the executor check.
        isTransferring = true;

        // Stops early when the executor no longer accepts work.
        if (executorService.isShutdown()) {
            Log.e(TAG, "Cannot start copy - executor is shutdown");
            isTransferring = false;
            return;
        }

        // Title names the file for one item, otherwise the count.
        String notificationTitle = fileNames.size() == 1 ?
                "Copying: " + fileNames.get(0) : "Copying " + fileNames.size() + " files...";

        // 0 of N before any copy starts.
        mainHandler.post(() -> updateProgressNotification(notificationTitle, 0, fileNames.size(), false));

        // The whole list is copied in one executor job.
        executorService.execute(() -> {
            try {
                // Any failure aborts the remaining items.
                copyFiles(connection, filePaths, fileNames, sourcePath, targetPath);

                String successMsg = fileNames.size() == 1 ?
                        "Copied: " + fileNames.get(0) :
                        "Copied " + fileNames.size() + " files";

                // The progress notification is cleared first, then the result is shown.
                mainHandler.post(() -> {
                    clearProgressNotification();
                    showSuccessNotification(successMsg);
                });

                // Sent from the worker thread with targetPath so the destination folder can
                // reload.
                sendCompletionBroadcast(successMsg, targetPath);

            } catch (Exception e) {
                Log.e(TAG, "Copy failed", e);
                String errorMsg = "Copy failed: " + e.getMessage();

                mainHandler.post(() -> {
                    clearProgressNotification();
                    showErrorNotification(errorMsg);
                });

                sendErrorBroadcast(errorMsg, targetPath);

            } finally {
                // Cleared in the finally, so processNextTask can dispatch.
                isTransferring = false;
                // Next task, or safeStopSelf when none remain.
                processNextTask();
            }
        });
    }

    /**
     * Runs createFileDirect on the executor with progress, success and error reporting, then moves
     * to the next task.
     */
    private void startCreateFileDirect(FTPConnection connection, String targetPath, String fileName) {
        // Set before submission.
        isTransferring = true;

        // Preparing text posted before the job starts.
        mainHandler.post(() -> {
            updateNotification(getString(AppResources.string.creating_file),
                    getString(AppResources.string.preparing_to_create) + fileName + "'...", 0, 100);
        });

        // With the executor shut down the job is dropped.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.execute(() -> {
                try {
                    // Throws on any failure, reaching the error branch.
                    createFileDirect(connection, targetPath, fileName);

                    String successMsg = String.format("File '%s' created successfully", fileName);

                    // The 100% update is posted first; the success notification follows 500 ms
                    // later on the main looper.
                    mainHandler.post(() -> {
                        updateNotification(getString(AppResources.string.create_complete), successMsg, 100, 100);

                        // A second handler on the same main looper delays only the success
                        // notification.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            showSuccessNotification(successMsg);
                        }, 500);

                        // Completion broadcast with targetPath for a refresh.
                        sendCompletionBroadcast(successMsg, targetPath);
                    });

                } catch (Exception e) {
                    Log.e(TAG, "Direct file creation failed", e);
                    String errorMsg = "Failed to create file '" + fileName + "': " + e.getMessage();

                    mainHandler.post(() -> {
                        // Error notification on the main thread.
                        showErrorNotification(errorMsg);
                    });

                    // Error broadcast from the worker thread.
                    sendErrorBroadcast(errorMsg, targetPath);

                } finally {
                    // Cleared before processNextTask so dispatch can happen.
                    isTransferring = false;
                    processNextTask();
                }
            });
        } else {
            Log.w(TAG, "ExecutorService is shutdown, cannot create file direct: " + fileName);
            isTransferring = false;
        }
    }

    /**
     * Runs createFolder on the executor; failures call showErrorNotification from the worker
     * thread, then the queue moves on.
     */
    private void startCreateFolder(FTPConnection connection, String targetPath, String folderName) {
        // Set before submission.
        isTransferring = true;

        if (executorService != null && !executorService.isShutdown()) {
            executorService.execute(() -> {
                try {
                    // Single MKD without parents.
                    createFolder(connection, targetPath, folderName);

                    String successMsg = String.format("Folder '%s' created successfully", folderName);

                    // Success notification and broadcast posted to the main thread.
                    mainHandler.post(() -> {
                        showSuccessNotification(successMsg);
                        sendCompletionBroadcast(successMsg, targetPath);
                    });

                } catch (Exception e) {
                    Log.e(TAG, "Folder creation failed", e);
                    String errorMsg = "Failed to create folder '" + folderName + "': " + e.getMessage();
                    // Called directly on the worker thread, unlike the direct variants that post
                    // it.
                    showErrorNotification(errorMsg);
                    sendErrorBroadcast(errorMsg, targetPath);
                } finally {
                    isTransferring = false;
                    processNextTask();
                }
            });
        } else {
            Log.w(TAG, "ExecutorService is shutdown, cannot create folder: " + folderName);
            isTransferring = false;
        }
    }

    /**
     * Same flow as startCreateFileDirect, using createFolderDirect.
     */
    private void startCreateFolderDirect(FTPConnection connection, String targetPath, String folderName) {
        isTransferring = true;

        mainHandler.post(() -> {
            updateNotification("Creating Folder", folderName + "'...", 0, 100);
        });

        if (executorService != null && !executorService.isShutdown()) {
            executorService.execute(() -> {
                try {
                    createFolderDirect(connection, targetPath, folderName);

                    String successMsg = String.format("Folder '%s' created successfully", folderName);

                    mainHandler.post(() -> {
                        updateNotification("Folder Created", successMsg, 100, 100);

                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            showSuccessNotification(successMsg);
                        }, 500);

                        sendCompletionBroadcast(successMsg, targetPath);
                    });

                } catch (Exception e) {
                    Log.e(TAG, "Direct folder creation failed", e);
                    String errorMsg = "Failed to create folder '" + folderName + "': " + e.getMessage();

                    mainHandler.post(() -> {
                        showErrorNotification(errorMsg);
                    });

                    sendErrorBroadcast(errorMsg, targetPath);

                } finally {
                    isTransferring = false;
                    processNextTask();
                }
            });
        } else {
            Log.w(TAG, "ExecutorService is shutdown, cannot create folder direct: " + folderName);
            isTransferring = false;
        }
    }

    /**
     * Same flow as startCreateFolder, using deleteFile, which handles files and folders.
     */
    private void startDeleteFile(FTPConnection connection, String sourcePath, String fileName) {
        isTransferring = true;

        if (executorService != null && !executorService.isShutdown()) {
            executorService.execute(() -> {
                try {
                    deleteFile(connection, sourcePath, fileName);

                    String successMsg = String.format("File '%s' deleted successfully", fileName);

                    mainHandler.post(() -> {
                        showSuccessNotification(successMsg);
                        sendCompletionBroadcast(successMsg, sourcePath);
                    });

                } catch (Exception e) {
                    Log.e(TAG, "File deletion failed", e);
                    String errorMsg = "Failed to delete file '" + fileName + "': " + e.getMessage();
                    showErrorNotification(errorMsg);
                    sendErrorBroadcast(errorMsg, sourcePath);
                } finally {
                    isTransferring = false;
                    processNextTask();
                }
            });
        } else {
            Log.w(TAG, "ExecutorService is shutdown, cannot delete file: " + fileName);
            isTransferring = false;
        }
    }

    /**
     * Same flow as startCreateFileDirect, using deleteFileDirect.
     */
    private void startDeleteFileDirect(FTPConnection connection, String sourcePath, String fileName) {
        isTransferring = true;

        mainHandler.post(() -> {
            updateNotification(getString(AppResources.string.deleting_file),
                    getString(AppResources.string.preparing_to_delete) + fileName + "'...", 0, 100);
        });

        if (executorService != null && !executorService.isShutdown()) {
            executorService.execute(() -> {
                try {
                    deleteFileDirect(connection, sourcePath, fileName);

                    String successMsg = String.format("File '%s' deleted successfully", fileName);

                    mainHandler.post(() -> {
                        updateNotification(getString(AppResources.string.delete_complete), successMsg, 100, 100);

                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            showSuccessNotification(successMsg);
                        }, 500);

                        sendCompletionBroadcast(successMsg, sourcePath);
                    });

                } catch (Exception e) {
                    Log.e(TAG, "Direct file deletion failed", e);
                    String errorMsg = "Failed to delete file '" + fileName + "': " + e.getMessage();

                    mainHandler.post(() -> {
                        showErrorNotification(errorMsg);
                    });

                    sendErrorBroadcast(errorMsg, sourcePath);

                } finally {
                    isTransferring = false;
                    processNextTask();
                }
            });
        } else {
            Log.w(TAG, "ExecutorService is shutdown, cannot delete file direct: " + fileName);
            isTransferring = false;
        }
    }

    /**
     * Runs downloadFile on the executor, reports success per file while tasks remain or "all
     * downloads" at the end, reports errors, then raises the batch count and continues or resets
     * the counters and stops.
     */
    private void startDownload(FTPConnection connection, String localPath, String targetPath, String fileName) {
        // Set before submission.
        isTransferring = true;

        // A shut-down executor drops the task.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.execute(() -> {
                try {
                    // Returns normally also after scheduling an auto-retry, which is then reported
                    // like a finished file.
                    downloadFile(connection, localPath, targetPath, fileName);

                    // With tasks left, the message includes the count.
                    if (!transferQueue.isEmpty()) {
                        String queueMsg = String.format("Download completed: %s • %d remaining in queue",
                                fileName, transferQueue.size());

                        mainHandler.post(() -> {
                            showSuccessNotification(queueMsg);
                        });

                    } else {
                        // Queue empty: clear the progress notification, then show the final
                        // message.
                        String successMsg = getString(AppResources.string.all_downloads_completed);

                        // Posted to the main thread together with the completion broadcast.
                        mainHandler.post(() -> {
                            clearProgressNotification();
                            showSuccessNotification(successMsg);
                            sendCompletionBroadcast(successMsg);
                        });

                    }

                } catch (Exception e) {
                    Log.e(TAG, "Download failed", e);
                    // commons-net wraps a stream's IOException (such as a cancel) in CopyStreamException.
                    String errorMsg = "Download failed: " + (e instanceof CopyStreamException ? e.getCause().getMessage() : e.getMessage());
                    // Called on the worker thread; it may clear the progress notification when the
                    // queue is empty.
                    showErrorNotification(errorMsg);
                    sendErrorBroadcast(errorMsg);

                } finally {
                    // Cleared before dispatching the next task.
                    isTransferring = false;
                    // Counts failed downloads as done too, so the batch count keeps moving.
                    completedFilesInBatch++;

                    // Direct call to processTransferQueue, which dispatches because isTransferring
                    // was just cleared.
                    if (!transferQueue.isEmpty()) {
                        processTransferQueue();
                    } else {
                        // All counters reset so the next batch starts from zero.
                        totalFilesInBatch = 0;
                        completedFilesInBatch = 0;
                        totalFilesInCurrentFolder = 0;
                        completedFilesInCurrentFolder = 0;

                        // stopSelf, not safeStopSelf; the success or error path already handled
                        // the notification.
                        stopSelf();
                    }
                }
            });
        } else {
            Log.w(TAG, "ExecutorService is shutdown, cannot start download for: " + fileName);
            isTransferring = false;
        }
    }

    /**
     * Same flow as startDownload, running downloadFolderRecursively and reporting folder-level
     * messages with targetPath.
     */
    private void startFolderDownload(FTPConnection connection, String localPath, String targetPath, String fileName) {
        isTransferring = true;

        if (executorService != null && !executorService.isShutdown()) {
            executorService.execute(() -> {
                try {
                    // Individual file failures inside the folder do not reach the catch.
                    downloadFolderRecursively(connection, localPath, targetPath, fileName);

                    if (!transferQueue.isEmpty()) {
                        String queueMsg = String.format("Folder download completed: %s • %d remaining in queue",
                                fileName, transferQueue.size());

                        mainHandler.post(() -> {
                            showSuccessNotification(queueMsg);
                        });

                    } else {
                        String successMsg = getString(AppResources.string.all_downloads_completed);

                        mainHandler.post(() -> {
                            clearProgressNotification();
                            showSuccessNotification(successMsg);
                            sendCompletionBroadcast(successMsg, targetPath);
                        });

                    }

                } catch (Exception e) {
                    Log.e(TAG, "Folder download failed", e);
                    String errorMsg = "Folder download failed: " + e.getMessage();

                    mainHandler.post(() -> {
                        showErrorNotification(errorMsg);
                    });

                    sendErrorBroadcast(errorMsg, targetPath);

                } finally {
                    isTransferring = false;
                    // A folder counts as one completed item in the batch.
                    completedFilesInBatch++;

                    if (!transferQueue.isEmpty()) {
                        processTransferQueue();
                    } else {
                        totalFilesInBatch = 0;
                        completedFilesInBatch = 0;
                        totalFilesInCurrentFolder = 0;
                        completedFilesInCurrentFolder = 0;

                        stopSelf();
                    }
                }
            });
        } else {
            Log.w(TAG, "ExecutorService is shutdown, cannot start folder download for: " + fileName);
            isTransferring = false;
        }
    }

    /**
     * Has no finally, so each branch settles the state itself: isTransferring is cleared, then
     * processTransferQueue runs with tasks queued, or the service stops.
     */
    private void startMoveFiles(FTPConnection connection, ArrayList<String> filePaths,
                                ArrayList<String> fileNames, String sourcePath, String targetPath) {
        // Set before the executor check.
        isTransferring = true;

        if (executorService != null && !executorService.isShutdown()) {
            String notificationTitle = fileNames.size() == 1 ?
                    "Moving: " + fileNames.get(0) : "Moving " + fileNames.size() + " files...";

            mainHandler.post(() -> updateProgressNotification(notificationTitle, 0, fileNames.size(), false));

            executorService.execute(() -> {
                try {
                    moveFiles(connection, filePaths, fileNames, sourcePath, targetPath);

                    String successMsg = fileNames.size() == 1 ?
                            "Moved: " + fileNames.get(0) :
                            "Moved " + fileNames.size() + " items";

                    mainHandler.post(() -> {
                        clearProgressNotification();
                        showSuccessNotification(successMsg);
                        sendCompletionBroadcast(successMsg, targetPath);
                    });

                    // Success path continues the queue or stops, mirroring the catch below.
                    if (!transferQueue.isEmpty()) {
                        isTransferring = false;
                        processTransferQueue();
                    } else {
                        isTransferring = false;
                        stopSelf();
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Move operation failed", e);
                    String errorMsg = "Move failed: " + e.getMessage();

                    mainHandler.post(() -> {
                        clearProgressNotification();
                        showErrorNotification(errorMsg);
                    });

                    sendErrorBroadcast(errorMsg, targetPath);

                    if (!transferQueue.isEmpty()) {
                        isTransferring = false;
                        processTransferQueue();
                    } else {
                        isTransferring = false;
                        stopSelf();
                    }
                }
            });
        } else {
            Log.w(TAG, "ExecutorService is shutdown, cannot start move operation");
            isTransferring = false;
        }
    }

    /**
     * Same flow as startCreateFolder, using renameFile.
     */
    private void startRenameFile(FTPConnection connection, String sourcePath, String oldFileName, String newFileName) {
        isTransferring = true;

        if (executorService != null && !executorService.isShutdown()) {
            executorService.execute(() -> {
                try {
                    renameFile(connection, sourcePath, oldFileName, newFileName);

                    String successMsg = String.format("File renamed from '%s' to '%s' successfully",
                            oldFileName, newFileName);

                    mainHandler.post(() -> {
                        showSuccessNotification(successMsg);
                        sendCompletionBroadcast(successMsg, sourcePath);
                    });

                } catch (Exception e) {
                    Log.e(TAG, "File rename failed", e);
                    String errorMsg = String.format("Failed to rename file '%s' to '%s': %s",
                            oldFileName, newFileName, e.getMessage());
                    showErrorNotification(errorMsg);
                    sendErrorBroadcast(errorMsg, sourcePath);
                } finally {
                    isTransferring = false;
                    processNextTask();
                }
            });
        } else {
            Log.w(TAG, "ExecutorService is shutdown, cannot rename file: " + oldFileName);
            isTransferring = false;
        }
    }

    /**
     * Same flow as startCreateFileDirect, using renameFileDirect.
     */
    private void startRenameFileDirect(FTPConnection connection, String sourcePath, String oldFileName, String newFileName) {
        isTransferring = true;

        mainHandler.post(() -> {
            updateNotification(getString(AppResources.string.renaming_file),
                    getString(AppResources.string.preparing_to_rename) + oldFileName + getString(AppResources.string.to) + newFileName + "'...",
                    0, 100);
        });

        if (executorService != null && !executorService.isShutdown()) {
            executorService.execute(() -> {
                try {
                    renameFileDirect(connection, sourcePath, oldFileName, newFileName);

                    String successMsg = String.format("File renamed from '%s' to '%s' successfully",
                            oldFileName, newFileName);

                    mainHandler.post(() -> {
                        updateNotification(getString(AppResources.string.renamed), successMsg, 100, 100);

                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            showSuccessNotification(successMsg);
                        }, 500);

                        sendCompletionBroadcast(successMsg, sourcePath);
                    });

                } catch (Exception e) {
                    Log.e(TAG, "Direct file rename failed", e);
                    String errorMsg = String.format("Failed to rename file '%s' to '%s': %s",
                            oldFileName, newFileName, e.getMessage());

                    mainHandler.post(() -> {
                        showErrorNotification(errorMsg);
                    });

                    sendErrorBroadcast(errorMsg, sourcePath);

                } finally {
                    isTransferring = false;
                    processNextTask();
                }
            });
        } else {
            Log.w(TAG, "ExecutorService is shutdown, cannot rename file direct: " + oldFileName);
            isTransferring = false;
        }
    }

    /**
     * Same flow as startDownload for uploads, running uploadFile; per-file success messages also
     * send a completion broadcast with targetPath.
     */
    private void startUpload(FTPConnection connection, String localPath, String targetPath, String fileName) {
        isTransferring = true;

        if (executorService != null && !executorService.isShutdown()) {
            executorService.execute(() -> {
                try {
                    // Returns normally after an auto-retry is scheduled or when an existing file
                    // is skipped.
                    uploadFile(connection, localPath, targetPath, fileName);

                    // With tasks left, the message includes the remaining count.
                    if (!transferQueue.isEmpty()) {
                        String queueMsg = String.format("Upload completed: %s • %d remaining in queue",
                                fileName, transferQueue.size());

                        mainHandler.post(() -> {
                            showSuccessNotification(queueMsg);
                            sendCompletionBroadcast(queueMsg, targetPath);
                        });

                    } else {
                        String successMsg = getString(AppResources.string.all_uploads_completed);

                        mainHandler.post(() -> {
                            clearProgressNotification();
                            showSuccessNotification(successMsg);
                            sendCompletionBroadcast(successMsg, targetPath);
                        });

                    }

                } catch (Exception e) {
                    Log.e(TAG, "Upload failed", e);
                    // commons-net wraps a stream's IOException (such as a cancel) in CopyStreamException.
                    String errorMsg = "Upload failed: " + (e instanceof CopyStreamException ? e.getCause().getMessage() : e.getMessage());
                    showErrorNotification(errorMsg);
                    sendErrorBroadcast(errorMsg);

                } finally {
                    isTransferring = false;
                    // Failed uploads also count toward the batch.
                    completedFilesInBatch++;

                    if (!transferQueue.isEmpty()) {
                        processTransferQueue();
                    } else {
                        totalFilesInBatch = 0;
                        completedFilesInBatch = 0;
                        totalFilesInCurrentFolder = 0;
                        completedFilesInCurrentFolder = 0;

                        stopSelf();
                    }
                }
            });
        } else {
            Log.w(TAG, "ExecutorService is shutdown, cannot start upload for: " + fileName);
            isTransferring = false;
        }
    }

    
	
	/**
	 * Handles the Stop action: sets the global cancel flag, interrupts the transfer thread,
	 * empties the queue, queues an abort and disconnect of the shared FTP client on the executor,
	 * and stops the service. With one executor thread, the abort runs only after the current task
	 * ends, which the cancel flag and interrupt bring about.
	 */
	private void stopTransfer() {
		Log.d(TAG, "Stopping transfer and clearing queue");
		// Cleared first, although the running task's finisher also clears it.
		isTransferring = false;
		
		// Flag and thread are handled under the state lock.
		synchronized (transferStateLock) {
			// Progress streams throw on their next read or write, and downloadFile returns early,
			// until onCreate resets it.
			isGlobalTransferCancelled = true;
			Log.d(TAG, "Global transfer cancellation flag set to true");
			
			// The thread saved by the executor's factory in onCreate.
			if (currentTransferThread != null && currentTransferThread.isAlive()) {
				Log.d(TAG, "Interrupting current transfer thread: " + currentTransferThread.getName());
				// The interrupt ends connect-retry sleeps and makes the progress streams throw.
				currentTransferThread.interrupt();
			}
		}
		
		// Drops every waiting task, so finishers see an empty queue and stop.
		transferQueue.clear();
		
		// SFTP transfers rely on the flag and interrupt only.
		if (ftpClient != null && ftpClient.isConnected()) {
			// Network calls stay off the main thread.
			executorService.execute(() -> {
				try {
					Log.d(TAG, "Aborting FTP transfer on background thread");
					// ABOR asks the server to cancel the data transfer, then the socket is closed.
					ftpClient.abort();
					ftpClient.disconnect();
					Log.d(TAG, "FTP transfer aborted and disconnected successfully");
				} catch (IOException e) {
					Log.e(TAG, "Error stopping transfer on background thread", e);
				}
			});
		}
		
		// Leaves the foreground state with its notification removed.
		stopForeground(true);
		// The service stops once it has no more work.
		stopSelf();
	}

    
	
	
	/**
	 * Counts a successful transfer for the in-app review prompt; any failure is logged so
	 * reporting goes on.
	 */
	private void trackSuccessfulTransfer() {
		try {
			// A new manager per call.
			InAppReviewManager reviewManager =
				new InAppReviewManager(this);
			// Records one success.
			reviewManager.trackSuccessfulTransfer();
		} catch (Exception e) {
			Log.w(TAG, "Failed to track successful transfer for review", e);
		}
	}

	
    /**
     * Updates notification 1001 and sends a progress broadcast with the same values. In
     * progress-notification mode it builds a full progress notification; otherwise it re-posts the
     * stored initial builder, so title and content do not change the visible notification. Both
     * early returns skip the broadcast as well.
     */
    private void updateNotification(String title, String content, int progress, int max) {
        // Check if service is destroyed before processing
        if (isServiceDestroyed) {
            // Nothing is posted or broadcast after onDestroy.
            Log.w(TAG, "Service destroyed - skip notification update");
            return;
        }

        // Use synchronized block to prevent race conditions
        synchronized (progressLock) {
            // Check foreground state before updating
            if (!isProgressNotificationActive) {
                // No updates once the foreground notification is gone.
                Log.w(TAG, "Foreground not active - skip notification update");
                return;
            }

            // Notification errors are logged and the broadcast below still goes out.
            try {
                // Chooses between the full progress notification and the stored initial one.
                if (showProgressNotifications) {
                    // Update progress notification (foreground service notification)
                    Notification notification = createProgressNotification(title, content, progress, max);
                    // Same id as the foreground notification, which replaces it in place.
                    notificationManager.notify(NOTIFICATION_ID, notification);
                } else {
                    // Update regular notification only (suppress progress notification)
                    if (notificationBuilder != null) {
                        // Re-posting the initial builder keeps the notification present without
                        // showing progress.
                        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                    }
                }
                Log.d(TAG, "Notification updated (progressVisible=" + showProgressNotifications + ")");
            } catch (Exception e) {
                Log.e(TAG, "Failed to update notification", e);
            }
        }

        // Always send broadcast with actual progress data
        Intent broadcastIntent = new Intent(ACTION_PROGRESS_UPDATE);
        // Message as "title: content"; receivers get the real numbers whatever the notification
        // mode.
        broadcastIntent.putExtra(EXTRA_MESSAGE, title + ": " + content);
        broadcastIntent.putExtra(EXTRA_PROGRESS, progress);
        broadcastIntent.putExtra(EXTRA_MAX_PROGRESS, max);
        broadcastIntent.putExtra(EXTRA_START_TIME, System.currentTimeMillis());
        localBroadcastManager.sendBroadcast(broadcastIntent);

        Log.d(TAG, "=== PROGRESS BROADCAST SENT ===");
        Log.d(TAG, "Action: com.pelromex.ftpclient.PROGRESS_UPDATE");
        Log.d(TAG, "Message: " + title + ": " + content);
        Log.d(TAG, "Progress: " + progress + "/" + max);
    }

    
    /**
     * Sends the text under the fixed title "FTP Transfer"; indeterminate is not passed on.
     */
    private void updateProgressNotification(String text, int progress, int maxProgress, boolean indeterminate) {
        // Copy and move progress goes through updateNotification.
        updateNotification("FTP Transfer", text, progress, maxProgress);
    }

	

    /**
     * Uses its own FTPClient rather than the shared ftpClient, except for SFTP profiles, which use
     * the shared sftpClient. Progress covers only the range 50 to 95 of 100.
     */
    private void uploadDirectoryToFTP(FTPConnection connection, File localDir, String remoteDir) throws Exception {
        // Collect all files
        List<File> allFiles = new ArrayList<>();
        // Gathers every regular file under localDir; empty folders are not recreated remotely.
        collectAllFiles(localDir, allFiles);
        // With 0 files the loops below do nothing and the progress division is never reached.
        int totalFiles = allFiles.size();

        // SFTP profiles upload through the service's SFTP client, making missing folders first.
        if (connection.getStringProtocol().equals("SFTP")) {
            // Connects or reuses the shared SFTP client.
            connectToServer(connection);
            // Uploads one file at a time; the first failure throws.
            for (File file : allFiles) {
                // URI relativizing gives forward slashes: "/c/t/a/b.txt" under "/c/t" gives
                // "a/b.txt".
                String relativePath = localDir.toURI().relativize(file.toURI()).getPath();
                // One-slash join with the remote folder.
                String remoteFilePath = remoteDir.endsWith("/") ? remoteDir + relativePath : remoteDir + "/" + relativePath;
                // Makes every missing level of the file's parent: "/r/a/b.txt" gives "/r/a".
                createRemoteDirectories(remoteFilePath.substring(0, remoteFilePath.lastIndexOf('/')), true);
                // No progress listener; a false result throws.
                if (!sftpClient.uploadFile(file.getAbsolutePath(), remoteFilePath, null)) {
                    Log.w(TAG, "Failed to upload file: " + remoteFilePath);
                    throw new IOException("Failed to upload file: " + remoteFilePath);
                }
            }
            // The FTP code below is skipped for SFTP.
            return;
        }
        
        // A private client for the upload.
        FTPClient tempClient = connection.getProtocol() == FTPConnection.Protocol.FTPS ? new FTPSClient(connection.getImplicitSSL()) : new FTPClient();
        // Counts uploaded files; the first file whose storeFile returns false ends the upload.
        int uploadedFiles = 0;
        // The finally logs out and disconnects whenever the socket is open.
        try {
            tempClient.connect(connection.getHost(), connection.getPort());
            if (!tempClient.login(connection.getUser(), connection.getPass())) {
                throw new Exception("FTP login failed");
            }

            // PBSZ 0 then PROT P: the uploaded files go over TLS too.
            if (connection.getProtocol() == FTPConnection.Protocol.FTPS) {
                ((FTPSClient) tempClient).execPBSZ(0);
                ((FTPSClient) tempClient).execPROT("P");
            }
            
            // Passive regardless of the preference, binary for exact bytes.
            tempClient.enterLocalPassiveMode();
            tempClient.setFileType(FTP.BINARY_FILE_TYPE);
            
            // Sends MKD for each level of the target folder, ignoring results.
            createRemoteDirectoryStructure(tempClient, remoteDir);
            
            // Files in the order collectAllFiles found them.
            for (File file : allFiles) {
				
                // Relative path below the temp folder.
                String relativePath = localDir.toURI().relativize(file.toURI()).getPath();
                // Backslashes become slashes for the remote path.
                String remoteFilePath = remoteDir + "/" + relativePath.replace('\\', '/');
				
                // Create directories as needed
                String remoteParent = remoteFilePath.substring(0, remoteFilePath.lastIndexOf('/'));
                // MKD for every parent level, resent for each file.
                createRemoteDirectoryStructure(tempClient, remoteParent);
				
                // Upload file
                try (FileInputStream fis = new FileInputStream(file)) {
                    // STOR with the full path; a negative reply throws with its text.
                    boolean success = tempClient.storeFile(remoteFilePath, fis);
                    if (!success) {
                        Log.w(TAG, "Failed to upload file: " + remoteFilePath);
                        throw new IOException("Failed to upload file: " + remoteFilePath + " - " + tempClient.getReplyString());
                    }
                }
                
                // Counted only after a successful store.
                uploadedFiles++;
                // Integer arithmetic over 50 to 95: with 4 files, the first gives 50 + 45/4 = 61
                // and the last gives 95.
                int progress = 50 + (uploadedFiles * 45 / totalFiles);
                final String currentFileName = file.getName();
                // Posted to the main thread.
                mainHandler.post(() -> {
                    updateNotification("Remote Extraction", "Uploading: " + currentFileName, progress, 100);
                });
            }
            
        } finally {
            // Errors while closing are logged only.
            try {
                if (tempClient.isConnected()) {
                    tempClient.logout();
                    tempClient.disconnect();
                }
            } catch (Exception e) {
                Log.w(TAG, "Error closing FTP connection: " + e.getMessage());
            }
        }
        
        // Logged after the connection is closed.
        Log.d(TAG, "Remote extraction upload completed: " + uploadedFiles + " files uploaded");
    }

    
    /**
     * Uploads one local file. It checks that the file exists, connects, and for SFTP makes missing
     * folders and hands off. For FTP it makes missing folders, compares the remote size to resume,
     * overwrite or skip, records pendingTransfer and stores through a ProgressInputStream, with
     * REST when resuming. A connection error may schedule an auto-retry and return normally.
     */
    private void uploadFile(FTPConnection connection, String localPath, String remotePath, String fileName) throws IOException {
        // The file to upload, named by folder and name.
        File localFile = new File(localPath, fileName);
        
        // A missing file fails the task before any network work.
        if (!localFile.exists()) {
            throw new IOException("Local file does not exist: " + localFile.getAbsolutePath());
        }
        
        // Local size drives progress and the resume decision.
        long fileSize = localFile.length();
        Log.d(TAG, "Starting upload of " + fileName + " (" + fileSize + " bytes)");
        
        // Show upload start notification
        mainHandler.post(() -> {
            // Start notification posted to the main thread.
            updateNotification(getString(R.string.uploading) + ": " + fileName, getString(R.string.starting_upload, fileName), 0, 100);
        });
        
        // Connects or reuses the shared client for the protocol.
        connectToServer(connection);
        
        // Check connection protocol and use appropriate method
        String protocol = connection.getStringProtocol();
        // Protocol string chooses the route.
        if (protocol.equals("SFTP")) {
            // Makes each missing folder level through the shared SFTP client.
            createRemoteDirectories(remotePath, true);
            uploadFileViaSFTP(connection, localFile, remotePath, fileName, fileSize);
            return;
        }
        
        // Fallback to FTP upload
        createRemoteDirectories(remotePath, false);
        
        // One-slash join of the target folder and the name.
        String remoteFilePath = remotePath.endsWith("/") ? remotePath + fileName : remotePath + "/" + fileName;
        Log.d(TAG, "Attempting to upload to: " + remoteFilePath);
        
        // Decided from the remote file's size below.
        boolean shouldResume = false;
        // Bytes already on the server when resuming.
        long resumeOffset = 0;
        // A failed size check is logged and a full upload follows.
        try {
            // Lists the target path itself; an empty result means the file does not exist yet.
            FTPFile[] existingFiles = ftpClient.listFiles(remoteFilePath);
            // The first entry describes the file.
            if (existingFiles.length > 0) {
				
                // Remote size in bytes.
                long existingSize = existingFiles[0].getSize();
                // Example: local 1000 and remote 300 resume at 300, shown as 30%.
                if (existingSize > 0 && existingSize < fileSize) {
					// Resuming skips the bytes already present and sends the rest.
					shouldResume = true;
					resumeOffset = existingSize;
					Log.d(TAG, "Resuming upload from offset: " + existingSize + " bytes for: " + fileName);
					mainHandler.post(() -> {
						updateNotification(String.format(getString(R.string.resuming_upload_notification), fileName),
						String.format(getString(R.string.continuing_from_offset), formatFileSize(existingSize)), (int)(existingSize * 100 / fileSize), 100);
					});
                } else if (existingSize >= fileSize) {
                    // With overwrite on, a remote file at least as large is replaced by a full
                    // upload.
                    if (overwriteExisting) {
                        Log.d(TAG, "File already complete, overwriting: " + fileName);
                    } else {
                        // With overwrite off, the task ends without uploading.
                        Log.d(TAG, "File already complete and overwrite is disabled: " + fileName);
                        mainHandler.post(() -> {
							showErrorNotification(String.format(getString(R.string.file_exists_overwrite_disabled), fileName));
                        });
                        // Returns normally, so startUpload still counts the task as done.
                        return;
                    }
                }
            }
        } catch (IOException e) {
            // Listing errors leave a full upload.
            Log.w(TAG, "Could not check for resume capability: " + e.getMessage());
        }
        
        // Set up transaction context for auto-retry
        synchronized (FTPTransferService.transferStateLock) {
            // The local folder is stored as the parent path so a retry rebuilds the same File.
            pendingTransfer = new TransferInfo(ACTION_UPLOAD, connection, localFile.getParent(), remotePath, fileName);
        }
        
        // The raw stream is skipped directly when resuming, so the progress wrapper counts only
        // bytes sent.
        try (FileInputStream rawInputStream = new FileInputStream(localFile)) {
            // Use ProgressInputStream for actual upload progress tracking
            try (ProgressInputStream progressStream = new ProgressInputStream(
                rawInputStream,
                fileSize,
                fileName,
                true, // isUpload = true
                resumeOffset
            )) {
                // Result of the STOR.
                boolean success;
                
                // Resume path: skip locally, REST remotely, then STOR.
                if (shouldResume && resumeOffset > 0) {
                    // Resume upload from offset using FTP REST command
                    if (rawInputStream.skip(resumeOffset) != resumeOffset) {
                        // skip can move fewer bytes than asked; any shortfall aborts instead of
                        // sending data at the wrong offset.
                        throw new IOException("Could not skip to resume position: " + resumeOffset);
                    }
                    
                    // REST before STOR asks the server to write from this offset.
                    ftpClient.setRestartOffset(resumeOffset);
                    Log.d(TAG, "FTP REST command set to: " + resumeOffset);
                    
                    Log.d(TAG, "Starting resumed upload for: " + fileName + " from offset: " + resumeOffset);
                    // Progress shows (offset + bytes read) / size, so 300 + 200 of 1000 shows 50%.
                    success = ftpClient.storeFile(remoteFilePath, progressStream);
                    
                    if (!success) {
                        String replyString = ftpClient.getReplyString();
                        throw new IOException("FTP resume upload failed for: " + fileName + 
                            " (Reply code: " + ftpClient.getReplyCode() + ", Reply: " + replyString + ")");
                    }
                } else {
                    // Regular full upload
                    Log.d(TAG, "Starting full upload for: " + fileName);
                    // Full STOR from the start of the file.
                    success = ftpClient.storeFile(remoteFilePath, progressStream);
                    
                    if (!success) {
                        String replyString = ftpClient.getReplyString();
                        throw new IOException("FTP upload failed for: " + fileName + 
                            " (Reply code: " + ftpClient.getReplyCode() + ", Reply: " + replyString + ")");
                    }
                }
                
                Log.d(TAG, "Upload completed successfully for: " + fileName);
                
                // Clear pending transfer on success
                synchronized (FTPTransferService.transferStateLock) {
                    // Cleared after a successful store.
                    pendingTransfer = null;
                }
                
                if (!success) {
                    String replyString = ftpClient.getReplyString();
                    throw new IOException("FTP upload failed for: " + fileName + 
                        " (Reply code: " + ftpClient.getReplyCode() + ", Reply: " + replyString + ")");
                }
                
                // Success notification posted to the main thread.
                mainHandler.post(() -> {
                    showSuccessNotification("Upload completed: " + fileName);
                });
                // Completion broadcast without a folder.
                sendCompletionBroadcast("Upload completed: " + fileName);
                
                Log.d(TAG, "Upload successful: " + fileName + " to " + remoteFilePath);
            }
        } catch (IOException e) {
            Log.e(TAG, "FTP upload error: " + e.getMessage(), e);
            
            // Check if we should attempt auto-retry
            if (isAutoResumeEnabled && isConnectionError(e) && shouldRetryTransfer()) {
                // Auto-retry applies only to connection-like messages with retries left.
                Log.d(TAG, "Connection error detected, scheduling auto-retry for: " + fileName);
                // Schedules a re-queue of this upload after count × 5 s.
                scheduleAutoRetry();
                // Don't throw exception here, let the retry mechanism handle it
                return;
            } else {
                // No retry, clear pending transfer and throw exception
                synchronized (FTPTransferService.transferStateLock) {
                    // Cleared before rethrowing so no retry is tied to this upload.
                    pendingTransfer = null;
                }
                throw e;
            }
        }
    }

    
    /**
     * Uploads one local file over the shared SFTP client with resume, overwrite and skip rules
     * like the FTP upload. Progress is posted to the notification on every listener callback and
     * broadcast once per whole percent. Connection errors may schedule an auto-retry; other
     * failures are rethrown as IOException.
     */
    private void uploadFileViaSFTP(FTPConnection connection, File localFile, String remotePath, String fileName, long fileSize) throws IOException {
        // connectToServer should already have connected it.
        if (sftpClient == null || !sftpClient.isConnected()) {
            throw new IOException("SFTP client not connected");
        }
        
        // One-slash join of the target folder and the name.
        String remoteFilePath = remotePath.endsWith("/") ? remotePath + fileName : remotePath + "/" + fileName;
        Log.d(TAG, "Attempting SFTP upload to: " + remoteFilePath);
        
        // Resume is decided only when the remote file exists.
        boolean shouldResume = false;
        long resumeOffset = 0;
        
        // A missing remote file means a full upload.
        if (sftpClient.fileExists(remoteFilePath)) {
            try {
                // A failed size read is logged and a full upload follows.
                long existingSize = sftpClient.getFileSize(remoteFilePath);
                
                // Example: local 1000 and remote 300 resume at 300.
                if (existingSize > 0 && existingSize < fileSize) {
                    shouldResume = true;
                    resumeOffset = existingSize;
                    Log.d(TAG, "Resuming SFTP upload from offset: " + existingSize + " bytes for: " + fileName);
                    mainHandler.post(() -> {
						updateNotification(String.format(getString(R.string.resuming_upload_notification), fileName),
						String.format(getString(R.string.continuing_from_offset), formatFileSize(existingSize)), (int)(existingSize * 100 / fileSize), 100);
                    });
                } else if (existingSize >= fileSize) {
                    // With overwrite on, the upload goes ahead in full.
                    if (overwriteExisting) {
                        Log.d(TAG, "File already complete, overwriting: " + fileName);
                    } else {
                        Log.d(TAG, "File already complete and overwrite is disabled: " + fileName);
                        mainHandler.post(() -> {
							showErrorNotification(String.format(getString(R.string.file_exists_overwrite_disabled), fileName));
                        });
                        // Returns normally after the skip notice.
                        return;
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Could not get SFTP file size for resume check: " + e.getMessage());
            }
        }
        
        // Create progress listener with notification updates
        SFTPClient.ProgressListener progressListener = new SFTPClient.ProgressListener() {
            // Start time, used by the broadcast receivers to compute speed.
            private final long startTime = System.currentTimeMillis();
            // -1 makes the first callback broadcast.
            private int lastProgress = -1;

            @Override
            public void onProgress(long bytesTransferred, long totalBytes) {
                // Example: 250 of 1000 bytes gives 25; a size of 0 gives 0.
                int progress = fileSize > 0 ? (int) (bytesTransferred * 100 / fileSize) : 0;
                // The notification update is posted on every callback.
                mainHandler.post(() -> updateNotification(getString(R.string.uploading) + ": " + fileName,
                        formatFileSize(bytesTransferred) + " / " + formatFileSize(fileSize), progress, 100));
                // Sent from the transfer thread, as on the SFTP download path, once per whole
                // percentage.
                if (progress != lastProgress) {
                    // Remembered so the broadcast goes out once per percent.
                    lastProgress = progress;
                    // Speed is sent as 0; the start time lets receivers work it out.
                    sendDetailedProgressBroadcast(fileName, "Uploading: " + fileName,
                            progress, 100, bytesTransferred, fileSize, 0, startTime);
                }
            }
        };
        
        // IOExceptions from either call reach the retry decision below.
        try {
            boolean success;
            
            // Resume appends from the offset.
            if (shouldResume && resumeOffset > 0) {
                // Resume upload from offset
                Log.d(TAG, "Starting SFTP resume upload from offset: " + resumeOffset);
                // Library-level resume from resumeOffset.
                success = sftpClient.uploadFileResume(localFile.getAbsolutePath(), remoteFilePath, resumeOffset, progressListener);
            } else {
                // Regular full upload
                Log.d(TAG, "Starting SFTP full upload");
                // Full upload, replacing any existing remote file.
                success = sftpClient.uploadFile(localFile.getAbsolutePath(), remoteFilePath, progressListener);
            }
            
            // A false result throws below and reaches the same catch.
            if (success) {
                mainHandler.post(() -> {
					showSuccessNotification(getString(R.string.upload_complete) + fileName);
                });
				// Completion broadcast without a folder.
				sendCompletionBroadcast(getString(R.string.upload_complete) + fileName);
                Log.d(TAG, "SFTP upload successful: " + fileName + " to " + remoteFilePath);
            } else {
                throw new IOException("SFTP upload failed for: " + fileName);
            }
            
        } catch (IOException e) {
            Log.e(TAG, "SFTP upload error: " + e.getMessage(), e);
            
            // Check if we should attempt auto-retry
            if (isAutoResumeEnabled && isConnectionError(e) && shouldRetryTransfer()) {
                // Same retry rule as the FTP upload.
                Log.d(TAG, "Connection error detected, scheduling auto-retry for: " + fileName);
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
        // Afterwards updateNotification builds full progress notifications.
        showProgressNotifications = true;
        Log.d(TAG, "Notification mode enabled - progress will now show in notifications");
        
        // If currently active, update to progress notification immediately
        if (isProgressNotificationActive && notificationBuilder != null) {
            try {
                // Re-posts the stored initial builder at once; errors are logged.
                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            } catch (Exception e) {
                Log.e(TAG, "Failed to switch to progress notification", e);
            }
        }
    }

    
    /**
     * Started-only service: binding returns null, so clients use the static helpers and intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    
    /**
     * Sets up one service instance: resets the static cancel state, creates the main-thread
     * handler, the single-thread executor and the wake lock, loads preferences, creates the
     * notification channel with a fallback, and enters the foreground state at once.
     */
    @Override
    public void onCreate() {
        // Framework setup before anything else.
        super.onCreate();
        Log.d(TAG, "Service created");
        
        // A new instance starts with transfers allowed, clearing a Stop from an earlier instance.
        synchronized (transferStateLock) {
            isGlobalTransferCancelled = false;
            currentTransferThread = null;
            Log.d(TAG, "Global transfer state reset for new service instance");
        }
        
        // Used for every notification posted and cancelled.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Handler for posting notification work to the main thread.
        mainHandler = new Handler(Looper.getMainLooper());
        // The thread factory saves each worker thread in currentTransferThread, so stopTransfer
        // and onDestroy can interrupt it.
        executorService = Executors.newSingleThreadExecutor(r -> currentTransferThread = new Thread(r));
        // Local broadcasts to the app's UI.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialize wake lock for long-running transfers
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; acquireWakeLock takes it
        // per task.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
            "FTPClient::TransferWakeLock");
        Log.d(TAG, "WakeLock initialized for transfer operations");

        // Load user preferences
        loadUserPreferences();

        // A channel failure must not stop the service from starting.
        try {
            // Picks the sound or silent channel from the preference.
            createNotificationChannel();
        } catch (Throwable t) {
            // Log and create a fallback channel so callers won't crash when channels are missing
            Log.w(TAG, "createNotificationChannel failed; will continue with fallback channel", t);
            // Points CHANNEL_ID at a channel that exists.
            ensureFallbackChannel();
        }

        // Ensure foreground service notification is created immediately after channel is created.
        try {
            // Under the lock so no stop can run between the check and the start.
            synchronized (progressLock) {
                // Skipped when stopping or already in the foreground.
                if (!isStopping && !isProgressNotificationActive) {
                    Notification startNotification = createInitialNotificationSafely();
                    // Entering the foreground early meets the deadline of startForegroundService.
                    startForeground(NOTIFICATION_ID, startNotification);
                    isProgressNotificationActive = true;
                    Log.d(TAG, "Foreground started in onCreate() after channel creation");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to start foreground in onCreate", e);
        }
    }

    
    /**
     * Tears the service down: marks it destroyed, clears the foreground flag, releases the wake
     * lock, removes notification 1001, queues a disconnect of the shared clients and shuts the
     * executor down, interrupting the running transfer and waiting up to 5 s.
     */
    @Override
    public void onDestroy() {
        // Framework teardown first, then the service's own cleanup.
        super.onDestroy();
        Log.d(TAG, "Service onDestroy called - cleaning up notifications and resources");
        
        // Mark service as destroyed to prevent further notification updates
        isServiceDestroyed = true;
        
        // Reset progress notification flag
        synchronized (progressLock) {
            isProgressNotificationActive = false;
        }
        
        // Release wake lock
        releaseWakeLock();
        
        // Cancels the progress notification directly.
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
            Log.d(TAG, "Progress notification cancelled (ID: " + NOTIFICATION_ID + ")");
        }
        
        // Ensure the foreground service is properly stopped
        try {
            // Leaves the foreground state if still in it; errors are logged.
            stopForeground(true); // true = remove notification
            Log.d(TAG, "Foreground service stopped with notification removal");
        } catch (Exception e) {
            Log.w(TAG, "Error stopping foreground service", e);
        }
        
        // No task counts as running after this.
        isTransferring = false;
        // Marks the shared connections as no longer healthy.
        isConnectionHealthy = false;

        // ExecutorService shutdown with timeout and disconnect on separate thread
        if (executorService != null && !executorService.isShutdown()) {
            // Execute disconnect on ExecutorService first
            executorService.execute(() -> disconnectFromServer());

            // Then shutdown the ExecutorService. shutdown keeps the queued abort and disconnect,
            // and the running task is interrupted as shutdownNow would.
            executorService.shutdown();
            // Read once so the check and the interrupt use the same thread.
            Thread transferThread = currentTransferThread;
            // Interrupting makes the progress streams throw, ending the current transfer.
            if (transferThread != null) transferThread.interrupt();
            // Waits on the main thread for up to 5 s.
            try {
                // A timeout is logged and onDestroy returns anyway.
                if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                    Log.w(TAG, "ExecutorService did not terminate gracefully within timeout");
                }
            } catch (InterruptedException e) {
                Log.w(TAG, "Interrupted while waiting for executor termination", e);
                Thread.currentThread().interrupt();
            }
        } else {
            // Fallback: disconnect on new thread if ExecutorService already shutdown
            new Thread(() -> disconnectFromServer(), "FTP-Disconnect-Thread").start();
        }
    }

    /**
     * One task type for every action; each constructor fills the fields its action needs and sets
     * the rest to null. Constructors are told apart by parameter order and types.
     */
    public static class TransferTask {
        /**
         * Full source paths for copy and move.
         */
        public final ArrayList<String> sourceFiles;
        /**
         * Item names for copy and move, parallel to sourceFiles.
         */
        public final ArrayList<String> fileNames;
        public final String sourcePath;
        public final String targetPath;
        /**
         * Action string that processTransferQueue dispatches on.
         */
        public final String action;
        public final FTPConnection connection;
        public final String localPath;
        public final String remotePath;
        public final String fileName;
        /**
         * Folder to create, or the extraction type for archive jobs.
         */
        public final String folderName;
        public final String oldName;
        /**
         * New name for renames, or the permission string for permission changes.
         */
        public final String newName;

        /**
         * Used for uploads, downloads, folder downloads (folder name in fileName) and
         * auto-retries.
         */
        public TransferTask(String action, FTPConnection conn, String localPath,
                     String remotePath, String fileName) {
            this.action = action;
            this.connection = conn;
            this.localPath = localPath;
            this.remotePath = remotePath;
            this.fileName = fileName;
            this.folderName = null;
            this.oldName = null;
            this.newName = null;
            this.sourceFiles = null;
            this.fileNames = null;
            this.sourcePath = null;
            this.targetPath = null;
        }

        /**
         * Used for both create-folder actions.
         */
        public TransferTask(String action, FTPConnection conn, String remotePath, String folderName) {
            this.action = action;
            this.connection = conn;
            this.localPath = null;
            this.remotePath = remotePath;
            this.fileName = null;
            this.folderName = folderName;
            this.oldName = null;
            this.newName = null;
            this.sourceFiles = null;
            this.fileNames = null;
            this.sourcePath = null;
            this.targetPath = null;
        }

        /**
         * Connection first, then action: used for both rename actions.
         */
        public TransferTask(FTPConnection conn, String action, String remotePath, String oldName, String newName) {
            this.action = action;
            this.connection = conn;
            this.localPath = null;
            this.remotePath = remotePath;
            this.fileName = null;
            this.folderName = null;
            this.oldName = oldName;
            this.newName = newName;
            this.sourceFiles = null;
            this.fileNames = null;
            this.sourcePath = null;
            this.targetPath = null;
        }

        /**
         * Used for copy and move jobs.
         */
        public TransferTask(FTPConnection conn, String action, ArrayList<String> sourceFiles,
                     ArrayList<String> fileNames, String sourcePath, String targetPath) {
            this.action = action;
            this.connection = conn;
            this.localPath = null;
            this.remotePath = null;
            this.fileName = null;
            this.folderName = null;
            this.oldName = null;
            this.newName = null;
            this.sourceFiles = sourceFiles;
            this.fileNames = fileNames;
            this.sourcePath = sourcePath;
            this.targetPath = targetPath;
        }

        /**
         * Used for delete and create-file actions; isFile only sets this signature apart from the
         * four-argument folder constructor and is not stored.
         */
        public TransferTask(String action, FTPConnection conn, String remotePath, String fileName, boolean isFile) {
            this.action = action;
            this.connection = conn;
            this.localPath = null;
            this.remotePath = remotePath;
            this.fileName = fileName;
            this.folderName = null;
            this.oldName = null;
            this.newName = null;
            this.sourceFiles = null;
            this.fileNames = null;
            this.sourcePath = null;
            this.targetPath = null;
        }

        // The new permissions are carried in newName
        public TransferTask(FTPConnection conn, String action, String remotePath, String fileName, String permissions, boolean isPermissionChange) {
            // The trailing boolean sets this signature apart from the rename constructor and is
            // not stored.
            this.action = action;
            this.connection = conn;
            this.localPath = null;
            this.remotePath = remotePath;
            this.fileName = fileName;
            this.folderName = null;
            this.oldName = null;
            this.newName = permissions;
            this.sourceFiles = null;
            this.fileNames = null;
            this.sourcePath = null;
            this.targetPath = null;
        }

        /**
         * Archive jobs: the archive path goes in fileName and the extraction type in folderName.
         */
        public TransferTask(String action, FTPConnection conn, String archivePath, String extractionType,
                     String remotePath, String localPath) {
            this.action = action;
            this.connection = conn;
            this.localPath = localPath;
            this.remotePath = remotePath;
            this.fileName = archivePath;
            this.folderName = extractionType;
            this.oldName = null;
            this.newName = null;
            this.sourceFiles = null;
            this.fileNames = null;
            this.sourcePath = null;
            this.targetPath = null;
        }
    }

    /**
     * Handles every start request: enters the foreground state at once, handles Stop and
     * notification-mode requests, checks each action's extras and builds a TransferTask, stopping
     * on missing extras or an unknown action, queues the task, updates the batch counters and
     * starts the queue when idle.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Errors here are ignored; the flag only picks the notification icon.
        try {
            // Set before the notification is built, so the icon matches the request.
            String action = intent != null ? intent.getAction() : null;
            if (action != null) {
                currentOperationIsUpload = ACTION_UPLOAD.equals(action) || ACTION_UPLOAD_FILE.equals(action);
            }
        } catch (Exception ignored) {}

        // A failure to enter the foreground stops the service right away.
        try {
            // Skipped once safeStopSelf has started stopping the service.
            synchronized (progressLock) {
                // Every start, including Stop, enters the foreground before anything else.
                if (!isStopping) {
                    startForeground(NOTIFICATION_ID, createInitialNotificationSafely());
                    isProgressNotificationActive = true;
                    Log.d(TAG, "Foreground service ensured at onStartCommand entry");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to ensure foreground at onStartCommand entry", e);
            safeStopSelf();
            return START_NOT_STICKY;
        }

        // A sticky restart delivers a null intent, which carries no task, so the service stops.
        if (intent == null) {
            safeStopSelf();
            return START_NOT_STICKY;
        }

        // Read again now that the intent is known to be non-null.
        String action = intent.getAction();
        Log.d(TAG, "Service started with action: " + action);

        // Stop empties the queue and stops the service.
        if (ACTION_STOP.equals(action)) {
            stopTransfer();
            return START_NOT_STICKY;
        }

        // Switches progress display to full notifications and keeps the service running.
        if ("ENABLE_NOTIFICATION_MODE".equals(action)) {
            enableNotificationMode();
            return START_STICKY;
        }

        // The foreground entry is repeated for the task actions.
        try {
            synchronized (progressLock) {
                if (!isStopping) {
                    startForeground(NOTIFICATION_ID, createInitialNotificationSafely());
                    isProgressNotificationActive = true;
                    Log.d(TAG, "Foreground service (re)started to satisfy Android timing requirements");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to start foreground service early", e);
            safeStopSelf();
            return START_NOT_STICKY;
        }

        // The connection arrives as a serializable extra and may be null.
        FTPConnection connection = (FTPConnection) intent.getSerializableExtra(EXTRA_CONNECTION);

        // Stays null only on paths that return early.
        TransferTask task = null;
        // Each case checks its own extras; a missing one stops the service without queuing.
        switch (action) {
            // Upload needs connection, local folder, remote folder and file name.
            case ACTION_UPLOAD: {
                String localPath = intent.getStringExtra(EXTRA_LOCAL_PATH);
                String remotePath = intent.getStringExtra(EXTRA_REMOTE_PATH);
                String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // Any null extra stops the service.
                if (connection != null && localPath != null && remotePath != null && fileName != null) {
                    task = new TransferTask(action, connection, localPath, remotePath, fileName);
                } else {
                    // stopSelf, not safeStopSelf, so isStopping stays false.
                    stopSelf();
                    return START_NOT_STICKY;
                }
                break;
            }

            // Download takes the same four values as upload.
            case ACTION_DOWNLOAD: {
                String localPath = intent.getStringExtra(EXTRA_LOCAL_PATH);
                String remotePath = intent.getStringExtra(EXTRA_REMOTE_PATH);
                String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                if (connection != null && localPath != null && remotePath != null && fileName != null) {
                    task = new TransferTask(action, connection, localPath, remotePath, fileName);
                } else {
                    stopSelf();
                    return START_NOT_STICKY;
                }
                break;
            }

            // Folder creation needs the remote folder and name.
            case ACTION_CREATE_FOLDER: {
                String remotePath = intent.getStringExtra(EXTRA_REMOTE_PATH);
                String folderName = intent.getStringExtra(EXTRA_FOLDER_NAME);
                if (connection != null && remotePath != null && folderName != null) {
                    task = new TransferTask(action, connection, remotePath, folderName);
                } else {
                    stopSelf();
                    return START_NOT_STICKY;
                }
                break;
            }

            // Rename needs the remote folder and both names.
            case ACTION_RENAME_FILE: {
                String remotePath = intent.getStringExtra(EXTRA_REMOTE_PATH);
                String oldName = intent.getStringExtra(EXTRA_OLD_NAME);
                String newName = intent.getStringExtra(EXTRA_NEW_NAME);

                if (connection != null && remotePath != null && oldName != null && newName != null) {
                    task = new TransferTask(connection, action, remotePath, oldName, newName);
                } else {
                    stopSelf();
                    return START_NOT_STICKY;
                }
                break;
            }

            // Move needs both lists and both folders, with at least one source file.
            case ACTION_MOVE_FILES: {
                ArrayList<String> sourceFiles = intent.getStringArrayListExtra(EXTRA_SOURCE_FILES);
                ArrayList<String> fileNames = intent.getStringArrayListExtra(EXTRA_FILE_NAMES);
                String sourcePath = intent.getStringExtra(EXTRA_SOURCE_PATH);
                String targetPath = intent.getStringExtra(EXTRA_TARGET_PATH);

                Log.d(TAG, action + " action received:");
                Log.d(TAG, "  - connection: " + (connection != null ? "NOT NULL" : "NULL"));
                Log.d(TAG, "  - sourceFiles count: " + (sourceFiles != null ? sourceFiles.size() : "NULL"));
                Log.d(TAG, "  - fileNames count: " + (fileNames != null ? fileNames.size() : "NULL"));
                Log.d(TAG, "  - sourcePath: " + (sourcePath != null ? "'" + sourcePath + "'" : "NULL"));
                Log.d(TAG, "  - targetPath: " + (targetPath != null ? "'" + targetPath + "'" : "NULL"));

                // Only sourceFiles is checked for emptiness; the lists are not compared in length.
                if (connection != null && sourceFiles != null && fileNames != null && sourcePath != null && targetPath != null && !sourceFiles.isEmpty()) {
                    task = new TransferTask(connection, action, sourceFiles, fileNames, sourcePath, targetPath);
                } else {
                    Log.e(TAG, "Missing required parameters for copy/move operation");
                    stopSelf();
                    return START_NOT_STICKY;
                }
                break;
            }

            // Copy takes the same checks as move.
            case ACTION_COPY_FILES: {
                ArrayList<String> sourceFiles = intent.getStringArrayListExtra(EXTRA_SOURCE_FILES);
                ArrayList<String> fileNames = intent.getStringArrayListExtra(EXTRA_FILE_NAMES);
                String sourcePath = intent.getStringExtra(EXTRA_SOURCE_PATH);
                String targetPath = intent.getStringExtra(EXTRA_TARGET_PATH);

                Log.d(TAG, action + " action received:");
                Log.d(TAG, "  - connection: " + (connection != null ? "NOT NULL" : "NULL"));
                Log.d(TAG, "  - sourceFiles count: " + (sourceFiles != null ? sourceFiles.size() : "NULL"));
                Log.d(TAG, "  - fileNames count: " + (fileNames != null ? fileNames.size() : "NULL"));
                Log.d(TAG, "  - sourcePath: " + (sourcePath != null ? "'" + sourcePath + "'" : "NULL"));
                Log.d(TAG, "  - targetPath: " + (targetPath != null ? "'" + targetPath + "'" : "NULL"));

                if (connection != null && sourceFiles != null && fileNames != null && sourcePath != null && targetPath != null && !sourceFiles.isEmpty()) {
                    task = new TransferTask(connection, action, sourceFiles, fileNames, sourcePath, targetPath);
                } else {
                    Log.e(TAG, "Missing required parameters for copy/move operation");
                    stopSelf();
                    return START_NOT_STICKY;
                }
                break;
            }

            // Direct delete needs a non-blank name, trimmed before queuing.
            case ACTION_DELETE_FILE_DIRECT: {
                String remotePath = intent.getStringExtra(EXTRA_REMOTE_PATH);
                String fileName = intent.getStringExtra(EXTRA_FILE_NAME);

                Log.d(TAG, "DELETE_FILE_DIRECT action received:");
                Log.d(TAG, "  - deletePath: " + (remotePath != null ? "'" + remotePath + "'" : "NULL"));
                Log.d(TAG, "  - fileName: " + (fileName != null ? "'" + fileName + "'" : "NULL"));

                // The name is trimmed before queuing.
                if (connection != null && remotePath != null && fileName != null && !fileName.trim().isEmpty()) {
                    task = new TransferTask(action, connection, remotePath, fileName.trim(), true);
                } else {
                    stopSelf();
                    return START_NOT_STICKY;
                }
                break;
            }

            // Direct rename takes the same checks as rename.
            case ACTION_RENAME_FILE_DIRECT: {
                String remotePath = intent.getStringExtra(EXTRA_REMOTE_PATH);
                String oldName = intent.getStringExtra(EXTRA_OLD_NAME);
                String newName = intent.getStringExtra(EXTRA_NEW_NAME);

                Log.d(TAG, "RENAME_FILE_DIRECT action received:");
                Log.d(TAG, "  - renamePath: " + (remotePath != null ? "'" + remotePath + "'" : "NULL"));
                Log.d(TAG, "  - oldName: " + (oldName != null ? "'" + oldName + "'" : "NULL"));
                Log.d(TAG, "  - newName: " + (newName != null ? "'" + newName + "'" : "NULL"));

                if (connection != null && remotePath != null && oldName != null && newName != null) {
                    task = new TransferTask(connection, action, remotePath, oldName, newName);
                } else {
                    stopSelf();
                    return START_NOT_STICKY;
                }
                break;
            }

            // Direct folder creation needs a non-blank name, trimmed before queuing.
            case ACTION_CREATE_FOLDER_DIRECT: {
                String remotePath = intent.getStringExtra(EXTRA_REMOTE_PATH);
                String folderName = intent.getStringExtra(EXTRA_FOLDER_NAME);

                Log.d(TAG, "CREATE_FOLDER_DIRECT action received:");
                Log.d(TAG, "  - createPath: " + (remotePath != null ? "'" + remotePath + "'" : "NULL"));
                Log.d(TAG, "  - folderName: " + (folderName != null ? "'" + folderName + "'" : "NULL"));

                // A blank name stops the service.
                if (connection != null && remotePath != null && folderName != null && !folderName.trim().isEmpty()) {
                    task = new TransferTask(action, connection, remotePath, folderName.trim());
                } else {
                    stopSelf();
                    return START_NOT_STICKY;
                }
                break;
            }

            // Direct file creation needs a non-blank name, trimmed before queuing.
            case ACTION_CREATE_FILE_DIRECT: {
                String remotePath = intent.getStringExtra(EXTRA_REMOTE_PATH);
                String fileName = intent.getStringExtra(EXTRA_FILE_NAME);

                Log.d(TAG, "CREATE_FILE_DIRECT action received:");
                Log.d(TAG, "  - createPath: " + (remotePath != null ? "'" + remotePath + "'" : "NULL"));
                Log.d(TAG, "  - fileName: " + (fileName != null ? "'" + fileName + "'" : "NULL"));

                if (connection != null && remotePath != null && fileName != null && !fileName.trim().isEmpty()) {
                    task = new TransferTask(action, connection, remotePath, fileName.trim(), true);
                } else {
                    stopSelf();
                    return START_NOT_STICKY;
                }
                break;
            }

            // Folder download needs connection, local folder, remote folder and folder name.
            case ACTION_DOWNLOAD_FOLDER: {
                String folderLocalPath = intent.getStringExtra(EXTRA_LOCAL_PATH);
                String folderRemotePath = intent.getStringExtra(EXTRA_REMOTE_PATH);
                String downloadFolderName = intent.getStringExtra(EXTRA_FOLDER_NAME);

                Log.d(TAG, "DOWNLOAD_FOLDER action received:");
                Log.d(TAG, "  - folderLocalPath: " + (folderLocalPath != null ? "'" + folderLocalPath + "'" : "NULL"));
                Log.d(TAG, "  - folderRemotePath: " + (folderRemotePath != null ? "'" + folderRemotePath + "'" : "NULL"));
                Log.d(TAG, "  - downloadFolderName: " + (downloadFolderName != null ? "'" + downloadFolderName + "'" : "NULL"));
                Log.d(TAG, "  - connection: " + (connection != null ? "valid" : "NULL"));

                // The folder name goes in the task's fileName slot.
                if (connection != null && folderLocalPath != null && folderRemotePath != null && downloadFolderName != null) {
                    task = new TransferTask(action, connection, folderLocalPath, folderRemotePath, downloadFolderName);
                } else {
                    String debugMsg = getString(AppResources.string.missing_required_parameters_folder_download);
                    debugMsg += "connection=" + (connection != null ? "valid" : "null") + ", ";
                    debugMsg += "folderLocalPath=" + (folderLocalPath != null ? "'" + folderLocalPath + "'" : "null") + ", ";
                    debugMsg += "folderRemotePath=" + (folderRemotePath != null ? "'" + folderRemotePath + "'" : "null") + ", ";
                    debugMsg += "downloadFolderName=" + (downloadFolderName != null ? "'" + downloadFolderName + "'" : "null");
                    Log.e(TAG, debugMsg);
                    stopSelf();
                    return START_NOT_STICKY;
                }
                break;
            }

            // Permission change needs the folder, the name and the mode text.
            case ACTION_CHANGE_PERMISSIONS: {
                String permissionsPath = intent.getStringExtra(EXTRA_REMOTE_PATH);
                String permissionsFileName = intent.getStringExtra(EXTRA_FILE_NAME);
                String permissions = intent.getStringExtra(EXTRA_PERMISSIONS);

                Log.d(TAG, "CHANGE_PERMISSIONS action received:");
                Log.d(TAG, "  - permissionsPath: " + (permissionsPath != null ? "'" + permissionsPath + "'" : "NULL"));
                Log.d(TAG, "  - fileName: " + (permissionsFileName != null ? "'" + permissionsFileName + "'" : "NULL"));
                Log.d(TAG, "  - permissions: " + (permissions != null ? "'" + permissions + "'" : "NULL"));

                // The mode travels in the task's newName field.
                if (connection != null && permissionsPath != null && permissionsFileName != null && permissions != null) {
                    task = new TransferTask(connection, action, permissionsPath, permissionsFileName, permissions, true);
                } else {
                    Log.e(TAG, "Missing required parameters for permission change");
                    stopSelf();
                    return START_NOT_STICKY;
                }
                break;
            }

            // Archive jobs need only the archive path and type; local extraction needs no
            // connection.
            case ACTION_EXTRACT_ARCHIVE: {
                String archivePath = intent.getStringExtra(EXTRA_ARCHIVE_PATH);
                String extractionType = intent.getStringExtra(EXTRA_EXTRACTION_TYPE);
                String extractionPath = intent.getStringExtra(EXTRA_REMOTE_PATH);
                String localExtractionPath = intent.getStringExtra(EXTRA_LOCAL_PATH);

                Log.d(TAG, "EXTRACT_ARCHIVE action received:");
                Log.d(TAG, "  - archivePath: " + (archivePath != null ? "'" + archivePath + "'" : "NULL"));
                Log.d(TAG, "  - extractionType: " + (extractionType != null ? "'" + extractionType + "'" : "NULL"));
                Log.d(TAG, "  - extractionPath: " + (extractionPath != null ? "'" + extractionPath + "'" : "NULL"));

                // Remote and local targets may be null here; extractArchive uses the one its type
                // needs.
                if (archivePath != null && extractionType != null) {
                    task = new TransferTask(action, connection, archivePath, extractionType, extractionPath, localExtractionPath);
                } else {
                    stopSelf();
                    return START_NOT_STICKY;
                }
                break;
            }

            // Delete needs a non-blank name, trimmed before queuing.
            case ACTION_DELETE_FILE: {
                String deletePath = intent.getStringExtra(EXTRA_REMOTE_PATH);
                String deleteFileName = intent.getStringExtra(EXTRA_FILE_NAME);

                Log.d(TAG, "DELETE_FILE action received:");
                Log.d(TAG, "  - deletePath: " + (deletePath != null ? "'" + deletePath + "'" : "NULL"));
                Log.d(TAG, "  - deleteFileName: " + (deleteFileName != null ? "'" + deleteFileName + "'" : "NULL"));
                Log.d(TAG, "  - connection: " + (connection != null ? "valid" : "NULL"));

                // The name is trimmed before queuing.
                if (connection != null && deletePath != null && deleteFileName != null && !deleteFileName.trim().isEmpty()) {
                    task = new TransferTask(action, connection, deletePath, deleteFileName.trim(), true);
                } else {
                    String debugMsg = getString(AppResources.string.missing_required_parameters_file_deletion);
                    debugMsg += "connection=" + (connection != null ? "valid" : "null") + ", ";
                    debugMsg += "deletePath=" + (deletePath != null ? "'" + deletePath + "'" : "null") + ", ";
                    debugMsg += "deleteFileName=" + (deleteFileName != null ? "'" + deleteFileName + "'" : "null");
                    Log.e(TAG, debugMsg);
                    stopSelf();
                    return START_NOT_STICKY;
                }
                break;
            }

            // An action without a case (such as UPLOAD_FILE) builds no task, so none is queued
            default:
                // Unknown actions stop the service without queuing.
                stopSelf();
                return START_NOT_STICKY;
        }

        // The task joins the end of the queue.
        transferQueue.offer(task);

        // The first task of a batch sets the total from the queue size; later tasks add one each.
        // Three requests give totals 1, 2 and 3, reset to 0 when the queue drains.
        if (totalFilesInBatch == 0) {
            totalFilesInBatch = transferQueue.size();
            completedFilesInBatch = 0;
        } else {
            totalFilesInBatch++;
        }

        // Folder progress restarts from zero when a folder download is queued while none runs.
        if (ACTION_DOWNLOAD_FOLDER.equals(action) && !isTransferring) {
                // Folder counters start from zero for the new folder download.
                totalFilesInCurrentFolder = 0;
            completedFilesInCurrentFolder = 0;
        }

        // When a task is running, its finisher picks up the new one.
        if (!isTransferring) {
            try {
                // Enters the foreground only if it is not already in it.
                synchronized (progressLock) {
                    if (!isStopping && !isProgressNotificationActive) {
                        startForeground(NOTIFICATION_ID, createInitialNotificationSafely());
                        isProgressNotificationActive = true;
                        Log.d(TAG, "Foreground service started successfully");
                    } else {
                        Log.d(TAG, "Foreground already active, skipping re-start");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to ensure foreground service", e);
                safeStopSelf();
                return START_NOT_STICKY;
            }

            // Dispatches the task just queued.
            processTransferQueue();
        }

        // Asks the system to restart the service if it is killed; the restart's null intent is
        // handled above.
        return START_STICKY;
    }

    /**
     * SFTP progress in the form the download takes: bytes of this session so far
     */
    abstract static class SFTPProgressCallback extends SFTPClient.ProgressListener {
        /**
         * Receives the number of bytes moved in this session.
         */
        public abstract void onProgress(long transferred);

        @Override
        public void onProgress(long bytesTransferred, long totalBytes) {
            // totalBytes is dropped; the download knows its own expected size.
            onProgress(bytesTransferred);
        }
    }

    // Average speed in MB/s since startTime, counting bytes above startBytes
    private double calculateTransferSpeed(long transferredBytes, long startTime, long startBytes) {
        // Milliseconds since startTime.
        long elapsed = System.currentTimeMillis() - startTime;
        // No start time or no elapsed time yields 0, which formatTransferSpeed shows as empty.
        if (startTime <= 0 || elapsed <= 0) return 0;
        // Example: 10 MiB above startBytes in 4000 ms gives 10 / 4 = 2.5 MB/s.
        return (transferredBytes - startBytes) / (1024.0 * 1024.0) / (elapsed / 1000.0);
    }

    // Empty while no speed is known
    private String formatTransferSpeed(double speedMBps) {
        // Non-positive speeds give an empty string so the text can be left out.
        if (speedMBps <= 0) return "";
        // Below 1 MB/s the value is shown in KB/s: 0.5 gives "512.0 KB/s".
        if (speedMBps < 1) return String.format("%.1f KB/s", speedMBps * 1024);
        // Example: 1.5 gives "1.5 MB/s".
        return String.format("%.1f MB/s", speedMBps);
    }

    // Static bridges for the progress streams and the SFTP progress monitors
    static String formatFileSizeOf(FTPTransferService service, long bytes) {
        // Lets code outside this class use formatFileSize.
        return service.formatFileSize(bytes);
    }

    /**
     * The main-thread handler created in onCreate.
     */
    static Handler getMainHandler(FTPTransferService service) {
        return service.mainHandler;
    }

    /**
     * Goes through updateNotification, including its early returns.
     */
    static void refreshNotification(FTPTransferService service, String title, String content, int progress, int max) {
        service.updateNotification(title, content, progress, max);
    }

    /**
     * Three-argument progress broadcast.
     */
    static void broadcastProgress(FTPTransferService service, String message, int progress, int max) {
        service.sendProgressBroadcast(message, progress, max);
    }

    /**
     * Forwards to sendDetailedProgressBroadcast unchanged.
     */
    static void broadcastDetailedProgress(FTPTransferService service, String fileName, String message, int progress, int max,
            long bytesTransferred, long totalBytes, long speed, long startTime) {
        service.sendDetailedProgressBroadcast(fileName, message, progress, max, bytesTransferred, totalBytes, speed, startTime);
    }

    /**
     * Queue suffix for progress text.
     */
    static String describeTransferState(FTPTransferService service) {
        return service.getTransferStateInfo();
    }

    /**
     * Read by the progress streams before every read and write.
     */
    static boolean isGlobalTransferCancelled() {
        return isGlobalTransferCancelled;
    }

    /**
     * Wraps the upload's input stream: throws an IOException with the cancel message when the
     * global cancel flag is set or the thread is interrupted, and reports progress each time the
     * whole percent changes. Only the read methods are wrapped, so skip and available use
     * InputStream's defaults.
     */
    public class ProgressInputStream extends InputStream {
        /**
         * The raw file stream being uploaded.
         */
        private final InputStream inputStream;
        /**
         * Whole file size; 0 or less turns progress off.
         */
        private final long totalSize;
        /**
         * Bytes read through this wrapper in this session.
         */
        private long bytesRead;
        private final String fileName;
        private final boolean isUpload;
        /**
         * -1 makes the first update report.
         */
        private int lastProgress = -1;
        /**
         * Session start, used for the speed.
         */
        private final long startTime;
        /**
         * Bytes the server already had; added to the count for uploads.
         */
        private final long resumeOffset; // Offset de resume

        /**
         * No resume offset.
         */
        public ProgressInputStream(InputStream inputStream, long totalSize, String fileName, boolean isUpload) {
            this(inputStream, totalSize, fileName, isUpload, 0);
        }

        /**
         * The raw stream is not read here; uploadFile skips it before the transfer.
         */
        public ProgressInputStream(InputStream inputStream, long totalSize, String fileName, boolean isUpload, long resumeOffset) {
            this.inputStream = inputStream;
            this.totalSize = totalSize;
            this.fileName = fileName;
            this.isUpload = isUpload;
            this.resumeOffset = resumeOffset; // Armazenar offset de resume
            this.bytesRead = 0;
            this.startTime = System.currentTimeMillis();
        }

        /**
         * Single-byte read with the same cancel check and counting.
         */
        @Override
        public int read() throws IOException {
            // Check global cancellation flag first
            if (isGlobalTransferCancelled() || Thread.currentThread().isInterrupted()) {
                // Logged before the cancel exception is thrown.
                Log.d(TAG, "Transfer cancelled during read operation for: " + fileName);
                throw new IOException(getString(R.string.transfer_cancelled_by_user));
            }

            // -1 at end of stream is passed on uncounted.
            int data = inputStream.read();
            if (data != -1) {
                bytesRead++;
                updateProgress();
            }
            return data;
        }

        /**
         * Bulk read, the form the transfer copy loop uses.
         */
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Check global cancellation flag first
            if (isGlobalTransferCancelled() || Thread.currentThread().isInterrupted()) {
                // The transfer stops at the next chunk after a Stop.
                Log.d(TAG, "Transfer cancelled during bulk read operation for: " + fileName);
                throw new IOException(getString(R.string.transfer_cancelled_by_user));
            }

            // Counts only positive reads.
            int bytes = inputStream.read(b, off, len);
            if (bytes > 0) {
                bytesRead += bytes;
                updateProgress();
            }
            return bytes;
        }

        /**
         * Closes the wrapped stream.
         */
        @Override
        public void close() throws IOException {
            // Closing delegates to the raw file stream.
            inputStream.close();
        }

        /**
         * Computes the whole-file percent and, when it changes, posts a notification update to the
         * main thread and sends a detailed broadcast from the transfer thread.
         */
        private void updateProgress() {
            // An unknown size means no percentage can be computed.
            if (totalSize <= 0) {
                return;
            }
            
            // Para uploads com resume, o progresso real é o offset + bytes lidos
            long actualProgress = isUpload ? (resumeOffset + bytesRead) : bytesRead;
            // Example: offset 300, 200 read, size 1000 gives 50.
            int currentProgress = (int) ((actualProgress * 100) / totalSize);
            // Clamped to 0 through 100.
            currentProgress = Math.min(100, Math.max(0, currentProgress));

            // Only whole-percent changes cause updates, at most about 101 per file.
            if (currentProgress != lastProgress) {
                lastProgress = currentProgress;
                final int finalProgress = currentProgress;
                final String operation = isUpload ? "Uploading" : "Downloading";
                // Adds the queue suffix, such as " • 2 remaining in queue".
                final String stateInfo = describeTransferState(FTPTransferService.this);
                // Example: "Uploading... 50% (500 B/1000 B)".
                final String progressMessage = String.format("%s... %d%% (%s/%s)%s",
                        operation,
                        currentProgress,
                        formatFileSize(actualProgress), // Usar progresso real
                        formatFileSize(totalSize),
                        stateInfo);

                // Enviar progresso real considerando resume
                final long elapsedTime = System.currentTimeMillis() - startTime;
                // Counts only this session's bytes, after the first second: 5 MiB in 2500 ms gives
                // 2,097,152 B/s.
                final long bytesPerSecond = elapsedTime > 1000 && bytesRead > 0 ? (bytesRead * 1000 / elapsedTime) : 0;

                // The notification runs on the main thread through its handler. The broadcast is
                // sent from the transfer thread, so it carries the batch counts of this file.
                getMainHandler(FTPTransferService.this).post(() ->
                    refreshNotification(FTPTransferService.this, operation + " " + fileName, progressMessage, finalProgress, 100));
                // Sent on the transfer thread, so it carries the batch counters for this file.
                broadcastDetailedProgress(FTPTransferService.this, fileName,
                        operation + ": " + progressMessage, finalProgress, 100,
                        actualProgress, totalSize, bytesPerSecond, startTime);
            }
        }
    }

    /**
     * Wraps the download's local output stream: counts bytes from the resume offset, throws on
     * cancel before writing, and reports progress when the whole percent changes. Both the
     * notification and the broadcast are posted to the main thread.
     */
    public class ProgressOutputStream extends OutputStream {
        /**
         * The local file stream, opened in append mode when resuming.
         */
        private final OutputStream outputStream;
        /**
         * Whole remote file size; 0 or less turns progress off.
         */
        private final long totalSize;
        /**
         * Starts at the resume offset, so it counts bytes of the whole file.
         */
        private long bytesWritten;
        private final String fileName;
        private final boolean isUpload;
        /**
         * -1 makes the first change report.
         */
        private int lastProgress = -1;
        private final long startTime;
        /**
         * Bytes that were on disk before this session.
         */
        private final long resumeOffset; // Offset de resume

        /**
         * No resume offset.
         */
        public ProgressOutputStream(OutputStream outputStream, long totalSize, String fileName, boolean isUpload) {
            this(outputStream, totalSize, fileName, isUpload, 0);
        }

        /**
         * Called with the listing size and the resume offset.
         */
        public ProgressOutputStream(OutputStream outputStream, long totalSize, String fileName, boolean isUpload, long resumeOffset) {
            this.outputStream = outputStream;
            this.totalSize = totalSize;
            this.fileName = fileName;
            this.isUpload = isUpload;
            this.resumeOffset = resumeOffset; // Armazenar offset de resume
            // Example: resuming at 400 starts the count at 400, so the first chunk already shows
            // 40% or more.
            this.bytesWritten = resumeOffset; // Para downloads com resume, começar do offset
            this.startTime = System.currentTimeMillis();
        }

        /**
         * Single-byte write with the same cancel check.
         */
        @Override
        public void write(int b) throws IOException {
            // Check global cancellation flag first
            if (isGlobalTransferCancelled() || Thread.currentThread().isInterrupted()) {
                // A cancelled write throws before any bytes reach the file.
                Log.d(TAG, "Transfer cancelled during write operation for: " + fileName);
                throw new IOException(getString(R.string.transfer_cancelled_by_user));
            }

            // Written first, then counted.
            outputStream.write(b);
            bytesWritten++;
            updateProgress();
        }

        /**
         * Bulk write used by the transfer copy loop.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Check global cancellation flag first
            if (isGlobalTransferCancelled() || Thread.currentThread().isInterrupted()) {
                Log.d(TAG, "Transfer cancelled during bulk write operation for: " + fileName);
                throw new IOException(getString(R.string.transfer_cancelled_by_user));
            }

            // Written first; the whole length is counted.
            outputStream.write(b, off, len);
            bytesWritten += len;
            updateProgress();
        }

        /**
         * Passes flush through.
         */
        @Override
        public void flush() throws IOException {
            outputStream.flush();
        }

        /**
         * Closes the local file.
         */
        @Override
        public void close() throws IOException {
            outputStream.close();
        }

        /**
         * Computes the whole-file percent and, on a change, posts the notification and detailed
         * broadcast together to the main thread.
         */
        private void updateProgress() {
            // An unknown size logs a warning on each write and reports nothing.
            if (totalSize <= 0) {
                Log.w(TAG, "ProgressOutputStream: totalSize is 0 for " + fileName + ", cannot calculate progress. BytesWritten: " + bytesWritten);
                return;
            }
            
            // Para downloads com resume, o progresso real é apenas os bytes escritos,
            // pois bytesWritten já começa com o offset de resume
            int currentProgress = (int) ((bytesWritten * 100) / totalSize);
            // Clamped to 0 through 100.
            currentProgress = Math.min(100, Math.max(0, currentProgress));

            // Only whole-percent changes cause updates.
            if (currentProgress != lastProgress) {
                lastProgress = currentProgress;
                final int finalProgress = currentProgress;
                final String operation = isUpload ? "Uploading" : "Downloading";
                final String stateInfo = describeTransferState(FTPTransferService.this);
                final String progressMessage = String.format("%s... %d%% (%s/%s)%s",
                        operation,
                        currentProgress,
                        formatFileSize(bytesWritten), // Usar bytesWritten (já considera resume)
                        formatFileSize(totalSize),
                        stateInfo);

                // Debug log
                Log.d(TAG, "ProgressOutputStream update: " + fileName + " - " + currentProgress + "% (" + bytesWritten + "/" + totalSize + " bytes)");

                // Calcular velocidade de transferência (só os bytes desta sessão, sem o offset de resume)
                final long elapsedTime = System.currentTimeMillis() - startTime;
                // Counts only this session's bytes after the first second: 100 KiB more than the
                // offset in 2000 ms gives 51,200 B/s.
                final long bytesPerSecond = elapsedTime > 1000 && bytesWritten > resumeOffset ? ((bytesWritten - resumeOffset) * 1000 / elapsedTime) : 0;
                // Final copy for the posted lambda.
                final long finalBytesWritten = bytesWritten;

                // Both updates run on the main thread, so the broadcast reads the file counters at
                // that moment.
                getMainHandler(FTPTransferService.this).post(() -> {
                    refreshNotification(FTPTransferService.this, operation + " " + fileName, progressMessage, finalProgress, 100);
                    broadcastDetailedProgress(FTPTransferService.this, fileName,
                            operation + ": " + progressMessage, finalProgress, 100,
                            finalBytesWritten, totalSize, bytesPerSecond, startTime);
                });
            }
        }
    }
}
