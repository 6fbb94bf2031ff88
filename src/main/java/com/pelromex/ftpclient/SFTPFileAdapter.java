/*
 * Turns SFTP directory listings from an SFTPClient into Apache Commons Net FTPFile arrays, and
 * wraps the client's directory and file operations so that failures are logged and returned as
 * false, "/" or an empty array instead of thrown. Both listing overloads drop the "." and ".."
 * entries and pass every other entry through createFTPFileFromSftp, which copies type, size,
 * modification time and the nine rwx bits. An entry whose conversion returns null is left out,
 * while one whose conversion throws is kept with only a name and the file type. The path overload
 * also moves the client's working directory to that path and moves it back before returning.
 */
package com.pelromex.ftpclient;

import android.util.Log;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Adapter to convert SFTP file information to FTPFile format
 */
public class SFTPFileAdapter {
    
    /**
     * Log tag shared by every warning and error written by these static helpers.
     */
    private static final String TAG = "SFTPFileAdapter";
    
    /**
     * Convert SFTP file list to FTPFile array
     */
    public static FTPFile[] convertSftpToFtpFiles(SFTPClient sftpClient) {
        try {
            // "." lists whatever directory the client is currently in, so the result depends on
            // earlier changeDirectory calls.
            List<ChannelSftp.LsEntry> entries = sftpClient.listFilesWithAttributes(".");
            List<FTPFile> ftpFiles = new ArrayList<>();
            
            for (ChannelSftp.LsEntry entry : entries) {
                String fileName = entry.getFilename();
                // SFTP listings include the directory itself and its parent; they are not real
                // children and are skipped.
                if (fileName.equals(".") || fileName.equals("..")) {
                    continue;
                }
                try {
                    FTPFile ftpFile = createFTPFileFromSftp(entry);
                    // A null result means createFTPFileFromSftp already caught and logged an
                    // error, so the entry is dropped rather than replaced.
                    if (ftpFile != null) {
                        ftpFiles.add(ftpFile);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Could not process SFTP file: " + fileName, e);
                    // Create a basic file entry
                    FTPFile basicFile = new FTPFile();
                    basicFile.setName(fileName);
                    basicFile.setType(FTPFile.FILE_TYPE);
                    ftpFiles.add(basicFile);
                }
            }
            
            // The array keeps the order the server listed the entries in.
            return ftpFiles.toArray(new FTPFile[0]);
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to convert SFTP files to FTPFile format", e);
            // A failed listing yields an empty array, the same result as an empty directory.
            return new FTPFile[0];
        }
    }
    
    /**
     * Convert SFTP file list to FTPFile array for specific path
     */
    public static FTPFile[] convertSftpToFtpFiles(SFTPClient sftpClient, String path) {
        try {
            // The entries are read from path before the working directory changes, so the
            // directory change does not affect what is listed.
            List<ChannelSftp.LsEntry> entries = sftpClient.listFilesWithAttributes(path);
            List<FTPFile> ftpFiles = new ArrayList<>();
            
            // Save current directory and change to target path
            String currentDir = sftpClient.getCurrentDirectory();
            // From here until the change back after the loop, the client's working directory is
            // path, not the directory saved just above.
            sftpClient.changeDirectory(path);
            
            for (ChannelSftp.LsEntry entry : entries) {
                String fileName = entry.getFilename();
                if (fileName.equals(".") || fileName.equals("..")) {
                    continue;
                }
                try {
                    FTPFile ftpFile = createFTPFileFromSftp(entry);
                    if (ftpFile != null) {
                        ftpFiles.add(ftpFile);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Could not process SFTP file: " + fileName, e);
                    // Create a basic file entry
                    FTPFile basicFile = new FTPFile();
                    basicFile.setName(fileName);
                    basicFile.setType(FTPFile.FILE_TYPE);
                    ftpFiles.add(basicFile);
                }
            }
            
            // Restore original directory
            sftpClient.changeDirectory(currentDir);
            
            // Returns the converted entries, in the server's order, once the working directory has
            // been set back.
            return ftpFiles.toArray(new FTPFile[0]);
            
        } catch (Exception e) {
            // An error in the listing or in either directory change lands here and yields an empty
            // array.
            Log.e(TAG, "Failed to convert SFTP files to FTPFile format for directory: " + path, e);
            return new FTPFile[0];
        }
    }
    
    /**
     * Create FTPFile object from SFTP file information
     */
    private static FTPFile createFTPFileFromSftp(ChannelSftp.LsEntry entry) {
        String fileName = entry.getFilename();
        try {
            // Any exception while reading the attributes is caught below, so this method returns
            // null and never throws.
            FTPFile ftpFile = new FTPFile();
            ftpFile.setName(fileName);
            
            // The type, size and time come from the entry's attributes in the listing.
            SftpATTRS attrs = entry.getAttrs();
            // Anything that is not a directory, including a symbolic link, is recorded as
            // FILE_TYPE.
            ftpFile.setType(attrs.isDir() ? FTPFile.DIRECTORY_TYPE : FTPFile.FILE_TYPE);
            ftpFile.setSize(attrs.getSize());
            Calendar timestamp = Calendar.getInstance();
            // The modification time is in whole seconds; multiplying by 1000L makes the product a
            // long, so 3,000,000 s gives 3,000,000,000 ms instead of overflowing an int (max
            // 2,147,483,647).
            timestamp.setTimeInMillis(attrs.getMTime() * 1000L);
            ftpFile.setTimestamp(timestamp);
            // The mode's nine rwx bits, owner first: bit 0400 >> (3 * access + permission).
            for (int access = FTPFile.USER_ACCESS; access <= FTPFile.WORLD_ACCESS; access++) {
                for (int permission = FTPFile.READ_PERMISSION; permission <= FTPFile.EXECUTE_PERMISSION; permission++) {
                    // Worked example for mode 0755: group write is access 1 and permission 1, a
                    // shift of 4, so 0400 >> 4 = 0020 and 0755 & 0020 is 0, which gives false.
                    // World execute is a shift of 8, so 0400 >> 8 = 0001, which is set, and gives
                    // true.
                    ftpFile.setPermission(access, permission, (attrs.getPermissions() & (0400 >> (3 * access + permission))) != 0);
                }
            }
            
            return ftpFile;
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to create FTPFile for: " + fileName, e);
            // The caller treats null as "skip this entry".
            return null;
        }
    }
    
    /**
     * Change SFTP client directory
     */
    public static boolean changeDirectory(SFTPClient sftpClient, String path) {
        try {
            // Reports true only if the client call returned without throwing.
            sftpClient.changeDirectory(path);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to change directory to: " + path, e);
            return false;
        }
    }
    
    /**
     * Get current SFTP directory
     */
    public static String getCurrentDirectory(SFTPClient sftpClient) {
        try {
            return sftpClient.getCurrentDirectory();
        } catch (Exception e) {
            Log.e(TAG, "Failed to get current directory", e);
            // On failure, "/" is returned as a fallback, so callers always get a non-null path.
            return "/";
        }
    }
    
    /**
     * Delete SFTP file
     */
    public static boolean deleteFile(SFTPClient sftpClient, String filename) {
        try {
            // Passes through the client's own boolean result; an exception becomes false.
            return sftpClient.deleteFile(filename);
        } catch (Exception e) {
            Log.e(TAG, "Failed to delete file: " + filename, e);
            return false;
        }
    }
    
    /**
     * Create SFTP directory
     */
    public static boolean createDirectory(SFTPClient sftpClient, String dirname) {
        try {
            // Passes through the client's boolean; a thrown error becomes false after logging.
            return sftpClient.createDirectory(dirname);
        } catch (Exception e) {
            Log.e(TAG, "Failed to create directory: " + dirname, e);
            return false;
        }
    }
    
    /**
     * Delete SFTP directory
     */
    public static boolean deleteDirectory(SFTPClient sftpClient, String dirname) {
        try {
            // Passes through the client's boolean; a thrown error becomes false after logging.
            return sftpClient.deleteDirectory(dirname);
        } catch (Exception e) {
            Log.e(TAG, "Failed to delete directory: " + dirname, e);
            return false;
        }
    }
}
