/*
 * Reports SFTP upload progress while JSch sends a file, counting up from zero bytes. Each count
 * callback adds bytes, recomputes a clamped percentage and, when throttling allows, both posts a
 * notification refresh to the main handler and broadcasts the same percentage; init and end only
 * log.
 */
package com.pelromex.ftpclient;

import android.util.Log;

import com.jcraft.jsch.SftpProgressMonitor;

/**
 * Progress monitor for SFTP uploads - tracks progress across uploaded bytes
 */
class UploadProgressMonitor implements SftpProgressMonitor {
    final FTPTransferService service;
    final long fileSize;
    final String fileName;
    private long transferred;
    private long lastUpdate;
    private int lastProgress;

    public UploadProgressMonitor(FTPTransferService service, long fileSize, String fileName) {
        this.service = service;
        this.fileSize = fileSize;
        this.fileName = fileName;
        this.transferred = 0;
        this.lastUpdate = 0;
        this.lastProgress = -1;
    }

    @Override
    public void init(int op, String src, String dest, long max) {
        Log.d("FTPTransferService", "SFTP transfer started: " + src + " -> " + dest + " (" + max + " bytes)");
    }

    @Override
    public boolean count(long count) {
        transferred += count;

        long now = System.currentTimeMillis();
        int progress = 0;
        if (fileSize > 0) {
            // With fileSize 2000, callbacks totalling 1000 bytes give 50; a size of 0 or less
            // keeps progress at 0, though the text still shows a total.
            progress = Math.min(100, Math.max(0, (int) ((transferred * 100) / fileSize)));
        }

        // The first callback always passes, as lastUpdate starts at 0; afterwards an update needs
        // 500 ms or a new multiple of 5 percent.
        if (now - lastUpdate > 500 || (progress > 0 && progress % 5 == 0 && progress != lastProgress)) {
            String sizeText = FTPTransferService.formatFileSizeOf(service, transferred) + " / " + FTPTransferService.formatFileSizeOf(service, fileSize);
            int finalProgress = progress;
            FTPTransferService.getMainHandler(service).post(() -> FTPTransferService.refreshNotification(service, service.getString(AppResources.string.uploading) + ": " + fileName, sizeText, finalProgress, 100));
            FTPTransferService.broadcastProgress(service, "Uploading " + fileName, progress, 100);
            lastUpdate = now;
            lastProgress = progress;
        }

        // False tells JSch to abort, so an interrupt on the uploading thread stops the upload.
        return !Thread.currentThread().isInterrupted();
    }

    @Override
    public void end() {
        Log.d("FTPTransferService", "SFTP upload completed: " + fileName);
    }
}
