package com.pelromex.ftpclient;
import android.app.Service;
import android.content.Intent;
import android.util.Log;
import com.pelromex.ftpclient.FTPConnectionsList.FTPConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Runs queued FTP tasks one at a time as a foreground service. Each start intent is checked,
 * turned into a TransferTask and queued, and the queue starts only if it is idle.
 */
public class FTPTransferService extends Service {
    private static final String TAG = "FTPTransferService";
    /**
     * Every startForeground call uses this one id, so a later call replaces the shown notification
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1001;

    public static final String ACTION_UPLOAD = "com.pelromex.ftpclient.UPLOAD";
    public static final String ACTION_DOWNLOAD = "com.pelromex.ftpclient.DOWNLOAD";
    public static final String ACTION_DELETE_FILE = "com.pelromex.ftpclient.DELETE_FILE";

    /**
     * Counts as an upload when currentOperationIsUpload is set, the same as ACTION_UPLOAD.
     */
    public static final String ACTION_UPLOAD_FILE = "com.pelromex.ftpclient.UPLOAD_FILE";

    public static final String ACTION_CREATE_FOLDER = "com.pelromex.ftpclient.CREATE_FOLDER";
    public static final String ACTION_RENAME_FILE = "com.pelromex.ftpclient.RENAME_FILE";
    public static final String ACTION_MOVE_FILES = "com.pelromex.ftpclient.MOVE_FILES";
    public static final String ACTION_COPY_FILES = "com.pelromex.ftpclient.COPY_FILES";
    public static final String ACTION_DELETE_FILE_DIRECT = "com.pelromex.ftpclient.DELETE_FILE_DIRECT";
    public static final String ACTION_RENAME_FILE_DIRECT = "com.pelromex.ftpclient.RENAME_FILE_DIRECT";
    public static final String ACTION_CREATE_FOLDER_DIRECT = "com.pelromex.ftpclient.CREATE_FOLDER_DIRECT";
    public static final String ACTION_CREATE_FILE_DIRECT = "com.pelromex.ftpclient.CREATE_FILE_DIRECT";
    public static final String ACTION_CHANGE_PERMISSIONS = "com.pelromex.ftpclient.CHANGE_PERMISSIONS";
    public static final String ACTION_DOWNLOAD_FOLDER = "com.pelromex.ftpclient.DOWNLOAD_FOLDER";
    public static final String ACTION_EXTRACT_ARCHIVE = "com.pelromex.ftpclient.EXTRACT_ARCHIVE";

    public static final String ACTION_STOP = "com.pelromex.ftpclient.STOP";

    public static final String EXTRA_CONNECTION = "connection";
    public static final String EXTRA_LOCAL_PATH = "local_path";
    public static final String EXTRA_REMOTE_PATH = "remote_path";
    public static final String EXTRA_FILE_NAME = "file_name";
    public static final String EXTRA_FOLDER_NAME = "folder_name";
    public static final String EXTRA_OLD_NAME = "old_name";
    public static final String EXTRA_NEW_NAME = "new_name";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_SOURCE_FILES = "source_files";
    public static final String EXTRA_FILE_NAMES = "file_names";
    public static final String EXTRA_SOURCE_PATH = "source_path";
    public static final String EXTRA_TARGET_PATH = "target_path";
    public static final String EXTRA_ARCHIVE_PATH = "archive_path";
    public static final String EXTRA_EXTRACTION_TYPE = "extraction_type";

    /**
     * Static, so the lock and the flag below are shared by every instance of the service. Both are
     * read and written under this lock together with startForeground.
     */
    private static final Object progressLock = new Object();
    private static volatile boolean isProgressNotificationActive;

    /**
     * Only read and written in onStartCommand here, which Android runs on the main thread.
     */
    private boolean isTransferring = false;
    private volatile boolean currentOperationIsUpload = false;
    private Queue<TransferTask> transferQueue = new LinkedList<>();

    /**
     * Batch counters: totalFilesInBatch at zero means no batch is open, so the next queued task
     * starts a new one.
     */
    private int totalFilesInBatch = 0;
    private int completedFilesInBatch = 0;
    private int totalFilesInCurrentFolder = 0;
    private int completedFilesInCurrentFolder = 0;

    private volatile boolean isStopping = false;

    /**
     * One task type for every action. Each constructor fills only the fields its action uses and
     * leaves the rest null. Some fields carry other data: see the permission and archive
     * constructors.
     */
    public static class TransferTask {
        public final ArrayList<String> sourceFiles;
        public final ArrayList<String> fileNames;
        public final String sourcePath;
        public final String targetPath;
        public final String action;
        public final FTPConnection connection;
        public final String localPath;
        public final String remotePath;
        public final String fileName;
        public final String folderName;
        public final String oldName;
        public final String newName;

