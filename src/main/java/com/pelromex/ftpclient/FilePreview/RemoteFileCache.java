package com.pelromex.ftpclient.FilePreview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import com.pelromex.ftpclient.SFTPClient;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * Downloads remote FTP files into the app cache directory for preview. Only one download runs at a
 * time, on a single worker thread, and results and progress are posted to the main looper.
 */
public class RemoteFileCache {
    private static final String TAG = "RemoteFileCache";
    private static final String CACHE_DIR_NAME = "remote_preview_cache";
    /**
     * 500 * 1024 * 1024 = 524,288,000, which fits in int before widening to long. The limit is
     * applied only when cleanupCache is called.
     */
    private static final long MAX_CACHE_SIZE = 500 * 1024 * 1024; // 500MB max cache size
    private final ExecutorService executorService;
    private final Handler mainHandler;
    private final Context context;
    private final File cacheDir;

    // Largest file that may be downloaded for preview
    private static final long MAX_PREVIEW_FILE_SIZE = 100 * 1024 * 1024; // 100MB max for preview
    /**
     * Read by the caller, the worker thread and posted progress runnables, so every stage checks
     * it.
     */
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);
    private Future<?> currentDownloadTask;

    // Connection recovery callback
    private ConnectionRecoveryCallback connectionRecoveryCallback;

    // Interface for connection recovery during downloads
    public interface ConnectionRecoveryCallback {
        /**
         * Called when connection recovery is needed during download.
         * Should attempt to establish a new FTP connection and return it.
         *
         * @return New FTPClient instance with established connection, or null if recovery failed
         * @throws IOException if connection recovery failed and should not be retried
         */
        FTPClient recoverConnection() throws IOException;
    }

    /**
     * onProgress receives 0-100, or -1 when the remote size is unknown.
     */
    public interface CacheCallback {
        void onCacheSuccess(String localFilePath);
        void onCacheError(String error);
        void onProgress(int percentage);
    }

    public RemoteFileCache(Context context) {
        this.context = context;
        this.cacheDir = new File(context.getCacheDir(), CACHE_DIR_NAME);
        // With a single thread, a task submitted after a cancel waits until the previous task
        // returns.
        this.executorService = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());

        // Create cache directory if it doesn't exist
        if (!cacheDir.exists()) {
            boolean created = cacheDir.mkdirs();
            Log.d(TAG, "Cache directory created: " + created + " at " + cacheDir.getAbsolutePath());
        }
    }

    public void setConnectionRecoveryCallback(ConnectionRecoveryCallback callback) {
        this.connectionRecoveryCallback = callback;
    }

    /**
     * Cancel any currently running download
     */
    public void cancelCurrentDownload() {
        Log.d(TAG, "Cancelling current download task");
        isCancelled.set(true);

        if (currentDownloadTask != null && !currentDownloadTask.isDone()) {
            // Interrupts the worker thread, which the stream and loop checks also observe.
            currentDownloadTask.cancel(true);
            currentDownloadTask = null;
        }
    }

    /**
     * Check if a download is currently in progress
     */
    public boolean isDownloadInProgress() {
        return currentDownloadTask != null && !currentDownloadTask.isDone() && !isCancelled.get();
    }

    /**
     * Sizes below 1024 return early, where exp would be 0 and charAt(-1) would throw. For example,
     * 1536 gives exp 1 and "1.5 KB"; 5,000,000 gives exp 2 and "4.8 MB".
     */
    private static String formatFileSize(long size) {
        if (size < 1024) return size + " B";
        int exp = (int) (Math.log(size) / Math.log(1024));
        String unit = "" + "KMGTPE".charAt(exp - 1);
        return String.format("%.1f %sB", size / Math.pow(1024, exp), unit);
    }

    /**
     * Cache a remote file locally for preview purposes
     */
    public void cacheRemoteFile(FTPClient ftpClient, FTPFile remoteFile, String remotePath, CacheCallback callback) {
        // Check if file is too large for preview
        if (remoteFile.getSize() > MAX_PREVIEW_FILE_SIZE) {
            // The error and cache-hit callbacks run synchronously on the caller's thread, not
            // through mainHandler.
            String error = "File too large for preview (" + formatFileSize(remoteFile.getSize()) +
                    "). Maximum size: " + formatFileSize(MAX_PREVIEW_FILE_SIZE);
            callback.onCacheError(error);
            return;
        }

        // Generate cache file name
        String cacheFileName = generateCacheFileName(remotePath, remoteFile.getName());
        File cacheFile = new File(cacheDir, cacheFileName);

        // Check if file is already cached and valid
        if (cacheFile.exists() && isCacheValid(cacheFile, remoteFile)) {
            Log.d(TAG, "Using cached file: " + cacheFile.getAbsolutePath());
            callback.onCacheSuccess(cacheFile.getAbsolutePath());
            return;
        }

        // Cancel any existing download before starting a new one
        cancelCurrentDownload();

        // Reset cancel flag
        isCancelled.set(false);

        // Download file in background
        currentDownloadTask = executorService.submit(() -> {
            // The cancel flag was reset after cancelling the previous task, so only a later cancel
            // stops this one.
            downloadFileInBackground(ftpClient, remotePath, cacheFile, callback);
        });
    }

    /**
     * SFTP counterpart of cacheRemoteFile: one download through a connected SFTPClient on the same
     * worker thread, with neither cache reuse nor retry.
     */
    public void cacheRemoteFile(SFTPClient sftpClient, FTPFile remoteFile, String remotePath, CacheCallback callback) {
        File cacheFile = new File(cacheDir, generateCacheFileName(remotePath, remoteFile.getName()));
        currentDownloadTask = executorService.submit(() -> {
            if (sftpClient.downloadFile(remotePath, cacheFile.getAbsolutePath(), null)) {
                mainHandler.post(() -> callback.onCacheSuccess(cacheFile.getAbsolutePath()));
            } else {
                cleanupPartialFile(cacheFile);
                mainHandler.post(() -> callback.onCacheError("Error downloading file: " + remotePath));
            }
        });
    }

    /**
     * Makes at most MAX_RETRY_ATTEMPTS tries. Each try reopens cacheFile, which truncates partial
     * data, so a retry restarts from byte 0.
     */
    private void downloadFileInBackground(FTPClient ftpClient, String remotePath, File cacheFile, CacheCallback callback) {
        final int MAX_RETRY_ATTEMPTS = 2;
        // May be replaced by a recovered client, and the caller's client can be disconnected
        // during recovery.
        FTPClient currentClient = ftpClient; // Start with the provided client
        int attemptCount = 0;

        try {
            Log.d(TAG, "Downloading remote file: " + remotePath + " to cache: " + cacheFile.getAbsolutePath());

            // Check cancellation before starting
            if (isCancelled.get() || Thread.currentThread().isInterrupted()) {
                mainHandler.post(() -> callback.onCacheError("Download cancelled"));
                return;
            }

            // Create parent directories if they don't exist
            File parentDir = cacheFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }

            // Get file size for progress tracking
            long fileSize = 0;
            try {
                // fileSize stays 0 when the listing is empty or fails, which switches progress
                // reporting to indeterminate.
                FTPFile[] files = currentClient.listFiles(remotePath);
                if (files.length > 0) {
                    fileSize = files[0].getSize();
                    Log.d(TAG, "File size: " + formatFileSize(fileSize));
                }
            } catch (IOException e) {
                Log.w(TAG, "Could not get file size for progress tracking: " + e.getMessage());
            }

            boolean success = false;

            // With 2 attempts this gives one retry.
            while (!success && attemptCount < MAX_RETRY_ATTEMPTS && !isCancelled.get() && !Thread.currentThread().isInterrupted()) {
                try (FileOutputStream fos = new FileOutputStream(cacheFile);
                     InterruptibleProgressOutputStream bos = new InterruptibleProgressOutputStream(fos, fileSize, callback)) {

                    // Check connection before download attempt
                    if (!currentClient.isConnected()) {
                        throw new IOException("FTP connection lost - will attempt reconnection");
                    }

                    // retrieveFile returns false on a negative server reply instead of throwing.
                    // It is turned into an IOException below so that it takes the retry path.
                    boolean downloadSuccess = currentClient.retrieveFile(remotePath, bos);

                    // Check cancellation again after download
                    if (isCancelled.get() || Thread.currentThread().isInterrupted()) {
                        cleanupPartialFile(cacheFile);
                        mainHandler.post(() -> callback.onCacheError("Download cancelled"));
                        return;
                    }

                    if (!downloadSuccess) {
                        String replyString = currentClient.getReplyString();
                        int replyCode = currentClient.getReplyCode();
                        throw new IOException("FTP download failed (Reply code: " + replyCode + ", Reply: " + replyString + ")");
                    }

                    success = true; // Mark as successful if we reach here

                } catch (InterruptedIOException e) {
                    // Handle interruption gracefully
                    Log.d(TAG, "Download interrupted: " + e.getMessage());
                    cleanupPartialFile(cacheFile);
                    mainHandler.post(() -> callback.onCacheError("Download cancelled"));
                    return;
                } catch (IOException e) {
                    attemptCount++;
                    Log.w(TAG, "Download attempt " + attemptCount + " failed: " + e.getMessage());

                    // If we've exhausted retry attempts or been cancelled, throw the original exception
                    if (attemptCount >= MAX_RETRY_ATTEMPTS || isCancelled.get() || Thread.currentThread().isInterrupted()) {
                        // Propagates to the outer catch, which deletes the partial file and
                        // reports the error.
                        throw e;
                    }

                    // Attempt connection recovery
                    Log.d(TAG, "Attempting connection recovery for file download (attempt " + attemptCount + "/" + MAX_RETRY_ATTEMPTS + ")");

                    try {
                        // Try to recover connection
                        if (connectionRecoveryCallback != null) {
                            // Disconnect current client
                            disconnectSafely(currentClient);
                            Log.d(TAG, "Using connection recovery callback to recreate FTP client");
                            currentClient = connectionRecoveryCallback.recoverConnection();

                            if (currentClient == null || !currentClient.isConnected()) {
                                throw new IOException("Connection recovery callback failed to establish connection");
                            }

                            Log.d(TAG, "Connection recovery successful, retrying download");
                        } else {
                            // Without a callback the same client is retried after a 2 s sleep. An
                            // interrupt during the sleep lands in the catch below.
                            Log.w(TAG, "No connection recovery callback available, using basic retry with delay");
                            // Give original client a brief chance to recover
                            Thread.sleep(2000);
                        }

                    } catch (Exception recoveryException) {
                        Log.w(TAG, "Connection recovery failed: " + recoveryException.getMessage());
                        // With MAX_RETRY_ATTEMPTS = 2, attemptCount is 1 here, so any recovery
                        // failure ends the download.
                        if (attemptCount >= MAX_RETRY_ATTEMPTS - 1) {
                            throw new IOException("Connection recovery failed after " + MAX_RETRY_ATTEMPTS + " attempts: " + recoveryException.getMessage(), recoveryException);
                        }
                    }

                }
            }

            // Final success check
            if (isCancelled.get() || Thread.currentThread().isInterrupted()) {
                // The loop can also exit because of cancellation without success, so this check
                // must come before success is reported.
                cleanupPartialFile(cacheFile);
                mainHandler.post(() -> callback.onCacheError("Download cancelled"));
                return;
            }

            Log.d(TAG, "Successfully cached remote file: " + cacheFile.getAbsolutePath());
            mainHandler.post(() -> callback.onCacheSuccess(cacheFile.getAbsolutePath()));

        } catch (Exception e) {
            Log.e(TAG, "Error caching remote file: " + remotePath, e);
            cleanupPartialFile(cacheFile);
            final String errorMsg = "Error downloading file: " + e.getMessage();
            mainHandler.post(() -> callback.onCacheError(errorMsg));
        }
    }

    // Helper method to disconnect FTP client safely
    private void disconnectSafely(FTPClient ftpClient) {
        if (ftpClient != null && ftpClient.isConnected()) {
            try {
                ftpClient.disconnect();
            } catch (Exception e) {
                Log.w(TAG, "Error disconnecting FTP client: " + e.getMessage());
            }
        }
    }

    // Progress-reporting output stream that aborts when the download is cancelled
    public class InterruptibleProgressOutputStream extends FilterOutputStream {
        /**
         * This inner class is non-static so that it reads the outer isCancelled and mainHandler.
         */
        private final long fileSize;
        private final CacheCallback callback;
        private long downloadedBytes = 0;
        private int lastReportedProgress = -1;

        public InterruptibleProgressOutputStream(OutputStream out, long fileSize, CacheCallback callback) {
            super(out);
            this.fileSize = fileSize;
            this.callback = callback;
        }

        @Override
        public void write(int b) throws IOException {
            // Checking before every write makes a cancel throw from inside retrieveFile
            // mid-transfer, instead of waiting for the whole file.
            checkCancellation();
            super.write(b);
            updateProgress(1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            checkCancellation();
            super.write(b, off, len);
            updateProgress(len);
        }

        private void checkCancellation() throws InterruptedIOException {
            if (isCancelled.get() || Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Download cancelled");
            }
        }

        private void updateProgress(int bytesWritten) {
            downloadedBytes += bytesWritten;

            if (fileSize > 0) {
                // The long multiplication avoids int overflow. For example, 250,000 of 1,000,000
                // bytes gives 25.
                int progress = (int) ((downloadedBytes * 100) / fileSize);
                progress = Math.min(100, Math.max(0, progress));

                // Posts only when the whole percentage changes, so there are at most 101 posts per
                // download.
                if (progress != lastReportedProgress) {
                    lastReportedProgress = progress;
                    final int finalProgress = progress;
                    mainHandler.post(() -> {
                        // Rechecked on the main thread so that progress queued before a cancel is
                        // dropped.
                        if (!isCancelled.get()) {
                            callback.onProgress(finalProgress);

                            // Log when progress completes
                            if (finalProgress == 100) {
                                Log.d(TAG, "Download reached 100%, finalizing file...");
                            }
                        }
                    });
                }
            } else {
                // Report progress even without file size
                if (downloadedBytes % (500 * 1024) == 0) { // Every 500KB when size unknown
                    // Fires only when the running total lands exactly on a multiple of 512,000
                    // bytes.
                    mainHandler.post(() -> {
                        if (!isCancelled.get()) {
                            callback.onProgress(-1); // Indeterminate progress
                        }
                    });
                }
            }
        }
    }

    // Deletes a partially downloaded file
    private void cleanupPartialFile(File file) {
        if (file != null && file.exists()) {
            boolean deleted = file.delete();
            Log.d(TAG, "Cleaned up partial file: " + deleted + " - " + file.getName());
        }
    }

    /**
     * A copy whose length differs from a known remote size (a partial download) is not valid. A
     * remote file without a timestamp counts as 0, so any other existing cache copy is valid. With
     * a remote time of 100,000 ms, a cache file modified at 40,000 ms or later is valid.
     */
    private boolean isCacheValid(File cacheFile, FTPFile remoteFile) {
        if (!cacheFile.exists() || (remoteFile.getSize() >= 0 && cacheFile.length() != remoteFile.getSize())) {
            return false;
        }

        // Check if cache file is newer than remote file
        long remoteTime = remoteFile.getTimestamp() != null ?
                remoteFile.getTimestamp().getTimeInMillis() : 0;
        long cacheTime = cacheFile.lastModified();

        // Consider file valid if cache is newer or within 1 minute tolerance
        return cacheTime >= remoteTime - 60000;
    }

    /**
     * The name is the first 8 hex digits of the MD5 of remotePath, then the file name with other
     * characters replaced by '_'. For example, "my file(1).txt" becomes "xxxxxxxx_my_file_1_.txt".
     */
    private String generateCacheFileName(String remotePath, String fileName) {
        try {
            // Create a hash of the remote path to ensure unique cache names
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(remotePath.getBytes());
            byte[] digest = md.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                hexString.append(String.format("%02x", b));
            }

            String extension = "";
            int lastDot = fileName.lastIndexOf('.');
            if (lastDot > 0) {
                extension = fileName.substring(lastDot);
            }

            // 8 hex characters are the first 4 digest bytes, so two paths with the same file name
            // can share a name only if those bytes match.
            return hexString.toString().substring(0, 8) + "_" + fileName.replaceAll("[^a-zA-Z0-9._-]", "_");

        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Error generating cache filename", e);
            // The time prefix differs on every call, so such entries never match a later lookup.
            return System.currentTimeMillis() + "_" + fileName.replaceAll("[^a-zA-Z0-9._-]", "_");
        }
    }

    /**
     * After shutdown, a later cacheRemoteFile submit throws RejectedExecutionException.
     */
    public void cleanup() {
        cancelCurrentDownload();
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
    }

    /**
     * Clear old cached files to prevent storage overflow
     */
    public void cleanupCache() {
        if (!cacheDir.exists()) {
            return;
        }

        File[] files = cacheDir.listFiles();
        if (files == null) return;

        long totalSize = 0;
        for (File file : files) {
            totalSize += file.length();
        }

        if (totalSize > MAX_CACHE_SIZE) {
            Log.d(TAG, "Cache size (" + formatFileSize(totalSize) + ") exceeds limit. Cleaning up...");

            // Sort files by last modified time (oldest first)
            Arrays.sort(files, (f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified()));

            // The target is 419,430,400 bytes. Files are deleted oldest first until the total is
            // at or below it.
            double targetSize = MAX_CACHE_SIZE * 0.8; // Reduce to 80% of max size
            for (File file : files) {
                if (totalSize <= targetSize) {
                    break;
                }

                long fileSize = file.length();
                // A failed delete leaves the total unchanged and moves on to the next file.
                if (file.delete()) {
                    totalSize -= fileSize;
                    Log.d(TAG, "Deleted cached file: " + file.getName() + " (" + formatFileSize(fileSize) + ")");
                }
            }
        }
    }

    /**
     * Clear all cached files
     */
    public void clearCache() {
        if (!cacheDir.exists()) {
            return;
        }

        File[] files = cacheDir.listFiles();
        if (files == null) return;

        for (File file : files) {
            if (file.delete()) {
                Log.d(TAG, "Deleted cached file: " + file.getName());
            }
        }
    }

    /**
     * Get current cache size in bytes
     */
    public long getCacheSize() {
        if (!cacheDir.exists()) {
            return 0;
        }

        File[] files = cacheDir.listFiles();
        if (files == null) return 0;

        long totalSize = 0;
        for (File file : files) {
            totalSize += file.length();
        }
        return totalSize;
    }
}
