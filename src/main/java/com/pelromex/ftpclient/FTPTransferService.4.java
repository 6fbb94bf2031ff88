package com.pelromex.ftpclient;

import android.app.Service;
import android.os.Handler;
import android.util.Log;
import com.pelromex.ftpclient.FTPConnectionsList.FTPConnection;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * Runs FTP and SFTP downloads. Progress goes to notifications, which are always posted through
 * mainHandler, and to broadcasts.
 */
public class FTPTransferService extends Service {
    
    /**
     * Each download method checks that its own client is connected and throws IOException before
     * doing anything else.
     */
    private FTPClient ftpClient;
    private SFTPClient sftpClient;
    private Handler mainHandler;
    private boolean showHiddenFiles;
    private boolean overwriteExisting;
    
    // Track total progress for folders
    private int totalFilesInCurrentFolder = 0;
    private int completedFilesInCurrentFolder = 0;
    
    // Lock objects for thread safety
    private static final Object transferStateLock = new Object();
    
    // Auto-resume functionality
    private static volatile boolean isAutoResumeEnabled = true;
    /**
     * Static and volatile, so every service instance and thread sees the latest value. Writes
     * happen under transferStateLock. It is set before a download starts and cleared only after
     * the transfer itself succeeds.
     */
    private static volatile TransferInfo pendingTransfer = null;
    
