/*
 * Wraps one JSch session and its SFTP channel behind simple blocking calls for transfers and
 * remote file management. connect must succeed before anything else. Every operation first checks
 * isConnected() and then either returns false or throws IllegalStateException, and disconnect
 * closes the channel before the session. All instances share one in-memory host-key repository, so
 * a key accepted through one client is enforced on later strict connections made by any client.
 * Transfer methods take an SftpProgressMonitor such as ProgressListener, and the resume variants
 * continue from a byte offset supplied by the caller.
 */
package com.pelromex.ftpclient;

import android.util.Log;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.pelromex.ftpclient.FTPConnectionsList.FTPConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class SFTPClient {

    private static final String TAG = "SFTPClient";

    /**
     * Host keys seen in this run of the app, shared by every client: a strict profile takes a
     * host's first key and refuses a different one later.
     */
    private static final HostKeyRepository KNOWN_HOSTS = new JSch().getHostKeyRepository();

    private JSch jsch;
    private Session session;
    private ChannelSftp sftpChannel;
    /**
     * Set true only at the end of a successful connect and cleared by disconnect. isConnected()
     * also checks the channel, because the link can drop without this flag changing.
     */
    private boolean isConnected = false;

    /**
     * SftpProgressMonitor that hands the running byte count of one transfer on to onProgress
     */
    public abstract static class ProgressListener implements SftpProgressMonitor {
        /**
         * transferred adds up across every count call on this instance, while init only records
         * max, the total JSch passes in when the transfer starts.
         */
        private long transferred;
        private long max;

        public abstract void onProgress(long bytesTransferred, long totalBytes);

        @Override
        public void init(int op, String src, String dest, long max) {
            this.max = max;
        }

        @Override
        public boolean count(long count) {
            transferred += count;
            onProgress(transferred, max);
            // Returning false makes JSch cancel the transfer when the thread is interrupted.
            return !Thread.currentThread().isInterrupted();
        }

        @Override
        public void end() {
        }
    }

    public SFTPClient() {
        this.jsch = new JSch();
        jsch.setHostKeyRepository(KNOWN_HOSTS);
    }

    /**
     * Changes the channel's working directory. The no-argument listFiles reads this directory, and
     * relative paths in later calls resolve against it.
     */
    public void changeDirectory(String remotePath) throws SftpException {
        if (!isConnected()) {
            throw new IllegalStateException("Not connected to SFTP server");
        }
        sftpChannel.cd(remotePath);
    }
    /**
     * permissions is a numeric mode, so callers holding octal text must parse it in base 8.
     * Example: "644" becomes 420 decimal, which the log prints back as 644 through toOctalString.
     * Failures are logged and returned as false, not thrown.
     */
    public boolean changePermissions(String remotePath, int permissions) {
        if (!isConnected()) {
            Log.e(TAG, "Not connected to SFTP server");
            return false;
        }

        try {
            sftpChannel.chmod(permissions, remotePath);
            Log.d(TAG, "Permissions changed for: " + remotePath + " to " + Integer.toOctalString(permissions));
            return true;
        } catch (SftpException e) {
            Log.e(TAG, "Failed to change permissions for: " + remotePath, e);
            return false;
        }
    }
    /**
     * Connect to SFTP server
     */
    public boolean connect(FTPConnection connection) {
        try {
            Log.d(TAG, "Connecting to SFTP server: " + connection.getHost());

            // Create session
            session = jsch.getSession(connection.getUser(), connection.getHost(), connection.getPort());
            session.setPassword(connection.getPass());

            // Configure session
            // "no" takes and keeps an unknown host's key; once one is kept, a strict profile
            // checks against it ("yes"), so a changed key fails the connection.
            String hostKeyName = connection.getPort() == 22 ? connection.getHost() : "[" + connection.getHost() + "]:" + connection.getPort();
            session.setConfig("StrictHostKeyChecking", connection.getStrictHostKeyChecking()
                    && KNOWN_HOSTS.getHostKey(hostKeyName, null).length > 0 ? "yes" : "no");
            session.setTimeout(30000); // 30 seconds timeout

            // Connect session
            session.connect();

            // Open SFTP channel
            Channel channel = session.openChannel("sftp");
            // A channel can only be opened on a session that is already connected. The cast holds
            // because an "sftp" channel is a ChannelSftp.
            channel.connect();
            sftpChannel = (ChannelSftp) channel;

            // The flag is set only after both connects succeed, so a failure at any step leaves
            // the client reporting not connected.
            isConnected = true;
            Log.d(TAG, "SFTP connection established successfully");
            return true;

        } catch (JSchException e) {
            Log.e(TAG, "Failed to connect to SFTP server", e);
            // Closes a session that may have connected before the channel step failed.
            disconnect();
            return false;
        }
    }


    /**
     * Copy file on remote server by downloading it to a temporary file and uploading it again
     */
    public boolean copyFile(String sourcePath, String targetPath) {
        // Copies through local storage, so the device needs room for the whole file and the data
        // crosses the network twice. The finally block deletes the temporary file on success and
        // on failure, and it still runs after the return inside the try.
        if (!isConnected()) {
            Log.e(TAG, "Not connected to SFTP server");
            return false;
        }

        try {
            // 1. Download the file to a temporary location
            // 2. Upload it to the target location

            File tempFile = File.createTempFile("sftp_copy_", ".tmp");
            try {
                // Download file
                sftpChannel.get(sourcePath, tempFile.getAbsolutePath());

                // Upload to target
                sftpChannel.put(tempFile.getAbsolutePath(), targetPath);

                Log.d(TAG, "File copied: " + sourcePath + " -> " + targetPath);
                return true;

            } finally {
                // Clean up temporary file
                if (tempFile.exists()) {
                    tempFile.delete();
                }
            }

        } catch (SftpException | IOException e) {
            Log.e(TAG, "Failed to copy file: " + sourcePath + " -> " + targetPath, e);
            return false;
        }
    }

    /**
     * Create directory
     */
    public boolean createDirectory(String dirPath) {
        // A single SFTP mkdir, so missing parent directories are not created.
        if (!isConnected()) {
            Log.e(TAG, "Not connected to SFTP server");
            return false;
        }

        try {
            sftpChannel.mkdir(dirPath);
            Log.d(TAG, "Directory created: " + dirPath);
            return true;
        } catch (SftpException e) {
            Log.e(TAG, "Failed to create directory: " + dirPath, e);
            return false;
        }
    }

    /**
     * Create empty file
     */
    public boolean createEmptyFile(String filePath) {
        if (!isConnected()) {
            Log.e(TAG, "Not connected to SFTP server");
            return false;
        }

        try {
            // Create an empty byte array to upload as empty file
            java.io.ByteArrayInputStream emptyStream = new java.io.ByteArrayInputStream(new byte[0]);
            sftpChannel.put(emptyStream, filePath);
            emptyStream.close();

            Log.d(TAG, "Empty file created: " + filePath);
            return true;
        } catch (SftpException | IOException e) {
            Log.e(TAG, "Failed to create empty file: " + filePath, e);
            return false;
        }
    }

    /**
     * Create directory (alias for createDirectory)
     */
    public boolean createFolder(String folderPath) {
        return createDirectory(folderPath);
    }

    /**
     * Delete a directory
     */
    public boolean deleteDirectory(String dirPath) {
        if (!isConnected()) {
            Log.e(TAG, "Not connected to SFTP server");
            return false;
        }

        try {
            // One rmdir call; the directory's contents are not removed first.
            sftpChannel.rmdir(dirPath);
            Log.d(TAG, "Directory deleted: " + dirPath);
            return true;
        } catch (SftpException e) {
            Log.e(TAG, "Failed to delete directory: " + dirPath, e);
            return false;
        }
    }

    /**
     * Delete a file
     */
    public boolean deleteFile(String filePath) {
        if (!isConnected()) {
            Log.e(TAG, "Not connected to SFTP server");
            return false;
        }

        try {
            sftpChannel.rm(filePath);
            Log.d(TAG, "File deleted: " + filePath);
            return true;
        } catch (SftpException e) {
            Log.e(TAG, "Failed to delete file: " + filePath, e);
            return false;
        }
    }

    /**
     * Disconnect from SFTP server
     */
    public void disconnect() {
        // Can be called at any point, including after a failed connect or twice in a row. Each
        // part is closed only if it exists and is connected, the channel before the session that
        // carries it, and any exception is logged instead of thrown.
        try {
            if (sftpChannel != null && sftpChannel.isConnected()) {
                sftpChannel.disconnect();
            }
            if (session != null && session.isConnected()) {
                session.disconnect();
            }
            isConnected = false;
            Log.d(TAG, "SFTP connection closed");
        } catch (Exception e) {
            Log.e(TAG, "Error during disconnect", e);
        }
    }

    /**
     * Download file from SFTP server with progress monitoring
     */
    public boolean downloadFile(String remoteFile, String localFile, SftpProgressMonitor progressMonitor) {
        if (!isConnected()) {
            Log.e(TAG, "Not connected to SFTP server");
            return false;
        }

        // The FileOutputStream truncates any existing local file. If the transfer fails, the bytes
        // already written stay on disk, and downloadFileResume can continue from them.
        try {
            // Create parent directories if needed
            File localFileObj = new File(localFile);
            File parentDir = localFileObj.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }

            // Download file with progress monitoring
            try (FileOutputStream outputStream = new FileOutputStream(localFileObj)) {
                sftpChannel.get(remoteFile, outputStream, progressMonitor);
            }

            Log.d(TAG, "File downloaded successfully: " + remoteFile + " -> " + localFile);
            return true;

        } catch (SftpException | IOException e) {
            Log.e(TAG, "Failed to download file: " + remoteFile, e);
            return false;
        }
    }

    /**
     * Download file with resume capability
     */
    public boolean downloadFileResume(String remoteFile, String localFile, long offset, SftpProgressMonitor progressMonitor) {
        if (!isConnected()) {
            Log.e(TAG, "Not connected to SFTP server");
            return false;
        }

        try {
            // Create parent directories if needed
            File localFileObj = new File(localFile);
            File parentDir = localFileObj.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }

            // Open file in append mode for resume
            try (FileOutputStream outputStream = new FileOutputStream(localFileObj, true)) {
                sftpChannel.get(remoteFile, outputStream, progressMonitor, ChannelSftp.RESUME, offset);
                Log.d(TAG, "File download resumed successfully: " + remoteFile + " -> " + localFile + " (from offset: " + offset + ")");
            }

            return true;

        } catch (SftpException | IOException e) {
            Log.e(TAG, "Failed to resume download file: " + remoteFile, e);
            return false;
        }
    }

    /**
     * Check if file exists on remote server
     */
    public boolean fileExists(String remotePath) {
        // Returns false instead of throwing when not connected. lstat does not follow symbolic
        // links, so a link counts as existing even when its target is missing. Any SftpException,
        // not only a missing path, yields false.
        if (!isConnected()) {
            return false;
        }

        try {
            sftpChannel.lstat(remotePath);
            return true;
        } catch (SftpException e) {
            return false;
        }
    }

    public String getCurrentDirectory() throws SftpException {
        if (!isConnected()) {
            throw new IllegalStateException("Not connected to SFTP server");
        }
        return sftpChannel.pwd();
    }

    /**
     * Get file size on remote server
     */
    public long getFileSize(String remotePath) throws SftpException {
        if (!isConnected()) {
            throw new IllegalStateException("Not connected to SFTP server");
        }

        // lstat reports a symbolic link's own size, not its target's. For a regular file this is
        // the offset that uploadFileResume needs.
        SftpATTRS attrs = sftpChannel.lstat(remotePath);
        return attrs.getSize();
    }

    /**
     * Check if client is connected
     */
    public boolean isConnected() {
        // All three conditions must hold: the flag alone is not enough because the channel can
        // close underneath it, and sftpChannel is null before the first connect.
        return isConnected && sftpChannel != null && sftpChannel.isConnected();
    }

    /**
     * List files and directories in the current remote directory
     */
    public java.util.List<String> listFiles() throws SftpException {
        if (!isConnected()) {
            throw new IllegalStateException("Not connected to SFTP server");
        }

        // "." is the working directory set by changeDirectory. Only names are returned, with the .
        // and .. entries removed.
        Vector<ChannelSftp.LsEntry> files = sftpChannel.ls(".");
        java.util.List<String> fileList = new java.util.ArrayList<>();

        for (ChannelSftp.LsEntry entry : files) {
            // Skip "." and ".." entries
            if (!entry.getFilename().equals(".") && !entry.getFilename().equals("..")) {
                fileList.add(entry.getFilename());
            }
        }

        return fileList;
    }

    public java.util.List<String> listFiles(String remotePath) throws SftpException {
        if (!isConnected()) {
            throw new IllegalStateException("Not connected to SFTP server");
        }

        // Works like the no-argument form but for an explicit path. Type and size are dropped, so
        // callers that need them use listFilesWithAttributes.
        Vector<ChannelSftp.LsEntry> files = sftpChannel.ls(remotePath);
        java.util.List<String> fileList = new java.util.ArrayList<>();

        for (ChannelSftp.LsEntry entry : files) {
            // Skip "." and ".." entries
            if (!entry.getFilename().equals(".") && !entry.getFilename().equals("..")) {
                fileList.add(entry.getFilename());
            }
        }

        return fileList;
    }

    /**
     * List files with detailed attributes (for advanced file listing)
     */
    @SuppressWarnings("unchecked")
    public Vector<ChannelSftp.LsEntry> listFilesWithAttributes(String path) throws SftpException {
        if (!isConnected()) {
            throw new IllegalStateException("Not connected to SFTP server");
        }

        // Returns JSch's entries unfiltered, so . and .. are included when the server lists them.
        return sftpChannel.ls(path);
    }

    /**
     * Rename file or directory
     */
    public boolean renameFile(String oldPath, String newPath) {
        if (!isConnected()) {
            Log.e(TAG, "Not connected to SFTP server");
            return false;
        }

        try {
            sftpChannel.rename(oldPath, newPath);
            Log.d(TAG, "File renamed: " + oldPath + " -> " + newPath);
            return true;
        } catch (SftpException e) {
            Log.e(TAG, "Failed to rename file: " + oldPath + " -> " + newPath, e);
            return false;
        }
    }

    /**
     * Upload file to SFTP server with progress monitoring
     */
    public boolean uploadFile(String localFile, String remoteFile, SftpProgressMonitor progressMonitor) {
        if (!isConnected()) {
            Log.e(TAG, "Not connected to SFTP server");
            return false;
        }

        try {
            File localFileObj = new File(localFile);
            // A missing local file returns false before anything changes on the server.
            if (!localFileObj.exists()) {
                Log.e(TAG, "Local file does not exist: " + localFile);
                return false;
            }

            // Upload file with progress monitoring
            try (FileInputStream inputStream = new FileInputStream(localFileObj)) {
                // The default put mode replaces the remote file. try-with-resources closes the
                // input stream whether or not put succeeds.
                sftpChannel.put(inputStream, remoteFile, progressMonitor);
            }

            Log.d(TAG, "File uploaded successfully: " + localFile + " -> " + remoteFile);
            return true;

        } catch (SftpException | IOException e) {
            Log.e(TAG, "Failed to upload file: " + localFile, e);
            return false;
        }
    }

    /**
     * Upload file with resume capability
     */
    public boolean uploadFileResume(String localFile, String remoteFile, long offset, SftpProgressMonitor progressMonitor) {
        if (!isConnected()) {
            Log.e(TAG, "Not connected to SFTP server");
            return false;
        }

        try {
            File localFileObj = new File(localFile);
            if (!localFileObj.exists()) {
                Log.e(TAG, "Local file does not exist: " + localFile);
                return false;
            }

            // Upload file with resume capability
            try (FileInputStream inputStream = new FileInputStream(localFileObj)) {
                // Skip to the resume offset
                long skipped = inputStream.skip(offset);
                if (skipped != offset) {
                    Log.e(TAG, "Could not skip to resume position: " + offset);
                    return false;
                }

                // Append the remaining bytes to the remote file
                sftpChannel.put(inputStream, remoteFile, progressMonitor, ChannelSftp.APPEND);
                Log.d(TAG, "File upload resumed successfully: " + localFile + " -> " + remoteFile + " (from offset: " + offset + ")");
            }

            return true;

        } catch (SftpException | IOException e) {
            Log.e(TAG, "Failed to resume upload file: " + localFile, e);
            return false;
        }
    }
}
