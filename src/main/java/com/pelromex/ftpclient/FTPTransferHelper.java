/*
 * Validates local files and directories on the calling side, shows a short toast for each outcome,
 * and hands accepted transfers to FTPTransferManager, which starts the transfer service. Download
 * checks create the target directory and refuse to overwrite an existing local file; upload checks
 * require an existing regular file, whose parent directory and name become the local path and file
 * name. It also offers a check of connection fields, a stop request and a size formatter.
 */
package com.pelromex.ftpclient;

import android.content.Context;
import android.widget.Toast;

import com.pelromex.ftpclient.FTPConnectionsList.FTPConnection;

import java.io.File;

/**
 * Helper class for common FTP transfer operations
 */
public class FTPTransferHelper {

    /**
     * Start a download operation for a file
     */
    public static void downloadFile(Context context, FTPConnection connection,
                                   String localPath, String remotePath, String fileName) {
        // Validate local directory
        File localDir = new File(localPath);
        // mkdirs runs only when the directory is missing; if it cannot be created the download is
        // not started.
        if (!localDir.exists() && !localDir.mkdirs()) {
            Toast.makeText(context, context.getString(AppResources.string.failed_create_local_dir),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Check if file already exists locally
        File localFile = new File(localPath, fileName);
        // An existing file of the same name stops the download here rather than being overwritten
        // or resumed.
        if (localFile.exists()) {
            Toast.makeText(context, context.getString(AppResources.string.file_already_exists_locally, fileName),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Start download
        Toast.makeText(context, context.getString(AppResources.string.starting_download, fileName),
                Toast.LENGTH_SHORT).show();
        FTPTransferManager.startDownload(context, connection, localPath, remotePath, fileName);
    }

    /**
     * Start an upload operation for a file
     */
    public static void uploadFile(Context context, FTPConnection connection,
                                 File localFile, String remotePath) {
        if (!localFile.exists() || !localFile.isFile()) {
            Toast.makeText(context, context.getString(AppResources.string.local_file_not_exist),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        String localPath = localFile.getParent();
        String fileName = localFile.getName();

        Toast.makeText(context, context.getString(AppResources.string.starting_upload, fileName),
                Toast.LENGTH_SHORT).show();
        FTPTransferManager.startUpload(context, connection, localPath, remotePath, fileName);
    }

    /**
     * Upload multiple files
     */
    public static void uploadMultipleFiles(Context context, FTPConnection connection,
                                         File[] localFiles, String remotePath) {
        if (localFiles == null || localFiles.length == 0) {
            Toast.makeText(context, context.getString(AppResources.string.no_files_selected_upload),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // The count shown is the array length, including entries the loop later skips because they
        // are missing or not regular files.
        Toast.makeText(context, context.getString(AppResources.string.starting_upload_multiple, localFiles.length),
                Toast.LENGTH_SHORT).show();

        for (File file : localFiles) {
            if (file.exists() && file.isFile()) {
                String localPath = file.getParent();
                String fileName = file.getName();
                FTPTransferManager.startUpload(context, connection, localPath, remotePath, fileName);
                
                // Small delay between uploads
                try {
                    // Sleeps on the calling thread after each started upload; if interrupted, the
                    // flag is restored and the remaining files are not started.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    /**
     * Validate FTP connection before starting transfer
     */
    public static boolean isValidConnection(FTPConnection connection) {
        // Only host, user and port are checked: host and user must be non-blank after trimming,
        // and the port must lie in 1 to 65535.
        return connection != null
               && connection.getHost() != null
               && !connection.getHost().trim().isEmpty()
               && connection.getUser() != null
               && !connection.getUser().trim().isEmpty()
               && connection.getPort() > 0
               && connection.getPort() <= 65535;
    }

    /**
     * Stop current transfer
     */
    public static void stopTransfer(Context context) {
        FTPTransferManager.stopTransfer(context);
        Toast.makeText(context, context.getString(AppResources.string.stopping_ftp_transfer), Toast.LENGTH_SHORT).show();
    }

    /**
     * Format file size for display
     */
    public static String formatFileSize(long bytes) {
        // Uses powers of 1024 with one decimal; for example 1536 gives 1.5 KB and 1048576 gives
        // 1.0 MB. String.format follows the default locale, so the decimal separator may differ.
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        return String.format("%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }
}
