/*
 * Reports SFTP download progress to the notification while JSch transfers a file, counting from
 * the resume offset so a resumed download shows its share of the whole file. Each count callback
 * adds bytes, recomputes a clamped percentage and, when throttling allows, posts a notification
 * refresh to the service's main handler; init and end only log.
 */
package com.pelromex.ftpclient;

import android.util.Log;

import com.jcraft.jsch.SftpProgressMonitor;

/**
 * Progress monitor for SFTP downloads - tracks progress across resumed downloads
 */
class DownloadProgressMonitor implements SftpProgressMonitor {
    final FTPTransferService service;
    final long resumeOffset;
    final long fileSize;
    final String fileName;
    private long transferred;
    private long lastUpdate;
    private int lastReportedProgress;

    public DownloadProgressMonitor(FTPTransferService service, long resumeOffset, long fileSize, String fileName) {
        this.service = service;
        this.resumeOffset = resumeOffset;
        this.fileSize = fileSize;
        this.fileName = fileName;
        // Start transferred at the resume offset
        this.transferred = resumeOffset;
        this.lastUpdate = 0;
        this.lastReportedProgress = -1;
    }

    @Override
    public void init(int op, String src, String dest, long max) {
        Log.d("FTPTransferService", "SFTP download started: " + src + " -> " + dest + " (" + max + " bytes)");
    }

    @Override
    public boolean count(long count) {
        transferred += count;

        long now = System.currentTimeMillis();
        int progress = 0;
        if (fileSize > 0) {
            // With fileSize 1000 and resumeOffset 400, a count of 100 gives transferred 500 and
            // progress 50; a size of 0 or less leaves progress at 0 and drops the total from the
            // text.
            progress = Math.min(100, Math.max(0, (int) ((transferred * 100) / fileSize)));
        }

        // lastUpdate starting at 0 makes the first callback always refresh; later ones refresh
        // after 500 ms or on each new multiple of 5 percent.
        if (now - lastUpdate > 500 || (progress > 0 && progress % 5 == 0 && progress != lastReportedProgress)) {
            String sizeText = FTPTransferService.formatFileSizeOf(service, transferred) + (fileSize > 0 ? " / " + FTPTransferService.formatFileSizeOf(service, fileSize) : "");
            int finalProgress = progress;
            FTPTransferService.getMainHandler(service).post(() -> FTPTransferService.refreshNotification(service, service.getString(AppResources.string.downloading) + ": " + fileName, sizeText, finalProgress, 100));
            lastUpdate = now;
            lastReportedProgress = progress;
        }

        // Returning false asks JSch to abort the transfer, so interrupting the transferring thread
        // cancels the download.
        return !Thread.currentThread().isInterrupted();
    }

    @Override
    public void end() {
        Log.d("FTPTransferService", "SFTP download completed: " + fileName);
    }
}
