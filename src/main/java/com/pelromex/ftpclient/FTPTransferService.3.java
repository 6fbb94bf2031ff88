package com.pelromex.ftpclient;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import com.jcraft.jsch.ChannelSftp;
import com.pelromex.ftpclient.FTPConnectionsList.FTPConnection;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * Delete requests arrive as intents. The static helpers only build and send them, and the work
 * runs in the private overloads on the service's own clients.
 */
public class FTPTransferService extends Service {
    /**
     * This is shared by every instance and thread. It is cleared under transferStateLock whenever
     * a download ends without a retry being scheduled.
     */
    private static volatile TransferInfo pendingTransfer;

    private static final Object transferStateLock = new Object();

    private FTPClient ftpClient;
    private SFTPClient sftpClient;
    private Handler mainHandler;

    private boolean passiveMode;

    /**
     * This is on by default, so a connection error during a download schedules a retry instead of
     * failing the transfer.
     */
    private static volatile boolean isAutoResumeEnabled = true;
    private static volatile boolean isGlobalTransferCancelled;

    /**
     * Deletes depth first, because the server will only remove a directory once its children are
     * gone. Returns false at the first failed delete, and anything already removed stays deleted.
     * IO errors are logged and rethrown.
     */
    private boolean deleteDirectoryRecursively(FTPClient client, String remoteDir) throws IOException {
        try {
            Log.d("FTPTransferService", "Starting recursive deletion of directory: " + remoteDir);

            // This lists the contents of the target directory, not the current working directory
            org.apache.commons.net.ftp.FTPFile[] files = client.listFiles(remoteDir);

            // A null or empty listing goes straight to removing the directory itself.
            if (files != null && files.length > 0) {
                for (org.apache.commons.net.ftp.FTPFile file : files) {
                    String name = file.getName();

                    // Skip . and .. entries
                    if (name.equals(".") || name.equals("..")) {
                        // Recursing into these would loop on the same directory or climb into its
                        // parent.
                        continue;
                    }

                    // Build the full path for this file/directory
                    // Ensure proper path construction with forward slashes
                    String fullPath;
                    // Both forms give the same result: "/a/" + "b" and "/a" + "b" both become
                    // "/a/b".
                    if (remoteDir.endsWith("/")) {
                        fullPath = remoteDir + name;
                    } else {
                        fullPath = remoteDir + "/" + name;
                    }

                    if (file.isDirectory()) {
                        // Recursively delete subdirectory
                        Log.d("FTPTransferService", "Recursively deleting subdirectory: " + fullPath);
                        if (!deleteDirectoryRecursively(client, fullPath)) {
                            Log.e("FTPTransferService", "Failed to delete subdirectory: " + fullPath);
                            return false;
                        }
                    } else {
                        // Delete regular file using the full path
                        Log.d("FTPTransferService", "Deleting file in directory: " + fullPath);
                        if (!client.deleteFile(fullPath)) {
                            String reply = client.getReplyString();
                            Log.e("FTPTransferService", "Failed to delete file: " + fullPath + " - " + reply);
                            return false;
                        }
                    }
                }
            }

            // After all contents are deleted, remove the directory itself
            Log.d("FTPTransferService", "Deleting empty directory: " + remoteDir);
            boolean success = client.removeDirectory(remoteDir);
            if (!success) {
                Log.e("FTPTransferService", "Failed to delete empty directory: " + remoteDir + " - " + client.getReplyString());
            }
            return success;
        } catch (IOException e) {
            Log.e("FTPTransferService", "Error during recursive directory deletion: " + remoteDir, e);
            throw e;
        }
    }

    /**
     * 删除FTP/SFTP服务器上的文件或文件夹
     */
    public static void deleteFile(Context context, FTPConnection connection, String remotePath, String fileName) {
        // The application context is used so the started service holds no reference to the
        // caller's Activity.
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, FTPTransferService.class);
        intent.setAction("com.pelromex.ftpclient.DELETE_FILE");
        intent.putExtra("connection", connection);
        intent.putExtra("remote_path", remotePath);
        intent.putExtra("file_name", fileName);

