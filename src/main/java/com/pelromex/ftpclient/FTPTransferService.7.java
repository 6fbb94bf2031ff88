package com.pelromex.ftpclient;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.pelromex.ftpclient.FTPConnectionsList.FTPConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutorService;

/**
 * Runs FTP copy, move, create, delete, rename, upload and download work on executorService. Each
 * outcome is reported as a notification plus a local broadcast. Every start method sets
 * isTransferring before handing work to the executor, and most notification changes are posted to
 * mainHandler.
 */
public class FTPTransferService extends Service {
    private LocalBroadcastManager localBroadcastManager;
    private Handler mainHandler;

    // Transfer management
    private boolean isTransferring = false;
    /**
     * Download, folder download, upload and move read this after their work finishes. It decides
     * between a "remaining in queue" message and the final one, and whether to continue with
     * processTransferQueue or stop the service.
     */
    private Queue<TransferTask> transferQueue = new LinkedList<>();
    private ExecutorService executorService;

    // Batch tracking for notifications
    private int totalFilesInBatch = 0;
    /**
     * Incremented once per finished download, folder download or upload, whether it succeeded or
     * failed. All four counters return to 0 when the queue is found empty, just before stopSelf.
     */
    private int completedFilesInBatch = 0;
    private int totalFilesInCurrentFolder = 0;
    private int completedFilesInCurrentFolder = 0;

    /**
     * Copies all items in one executor task. Completion never touches transferQueue,
     * processNextTask or stopSelf, so the service keeps running after a copy.
     */
    private void startCopyFiles(FTPConnection connection, ArrayList<String> filePaths,
                                ArrayList<String> fileNames, String sourcePath, String targetPath) {
        isTransferring = true;

        // executorService must already be non-null here; only its shutdown state is checked.
        if (executorService.isShutdown()) {
            Log.e("FTPTransferService", "Cannot start copy - executor is shutdown");
            return;
        }

        // One name gives "Copying: a.txt", three give "Copying 3 files...", and an empty list
        // gives "Copying 0 files..." without calling get(0).
        String notificationTitle = fileNames.size() == 1 ?
                "Copying: " + fileNames.get(0) : "Copying " + fileNames.size() + " files...";

        // Progress starts at 0 out of the item count.
        mainHandler.post(() -> updateProgressNotification(notificationTitle, 0, fileNames.size(), false));

        executorService.execute(() -> {
            try {
                copyFiles(connection, filePaths, fileNames, sourcePath, targetPath);

                String successMsg = fileNames.size() == 1 ?
                        "Copied: " + fileNames.get(0) :
                        "Copied " + fileNames.size() + " files";

                // The progress notification is cleared before the success notification is shown,
                // in that order on the main thread.
                mainHandler.post(() -> {
                    clearProgressNotification();
                    showSuccessNotification(successMsg);
                });

                Intent broadcastIntent = new Intent("FTP_TRANSFER_SUCCESS");
                broadcastIntent.putExtra("message", successMsg);
                localBroadcastManager.sendBroadcast(broadcastIntent);

            } catch (Exception e) {
                Log.e("FTPTransferService", "Copy failed", e);
                // A null exception message yields "Copy failed: null".
                String errorMsg = "Copy failed: " + e.getMessage();

                mainHandler.post(() -> {
                    clearProgressNotification();
                    showErrorNotification(errorMsg);
                });

                Intent broadcastIntent = new Intent("FTP_TRANSFER_ERROR");
                broadcastIntent.putExtra("error", errorMsg);
                localBroadcastManager.sendBroadcast(broadcastIntent);

            } finally {
                // In finally, so it is cleared on success and on failure.
                isTransferring = false;
            }
        });
    }

