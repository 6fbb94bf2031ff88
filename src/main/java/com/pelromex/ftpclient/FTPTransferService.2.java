package com.pelromex.ftpclient;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.pelromex.ftpclient.FTPConnectionsList.FTPConnection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FTPTransferService extends Service {

    /**
     * Not final because createNotificationChannel replaces it with the suffixed ID. Builders that
     * run before that use the base ID.
     */
    private String CHANNEL_ID = "FTP_TRANSFER_CHANNEL";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FTPClient ftpClient;

    private SFTPClient sftpClient;
    private Handler mainHandler;
    /**
     * The queue size drives the "transfers queued" suffix in the initial notification title.
     */
    private Queue<TransferTask> transferQueue = new LinkedList<>();
    private boolean passiveMode;
    private boolean notificationSound;
    /**
     * Volatile, so a write from any thread is seen by whichever thread builds the notification
     * icon.
     */
    private volatile boolean currentOperationIsUpload = false;


    private void copyFtpFiles(FTPConnection connection, ArrayList<String> sourceFiles, ArrayList<String> fileNames, String sourcePath, String destinationPath) throws Exception {
        FTPClient ftpClient = new FTPClient();

        try {
            ftpClient.connect(connection.getHost(), connection.getPort());
            if (!ftpClient.login(connection.getUser(), connection.getPass())) {
                throw new IOException("FTP login failed");
            }

            // Set passive mode
            if (connection.getIsPassive()) {
                // The mode is chosen after login and before any data transfer, since it only
                // affects data connections.
                ftpClient.enterLocalPassiveMode();
            } else {
                ftpClient.enterLocalActiveMode();
            }

            // Set file type to binary
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

            // sourceFiles and fileNames are parallel lists. fileNames needs at least as many
            // entries as sourceFiles, or get(i) throws.
            for (int i = 0; i < sourceFiles.size(); i++) {
                String sourceFilePath = sourceFiles.get(i);
                String fileName = fileNames.get(i);

                String destinationFilePath;
                // Example: destination "/dst/" or "/dst" with file "a.txt" both give "/dst/a.txt".
                if (destinationPath.endsWith("/")) {
                    destinationFilePath = destinationPath + fileName;
                } else {
                    destinationFilePath = destinationPath + "/" + fileName;
                }

                Log.d("FTPTransferService", "Copying FTP file: " + sourceFilePath + " -> " + destinationFilePath);

                // Try server-side copy first
                boolean copySuccessful = false;

                // Server-side copy uses the SITE CPFR/CPTO pair. Because of &&, CPTO is sent only
                // after CPFR is accepted. A rejected reply or an exception both lead to the
                // download/upload fallback.
                try {
                    // First try SITE CPFR/CPTO commands
                    if (ftpClient.sendSiteCommand("CPFR " + sourceFilePath) &&
                            ftpClient.sendSiteCommand("CPTO " + destinationFilePath)) {
                        copySuccessful = true;
                        Log.d("FTPTransferService", "Server-side copy successful for: " + fileName);
                    }
                } catch (Exception siteCopyException) {
                    Log.w("FTPTransferService", "Server-side copy not supported, falling back to download/upload: " + siteCopyException.getMessage());
                }

                // If server-side copy failed, use download/upload method
                if (!copySuccessful) {
                    // An exception from the fallback ends the loop. Files copied earlier stay at
                    // the destination and later files are not attempted.
                    performFtpCopyFallback(ftpClient, sourceFilePath, destinationFilePath, fileName);
                }
            }

        } finally {
            try {
                if (ftpClient.isConnected()) {
                    ftpClient.disconnect();
                }
            } catch (Exception ftpDisconnectException) {
                Log.w("FTPTransferService", "Error disconnecting FTP client", ftpDisconnectException);
            }
        }
    }

    private void copySftpFiles(FTPConnection connection, ArrayList<String> sourceFiles, ArrayList<String> fileNames, String sourcePath, String destinationPath) throws Exception {
        SFTPClient sftpClient = new SFTPClient();

        try {
            // Connect to SFTP server
            if (!sftpClient.connect(connection)) {
                throw new IOException("SFTP connection failed");
            }

            for (int i = 0; i < sourceFiles.size(); i++) {
                String sourceFilePath = sourceFiles.get(i);
                String fileName = fileNames.get(i);

                String destinationFilePath;
                if (destinationPath.endsWith("/")) {
                    destinationFilePath = destinationPath + fileName;
                } else {
                    destinationFilePath = destinationPath + "/" + fileName;
                }

                Log.d("FTPTransferService", "Copying SFTP file: " + sourceFilePath + " -> " + destinationFilePath);

                // Perform the copy operation
                boolean success = sftpClient.copyFile(sourceFilePath, destinationFilePath);

                // The first failed copy throws and stops the batch. Earlier copies are kept.
                if (!success) {
                    throw new IOException("Failed to copy SFTP file: " + sourceFilePath + " -> " + destinationFilePath);
                }

                Log.d("FTPTransferService", "SFTP copy successful for: " + fileName);
            }

        } finally {
            // Always disconnect
            try {
                // Disconnect runs even when connect failed, so one SFTPClient is never left open
                // across calls.
                sftpClient.disconnect();
            } catch (Exception disconnectException) {
                Log.w("FTPTransferService", "Error disconnecting SFTP client", disconnectException);
            }
        }
    }

    private void copySingleFtpFile(FTPConnection connection, String sourceFilePath, String fileName,
                                   String sourcePath, String destinationPath) throws Exception {
        FTPClient ftpClient = new FTPClient();

        try {
            // Connect to FTP server
            ftpClient.connect(connection.getHost(), connection.getPort());
            if (!ftpClient.login(connection.getUser(), connection.getPass())) {
                throw new IOException("FTP login failed");
            }

            // Set binary file type
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

            // Set passive mode
            ftpClient.enterLocalPassiveMode();

            // Full paths for source and destination
            String sourcePath_full = sourcePath + "/" + fileName;
            // The "/" is always inserted. Example: "/in" and "a.txt" give "/in/a.txt".
            String destPath_full = destinationPath + "/" + fileName;

            // Try server-side copy first (if supported)
            boolean copySuccessful = false;
            try {
                // Some FTP servers support SITE command for server-side copying
                int replyCode = ftpClient.sendCommand("SITE CPFR " + sourcePath_full);
                // CPFR is accepted with a 350 intermediate reply, and CPTO reports completion with
                // 250. Any other code leaves copySuccessful false.
                if (replyCode == 350) { // CPFR successful
                    replyCode = ftpClient.sendCommand("SITE CPTO " + destPath_full);
                    if (replyCode == 250) { // CPTO successful - copy completed
                        copySuccessful = true;
                        Log.d("FTPTransferService", "Server-side copy successful for: " + fileName);
                    }
                }
            } catch (Exception e) {
                Log.d("FTPTransferService", "Server-side copy not supported, using download/upload method");
            }

            // If server-side copy failed or not supported, use download/upload method
            if (!copySuccessful) {
                Log.d("FTPTransferService", "Attempting download/upload copy for: " + fileName);

                // Retrieve the file from source location
                InputStream inputStream = ftpClient.retrieveFileStream(sourcePath_full);
                if (inputStream == null) {
                    throw new Exception("Failed to retrieve file stream: " + fileName);
                }

                // Once a stream has been obtained, it is closed on every exit path, including a
                // failed store.
                try {
                    // Complete the retrieve operation
                    if (!ftpClient.completePendingCommand()) {
                        throw new Exception("Failed to complete retrieve operation for: " + fileName);
                    }

                    // Store the file to destination location
                    if (!ftpClient.storeFile(destPath_full, inputStream)) {
                        throw new Exception("Failed to store file: " + fileName);
                    }

                    Log.d("FTPTransferService", "Download/upload copy successful for: " + fileName);

                } finally {
                    inputStream.close();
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

    private void copySingleSftpFile(FTPConnection connection, String sourceFilePath, String fileName,
                                    String sourcePath, String destinationPath) throws Exception {
        SFTPClient sftpClient = new SFTPClient();

        try {
            // Connect to SFTP server
            sftpClient.connect(connection);

            // Full paths
            String sourcePath_full = sourcePath + "/" + fileName;
            String destPath_full = destinationPath + "/" + fileName;

            // Perform the copy operation
            sftpClient.copyFile(sourcePath_full, destPath_full);

            Log.d("FTPTransferService", "SFTP copy successful for: " + fileName);

        } finally {
            try {
                sftpClient.disconnect();
            } catch (Exception e) {
                Log.w("FTPTransferService", "Error disconnecting SFTP client", e);
            }
        }
    }


    /**
     * Recursion depth equals the directory depth of the listed tree.
     */
    private int countFilesRecursively(FTPConnection connection, String remotePath, List<FTPFile> files) {
        int count = 0;

        // Only plain files are counted. Entries that are neither file nor directory, such as
        // links, add nothing.
        for (FTPFile file : files) {
            if (file.isFile()) {
                count++;
            } else if (file.isDirectory()) {
                try {
                    String subPath = remotePath + "/" + file.getName();

                    // Works on the shared ftpClient field and changes its working directory. After
                    // each subdirectory it changes back to remotePath, so the caller's directory
                    // is restored. A directory that cannot be entered adds 0 to the count.
                    if (ftpClient.changeWorkingDirectory(subPath)) {
                        FTPFile[] subFiles = ftpClient.listFiles();
                        List<FTPFile> subFilesList = new ArrayList<>();

                        for (FTPFile f : subFiles) {
                            // "." and ".." are dropped, because recursing into them would never
                            // end.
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
                    Log.w("FTPTransferService", "Failed to count files in subdirectory: " + file.getName(), e);
                }
            }
        }

        return count;
    }

    private FTPClient createFTPClient(FTPConnection connection) {
        FTPClient client;

        // The protocol string is compared exactly and is case-sensitive. "SFTP" returns null, so
        // callers must handle a null client.
        if (connection.getStringProtocol().equals("FTPS")) {
            // For FTPS connections
            client = new org.apache.commons.net.ftp.FTPSClient("TLS", false);
            ((org.apache.commons.net.ftp.FTPSClient) client).setBufferSize(1024 * 1024);
        } else if (connection.getStringProtocol().equals("SFTP")) {
            // SFTP not supported by FTPClient
            return null;
        } else {
            // Regular FTP connection
            client = new FTPClient();
        }

        // Apply charset encoding if specified
        String charset = connection.getCharset();
        // A blank or whitespace-only charset falls back to UTF-8. With UTF-8 autodetection enabled
        // below, commons-net switches the control encoding to UTF-8 after connect when the server
        // reports UTF8 support, overriding the charset set here.
        if (charset != null && !charset.trim().isEmpty()) {
            try {
                client.setControlEncoding(charset);
                Log.d("FTPTransferService", "Applied charset encoding: " + charset);
            } catch (Exception e) {
                Log.w("FTPTransferService", "Failed to set charset " + charset + ", using default", e);
            }
        } else {
            // Default to UTF-8
            client.setControlEncoding("UTF-8");
            Log.d("FTPTransferService", "Applied default charset encoding: UTF-8");
        }

        // Enable auto-detection for UTF-8 support
        client.setAutodetectUTF8(true);

        return client;
    }

    public static void createFileDirect(Context context, FTPConnection connection,
                                        String remotePath, String fileName) {
        // The application context keeps the intent independent of a caller activity that may be
        // destroyed before the service runs.
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, FTPTransferService.class);
        intent.setAction("com.pelromex.ftpclient.CREATE_FILE_DIRECT");
        intent.putExtra("connection", connection);
        intent.putExtra("remote_path", remotePath);
        intent.putExtra("file_name", fileName);

        // From API 26, a service started while the app is in the background must use
        // startForegroundService, and the service must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(intent);
        } else {
            appContext.startService(intent);
        }
    }

    private void createFileDirect(FTPConnection connection, String remotePath, String fileName) throws Exception {
        String fullPath = remotePath.endsWith("/") ? remotePath + fileName : remotePath + "/" + fileName;

        // Notification updates go through the main-thread handler. 50 of 100 shows a half-full
        // bar, because the single step has no finer progress.
        mainHandler.post(() -> {
            updateNotification("Creating file", fileName + "'...", 50, 100);
        });

        if (connection.getProtocol() == FTPConnection.Protocol.SFTP) {
            // Use SFTP client
            if (sftpClient == null) {
                sftpClient = new SFTPClient();
            }
            // Reuses the sftpClient field, created on first use, and disconnects it afterwards. An
            // exception from createEmptyFile skips that disconnect.
            sftpClient.connect(connection);
            boolean success = sftpClient.createEmptyFile(fullPath);
            if (!success) {
                throw new IOException("Failed to create SFTP file: " + fullPath);
            }
            sftpClient.disconnect();
        } else {
            // Use FTP client
            org.apache.commons.net.ftp.FTPClient ftpClient = connection.getProtocol() == FTPConnection.Protocol.FTPS ?
                    new org.apache.commons.net.ftp.FTPSClient() :
                    new org.apache.commons.net.ftp.FTPClient();

            try {
                ftpClient.connect(connection.getHost(), connection.getPort());
                ftpClient.login(connection.getUsername(), connection.getPassword());

                // PBSZ 0 must precede PROT, and PROT P puts the data channel under TLS as well as
                // the control channel.
                if (connection.getProtocol() == FTPConnection.Protocol.FTPS) {
                    ((org.apache.commons.net.ftp.FTPSClient) ftpClient).execPBSZ(0);
                    ((org.apache.commons.net.ftp.FTPSClient) ftpClient).execPROT("P");
                }

                ftpClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);

                // Passive mode follows the service-wide passiveMode field. When it is false, the
                // client stays in its default active mode.
                if (passiveMode) {
                    ftpClient.enterLocalPassiveMode();
                    try {
                        // Disable EPSV for IPv4
                        ftpClient.setUseEPSVwithIPv4(false);
                        Log.d("FTPTransferService", "EPSV disabled for create file operation");
                    } catch (Exception e) {
                        Log.w("FTPTransferService", "Could not disable EPSV for create file", e);
                    }
                }

                // Create file by uploading empty content
                java.io.ByteArrayInputStream emptyStream = new java.io.ByteArrayInputStream(new byte[0]);
                // Storing a zero-length stream is how an empty file is created.
                boolean success = ftpClient.storeFile(fullPath, emptyStream);
                emptyStream.close();

                if (!success) {
                    throw new IOException("Failed to create file: " + ftpClient.getReplyString());
                }

            } finally {
                // Logout and disconnect run only if the connect succeeded, so a failed connect
                // does not throw a second time here.
                if (ftpClient.isConnected()) {
                    ftpClient.logout();
                    ftpClient.disconnect();
                }
            }
        }
    }


    public static void createFolder(Context context, FTPConnection connection, String remotePath, String folderName) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, FTPTransferService.class);
        intent.setAction("com.pelromex.ftpclient.CREATE_FOLDER");
        intent.putExtra("connection", connection);
        intent.putExtra("remote_path", remotePath);
        intent.putExtra("folder_name", folderName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(intent);
        } else {
            appContext.startService(intent);
        }
    }

    private void createFolder(FTPConnection connection, String remotePath, String folderName) throws Exception {
        String fullPath = remotePath.endsWith("/") ? remotePath + folderName : remotePath + "/" + folderName;

        mainHandler.post(() -> {
            updateNotification("Creating folder", folderName + "'...", 50, 100);
        });

        if (connection.getProtocol() == FTPConnection.Protocol.SFTP) {
            if (sftpClient == null) {
                sftpClient = new SFTPClient();
            }
            sftpClient.connect(connection);
            sftpClient.createFolder(fullPath);
            sftpClient.disconnect();
        } else {
            org.apache.commons.net.ftp.FTPClient ftpClient = connection.getProtocol() == FTPConnection.Protocol.FTPS ?
                    new org.apache.commons.net.ftp.FTPSClient() :
                    new org.apache.commons.net.ftp.FTPClient();

            try {
                ftpClient.connect(connection.getHost(), connection.getPort());
                ftpClient.login(connection.getUsername(), connection.getPassword());

                if (connection.getProtocol() == FTPConnection.Protocol.FTPS) {
                    ((org.apache.commons.net.ftp.FTPSClient) ftpClient).execPBSZ(0);
                    ((org.apache.commons.net.ftp.FTPSClient) ftpClient).execPROT("P");
                }

                ftpClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);

                if (passiveMode) {
                    ftpClient.enterLocalPassiveMode();
                    try {
                        // Disable EPSV for IPv4
                        ftpClient.setUseEPSVwithIPv4(false);
                        Log.d("FTPTransferService", "EPSV disabled for create folder operation");
                    } catch (Exception e) {
                        Log.w("FTPTransferService", "Could not disable EPSV for create folder", e);
                    }
                }

                boolean success = ftpClient.makeDirectory(fullPath);
                if (!success) {
                    throw new IOException("Failed to create directory: " + ftpClient.getReplyString());
                }

            } finally {
                if (ftpClient.isConnected()) {
                    ftpClient.logout();
                    ftpClient.disconnect();
                }
            }
        }
    }


    public static void createFolderDirect(Context context, FTPConnection connection,
                                          String remotePath, String folderName) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, FTPTransferService.class);
        intent.setAction("com.pelromex.ftpclient.CREATE_FOLDER_DIRECT");
        intent.putExtra("connection", connection);
        intent.putExtra("remote_path", remotePath);
        intent.putExtra("folder_name", folderName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(intent);
        } else {
            appContext.startService(intent);
        }
    }

    private void createFolderDirect(FTPConnection connection, String remotePath, String folderName) throws Exception {
        String fullPath = remotePath.endsWith("/") ? remotePath + folderName : remotePath + "/" + folderName;

        mainHandler.post(() -> {
            updateNotification("Creating folder", folderName + "'...", 50, 100);
        });

        if (connection.getProtocol() == FTPConnection.Protocol.SFTP) {
            if (sftpClient == null) {
                sftpClient = new SFTPClient();
            }
            sftpClient.connect(connection);
            sftpClient.createFolder(fullPath);
            sftpClient.disconnect();
        } else {
            // Unlike createFolder, this path uses createFTPClient, so the connection's charset and
            // explicit-TLS FTPS settings apply. It also checks the login result.
            FTPClient ftpClient = createFTPClient(connection);

            try {
                ftpClient.connect(connection.getHost(), connection.getPort());
                if (!ftpClient.login(connection.getUser(), connection.getPass())) {
                    throw new IOException("FTP login failed: " + ftpClient.getReplyString());
                }

                if (connection.getProtocol() == FTPConnection.Protocol.FTPS) {
                    ((org.apache.commons.net.ftp.FTPSClient) ftpClient).execPBSZ(0);
                    ((org.apache.commons.net.ftp.FTPSClient) ftpClient).execPROT("P");
                }

                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

                if (passiveMode) {
                    ftpClient.enterLocalPassiveMode();
                    try {
                        // Disable EPSV for IPv4
                        ftpClient.setUseEPSVwithIPv4(false);
                        Log.d("FTPTransferService", "EPSV disabled for create folder operation");
                    } catch (Exception e) {
                        Log.w("FTPTransferService", "Could not disable EPSV for create folder", e);
                    }
                }

                boolean success = ftpClient.makeDirectory(fullPath);
                if (!success) {
                    throw new IOException("Failed to create directory: " + ftpClient.getReplyString());
                }

            } finally {
                if (ftpClient.isConnected()) {
                    ftpClient.logout();
                    ftpClient.disconnect();
                }
            }
        }
    }

    private Notification createInitialNotification() {
        // Add queue status to title if we have multiple transfers
        String title = getString(AppResources.string.ftp_transfer_notification_title);
        // The suffix appears only when more than one task is queued. Example: 3 tasks give " • 3
        // transfers queued".
        String queueStatus = transferQueue.size() > 1 ?
                String.format(" \u2022 %d transfers queued", transferQueue.size()) : "";

        Intent stopIntent = new Intent(this, FTPTransferService.class);
        stopIntent.setAction("com.pelromex.ftpclient.STOP");

        // Request code 0 with FLAG_UPDATE_CURRENT makes this the same PendingIntent as the stop
        // action in createProgressNotification. Android 12+ requires an explicit mutability flag.
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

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

        // The builder is kept so later updates can modify this notification instead of building a
        // new one.
        notificationBuilder = builder;
        return builder.build();
    }

    /**
     * Always returns some notification, even if building the full one throws, so the foreground
     * start has something to show.
     */
    private Notification createInitialNotificationSafely() {
        try {
            return createInitialNotification();
        } catch (Throwable t) {
            // Extra safety: never crash here
            Log.e("FTPTransferService", "createInitialNotification() failed, using fallback notification", t);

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
     * VISIBILITY_SECRET hides this notification on the lock screen.
     */
    private Notification createMinimalNotification() {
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

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("FTPTransferService", "=== CREATING NOTIFICATION CHANNEL ===");
            Log.d("FTPTransferService", "Sound preference: " + notificationSound);

            // Use different channel IDs for sound vs no-sound versions
            String channelId = "FTP_TRANSFER_CHANNEL" + (notificationSound ? "_sound" : "_silent");
            // Android does not let an app change a channel's sound or importance once the channel
            // exists, so a changed sound preference can only take effect under a new ID: "_sound"
            // or "_silent".
            int importance = notificationSound ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW;


            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    getString(AppResources.string.ftp_file_transfers),
                    importance
            );

            channel.setDescription(getString(AppResources.string.ftp_transfer_channel_description));

            if (notificationSound) {
                Uri notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                channel.setSound(notificationSoundUri, null);
                channel.enableVibration(true);
                Log.d("FTPTransferService", "Sound ENABLED with vibration");
            } else {
                channel.setSound(null, null);
                channel.enableVibration(false);
                Log.d("FTPTransferService", "Sound DISABLED");
            }

            channel.setLightColor(0xFF2196F3);
            channel.setShowBadge(true);

            // The channel is registered before CHANNEL_ID is switched, so later builders never
            // point at an ID that has not been created. Below API 26 this method does nothing and
            // CHANNEL_ID keeps its initial value.
            notificationManager.createNotificationChannel(channel);

            // Update CHANNEL_ID
            CHANNEL_ID = channelId;

            Log.d("FTPTransferService", "Channel created: " + CHANNEL_ID + " with importance: " + importance);
            Log.d("FTPTransferService", "=====================================");
        }
    }

    private Notification createProgressNotification(String title, String message, int current, int total) {
        Intent stopIntent = new Intent(this, FTPTransferService.class);
        stopIntent.setAction("com.pelromex.ftpclient.STOP");
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The bar is indeterminate only when current and total are both 0. Example: 0 of 5 shows
        // an empty determinate bar, 0 of 0 shows a spinner.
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

    private void createRemoteDirectories(String remotePath) throws IOException {
        // Null, empty and "/" need no directories and return without touching the connection.
        if (remotePath == null || remotePath.isEmpty() || remotePath.equals("/")) {
            return;
        }

        String[] parts = remotePath.split("/");
        String currentPath = "";

        for (String part : parts) {
            if (part.isEmpty()) continue;

            // Segments are joined into absolute paths. Example: "a/b/c" or "/a/b/c" gives "/a",
            // "/a/b", "/a/b/c", so relative input is treated as rooted at "/".
            currentPath += "/" + part;

            // A level that cannot be entered is created. Failures are only logged, so a missing
            // directory surfaces later, when the upload into it fails.
            try {
                // First, try to change to the directory
                // If it succeeds, the directory exists and we can skip
                if (!ftpClient.changeWorkingDirectory(currentPath)) {
                    // Directory doesn't exist, create it
                    Log.d("FTPTransferService", "Creating remote directory: " + currentPath);

                    boolean created = ftpClient.makeDirectory(currentPath);
                    if (!created) {
                        Log.w("FTPTransferService", "Failed to create directory: " + currentPath);
                        // Don't throw exception - continue anyway
                    }
                }

            } catch (IOException e) {
                Log.w("FTPTransferService", "Error checking/creating directory " + currentPath + ": " + e.getMessage());
            }
        }

        // Return to root
        try {
            // Leaves the shared ftpClient's working directory at "/" whatever it was before. The
            // early return above leaves it untouched.
            ftpClient.changeWorkingDirectory("/");
        } catch (IOException e) {
            Log.w("FTPTransferService", "Failed to return to root directory", e);
        }
    }

    /**
     * Every level is sent as MKD without checking whether it exists. makeDirectory reports an
     * existing directory as false rather than throwing, so those replies are ignored. The working
     * directory is not changed. A null path throws inside split and is only logged by the outer
     * catch.
     */
    private void createRemoteDirectoryStructure(FTPClient ftpClient, String remotePath) {
        try {
            String[] parts = remotePath.split("/");
            String currentPath = "";

            for (String part : parts) {
                if (!part.isEmpty()) {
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
            Log.w("FTPTransferService", "Error creating remote directory structure: " + e.getMessage());
        }
    }

    /**
     * Children are deleted before their parent, because File.delete fails on a non-empty
     * directory. listFiles returns null for a plain file or on an I/O error. In that case only
     * dir.delete runs.
     */
    private void deleteDirectory(File dir) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteDirectory(file);
                    } else {
                        file.delete();
                    }
                }
            }
            dir.delete();
        }
    }
}
