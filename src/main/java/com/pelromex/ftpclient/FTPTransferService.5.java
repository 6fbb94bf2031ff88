package com.pelromex.ftpclient;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;
import com.pelromex.ftpclient.FTPConnectionsList.FTPConnection;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FTPTransferService extends Service {
    private String CHANNEL_ID = "FTP_TRANSFER_CHANNEL";
    private Handler mainHandler;

    // Preferences
    private SharedPreferences preferences;
    private boolean showProgressNotifications;
    private boolean notificationSound;
    private int connectionTimeout;
    private boolean passiveMode;
    private boolean overwriteExisting;
    private boolean showHiddenFiles;

    private Queue<TransferTask> transferQueue = new LinkedList<>();

    private NotificationManager notificationManager;
    private SFTPClient sftpClient;

    /**
     * Static and volatile, so the flag is shared by all service instances and a write from one
     * thread is seen by the others.
     */
    private static volatile boolean isAutoResumeEnabled = true;

    private void downloadFolderViaSFTP(FTPConnection connection, String localPath, String remotePath, String folderName) throws IOException {
        Log.d("FTPTransferService", "Starting SFTP folder download: " + folderName + " from " + remotePath);

        if (sftpClient == null) {
            sftpClient = new SFTPClient();
        }

        try {
            sftpClient.connect(connection);

            @SuppressWarnings("unchecked")
            java.util.Vector<ChannelSftp.LsEntry> files = sftpClient.listFilesWithAttributes(remotePath);

            Log.d("FTPTransferService", "Found " + files.size() + " items in SFTP folder: " + remotePath);

            // An empty listing still finishes the notification at 100% and sends a progress
            // broadcast, so listeners see the folder as done.
            if (files.isEmpty()) {
                Log.w("FTPTransferService", "No files found in SFTP folder: " + remotePath);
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
            File localBase = new File(localPath);
            for (ChannelSftp.LsEntry entry : files) {
                if (entry.getFilename().equals(".") || entry.getFilename().equals("..")) continue;
                // The hidden-file rule applies to folders too, so a hidden subfolder is not
                // downloaded at all unless showHiddenFiles is set.
                if (!showHiddenFiles && entry.getFilename().startsWith(".")) continue;
                // The entry name is joined to localPath and checked against the canonical local
                // folder, so a name that would resolve outside it is dropped before any download
                // or mkdirs.
                if (!isInsideFolder(localBase, new File(localPath + "/" + entry.getFilename()))) {
                    Log.w("FTPTransferService", "Skipping entry outside target folder: " + entry.getFilename());
                    continue;
                }
                validFiles.add(entry);
            }

            int totalFiles = validFiles.size();
            int completedFiles = 0;

            for (ChannelSftp.LsEntry entry : validFiles) {
                completedFiles++;
                // Each item counts as done before its download starts, and a subfolder counts as
                // one item. With 4 items, the first shows 25% and the last shows 100%. totalFiles
                // is never zero here because an empty validFiles skips the loop.
                final int overallProgress = (completedFiles * 100) / totalFiles;

                String remoteFilePath = remotePath + "/" + entry.getFilename();
                String localFilePath = localPath + "/" + entry.getFilename();

                if (entry.getAttrs().isDir()) {
                    // Create local directory
                    new File(localFilePath).mkdirs();

                    // Recursively download subfolder
                    downloadFolderViaSFTP(connection, localFilePath, remoteFilePath, entry.getFilename());
                } else {
                    final String notificationTitle = "📂 " + folderName;
                    final String displayFilename = entry.getFilename();
                    final String folderStatusMessage = getString(AppResources.string.downloading) + displayFilename +
                            " (" + completedFiles + "/" + totalFiles + ")";

                    mainHandler.post(() -> {
                        updateNotification(notificationTitle, folderStatusMessage, overallProgress, 100);
                    });

                    sftpClient.downloadFile(remoteFilePath, localFilePath, null);
                }
            }
        } catch (com.jcraft.jsch.SftpException e) {
            Log.e("FTPTransferService", "SFTP error during folder download: " + e.getMessage(), e);
            throw new IOException("SFTP folder download failed: " + e.getMessage(), e);
        } catch (Exception e) {
            Log.e("FTPTransferService", "General error during SFTP folder download: " + e.getMessage(), e);
            throw new IOException("SFTP folder download failed: " + e.getMessage(), e);
        } finally {
            // This disconnects the shared sftpClient field on success and on failure.
            sftpClient.disconnect();
        }
    }

    /**
     * Both paths are made canonical first, so ".." segments and symbolic links are resolved before
     * comparing. The trailing separator stops a sibling with a shared prefix from matching: with
     * base "/sd/dl", "/sd/dl2/x" is rejected. A target equal to the base itself also returns
     * false.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    public static void enableAutoResume(boolean enable) {
        isAutoResumeEnabled = enable;
        Log.d("FTPTransferService", "Auto-resume " + (enable ? "enabled" : "disabled"));
    }

    private void ensureFallbackChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                if (notificationManager == null) {
                    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                }

                String fallbackChannelId = "FTP_TRANSFER_CHANNEL_fallback";
                NotificationChannel channel = new NotificationChannel(
                        fallbackChannelId,
                        "FTP File Transfers",
                        NotificationManager.IMPORTANCE_LOW
                );
                channel.setDescription("Fallback channel for FTP transfers");
                notificationManager.createNotificationChannel(channel);
                // CHANNEL_ID is switched only after the channel is created without an exception.
                // Below Android O nothing changes.
                CHANNEL_ID = fallbackChannelId; // Use this from now on
            } catch (Exception e) {
                Log.w("FTPTransferService", "Failed to ensure fallback channel", e);
            }
        }
    }

    private void extractArchive(FTPConnection connection, String sourcePath, String destination,
                                String remotePath, String localPath) throws Exception {
        mainHandler.post(() -> updateNotification("Archive Extraction", "Preparing extraction...", 0, 100));

        // A destination other than "local" or "remote" extracts nothing, but the completion
        // notification and broadcast are still sent.
        if ("local".equals(destination)) {
            extractArchiveLocally(sourcePath, localPath);
        } else if ("remote".equals(destination)) {
            extractArchiveToRemote(connection, sourcePath, remotePath);
        }

        mainHandler.post(() -> updateNotification("Archive Extraction", "Extraction completed", 100, 100));

        Intent intent = new Intent("com.pelromex.ftpclient.TRANSFER_COMPLETE");
        intent.putExtra("message", "Archive extraction completed successfully");
        // Listeners get the remote path for remote extraction, or the local path when remotePath
        // is null.
        intent.putExtra("remote_path", remotePath != null ? remotePath : localPath);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void extractArchiveLocally(String archivePath, String extractPath) throws Exception {
        mainHandler.post(() -> updateNotification("Local Extraction", "Starting extraction...", 10, 100));

        File archiveFile = new File(archivePath);
        File extractDir = new File(extractPath);

        if (!extractDir.exists()) {
            extractDir.mkdirs();
        }

        try (java.util.zip.ZipInputStream zipIn = new java.util.zip.ZipInputStream(
                new java.io.FileInputStream(archiveFile))) {

            // First, count total entries for progress calculation
            int totalEntries = 0;
            // The archive is read twice: this first pass only counts entries so the second pass
            // can show a percentage. The count includes entries that are skipped below, so
            // progress stops short of 100 when any entry is skipped.
            try (java.util.zip.ZipInputStream countZipIn = new java.util.zip.ZipInputStream(
                    new java.io.FileInputStream(archiveFile))) {
                while (countZipIn.getNextEntry() != null) {
                    totalEntries++;
                }
            }

            java.util.zip.ZipEntry entry;
            int entriesProcessed = 0;
            byte[] buffer = new byte[8192];

            while ((entry = zipIn.getNextEntry()) != null) {
                String entryName = entry.getName();

                // Skip entries that could escape the target directory
                if (entryName.contains("..") || entryName.startsWith("/")) {
                    Log.w("FTPTransferService", "Skipping potentially dangerous entry: " + entryName);
                    continue;
                }

                File outputFile = new File(extractDir, entryName);

                // Create parent directories if needed
                File parentDir = outputFile.getParentFile();
                if (parentDir != null && !parentDir.exists()) {
                    parentDir.mkdirs();
                }

                if (entry.isDirectory()) {
                    outputFile.mkdirs();
                } else {
                    // Extract file
                    try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                        int len;
                        // The loop reads only up to the end of the current entry, because
                        // ZipInputStream returns -1 there and getNextEntry moves to the next one.
                        while ((len = zipIn.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }

                entriesProcessed++;
                // Progress runs from 10 to 100. Multiplying before dividing keeps integer
                // precision: 3 of 4 entries gives 10 + 270/4 = 77.
                final int progress = 10 + (entriesProcessed * 90 / totalEntries); // 10-100%
                final String extractedFile = entryName;
                mainHandler.post(() ->
                        updateNotification("Local Extraction", "Extracting: " + extractedFile, progress, 100));
            }
        }

        Log.d("FTPTransferService", "Local extraction completed to: " + extractPath);
    }

    private void extractArchiveToRemote(FTPConnection connection, String archivePath, String remotePath) throws Exception {
        mainHandler.post(() -> updateNotification("Remote Extraction", "Starting extraction...", 5, 100));

        // Extract to temporary local directory first
        File tempDir = new File(getCacheDir(), "temp_extraction_" + System.currentTimeMillis());
        tempDir.mkdirs();

        try {
            // Extract archive locally
            mainHandler.post(() -> updateNotification("Remote Extraction", "Extracting archive...", 10, 100));
            extractArchiveLocally(archivePath, tempDir.getAbsolutePath());

            // Upload extracted files
            mainHandler.post(() -> updateNotification("Remote Extraction", "Uploading to FTP server...", 50, 100));
            uploadDirectoryToFTP(connection, tempDir, remotePath);

        } finally {
            // Clean up temporary directory
            deleteDirectory(tempDir);
        }

        Log.d("FTPTransferService", "Remote extraction completed to: " + remotePath);
    }

    private String formatFileSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // String.format uses the default locale, so the decimal separator can be a comma. For
        // example, 1536 gives "1.5 KB".
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }

    private String getCurrentRemotePath() {
        if (!transferQueue.isEmpty()) {
            // This reads the head task without removing it. It falls back to "/" when the queue is
            // empty or the head has no remote path.
            TransferTask task = transferQueue.peek();
            if (task != null && task.remotePath != null) {
                return task.remotePath;
            }
        }
        return "/";
    }


    private String getTransferStateInfo() {
        int queueSize = transferQueue.size();
        // The count is the whole queue size, including any task at the head.
        if (queueSize > 0) {
            return String.format(" • %d remaining in queue", queueSize);
        }
        return "";
    }

    private String getTransferTypeDescription(String action, boolean isFolder) {
        if (isFolder) {
            // Any action other than UPLOAD is described as a download.
            return action.equals("com.pelromex.ftpclient.UPLOAD") ? "Uploading folder" : "Downloading folder";
        } else {
            return action.equals("com.pelromex.ftpclient.UPLOAD") ? "Uploading" : "Downloading";
        }
    }

    public static boolean isAutoResumeEnabled() {
        return isAutoResumeEnabled;
    }

    private boolean isConnectionError(Exception e) {
        String message = e.getMessage();
        if (message == null) return false;

        // This is a case-sensitive substring match on the message text. Exceptions with a null
        // message or different wording are never treated as connection errors.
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

    private void loadUserPreferences() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Notification preferences
        showProgressNotifications = false;
        notificationSound = preferences.getBoolean("notification_sound", false);

        // Transfer preferences
        String timeoutStr = preferences.getString("transfer_timeout", "30");
        // The preference is stored as a string of seconds: "30" becomes 30000 ms. A non-numeric
        // value makes parseInt throw NumberFormatException out of this method.
        connectionTimeout = Integer.parseInt(timeoutStr) * 1000; // Convert to milliseconds
        passiveMode = preferences.getBoolean("passive_mode", true);
        overwriteExisting = preferences.getBoolean("overwrite_existing", false);

        // FTP preferences
        showHiddenFiles = preferences.getBoolean("show_hidden_files", false);

        Log.d("FTPTransferService", "=== PREFERENCES LOADED ===");
        Log.d("FTPTransferService", "Progress notifications: " + showProgressNotifications);
        Log.d("FTPTransferService", "Notification sound: " + notificationSound);
        Log.d("FTPTransferService", "Connection timeout: " + connectionTimeout + "ms");
        Log.d("FTPTransferService", "Passive mode: " + passiveMode);
        Log.d("FTPTransferService", "=============================");
    }

    private void moveFiles(FTPConnection connectionObject, ArrayList<String> sourceList, ArrayList<String> nameList,
                           String sourcePath, String targetPath) throws Exception {
        Log.d("FTPTransferService", "Starting move operation: " + nameList.size() + " files from " + sourcePath + " to " + targetPath);

        sendProgressBroadcast("Moving " + nameList.size() + " files...", 0, nameList.size(), "", 0, 0);

        for (int i = 0; i < nameList.size(); i++) {
            String filename = nameList.get(i);

            String statusMessage = nameList.size() == 1 ?
                    "Moving: " + filename :
                    "Moving: " + filename + " (" + (i + 1) + "/" + nameList.size() + ")";

            // Before each move, i items are reported as done; after it, i + 1 items are.
            sendProgressBroadcast(statusMessage, i, nameList.size(), filename, 0, 100);

            final String finalStatusMessage = statusMessage;
            final int progress = i + 1;
            mainHandler.post(() -> updateProgressNotification(finalStatusMessage, progress, nameList.size(), false));

            // Only the exact string "SFTP" takes the SFTP path; any other protocol value is
            // handled as FTP.
            if (connectionObject.getStringProtocol().equals("SFTP")) {
                // sourceList is indexed by the nameList position, so it must hold at least
                // nameList.size() entries.
                moveSingleSftpFile(connectionObject, sourceList.get(i), filename, sourcePath, targetPath);
            } else {
                moveSingleFtpFile(connectionObject, sourceList.get(i), filename, sourcePath, targetPath);
            }

            sendProgressBroadcast(finalStatusMessage, i + 1, nameList.size(), filename, 100, 100);
        }

        sendProgressBroadcast("Moved " + nameList.size() + " files", nameList.size(), nameList.size(), "", 100, 100);
    }

    private void moveFtpFiles(FTPConnection connectionObject, ArrayList<String> sourceList,
                              ArrayList<String> nameList, String sourcePath, String targetPath) throws Exception {
        FTPClient ftpClient = new FTPClient();

        try {
            ftpClient.connect(connectionObject.getHost(), connectionObject.getPort());
            // login returns false rather than throwing on bad credentials, so this is the only
            // place that catches it.
            if (!ftpClient.login(connectionObject.getUser(), connectionObject.getPass())) {
                throw new IOException("FTP login failed");
            }

            if (connectionObject.getIsPassive()) {
                ftpClient.enterLocalPassiveMode();
            } else {
                ftpClient.enterLocalActiveMode();
            }

            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

            for (int i = 0; i < sourceList.size(); i++) {
                String sourceFile = sourceList.get(i);
                String fileName = nameList.get(i);
                // A single slash is used whether or not targetPath ends in one: "/dst/" and "/dst"
                // both give "/dst/a.txt".
                String targetFile = targetPath.endsWith("/") ? targetPath + fileName : targetPath + "/" + fileName;

                Log.d("FTPTransferService", "Moving FTP file: " + sourceFile + " -> " + targetFile);

                // Server-side rename/move
                if (ftpClient.rename(sourceFile, targetFile)) {
                    Log.d("FTPTransferService", "Server-side move successful for: " + fileName);
                } else {
                    // The first failed rename stops the loop. Files already moved stay at the
                    // target.
                    throw new IOException("Failed to move file: " + sourceFile + " -> " + targetFile);
                }
            }
        } finally {
            try {
                if (ftpClient.isConnected()) {
                    ftpClient.disconnect();
                }
            } catch (Exception e) {
                Log.w("FTPTransferService", "Error disconnecting FTP client", e);
            }
        }
    }

    private void moveSftpFiles(FTPConnection connectionObject, ArrayList<String> sourceList,
                               ArrayList<String> nameList, String sourcePath, String targetPath) throws Exception {
        SFTPClient sftpClient = new SFTPClient();

        try {
            if (!sftpClient.connect(connectionObject)) {
                throw new IOException("SFTP connection failed");
            }

            for (int i = 0; i < sourceList.size(); i++) {
                String sourceFile = sourceList.get(i);
                String fileName = nameList.get(i);
                String targetFile = targetPath.endsWith("/") ? targetPath + fileName : targetPath + "/" + fileName;

                Log.d("FTPTransferService", "Moving SFTP file: " + sourceFile + " -> " + targetFile);

                // Use SFTP rename
                if (sftpClient.renameFile(sourceFile, targetFile)) {
                    Log.d("FTPTransferService", "SFTP move successful for: " + fileName);
                } else {
                    throw new IOException("Failed to move SFTP file: " + sourceFile + " -> " + targetFile);
                }
            }
        } finally {
            try {
                sftpClient.disconnect();
            } catch (Exception e) {
                Log.w("FTPTransferService", "Error disconnecting SFTP client", e);
            }
        }
    }

    private void moveSingleFtpFile(FTPConnection connection, String sourceList, String name, String sourcePath, String targetPath) throws Exception {
        FTPClient ftpClient = new FTPClient();

        try {
            ftpClient.connect(connection.getHost(), connection.getPort());
            if (!ftpClient.login(connection.getUser(), connection.getPass())) {
                throw new IOException("FTP login failed");
            }

            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            // Unlike moveFtpFiles, this always uses passive mode, whatever the connection setting.
            ftpClient.enterLocalPassiveMode();

            // Server-side rename/move
            if (ftpClient.rename(sourcePath + "/" + name, targetPath + "/" + name)) {
                Log.d("FTPTransferService", "Move successful for: " + name);
            } else {
                throw new Exception("Failed to move file: " + name);
            }
        } finally {
            try {
                if (ftpClient.isConnected()) {
                    ftpClient.disconnect();
                }
            } catch (Exception e) {
                Log.w("FTPTransferService", "Error disconnecting FTP client", e);
            }
        }
    }

    private void moveSingleSftpFile(FTPConnection connection, String sourceList, String name, String sourcePath, String targetPath) throws Exception {
        SFTPClient sftpClient = new SFTPClient();

        try {
            sftpClient.connect(connection);

            // Server-side rename
            sftpClient.renameFile(sourcePath + "/" + name, targetPath + "/" + name);
            Log.d("FTPTransferService", "SFTP move successful for: " + name);

        } finally {
            try {
                sftpClient.disconnect();
            } catch (Exception e) {
                Log.w("FTPTransferService", "Error disconnecting SFTP client", e);
            }
        }
    }

    /**
     * The same client downloads and then uploads. The download stream is closed before the upload
     * starts, and the temp file in the cache dir is deleted in finally.
     */
    private void performFtpCopyFallback(FTPClient ftpClient, String sourcePath, String targetPath, String filename)
            throws Exception {
        // Download to temp file then upload to target
        java.io.File tempFile = java.io.File.createTempFile("ftp_copy_", "_" + filename, getCacheDir());

        try {
            // Download source file
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(tempFile)) {
                if (!ftpClient.retrieveFile(sourcePath, fos)) {
                    throw new IOException("Failed to download source file: " + sourcePath);
                }
            }

            // Upload to target
            try (java.io.FileInputStream fis = new java.io.FileInputStream(tempFile)) {
                if (!ftpClient.storeFile(targetPath, fis)) {
                    throw new IOException("Failed to upload to target: " + targetPath);
                }
            }

            Log.d("FTPTransferService", "Fallback copy successful for: " + filename);

        } finally {
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }

    }

    /**
     * The service stops itself only when no task is left in the queue.
     */
    private void processNextTask() {
        if (!transferQueue.isEmpty()) {
            processTransferQueue();
        } else {
            safeStopSelf();
        }
    }

}