        /**
         * Used for upload, download and folder download. For folder download, fileName holds the
         * folder name.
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
         * Takes connection before action. Swapping the first two arguments selects the
         * upload/download overload instead, with different field meanings.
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
         * The boolean only picks this overload over the folder one. It is not stored.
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
         * The archive path is stored in fileName and the extraction type in folderName. Readers of
         * extract tasks must use those fields.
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set before the first startForeground so the flag already matches this intent when the
        // initial notification is built. Any non-null action, STOP included, overwrites it, and
        // upload actions are the only ones that make it true.
        try {
            String action = intent != null ? intent.getAction() : null;
            if (action != null) {
                currentOperationIsUpload = ACTION_UPLOAD.equals(action) || ACTION_UPLOAD_FILE.equals(action);
            }
        } catch (Exception ignored) {}

        // Goes foreground before any validation, even for a null intent, because a service started
        // as a foreground service must call startForeground promptly. If this fails, the service
        // stops and does not ask to be restarted.
        try {
            synchronized (progressLock) {
                // Once stopping has begun, no notification is posted again.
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

        // A null intent is what the system delivers when it restarts a sticky service. No task can
        // be rebuilt from it, so the service stops.
        if (intent == null) {
            safeStopSelf();
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        Log.d(TAG, "Service started with action: " + action);

        if (ACTION_STOP.equals(action)) {
            stopTransfer();
            return START_NOT_STICKY;
        }

        // This action is matched by its literal string. It queues no task and keeps the service
        // sticky.
        if ("ENABLE_NOTIFICATION_MODE".equals(action)) {
            enableNotificationMode();
            return START_STICKY;
        }

        // Posting again with the same id only refreshes the notification, so repeating the entry
        // call is harmless.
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

        // Read once for all actions and may be null. Each case checks it, except archive
        // extraction.
        FTPConnection connection = (FTPConnection) intent.getSerializableExtra(EXTRA_CONNECTION);

        TransferTask task = null;
        switch (action) {
            case ACTION_UPLOAD: {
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

                // An empty sourceFiles list counts as missing input, so no task is queued.
                if (connection != null && sourceFiles != null && fileNames != null && sourcePath != null && targetPath != null && !sourceFiles.isEmpty()) {
                    task = new TransferTask(connection, action, sourceFiles, fileNames, sourcePath, targetPath);
                } else {
                    Log.e(TAG, "Missing required parameters for copy/move operation");
                    stopSelf();
                    return START_NOT_STICKY;
                }
                break;
            }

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

            case ACTION_DELETE_FILE_DIRECT: {
                String remotePath = intent.getStringExtra(EXTRA_REMOTE_PATH);
                String fileName = intent.getStringExtra(EXTRA_FILE_NAME);

                Log.d(TAG, "DELETE_FILE_DIRECT action received:");
                Log.d(TAG, "  - deletePath: " + (remotePath != null ? "'" + remotePath + "'" : "NULL"));
                Log.d(TAG, "  - fileName: " + (fileName != null ? "'" + fileName + "'" : "NULL"));

                // Names that are blank after trimming are rejected. The trimmed name is what gets
                // stored.
                if (connection != null && remotePath != null && fileName != null && !fileName.trim().isEmpty()) {
                    task = new TransferTask(action, connection, remotePath, fileName.trim(), true);
                } else {
                    stopSelf();
                    return START_NOT_STICKY;
                }
                break;
            }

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

            case ACTION_CREATE_FOLDER_DIRECT: {
                String remotePath = intent.getStringExtra(EXTRA_REMOTE_PATH);
                String folderName = intent.getStringExtra(EXTRA_FOLDER_NAME);

                Log.d(TAG, "CREATE_FOLDER_DIRECT action received:");
                Log.d(TAG, "  - createPath: " + (remotePath != null ? "'" + remotePath + "'" : "NULL"));
                Log.d(TAG, "  - folderName: " + (folderName != null ? "'" + folderName + "'" : "NULL"));

                // Blank folder names are rejected. The trimmed name is what gets stored.
                if (connection != null && remotePath != null && folderName != null && !folderName.trim().isEmpty()) {
                    task = new TransferTask(action, connection, remotePath, folderName.trim());
                } else {
                    stopSelf();
                    return START_NOT_STICKY;
                }
                break;
            }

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

            case ACTION_DOWNLOAD_FOLDER: {
                String folderLocalPath = intent.getStringExtra(EXTRA_LOCAL_PATH);
                String folderRemotePath = intent.getStringExtra(EXTRA_REMOTE_PATH);
                String downloadFolderName = intent.getStringExtra(EXTRA_FOLDER_NAME);

                Log.d(TAG, "DOWNLOAD_FOLDER action received:");
                Log.d(TAG, "  - folderLocalPath: " + (folderLocalPath != null ? "'" + folderLocalPath + "'" : "NULL"));
                Log.d(TAG, "  - folderRemotePath: " + (folderRemotePath != null ? "'" + folderRemotePath + "'" : "NULL"));
                Log.d(TAG, "  - downloadFolderName: " + (downloadFolderName != null ? "'" + downloadFolderName + "'" : "NULL"));
                Log.d(TAG, "  - connection: " + (connection != null ? "valid" : "NULL"));

                if (connection != null && folderLocalPath != null && folderRemotePath != null && downloadFolderName != null) {
                    // Uses the file-transfer constructor, so the folder name goes into fileName.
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

            case ACTION_CHANGE_PERMISSIONS: {
                String permissionsPath = intent.getStringExtra(EXTRA_REMOTE_PATH);
                String permissionsFileName = intent.getStringExtra(EXTRA_FILE_NAME);
                String permissions = intent.getStringExtra(EXTRA_PERMISSIONS);

                Log.d(TAG, "CHANGE_PERMISSIONS action received:");
                Log.d(TAG, "  - permissionsPath: " + (permissionsPath != null ? "'" + permissionsPath + "'" : "NULL"));
                Log.d(TAG, "  - fileName: " + (permissionsFileName != null ? "'" + permissionsFileName + "'" : "NULL"));
                Log.d(TAG, "  - permissions: " + (permissions != null ? "'" + permissions + "'" : "NULL"));

                if (connection != null && permissionsPath != null && permissionsFileName != null && permissions != null) {
                    // The permission string ends up in the task's newName field.
                    task = new TransferTask(connection, action, permissionsPath, permissionsFileName, permissions, true);
                } else {
                    Log.e(TAG, "Missing required parameters for permission change");
                    stopSelf();
                    return START_NOT_STICKY;
                }
                break;
            }

            case ACTION_EXTRACT_ARCHIVE: {
                String archivePath = intent.getStringExtra(EXTRA_ARCHIVE_PATH);
                String extractionType = intent.getStringExtra(EXTRA_EXTRACTION_TYPE);
                String extractionPath = intent.getStringExtra(EXTRA_REMOTE_PATH);
                String localExtractionPath = intent.getStringExtra(EXTRA_LOCAL_PATH);

                Log.d(TAG, "EXTRACT_ARCHIVE action received:");
                Log.d(TAG, "  - archivePath: " + (archivePath != null ? "'" + archivePath + "'" : "NULL"));
                Log.d(TAG, "  - extractionType: " + (extractionType != null ? "'" + extractionType + "'" : "NULL"));
                Log.d(TAG, "  - extractionPath: " + (extractionPath != null ? "'" + extractionPath + "'" : "NULL"));

                // Only the archive path and extraction type are required. Connection, remote path
                // and local path may be null in the task.
                if (archivePath != null && extractionType != null) {
                    task = new TransferTask(action, connection, archivePath, extractionType, extractionPath, localExtractionPath);
                } else {
                    stopSelf();
                    return START_NOT_STICKY;
                }
                break;
            }

            case ACTION_DELETE_FILE: {
                String deletePath = intent.getStringExtra(EXTRA_REMOTE_PATH);
                String deleteFileName = intent.getStringExtra(EXTRA_FILE_NAME);

                Log.d(TAG, "DELETE_FILE action received:");
                Log.d(TAG, "  - deletePath: " + (deletePath != null ? "'" + deletePath + "'" : "NULL"));
                Log.d(TAG, "  - deleteFileName: " + (deleteFileName != null ? "'" + deleteFileName + "'" : "NULL"));
                Log.d(TAG, "  - connection: " + (connection != null ? "valid" : "NULL"));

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
        }

        // Tasks are queued in arrival order and run first in, first out.
        transferQueue.offer(task);

        // A new batch is sized from the queue, normally 1 just after the offer. While a batch is
        // open, each new task adds one. Example: three intents while busy give totals 1, 2, 3, and
        // completedFilesInBatch is reset only when a new batch opens.
        if (totalFilesInBatch == 0) {
            totalFilesInBatch = transferQueue.size();
            completedFilesInBatch = 0;
        } else {
            totalFilesInBatch++;
        }

        // Folder progress restarts from zero whenever a folder download is queued.
        if (ACTION_DOWNLOAD_FOLDER.equals(action)) {
                totalFilesInCurrentFolder = 0;
            completedFilesInCurrentFolder = 0;
        }

        // If a transfer is already running, the new task just waits in the queue for the running
        // loop.
        if (!isTransferring) {
            try {
                synchronized (progressLock) {
                    // Skipped when a notification is already active, so a live progress
                    // notification is not replaced by the initial one.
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

            processTransferQueue();
        }

        // Sticky: after the process is killed the system may restart the service with a null
        // intent, which the null-intent check above handles.
        return START_STICKY;
    }

}