        // From Android O, startForegroundService is required here. The service then has to call
        // startForeground within a few seconds or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(intent);
        } else {
            appContext.startService(intent);
        }
    }

    /**
     * Works out whether fileName is a file or a directory by listing the parent, then deletes it.
     * Each protocol branch opens its own connection.
     */
    private void deleteFile(FTPConnection connection, String remotePath, String fileName) throws Exception {
        // Validate input parameters
        if (fileName == null || fileName.trim().isEmpty()) {
            throw new IllegalArgumentException("Filename cannot be null or empty");
        }

        if (remotePath == null) {
            throw new IllegalArgumentException("Remote path cannot be null");
        }

        // The trimmed name is used both to build the path and to match the listing. A server name
        // with leading or trailing spaces will therefore not be matched.
        String finalFileName = fileName.trim();
        String fullPath;
        if (remotePath.endsWith("/")) {
            fullPath = remotePath + finalFileName;
        } else {
            fullPath = remotePath + "/" + finalFileName;
        }

        Log.d("FTPTransferService", "Attempting to delete file: " + finalFileName + " at path: " + fullPath);

        mainHandler.post(() -> {
            updateNotification("Deleting file", finalFileName + "'...", 50, 100);
        });

        if (connection.getProtocol() == FTPConnection.Protocol.SFTP) {
            // SFTP删除
            if (sftpClient == null) {
                sftpClient = new SFTPClient();
            }

            sftpClient.connect(connection);

            // If the name is missing from the listing, or the listing fails, this stays false and
            // the item is deleted as a plain file.
            boolean isDirectory = false;

            try {
                // 根据文件名在父目录中查找文件，判断文件类型
                for (ChannelSftp.LsEntry entry : sftpClient.listFilesWithAttributes(remotePath)) {
                    if (entry.getFilename().equals(finalFileName)) {
                        isDirectory = entry.getAttrs().isDir();
                        break;
                    }
                }
            } catch (Exception e) {
                Log.w("FTPTransferService", "Could not determine SFTP file type, assuming it's a file: " + e.getMessage());
            }

            if (isDirectory) {
                Log.d("FTPTransferService", "Deleting SFTP directory: " + fullPath);
                boolean success = deleteSftpDirectoryRecursively(sftpClient, fullPath);
                if (!success) {
                    throw new IOException("Failed to delete SFTP directory: " + fullPath);
                }
            } else {
                Log.d("FTPTransferService", "Deleting SFTP file: " + fullPath);
                boolean success = sftpClient.deleteFile(fullPath);
                if (!success) {
                    throw new IOException("Failed to delete SFTP file: " + fullPath);
                }
            }

            // This is reached only when deletion succeeded. An exception above skips it.
            sftpClient.disconnect();
        } else {
            // FTP/FTPS删除
            FTPClient clientToUse;
            // A fresh client is created for each delete instead of using the ftpClient field. The
            // field's connection and working directory are left untouched.
            if (connection.getProtocol() == FTPConnection.Protocol.FTPS) {
                clientToUse = new FTPSClient();
            } else {
                clientToUse = new FTPClient();
            }

            try {
                clientToUse.connect(connection.getHost(), connection.getPort());
                clientToUse.login(connection.getUsername(), connection.getPassword());

                // PBSZ 0 followed by PROT P, sent after login, makes the data connection (listings
                // included) use TLS as well as the control connection.
                if (connection.getProtocol() == FTPConnection.Protocol.FTPS) {
                    ((FTPSClient) clientToUse).execPBSZ(0);
                    ((FTPSClient) clientToUse).execPROT("P");
                }

                clientToUse.setFileType(FTP.BINARY_FILE_TYPE);

                // EPSV with IPv4 is turned off so the client sends PASV. A failure here is only
                // logged, and the delete continues.
                if (passiveMode) {
                    clientToUse.enterLocalPassiveMode();
                    // 禁用EPSV
                    try {
                        clientToUse.setUseEPSVwithIPv4(false);
                        Log.d("FTPTransferService", "EPSV disabled for create folder operation");
                    } catch (Exception e) {
                        Log.w("FTPTransferService", "Could not disable EPSV for create folder", e);
                    }
                }

                boolean isDirectory = false;

                try {
                    // 逐个检查目录中的文件来确定类型
                    Log.d("FTPTransferService", "Listing files in directory: " + remotePath + " to find: " + finalFileName);
                    org.apache.commons.net.ftp.FTPFile[] files = clientToUse.listFiles(remotePath);
                    Log.d("FTPTransferService", "Found " + files.length + " files in directory");

                    for (org.apache.commons.net.ftp.FTPFile file : files) {
                        Log.d("FTPTransferService", "Checking file: '" + file.getName() + "' (isDir: " + file.isDirectory() + ")");
                        if (file.getName().equals(finalFileName)) {
                            isDirectory = file.isDirectory();
                            Log.d("FTPTransferService", "Found target item '" + finalFileName + "' - isDirectory: " + isDirectory);
                            break;
                        }
                    }

                    // A directory that the listing misses, or reports as a file, is detected by
                    // trying to change into it. The previous working directory is restored
                    // afterwards.
                    if (!isDirectory) {
                        // 直接尝试cd到目录来判断
                        try {
                            String currentDir = clientToUse.printWorkingDirectory();
                            Log.d("FTPTransferService", "Current directory before test: " + currentDir);
                            if (clientToUse.changeWorkingDirectory(fullPath)) {
                                isDirectory = true;
                                Log.d("FTPTransferService", "Successfully changed to directory - confirmed it's a directory");
                                // 切换回原目录
                                clientToUse.changeWorkingDirectory(currentDir);
                            } else {
                                Log.d("FTPTransferService", "Cannot change to directory - confirmed it's a file");
                            }
                        } catch (Exception e) {
                            Log.d("FTPTransferService", "Directory test failed: " + e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    Log.w("FTPTransferService", "Could not determine file type, will try both deletion methods: " + e.getMessage());
                }

                if (isDirectory) {
                    Log.d("FTPTransferService", "Deleting directory: " + fullPath);
                    boolean success = deleteDirectoryRecursively(clientToUse, fullPath);
                    if (!success) {
                        throw new IOException("Failed to delete directory: " + clientToUse.getReplyString());
                    }
                } else {
                    Log.d("FTPTransferService", "Deleting file: " + fullPath);
                    boolean success = clientToUse.deleteFile(fullPath);
                    if (!success) {
                        // If the file delete fails and the reply mentions 550, "Invalid argument"
                        // or "directory", it is retried as a recursive directory delete. 550 is
                        // the generic "unavailable" reply, so missing or protected files also take
                        // this path and end with the directory error.
                        String reply = clientToUse.getReplyString();
                        Log.w("FTPTransferService", "File deletion failed: " + reply);

                        // 如果删除文件失败，检查是否是因为它实际上是一个目录
                        if (reply != null && (reply.contains("Invalid argument") ||
                                reply.contains("550") ||
                                reply.contains("directory"))) {
                            Log.d("FTPTransferService", "Attempting directory deletion as fallback for: " + fullPath);
                            boolean dirSuccess = deleteDirectoryRecursively(clientToUse, fullPath);
                            if (!dirSuccess) {
                                throw new IOException("Failed to delete as both file and directory: " + clientToUse.getReplyString());
                            }
                        } else {
                            throw new IOException("Failed to delete file: " + reply);
                        }
                    }
                }
            } finally {
                // Logout and disconnect run only while the control connection is still open. An
                // IOException from logout propagates and replaces any exception already in flight.
                if (clientToUse.isConnected()) {
                    clientToUse.logout();
                    clientToUse.disconnect();
                }
            }
        }
    }

    /**
     * 直接删除文件或文件夹
     */
    public static void deleteFileDirect(Context context, FTPConnection connection, String remotePath, String fileName) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, FTPTransferService.class);
        intent.setAction("com.pelromex.ftpclient.DELETE_FILE_DIRECT");
        intent.putExtra("connection", connection);
        intent.putExtra("remote_path", remotePath);
        intent.putExtra("file_name", fileName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(intent);
        } else {
            appContext.startService(intent);
        }
    }

    /**
     * Unlike deleteFile, the name is not trimmed and SFTP listing errors are not caught, so a
     * failed listing aborts the delete.
     */
    private void deleteFileDirect(FTPConnection connection, String remotePath, String fileName) throws Exception {
        mainHandler.post(() -> {
            updateNotification(getString(AppResources.string.deleting_file), getString(AppResources.string.deleting) + fileName + "'...", 50, 100);
        });

        if (connection.getProtocol() == FTPConnection.Protocol.SFTP) {
            if (sftpClient == null) {
                sftpClient = new SFTPClient();
            }

            sftpClient.connect(connection);

            boolean isDirectory = false;

            // 使用正确的文件名和路径
            String fullPath;
            if (remotePath.endsWith("/")) {
                fullPath = remotePath + fileName;
            } else {
                fullPath = remotePath + "/" + fileName;
            }

            Log.d("FTPTransferService", "SFTP Direct delete: '" + fullPath + "'");

            // 根据文件名在父目录中查找文件，判断文件类型
            for (ChannelSftp.LsEntry entry : sftpClient.listFilesWithAttributes(remotePath)) {
                if (entry.getFilename().equals(fileName)) {
                    isDirectory = entry.getAttrs().isDir();
                    break;
                }
            }

            boolean success;
            if (isDirectory) {
                success = deleteSftpDirectoryRecursively(sftpClient, fullPath);
            } else {
                success = sftpClient.deleteFile(fullPath);
            }

            if (!success) {
                throw new IOException("Failed to delete SFTP file/directory: " + fileName);
            }

        } else {
            FTPClient ftpClient = createFTPClient(connection);

            ftpClient.connect(connection.getHost(), connection.getPort());

            if (!ftpClient.login(connection.getUser(), connection.getPass())) {
                throw new IOException("FTP login failed: " + ftpClient.getReplyString());
            }

            // 切换到文件所在的目录
            if (!ftpClient.changeWorkingDirectory(remotePath)) {
                throw new IOException("Failed to change to directory: " + remotePath + " - " + ftpClient.getReplyString());
            }

            Log.d("FTPTransferService", "FTP Direct delete: '" + fileName + "' in directory: " + remotePath);

            // 列出当前目录来确认文件存在
            org.apache.commons.net.ftp.FTPFile[] files = ftpClient.listFiles(".", file ->
                    file.getName().equals(fileName));

            // The listing is of "." after changing into remotePath, so names are matched inside
            // that directory. files[0] is the first entry whose name matches exactly.
            if (files.length > 0) {
                boolean success;
                if (files[0].isDirectory()) {
                    Log.d("FTPTransferService", "Deleting directory: " + fileName);
                    // 使用当前目录的完整路径来删除子目录
                    String fullPath;
                    if (remotePath.endsWith("/")) {
                        fullPath = remotePath + fileName;
                    } else {
                        fullPath = remotePath + "/" + fileName;
                    }
                    success = deleteDirectoryRecursively(ftpClient, fullPath);
                } else {
                    // Files are deleted by bare name, relative to the working directory.
                    // Directories use the full path because the recursive helper builds child
                    // paths from it.
                    Log.d("FTPTransferService", "Deleting file: " + fileName);
                    // 在当前目录中直接删除文件
                    success = ftpClient.deleteFile(fileName);
                }

                if (!success) {
                    throw new IOException("Failed to delete FTP file/directory: " + ftpClient.getReplyString());
                }
            } else {
                throw new IOException("File not found: " + fileName);
            }
        }
    }

    /**
     * Follows the same depth-first rule as the FTP version. It stops at the first failure and
     * rethrows any exception after logging it.
     */
    private boolean deleteSftpDirectoryRecursively(SFTPClient sftpClient, String remotePath) throws Exception {
        try {
            Log.d("FTPTransferService", "Starting recursive SFTP deletion of directory: " + remotePath);

            Vector<ChannelSftp.LsEntry> entries = sftpClient.listFilesWithAttributes(remotePath);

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

                    if (entry.getAttrs().isDir()) {
                        // 递归删除子目录
                        Log.d("FTPTransferService", "Recursively deleting SFTP subdirectory: " + fullPath);
                        if (!deleteSftpDirectoryRecursively(sftpClient, fullPath)) {
                            Log.e("FTPTransferService", "Failed to delete SFTP subdirectory: " + fullPath);
                            return false;
                        }
                    } else {
                        // 删除文件
                        Log.d("FTPTransferService", "Deleting SFTP file in directory: " + fullPath);
                        if (!sftpClient.deleteFile(fullPath)) {
                            Log.e("FTPTransferService", "Failed to delete SFTP file: " + fullPath);
                            return false;
                        }
                    }
                }
            }

            // 删除空目录
            Log.d("FTPTransferService", "Deleting empty SFTP directory: " + remotePath);
            boolean success = sftpClient.deleteDirectory(remotePath);
            if (!success) {
                Log.e("FTPTransferService", "Failed to delete empty SFTP directory: " + remotePath);
            }
            return success;

        } catch (Exception e) {
            Log.e("FTPTransferService", "Error during recursive SFTP directory deletion: " + remotePath, e);
            throw e;
        }
    }

    /**
     * SFTP is closed first, then FTP. An IOException from FTP logout or disconnect is logged, not
     * thrown.
     */
    private void disconnectFromServer() {
        if (sftpClient != null && sftpClient.isConnected()) {
            sftpClient.disconnect();
            Log.d("FTPTransferService", "SFTP client disconnected");
        }
        
        if (ftpClient != null && ftpClient.isConnected()) {
            try {
                ftpClient.logout();
                ftpClient.disconnect();
                Log.d("FTPTransferService", "Disconnected from FTP server");
            } catch (IOException e) {
                Log.e("FTPTransferService", "Error disconnecting from FTP server", e);
            }
        }
    }

    private void downloadFile(FTPConnection connection, String localDir, String remoteDir, String fileName) throws IOException {
        // Cancellation is checked only once, before connecting. A cancel after this point does not
        // stop this method.
        synchronized (transferStateLock) {
            if (isGlobalTransferCancelled) {
                return;
            }
        }

        Log.d("FTPTransferService", "Starting download: " + fileName + " from " + remoteDir + " to " + localDir);

        connectToServer(connection);

        if (connection.getStringProtocol().equals("SFTP")) {
            downloadFileViaSFTP(connection, localDir, remoteDir, fileName);
        } else {
            downloadFileViaFTP(connection, localDir, remoteDir, fileName);
        }

        // This is reached only on success. An exception from either download path leaves
        // pendingTransfer set.
        synchronized (transferStateLock) {
            pendingTransfer = null;
        }
    }

    private void downloadFileFromCurrentDirectory(FTPConnection connection, String localDir, String fileName, long fileSize) throws IOException {
        // Rejects empty names, "." and "..", and anything File treats as more than one path
        // segment, such as "../x" or "a/b". This keeps the output directly inside localDir.
        if (fileName == null || fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")
                || !new File(fileName).getName().equals(fileName)) {
            synchronized (transferStateLock) {
                pendingTransfer = null;
            }
            throw new IOException("Invalid file name for download: " + fileName);
        }
        File localFile = new File(localDir, fileName);
        // Opening FileOutputStream truncates any existing local file of the same name. Both
        // streams are closed before the catch block runs.
        try (FileOutputStream outputStream = new FileOutputStream(localFile);
             ProgressOutputStream progressOutputStream = new ProgressOutputStream(outputStream, fileSize, fileName, false)) {

            // The name is resolved against ftpClient's current working directory, which the caller
            // must already have set.
            boolean success = ftpClient.retrieveFile(fileName, progressOutputStream);
            if (success) {
                // A zero-byte local file counts as failure, so an empty remote file also ends in
                // an IOException.
                Log.d("FTPTransferService", "Successfully downloaded: " + fileName + " to " + localFile.getAbsolutePath());

                // 检查文件是否存在且非空
                if (!localFile.exists() || localFile.length() <= 0) {
                    Log.w("FTPTransferService", "File verification failed - File may not exist or be empty");
                    throw new IOException("Downloaded file verification failed for: " + fileName);
                }

                Log.d("FTPTransferService", "File verification successful - Size: " + localFile.length() + " bytes");

                final String filePath = localFile.getAbsolutePath();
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
            // This catch also receives the verification and failed-retrieve exceptions thrown
            // above. When a retry is scheduled, the error is swallowed, the method returns
            // normally, and pendingTransfer is kept for the retry.
            Log.e("FTPTransferService", "FTP download error: " + e.getMessage(), e);

            // 检查是否是连接错误，如果是则启动自动重试
            if (isAutoResumeEnabled && isConnectionError(e) && shouldRetryTransfer()) {
                Log.d("FTPTransferService", "Connection error detected, scheduling auto-retry for: " + fileName);
                scheduleAutoRetry();
            } else {
                // 不是连接错误或不应该重试，清除传输状态并抛出异常
                synchronized (transferStateLock) {
                    pendingTransfer = null;
                }
                throw e;
            }
        }
    }

}