    /**
     * Arguments needed to replay one transfer. action is the download intent action string, and
     * retryCount starts at 0 for each new instance.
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
    
    // Whether the given entry name resolves to a location inside the given local folder
    private static boolean isWithinFolder(File folder, String name) throws IOException {
        // Canonical paths resolve "..", "." and symlinks, so a name like "../x" is judged by where
        // it really lands.
        String base = folder.getCanonicalFile().getPath();
        // The trailing separator stops a sibling that shares a prefix from passing. For example,
        // "/data/dl2/a" must not count as inside "/data/dl".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        String target = new File(folder, name).getCanonicalFile().getPath();
        // The length check rejects names that resolve to the folder itself, such as "" or ".". For
        // example, folder "/data/dl" with "a.txt" gives true, and with "../a.txt" gives false.
        return target.startsWith(prefix) && target.length() > prefix.length();
    }
    
    // Download file using FTP with resume support
    private void downloadFileViaFTP(FTPConnection connection, String localPath, String remotePath, String fileName) throws IOException {
        Log.d("FTPTransferService", "FTP download check - ftpClient: " + (ftpClient != null ? "exists" : "null") + ", connected: " + (ftpClient != null ? ftpClient.isConnected() : "N/A"));
        if (ftpClient == null || !ftpClient.isConnected()) {
            Log.e("FTPTransferService", "FTP client connection failed - ftpClient is " + (ftpClient == null ? "null" : "not connected"));
            throw new IOException("FTP client not connected");
        }
        
        // Change to the remote directory that holds the file
        if (!remotePath.isEmpty() && !remotePath.equals("/")) {
            // After this, listFiles, SIZE and retrieveFile all use the bare fileName relative to
            // this directory. An empty path or "/" leaves the current directory as it is.
            if (!ftpClient.changeWorkingDirectory(remotePath)) {
                throw new IOException("Failed to change to directory: " + remotePath);
            }
        }
        
        File targetFile = new File(localPath, fileName);
        if (!isWithinFolder(new File(localPath), fileName)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        
        // Get file size first for resume functionality
        long fileSize = 0;
        // A failed listing is not fatal. fileSize stays 0 and the SIZE command is tried next.
        try {
            // Use listFiles to get file information which includes file size
            org.apache.commons.net.ftp.FTPFile[] files = ftpClient.listFiles(fileName);
            if (files.length > 0) {
                fileSize = files[0].getSize();
                Log.d("FTPTransferService", "Retrieved file size for " + fileName + ": " + fileSize + " bytes");
            } else {
                Log.w("FTPTransferService", "No files found when listing: " + fileName);
            }
        } catch (Exception e) {
            Log.w("FTPTransferService", "Could not get file size for: " + fileName + " - " + e.getMessage());
        }
        
        // Fallback: Try using SIZE command if listFiles didn't work
        if (fileSize <= 0) {
            // This only runs when listing gave no positive size. A non-numeric reply throws
            // NumberFormatException, which is caught here and leaves fileSize at 0.
            try {
                // The SIZE command might not be supported by all servers
                String sizeStr = ftpClient.getSize(fileName);
                if (sizeStr != null && !sizeStr.isEmpty()) {
                    fileSize = Long.parseLong(sizeStr);
                    Log.d("FTPTransferService", "Retrieved file size using SIZE command for " + fileName + ": " + fileSize + " bytes");
                }
            } catch (Exception sizeExc) {
                Log.w("FTPTransferService", "SIZE command failed for: " + fileName + " - " + sizeExc.getMessage());
            }
        }
        // If both lookups failed, this is 0. Then no local size can be smaller, so an existing
        // file is never resumed: it is either skipped or deleted and downloaded again.
        final long expectedSize = fileSize;
        
        // Check if we can resume
        boolean canResume = false;
        long resumeOffset = 0;
        
        if (targetFile.exists()) {
            long localSize = targetFile.length();
            
            // Only resume if local file is smaller than expected (not equal or larger)
            // If local file is >= server file, we might have already completed it
            if (localSize > 0 && localSize < fileSize) {
                canResume = true;
                resumeOffset = localSize;
                Log.d("FTPTransferService", "Resuming download from offset: " + resumeOffset + " bytes for: " + fileName);
                
                // In this branch expectedSize is greater than localSize, which is greater than 0,
                // so the division is safe. For example, 25 MB local of 100 MB remote shows 25%.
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
                    Log.d("FTPTransferService", "File already complete and overwrite is disabled: " + fileName);
                    mainHandler.post(() -> {
                        
                        updateNotification(getString(AppResources.string.file_exists), 
                            fileName + getString(AppResources.string.already_exists_skipping_download), 
                            100, 100);
                    });
                    return;
                }
                if (localSize >= fileSize) {
                    // Local file is same size or larger - overwrite it
                    Log.d("FTPTransferService", "File already complete, overwriting: " + fileName);
                    // After the delete, canResume is still false, so the stream below creates a
                    // fresh file.
                    targetFile.delete();
                }
            }
        }
        
        // Store pending transfer for auto-resume
        synchronized (transferStateLock) {
            // Set before the stream opens, so a connection drop during retrieveFile leaves it in
            // place for the retry.
            pendingTransfer = new TransferInfo("com.pelromex.ftpclient.DOWNLOAD_FILE", connection, localPath, remotePath, fileName);
        }
        
        // Append mode only when resuming, so bytes sent after REST land after the existing ones.
        // Otherwise the file is truncated.
        try (FileOutputStream fos = new FileOutputStream(targetFile, canResume);
             ProgressOutputStream out = new ProgressOutputStream(fos, fileSize, fileName, false, resumeOffset)) {
            
            // setRestartOffset applies to the next transfer command, so it must come before
            // retrieveFile.
            if (canResume && resumeOffset > 0) {
                // Set REST command for resume
                ftpClient.setRestartOffset(resumeOffset);
                Log.d("FTPTransferService", "FTP REST command set to: " + resumeOffset);
                
                final long startOffset = resumeOffset;
                mainHandler.post(() -> {
                    updateNotification(
                        String.format(getString(AppResources.string.resuming_download_notification), fileName), 
                        String.format(getString(AppResources.string.continuing_from_offset), formatFileSize(startOffset)),
                        (int)(startOffset * 100 / expectedSize), // Show initial progress
                        100);
                });
                
                Log.d("FTPTransferService", "Starting resumed download for: " + fileName + " from offset: " + resumeOffset);
                boolean success = ftpClient.retrieveFile(fileName, out);
                
                if (!success) {
                    String reply = ftpClient.getReplyString();
                    throw new IOException("FTP resume download failed for: " + fileName + " (Reply code: " + ftpClient.getReplyCode() + ", Reply: " + reply + ")");
                }
            } else {
                // Start new download
                mainHandler.post(() -> {
                    updateNotification(getString(AppResources.string.downloading) + ": " + fileName,
                        getString(AppResources.string.starting_download), 0, 100);
                });
                
                Log.d("FTPTransferService", "Starting full download for: " + fileName);
                boolean success = ftpClient.retrieveFile(fileName, out);
                
                if (!success) {
                    String reply = ftpClient.getReplyString();
                    throw new IOException("FTP download failed for: " + fileName + " (Reply code: " + ftpClient.getReplyCode() + ", Reply: " + reply + ")");
                }
            }
            
            // Success - clear pending transfer
            Log.d("FTPTransferService", "Successfully downloaded: " + fileName + " to " + targetFile.getAbsolutePath());
            // Cleared before the verification below, so a verification failure leaves nothing
            // pending.
            synchronized (transferStateLock) {
                pendingTransfer = null;
            }
            
            // Verify file was downloaded correctly
            if (targetFile.exists() && targetFile.length() > 0) {
                // Only a non-empty file is required here. Its length is not compared with
                // expectedSize.
                Log.d("FTPTransferService", "File verification successful - Size: " + targetFile.length() + " bytes");
            } else {
                throw new IOException("Downloaded file verification failed for: " + fileName);
            }
            
            String savedLocation = targetFile.getAbsolutePath();

            mainHandler.post(() -> {
                showSuccessNotification(getString(AppResources.string.download_complete) + ": " + fileName);
                updateNotification(getString(AppResources.string.download_complete),
                    getString(AppResources.string.saved_to) + savedLocation,
                    100, 100);
            });
            sendCompletionBroadcast("Downloaded: " + fileName, remotePath);
            
        } catch (IOException e) {
            Log.e("FTPTransferService", "FTP download error: " + e.getMessage(), e);
            
            // Check if this is a connection error that can be auto-resumed
            if (isAutoResumeEnabled && isConnectionError(e) && shouldRetryTransfer()) {
                Log.d("FTPTransferService", "Connection error detected, scheduling auto-retry for: " + fileName);
                
                // Don't clean up partial file or pending transfer for retry
                
                // Schedule retry
                scheduleAutoRetry();
                return; // Don't throw exception, let retry handle it
            }
            
            // Clean up on permanent failure
            if (!canResume && targetFile.exists()) {
                // A resumed partial file is kept even on permanent failure, so a later attempt can
                // continue from it. Only a file this call started from zero is removed.
                targetFile.delete();
                Log.d("FTPTransferService", "Cleaned up partial file due to permanent error: " + fileName);
            }
            
            // The original exception is rethrown unchanged, after any cleanup.
            throw e;
        }
    }

    // Download file using SFTP with resume and overwrite support
    private void downloadFileViaSFTP(FTPConnection connection, String localPath, String remotePath, String fileName) throws IOException {
        if (sftpClient == null || !sftpClient.isConnected()) {
            throw new IOException("SFTP client not connected");
        }
        
        // Joins without doubling the slash. For example, "/data" gives "/data/a.txt" and "/" gives
        // "/a.txt".
        String fullRemotePath = remotePath.endsWith("/") ? remotePath + fileName : remotePath + "/" + fileName;
        File targetFile = new File(localPath, fileName);
        if (!isWithinFolder(new File(localPath), fileName)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        
        // Get file size first for resume functionality
        long fileSize = 0;
        try {
            // Any failure leaves fileSize at 0, with the same effect on resume and skip as in the
            // FTP path.
            fileSize = sftpClient.getFileSize(fullRemotePath);
        } catch (Exception e) {
            Log.w("FTPTransferService", "Could not get SFTP file size for: " + fileName);
        }
        final long expectedSize = fileSize;
        
        // Check if we can resume or need to handle overwrite
        boolean canResume = false;
        long resumeOffset = 0;
        
        if (targetFile.exists()) {
            long localSize = targetFile.length();
            
            // Same rule as FTP: resume only when 0 < local < remote. An equal or larger local file
            // is skipped or replaced depending on overwriteExisting.
            if (localSize > 0 && localSize < fileSize) {
                // Local file is smaller - we can resume
                canResume = true;
                resumeOffset = localSize;
                Log.d("FTPTransferService", "Resuming SFTP download from offset: " + resumeOffset + " bytes for: " + fileName);
                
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
                    Log.d("FTPTransferService", "File already complete and overwrite is disabled: " + fileName);
                    mainHandler.post(() -> {
                        updateNotification("File Exists", fileName + " already exists, skipping download", 100, 100);
                    });
                    return;
                }
                if (localSize >= fileSize) {
                    // Local file is same size or larger - overwrite it
                    Log.d("FTPTransferService", "File already complete, overwriting: " + fileName);
                    targetFile.delete();
                }
            }
        }
        
        // Store pending transfer for auto-resume
        synchronized (transferStateLock) {
            pendingTransfer = new TransferInfo("com.pelromex.ftpclient.DOWNLOAD_FILE", connection, localPath, remotePath, fileName);
        }
        
        // Custom progress callback for download
        final long finalFileSize = fileSize;
        final long finalResumeOffset = resumeOffset;
        
        // transferred counts bytes of this session only. The resume offset is added to give the
        // position in the whole file.
        SFTPProgressCallback progress = new SFTPProgressCallback() {
            // Starts at the resume offset so the first speed baseline reflects bytes already on
            // disk.
            private long totalTransferred = finalResumeOffset;
            private long lastUpdateTime = 0;
            private long speedCalculationStartTime = 0;
            private long speedCalculationStartBytes = 0;
            
            @Override
            public void onProgress(long transferred) {
                // The speed baseline is captured on the first callback, not when the download
                // starts.
                if (speedCalculationStartTime == 0) {
                    speedCalculationStartTime = System.currentTimeMillis();
                    speedCalculationStartBytes = totalTransferred;
                }
                
                totalTransferred = finalResumeOffset + transferred;
                
                // Log progress every 1MB
                if (transferred % (1024 * 1024) == 0) {
                    // This logs only when the session count lands exactly on a multiple of
                    // 1,048,576 bytes, which depends on the callback chunk sizes.
                    int percentage = (int) ((totalTransferred * 100) / finalFileSize);
                    Log.d("FTPTransferService", "Download progress: " + percentage + "% (" + 
                          totalTransferred + "/" + finalFileSize + " bytes)");
                }
                
                // lastUpdateTime starts at 0, so the first callback posts at once. After that
                // there is at most one post per second.
                if (System.currentTimeMillis() - lastUpdateTime > 1000) {
                    // The lambda reads the callback's fields when it runs on the main thread, so
                    // it shows the latest count rather than the count at posting time.
                    mainHandler.post(() -> {
                        int percentage = (int) ((totalTransferred * 100) / finalFileSize);
                        
                        // Calculate real-time speed
                        double speedMBps = calculateTransferSpeed(totalTransferred, speedCalculationStartTime, speedCalculationStartBytes);
                        String speedText = formatTransferSpeed(speedMBps);
                        
                        updateNotification("Downloading " + fileName, 
                            "Downloaded: " + formatFileSize(totalTransferred) + "/" + formatFileSize(finalFileSize) + 
                            " • " + percentage + "%" + (speedText.isEmpty() ? "" : " • " + speedText), 
                            percentage, 100);
                        
                        // Send broadcast for UI update with speed
                        sendDetailedProgressBroadcast(fileName,
                            "Downloading: " + fileName,
                            percentage, 100, totalTransferred, finalFileSize, finalResumeOffset, speedCalculationStartTime);
                    });
                    lastUpdateTime = System.currentTimeMillis();
                }
            }
        };
        
        try {
            if (canResume && resumeOffset > 0) {
                // Resume download
                Log.d("FTPTransferService", "Starting SFTP resume download from offset: " + resumeOffset);
                // Only this branch passes the offset. The full download below starts from byte 0.
                boolean success = sftpClient.downloadFileResume(fullRemotePath, targetFile.getAbsolutePath(), resumeOffset, progress);
                
                if (!success) {
                    throw new IOException("SFTP download failed for: " + fileName);
                }
            } else {
                // Full download
                mainHandler.post(() -> {
                    updateNotification("Downloading " + fileName, "Starting SFTP download...", 0, 100);
                });
                
                Log.d("FTPTransferService", "Starting SFTP full download");
                boolean success = sftpClient.downloadFile(fullRemotePath, targetFile.getAbsolutePath(), progress);
                
                if (!success) {
                    throw new IOException("SFTP download failed for: " + fileName);
                }
            }
            
            // Success - clear pending transfer
            synchronized (transferStateLock) {
                pendingTransfer = null;
            }
            
            // Verify file was downloaded correctly
            if (targetFile.exists() && targetFile.length() > 0) {
                Log.d("FTPTransferService", "SFTP download successful: " + fileName + " to " + targetFile.getAbsolutePath());
                
                String savedLocation = targetFile.getAbsolutePath();
                mainHandler.post(() -> {
                    showSuccessNotification("Downloaded: " + fileName);
                    updateNotification("Download Complete", 
                        "Saved to: " + savedLocation,
                        100, 100);
                });
                sendCompletionBroadcast("Downloaded: " + fileName, remotePath);
            } else {
                throw new IOException("SFTP download verification failed for: " + fileName);
            }
            
        } catch (Exception e) {
            // Clean up on error
            if (targetFile.exists()) {
                // Any failure deletes the local file, including a resumed partial one, so the next
                // attempt starts from zero. pendingTransfer is left set.
                targetFile.delete();
            }
            // Every failure, including the verification failure above, is rewrapped with this
            // prefix and its cause.
            throw new IOException("SFTP download failed: " + e.getMessage(), e);
        }
    }

    // Download a folder and its subfolders over FTP, or hand it off to SFTP
    private void downloadFolderRecursively(FTPConnection connection, String localPath, String remotePath, String folderName) throws IOException {
        // The local folder is created, or the call fails, before connecting. SFTP folders are then
        // handed off entirely, and only the FTP path below changes the remote working directory.
        Log.d("FTPTransferService", "Starting improved folder download: " + folderName + " from " + remotePath);
        
        mainHandler.post(() -> {
            updateNotification("📂 Downloading: " + folderName, "🔍 Scanning folder contents...", 0, 100);
        });
        sendDetailedProgressBroadcast(folderName, "📂 Downloading: " + folderName + ": 🔍 Scanning folder contents...", 0, 100, 0, 0, 0, System.currentTimeMillis());
        
        File localFolder = new File(localPath);
        
        if (!localFolder.exists()) {
            // mkdirs returns false if the folder could not be made, so the download stops rather
            // than writing into a missing path.
            boolean created = localFolder.mkdirs();
            if (created) {
                Log.d("FTPTransferService", "Created local directory: " + localFolder.getAbsolutePath());
            } else {
                throw new IOException("Failed to create local directory: " + localFolder.getAbsolutePath());
            }
        }
        
        // Called again at every level of recursion, before the protocol check.
        connectToServer(connection); 
        
        if (connection.getStringProtocol().equals("SFTP")) {
            downloadFolderViaSFTP(connection, localFolder.getAbsolutePath(), remotePath, folderName);
            return;
        }
        
        try {
            // listFiles() with no argument lists the working directory set here.
            if (!ftpClient.changeWorkingDirectory(remotePath)) {
                throw new IOException("Failed to change to remote directory: " + remotePath + " - " + ftpClient.getReplyString());
            }
            
            FTPFile[] remoteFiles = ftpClient.listFiles();
            Log.d("FTPTransferService", "Found " + remoteFiles.length + " items in remote folder: " + remotePath);
            
            // The empty case returns early with 100%. The finally block still runs.
            if (remoteFiles.length == 0) {
                Log.w("FTPTransferService", "No files found in folder: " + remotePath);
                mainHandler.post(() -> {
                    updateNotification("📂 " + folderName, getString(AppResources.string.no_files_found_in_folder), 100, 100);
                });
                sendDetailedProgressBroadcast(folderName, "📂 " + folderName + ": No files found in folder", 100, 100, 0, 0, 0, System.currentTimeMillis());
                return;
            }
            
            // Filter out system directories and hidden files if needed
            List<FTPFile> validFiles = new ArrayList<>();
            for (FTPFile file : remoteFiles) {
                // "." and ".." are always dropped, even when hidden files are shown.
                if (file.getName().equals(".") || file.getName().equals("..")) {
                    continue;
                }
                
                if (!showHiddenFiles && file.getName().startsWith(".")) {
                    Log.d("FTPTransferService", "Skipping hidden file: " + file.getName());
                    continue;
                }
                
                // This drops remote names that would resolve outside localFolder, using the same
                // rule as the single-file downloads.
                if (!isWithinFolder(localFolder, file.getName())) {
                    Log.w("FTPTransferService", "Skipping entry with invalid name: " + file.getName());
                    continue;
                }
                
                validFiles.add(file);
            }
            
            // This is separate from the empty check above, so the user sees a different message
            // when entries exist but all were filtered.
            if (validFiles.isEmpty()) {
                Log.w("FTPTransferService", "No visible files found in folder after filtering: " + remotePath);
                mainHandler.post(() -> {
                    updateNotification("📂 " + folderName, getString(AppResources.string.no_visible_files_found_in_folder), 100, 100);
                });
                sendDetailedProgressBroadcast(folderName, "📂 " + folderName + ": No visible files found in folder", 100, 100, 0, 0, 0, System.currentTimeMillis());
                return;
            }
            
            // Count total files and folders recursively for accurate progress tracking
            totalFilesInCurrentFolder = countFilesRecursively(connection, remotePath, validFiles);
            completedFilesInCurrentFolder = 0;
            
            int totalItems = validFiles.size();
            int completedItems = 0;
            
            for (FTPFile file : validFiles) {
                final int currentCompleted = completedItems + 1;
                // totalItems is at least 1 here because of the early returns. For example, 3 items
                // give 33%, 66% and 100%.
                final int percentage = (currentCompleted * 100) / totalItems;
                
                // Entries that are neither directory nor file, such as symbolic links, are skipped
                // but still counted in completedItems.
                if (file.isDirectory()) {
                    // Recursively download subdirectory
                    Log.d("FTPTransferService", "Downloading subdirectory: " + file.getName());
                    
                    mainHandler.post(() -> {
                        updateNotification("📂 " + folderName, 
                            getString(AppResources.string.downloading_folder) + file.getName() + " (" + currentCompleted + "/" + totalItems + ")",
                            percentage, 100);
                    });
                    
                    String subRemotePath = remotePath + "/" + file.getName();
                    String subLocalPath = localFolder.getAbsolutePath();
                    
                    downloadFolderRecursively(connection, subLocalPath, subRemotePath, file.getName());
                    
                } else if (file.isFile()) {
                    // Download regular file
                    Log.d("FTPTransferService", "Downloading file: " + file.getName() + " (" + file.getSize() + " bytes)");
                    
                    mainHandler.post(() -> {
                        updateNotification("📂 " + folderName, 
                            "📄 Downloading: " + file.getName() + " (" + currentCompleted + "/" + totalItems + ")",
                            percentage, 100);
                    });
                    
                    try {
                        downloadFileFromCurrentDirectory(connection, localFolder.getAbsolutePath(), file.getName(), file.getSize());
                        // Counts successes only. A failed file is logged and the loop moves on.
                        completedFilesInCurrentFolder++;
                    } catch (Exception fileException) {
                        Log.e("FTPTransferService", "Failed to download file: " + file.getName(), fileException);
                        // Continue with other files
                    }
                }
                
                // Incremented for every entry, whether it failed or was skipped, so overall
                // progress always reaches 100%.
                completedItems++;
                
                // Update overall progress
                final int finalCompletedItems = completedItems;
                final int finalTotalItems = totalItems;
                final int finalPercentage = (finalCompletedItems * 100) / finalTotalItems;
                
                sendDetailedProgressBroadcast(folderName, 
                    "📂 " + folderName + ": Downloaded " + finalCompletedItems + "/" + finalTotalItems + " items", 
                    finalPercentage, 100, 0, 0, 0, System.currentTimeMillis());
            }
            
            // Send completion notification
            mainHandler.post(() -> {
                updateNotification("📂 " + folderName, getString(AppResources.string.folder_download_completed) + totalItems + getString(AppResources.string.items), 100, 100);
            });
            sendDetailedProgressBroadcast(folderName, "📂 " + folderName + ": Folder download completed", 100, 100, 0, 0, 0, System.currentTimeMillis());
            
        } finally {
            // Always try to return to this folder's remote directory
            try {
                ftpClient.changeWorkingDirectory(remotePath);
            } catch (IOException e) {
                Log.w("FTPTransferService", "Failed to return to original directory: " + remotePath, e);
            }
        }
    }
}