    /**
     * "Direct" variant: a 0/100 progress notification is posted before the work starts, and
     * success raises it to 100/100.
     */
    private void startCreateFileDirect(FTPConnection connection, String targetPath, String fileName) {
        isTransferring = true;

        mainHandler.post(() -> {
            updateNotification(getString(AppResources.string.creating_file),
                    getString(AppResources.string.preparing_to_create) + fileName + "'...", 0, 100);
        });

        if (executorService != null && !executorService.isShutdown()) {
            executorService.execute(() -> {
                try {
                    createFileDirect(connection, targetPath, fileName);

                    String successMsg = String.format("File '%s' created successfully", fileName);

                    mainHandler.post(() -> {
                        updateNotification(getString(AppResources.string.create_complete), successMsg, 100, 100);

                        // Uses a new main-looper Handler, not mainHandler, so the success
                        // notification appears 500 ms after the 100/100 update.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            showSuccessNotification(successMsg);
                        }, 500);

                        // Runs on the main thread immediately, before the delayed success
                        // notification.
                        sendCompletionBroadcast(successMsg, targetPath);
                    });

                } catch (Exception e) {
                    Log.e("FTPTransferService", "Direct file creation failed", e);
                    String errorMsg = "Failed to create file '" + fileName + "': " + e.getMessage();

                    mainHandler.post(() -> {
                        showErrorNotification(errorMsg);
                    });

                    sendErrorBroadcast(errorMsg, targetPath);

                } finally {
                    // Cleared before processNextTask runs, on success or failure.
                    isTransferring = false;
                    processNextTask();
                }
            });
        } else {
            Log.w("FTPTransferService", "ExecutorService is shutdown, cannot create file direct: " + fileName);
        }
    }

    /**
     * No progress notification here; only the outcome is shown.
     */
    private void startCreateFolder(FTPConnection connection, String targetPath, String folderName) {
        isTransferring = true;

        if (executorService != null && !executorService.isShutdown()) {
            executorService.execute(() -> {
                try {
                    createFolder(connection, targetPath, folderName);

                    String successMsg = String.format("Folder '%s' created successfully", folderName);

                    mainHandler.post(() -> {
                        showSuccessNotification(successMsg);
                        sendCompletionBroadcast(successMsg, targetPath);
                    });

                } catch (Exception e) {
                    Log.e("FTPTransferService", "Folder creation failed", e);
                    String errorMsg = "Failed to create folder '" + folderName + "': " + e.getMessage();
                    // On failure these run on the worker thread, while the success path posts to
                    // mainHandler.
                    showErrorNotification(errorMsg);
                    sendErrorBroadcast(errorMsg, targetPath);
                } finally {
                    isTransferring = false;
                    processNextTask();
                }
            });
        } else {
            Log.w("FTPTransferService", "ExecutorService is shutdown, cannot create folder: " + folderName);
            isTransferring = false;
        }
    }

    /**
     * Same flow as startCreateFileDirect, with literal notification titles instead of string
     * resources.
     */
    private void startCreateFolderDirect(FTPConnection connection, String targetPath, String folderName) {
        isTransferring = true;

        mainHandler.post(() -> {
            updateNotification("Creating Folder", folderName + "'...", 0, 100);
        });

        if (executorService != null && !executorService.isShutdown()) {
            executorService.execute(() -> {
                try {
                    createFolderDirect(connection, targetPath, folderName);

                    String successMsg = String.format("Folder '%s' created successfully", folderName);

                    mainHandler.post(() -> {
                        updateNotification("Folder Created", successMsg, 100, 100);

                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            showSuccessNotification(successMsg);
                        }, 500);

                        sendCompletionBroadcast(successMsg, targetPath);
                    });

                } catch (Exception e) {
                    Log.e("FTPTransferService", "Direct folder creation failed", e);
                    String errorMsg = "Failed to create folder '" + folderName + "': " + e.getMessage();

                    mainHandler.post(() -> {
                        showErrorNotification(errorMsg);
                    });

                    sendErrorBroadcast(errorMsg, targetPath);

                } finally {
                    isTransferring = false;
                    processNextTask();
                }
            });
        } else {
            Log.w("FTPTransferService", "ExecutorService is shutdown, cannot create folder direct: " + folderName);
        }
    }

    /**
     * Same shape as startCreateFolder: outcome-only notification, then processNextTask.
     */
    private void startDeleteFile(FTPConnection connection, String sourcePath, String fileName) {
        isTransferring = true;

        if (executorService != null && !executorService.isShutdown()) {
            executorService.execute(() -> {
                try {
                    deleteFile(connection, sourcePath, fileName);

                    String successMsg = String.format("File '%s' deleted successfully", fileName);

                    mainHandler.post(() -> {
                        showSuccessNotification(successMsg);
                        sendCompletionBroadcast(successMsg, sourcePath);
                    });

                } catch (Exception e) {
                    Log.e("FTPTransferService", "File deletion failed", e);
                    String errorMsg = "Failed to delete file '" + fileName + "': " + e.getMessage();
                    showErrorNotification(errorMsg);
                    sendErrorBroadcast(errorMsg, sourcePath);
                } finally {
                    isTransferring = false;
                    processNextTask();
                }
            });
        } else {
            Log.w("FTPTransferService", "ExecutorService is shutdown, cannot delete file: " + fileName);
            isTransferring = false;
        }
    }

    /**
     * Same shape as the other direct variants: 0/100, then 100/100, then success after 500 ms.
     */
    private void startDeleteFileDirect(FTPConnection connection, String sourcePath, String fileName) {
        isTransferring = true;

        mainHandler.post(() -> {
            updateNotification(getString(AppResources.string.deleting_file),
                    getString(AppResources.string.preparing_to_delete) + fileName + "'...", 0, 100);
        });

        if (executorService != null && !executorService.isShutdown()) {
            executorService.execute(() -> {
                try {
                    deleteFileDirect(connection, sourcePath, fileName);

                    String successMsg = String.format("File '%s' deleted successfully", fileName);

                    mainHandler.post(() -> {
                        updateNotification(getString(AppResources.string.delete_complete), successMsg, 100, 100);

                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            showSuccessNotification(successMsg);
                        }, 500);

                        sendCompletionBroadcast(successMsg, sourcePath);
                    });

                } catch (Exception e) {
                    Log.e("FTPTransferService", "Direct file deletion failed", e);
                    String errorMsg = "Failed to delete file '" + fileName + "': " + e.getMessage();

                    mainHandler.post(() -> {
                        showErrorNotification(errorMsg);
                    });

                    sendErrorBroadcast(errorMsg, sourcePath);

                } finally {
                    isTransferring = false;
                    processNextTask();
                }
            });
        } else {
            Log.w("FTPTransferService", "ExecutorService is shutdown, cannot delete file direct: " + fileName);
        }
    }

    /**
     * Downloads one file, then either reports progress through the queue or finishes the batch and
     * stops the service.
     */
    private void startDownload(FTPConnection connection, String localPath, String targetPath, String fileName) {
        isTransferring = true;

        if (executorService != null && !executorService.isShutdown()) {
            executorService.execute(() -> {
                try {
                    downloadFile(connection, localPath, targetPath, fileName);

                    // With two tasks queued, the message reads "Download completed: a.txt • 2
                    // remaining in queue". No broadcast is sent in this branch.
                    if (!transferQueue.isEmpty()) {
                        String queueMsg = String.format("Download completed: %s • %d remaining in queue",
                                fileName, transferQueue.size());

                        mainHandler.post(() -> {
                            showSuccessNotification(queueMsg);
                        });

                    } else {
                        // Only reached when nothing is left queued, so this one message covers the
                        // whole batch.
                        String successMsg = getString(AppResources.string.all_downloads_completed);

                        mainHandler.post(() -> {
                            clearProgressNotification();
                            showSuccessNotification(successMsg);
                            sendCompletionBroadcast(successMsg);
                        });

                    }

                } catch (Exception e) {
                    Log.e("FTPTransferService", "Download failed", e);
                    String errorMsg = "Download failed: " + e.getMessage();
                    showErrorNotification(errorMsg);
                    // No path is passed with this error broadcast, unlike the folder download
                    // error path.
                    sendErrorBroadcast(errorMsg);

                } finally {
                    isTransferring = false;
                    // Counted even when the download failed.
                    completedFilesInBatch++;

                    // A non-empty queue continues with processTransferQueue and keeps the batch
                    // counters. An empty one resets them and stops the service.
                    if (!transferQueue.isEmpty()) {
                        processTransferQueue();
                    } else {
                        totalFilesInBatch = 0;
                        completedFilesInBatch = 0;
                        totalFilesInCurrentFolder = 0;
                        completedFilesInCurrentFolder = 0;

                        stopSelf();
                    }
                }
            });
        } else {
            Log.w("FTPTransferService", "ExecutorService is shutdown, cannot start download for: " + fileName);
            isTransferring = false;
        }
    }

    /**
     * Same flow as startDownload, but the whole remote folder is one task and adds only 1 to
     * completedFilesInBatch.
     */
    private void startFolderDownload(FTPConnection connection, String localPath, String targetPath, String fileName) {
        isTransferring = true;

        if (executorService != null && !executorService.isShutdown()) {
            executorService.execute(() -> {
                try {
                    downloadFolderRecursively(connection, localPath, targetPath, fileName);

                    if (!transferQueue.isEmpty()) {
                        String queueMsg = String.format("Folder download completed: %s • %d remaining in queue",
                                fileName, transferQueue.size());

                        mainHandler.post(() -> {
                            showSuccessNotification(queueMsg);
                        });

                    } else {
                        String successMsg = getString(AppResources.string.all_downloads_completed);

                        mainHandler.post(() -> {
                            clearProgressNotification();
                            showSuccessNotification(successMsg);
                            // Unlike startDownload, the final broadcast here carries targetPath.
                            sendCompletionBroadcast(successMsg, targetPath);
                        });

                    }

                } catch (Exception e) {
                    Log.e("FTPTransferService", "Folder download failed", e);
                    String errorMsg = "Folder download failed: " + e.getMessage();

                    mainHandler.post(() -> {
                        showErrorNotification(errorMsg);
                    });

                    sendErrorBroadcast(errorMsg, targetPath);

                } finally {
                    isTransferring = false;
                    completedFilesInBatch++;

                    if (!transferQueue.isEmpty()) {
                        processTransferQueue();
                    } else {
                        totalFilesInBatch = 0;
                        completedFilesInBatch = 0;
                        totalFilesInCurrentFolder = 0;
                        completedFilesInCurrentFolder = 0;

                        stopSelf();
                    }
                }
            });
        } else {
            Log.w("FTPTransferService", "ExecutorService is shutdown, cannot start folder download for: " + fileName);
            isTransferring = false;
        }
    }

    /**
     * Has no finally, so each branch settles the state itself. With tasks queued, isTransferring
     * stays true and processTransferQueue runs; otherwise it is cleared and the service stops.
     */
    private void startMoveFiles(FTPConnection connection, ArrayList<String> filePaths,
                                ArrayList<String> fileNames, String sourcePath, String targetPath) {
        isTransferring = true;

        if (executorService != null && !executorService.isShutdown()) {
            // Shutdown is checked before any notification is posted, so a shut-down executor
            // leaves no progress notification behind.
            String notificationTitle = fileNames.size() == 1 ?
                    "Moving: " + fileNames.get(0) : "Moving " + fileNames.size() + " files...";

            mainHandler.post(() -> updateProgressNotification(notificationTitle, 0, fileNames.size(), false));

            executorService.execute(() -> {
                try {
                    moveFiles(connection, filePaths, fileNames, sourcePath, targetPath);

                    // Two or more entries read "Moved 2 items", where the copy message says
                    // "files".
                    String successMsg = fileNames.size() == 1 ?
                            "Moved: " + fileNames.get(0) :
                            "Moved " + fileNames.size() + " items";

                    mainHandler.post(() -> {
                        clearProgressNotification();
                        showSuccessNotification(successMsg);
                        sendCompletionBroadcast(successMsg, targetPath);
                    });

                    if (!transferQueue.isEmpty()) {
                        processTransferQueue();
                    } else {
                        isTransferring = false;
                        stopSelf();
                    }

                } catch (Exception e) {
                    Log.e("FTPTransferService", "Move operation failed", e);
                    String errorMsg = "Move failed: " + e.getMessage();

                    mainHandler.post(() -> {
                        clearProgressNotification();
                        showErrorNotification(errorMsg);
                    });

                    sendErrorBroadcast(errorMsg, targetPath);

                    // A failed move does not halt the queue; remaining tasks still run.
                    if (!transferQueue.isEmpty()) {
                        processTransferQueue();
                    } else {
                        isTransferring = false;
                        stopSelf();
                    }
                }
            });
        } else {
            Log.w("FTPTransferService", "ExecutorService is shutdown, cannot start move operation");
            isTransferring = false;
        }
    }

    /**
     * Same shape as startDeleteFile: outcome-only notification, then processNextTask.
     */
    private void startRenameFile(FTPConnection connection, String sourcePath, String oldFileName, String newFileName) {
        isTransferring = true;

        if (executorService != null && !executorService.isShutdown()) {
            executorService.execute(() -> {
                try {
                    renameFile(connection, sourcePath, oldFileName, newFileName);

                    // Both names are quoted, e.g. "File renamed from 'a.txt' to 'b.txt'
                    // successfully".
                    String successMsg = String.format("File renamed from '%s' to '%s' successfully",
                            oldFileName, newFileName);

                    mainHandler.post(() -> {
                        showSuccessNotification(successMsg);
                        sendCompletionBroadcast(successMsg, sourcePath);
                    });

                } catch (Exception e) {
                    Log.e("FTPTransferService", "File rename failed", e);
                    String errorMsg = String.format("Failed to rename file '%s' to '%s': %s",
                            oldFileName, newFileName, e.getMessage());
                    showErrorNotification(errorMsg);
                    sendErrorBroadcast(errorMsg, sourcePath);
                } finally {
                    isTransferring = false;
                    processNextTask();
                }
            });
        } else {
            Log.w("FTPTransferService", "ExecutorService is shutdown, cannot rename file: " + oldFileName);
            isTransferring = false;
        }
    }

    /**
     * Direct variant: the preparing text is built from three string resources around the two
     * names.
     */
    private void startRenameFileDirect(FTPConnection connection, String sourcePath, String oldFileName, String newFileName) {
        isTransferring = true;

        mainHandler.post(() -> {
            updateNotification(getString(AppResources.string.renaming_file),
                    getString(AppResources.string.preparing_to_rename) + oldFileName + getString(AppResources.string.to) + newFileName + "'...",
                    0, 100);
        });

        if (executorService != null && !executorService.isShutdown()) {
            executorService.execute(() -> {
                try {
                    renameFileDirect(connection, sourcePath, oldFileName, newFileName);

                    String successMsg = String.format("File renamed from '%s' to '%s' successfully",
                            oldFileName, newFileName);

                    mainHandler.post(() -> {
                        updateNotification(getString(AppResources.string.renamed), successMsg, 100, 100);

                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            showSuccessNotification(successMsg);
                        }, 500);

                        sendCompletionBroadcast(successMsg, sourcePath);
                    });

                } catch (Exception e) {
                    Log.e("FTPTransferService", "Direct file rename failed", e);
                    String errorMsg = String.format("Failed to rename file '%s' to '%s': %s",
                            oldFileName, newFileName, e.getMessage());

                    mainHandler.post(() -> {
                        showErrorNotification(errorMsg);
                    });

                    sendErrorBroadcast(errorMsg, sourcePath);

                } finally {
                    isTransferring = false;
                    processNextTask();
                }
            });
        } else {
            Log.w("FTPTransferService", "ExecutorService is shutdown, cannot rename file direct: " + oldFileName);
        }
    }

    /**
     * Uploads one file; the flow matches startDownload except for the broadcasts.
     */
    private void startUpload(FTPConnection connection, String localPath, String targetPath, String fileName) {
        isTransferring = true;

        if (executorService != null && !executorService.isShutdown()) {
            executorService.execute(() -> {
                try {
                    uploadFile(connection, localPath, targetPath, fileName);

                    // Unlike downloads, every file finished while others wait also sends a
                    // completion broadcast with the queue message and targetPath.
                    if (!transferQueue.isEmpty()) {
                        String queueMsg = String.format("Upload completed: %s • %d remaining in queue",
                                fileName, transferQueue.size());

                        mainHandler.post(() -> {
                            showSuccessNotification(queueMsg);
                            sendCompletionBroadcast(queueMsg, targetPath);
                        });

                    } else {
                        String successMsg = getString(AppResources.string.all_uploads_completed);

                        mainHandler.post(() -> {
                            clearProgressNotification();
                            showSuccessNotification(successMsg);
                            sendCompletionBroadcast(successMsg, targetPath);
                        });

                    }

                } catch (Exception e) {
                    Log.e("FTPTransferService", "Upload failed", e);
                    String errorMsg = "Upload failed: " + e.getMessage();
                    showErrorNotification(errorMsg);
                    // No path is passed with this error broadcast.
                    sendErrorBroadcast(errorMsg);

                } finally {
                    isTransferring = false;
                    // Counted even when the upload failed.
                    completedFilesInBatch++;

                    // An empty queue ends the batch: the counters reset to 0 and the service stops
                    // itself.
                    if (!transferQueue.isEmpty()) {
                        processTransferQueue();
                    } else {
                        totalFilesInBatch = 0;
                        completedFilesInBatch = 0;
                        totalFilesInCurrentFolder = 0;
                        completedFilesInCurrentFolder = 0;

                        stopSelf();
                    }
                }
            });
        } else {
            Log.w("FTPTransferService", "ExecutorService is shutdown, cannot start upload for: " + fileName);
            isTransferring = false;
        }
    }

}
