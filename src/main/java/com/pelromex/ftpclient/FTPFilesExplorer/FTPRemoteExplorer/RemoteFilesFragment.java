/*
 * Browses a remote FTP, FTPS or SFTP server and drives the remote actions the screen offers.
 * Listings and directory changes run on worker threads under a main-thread watchdog. An error or a
 * timeout hands off to a recovery method that rebuilds the client and calls back into the same
 * operation. Results converge on updateAdapters, which filters, sorts and records the shown path
 * in dir. A non-null sftpClient selects the SFTP branch in the listing and health-check methods,
 * and call sequences on the shared session lock the fragment. Broadcasts registered in onResume,
 * and a stored preference flag, trigger refreshes.
 */
package com.pelromex.ftpclient.FTPFilesExplorer.FTPRemoteExplorer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelromex.ftpclient.ConnectionStabilityManager;
import com.pelromex.ftpclient.EnhancedTransferProgressDialog;
import com.pelromex.ftpclient.FTPConnectionsList.FTPConnection;
import com.pelromex.ftpclient.FTPFilesExplorer.BaseFilesFragment;
import com.pelromex.ftpclient.FTPFilesExplorer.FTPBusEvents.UploadFilesEvent;
import com.pelromex.ftpclient.FTPFilesExplorer.FTPLocalExplorer.LocalFilesFragment;
import com.pelromex.ftpclient.FTPFilesExplorer.FileSorter;
import com.pelromex.ftpclient.FTPFilesExplorer.FilesAdapter;
import com.pelromex.ftpclient.FTPFilesExplorer.FilesFragment;
import com.pelromex.ftpclient.FTPTransferHelper;
import com.pelromex.ftpclient.FTPTransferManager;
import com.pelromex.ftpclient.FTPTransferService;
import com.pelromex.ftpclient.MainActivity;
import com.pelromex.ftpclient.PermissionChangeDialog;
import com.pelromex.ftpclient.R;
import com.pelromex.ftpclient.SFTPClient;
import com.pelromex.ftpclient.utils.FTPClipboardManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class RemoteFilesFragment extends BaseFilesFragment<FTPFile> {

    private static final String TAG = "REMOTE_FRAGMENT";
    public Context context;
    /**
     * The default greenrobot bus. onCreate registers the fragment on it, so onEvent receives
     * UploadFilesEvent posts.
     */
    private final EventBus bus = EventBus.getDefault();
    /**
     * Shared pool for the recovery retries, folder creation and the async listing tasks. A cached
     * pool adds threads on demand, so these tasks can run at the same time as one another.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * Posts results from worker threads back to the UI thread, where views and toasts have to be
     * touched.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A process-wide instance. Successful listings report to it, and some failures pass their
     * message through its showErrorIfNeeded. Both calls are keyed by host, port and protocol.
     */
    private ConnectionStabilityManager connectionStabilityManager = ConnectionStabilityManager.getInstance();
    /**
     * When non-null, the listing, directory-change, refresh and health-check methods take their
     * SFTP branch instead of using client.
     */
    private SFTPClient sftpClient;


    /**
     * Fetched in onCreate only when a context exists. The copy, cut and paste paths return early,
     * and the paste item stays as built, while it is null.
     */
    private FTPClipboardManager clipboardManager;

    boolean isFolder = false;

    private Handler currentTimeoutHandler;
    
    /**
     * Refreshes through loadFilesAfterRecovery only when the remote_directory extra equals dir
     * exactly. A different spelling of the same folder, such as "/pub/" against "/pub", counts as
     * a mismatch and is only logged.
     */
    private BroadcastReceiver filePreviewRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.pelromex.ftpclient.REFRESH_REMOTE_FILES".equals(intent.getAction())) {
                String directory = intent.getStringExtra("remote_directory");
                Log.d(TAG, "[FILE-PREVIEW-REFRESH] Received refresh request for directory: " + directory);
                
                if (directory != null && directory.equals(dir)) {
                    Log.d(TAG, "[FILE-PREVIEW-REFRESH] Directory matches current directory, refreshing file list");
                    reloadFilesForFragment(RemoteFilesFragment.this);
                } else {
                    Log.d(TAG, "[FILE-PREVIEW-REFRESH] Directory mismatch - current: " + dir + ", requested: " + directory);
                }
            }
        }
    };

    /**
     * Refreshes on either transfer outcome without looking at which folder the transfer touched.
     */
    private BroadcastReceiver operationCompletionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "[AUTO-REFRESH] Broadcast received with action: " + action);

            if ("com.pelromex.ftpclient.TRANSFER_COMPLETE".equals(action) ||
                    "com.pelromex.ftpclient.TRANSFER_ERROR".equals(action)) {
                Log.d(TAG, "[AUTO-REFRESH] Relevant file operation completed, refreshing file list immediately");
                refreshFileList();
            } else {
                Log.d(TAG, "[AUTO-REFRESH] Broadcast action doesn't match expected file operations");
            }
        }
    };

    /**
     * The registered form of the receiver above: it also shows an error's message, and refreshes
     * only when the broadcast names the folder on screen.
     */
    private final BroadcastReceiver autoRefreshReceiver = new AutoRefreshReceiver(this);

    /**
     * greenrobot EventBus finds this handler by its onEvent name. The event carries local files
     * with parallel relative destinations, which the upload method pairs by index.
     */
    public void onEvent(UploadFilesEvent event) {
        uploadFilesWithForegroundService(event.files);
    }

    /**
     * Single download. It checks the profile twice (null, then FTPTransferHelper validity),
     * resolves the local target folder, creates it if missing, and queues the file from the folder
     * on screen through FTPTransferManager. Toasts are shown only while attached, so a detached
     * fragment never builds one from a null context.
     */
    private void downloadFileWithForegroundService(FTPFile file) {
        Context context = getContext();

        // getSafeString returns the given fallback text while detached, so the message lookup
        // cannot throw here.
        if (connection == null) {
            if (context != null && isAdded()) {
                Toast.makeText(context, getSafeString(R.string.no_ftp_connection,
                        "No FTP connection"), Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if (!FTPTransferHelper.isValidConnection(connection)) {
            if (context != null && isAdded()) {
                Toast.makeText(context, getSafeString(R.string.invalid_ftp_connection,
                        "Invalid FTP connection"), Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // getDownloadDirectory can return a folder that does not exist yet, for example from its
        // null-context branch, so the existence check is repeated here before the path is handed
        // on.
        File downloadDir = getDownloadDirectory();
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }

        String localDestination = downloadDir.getAbsolutePath();
        // The remote folder is captured as the one on screen at the time of the tap. Navigating
        // later does not change what was queued.
        String remoteDirectory = dir;

        String fileName = file.getName();

        // The transfer manager receives the connection profile, not client or sftpClient, together
        // with separate local folder, remote folder and bare file name.
        FTPTransferManager.startDownload(getContext(), connection, localDestination,
                remoteDirectory, fileName);

        if (context != null && isAdded()) {
            Toast.makeText(context, getSafeString(R.string.starting_download_notification,
                    "Starting download: " + fileName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Batch download. It runs the same checks and uses the same target folder as the single
     * version. Plain files each get their own startDownload, and folders go to
     * downloadFolderRecursively. Entries that Commons Net reports as neither file nor directory,
     * such as symbolic links, are skipped. No start toast is shown here.
     */
    private void downloadFilesWithForegroundService(ArrayList<FTPFile> files) {
        Context context = getContext();

        if (connection == null) {
            if (context != null && isAdded()) {
                Toast.makeText(context, getSafeString(R.string.no_ftp_connection,
                        "No FTP connection"), Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if (!FTPTransferHelper.isValidConnection(connection)) {
            if (context != null && isAdded()) {
                Toast.makeText(context, getSafeString(R.string.invalid_ftp_connection,
                        "Invalid FTP connection"), Toast.LENGTH_SHORT).show();
            }
            return;
        }

        File downloadDir = getDownloadDirectory();
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }

        String localDestination = downloadDir.getAbsolutePath();
        String remoteDirectory = dir;

        for (FTPFile file : files) {
            if (file.isFile()) {
                String fileName = file.getName();
                FTPTransferManager.startDownload(getContext(), connection, localDestination,
                        remoteDirectory, fileName);
            } else if (file.isDirectory() && !file.getName().equals(".") && !file.getName().equals("..")) {
                downloadFolderRecursively(file.getName(), remoteDirectory, localDestination);
            }
        }
    }

    /**
     * Makes no recursive calls itself. It creates the matching local folder and passes its path
     * and the joined remote path to startFolderDownload. For example, remoteDirectory "/pub" with
     * folderName "docs" gives "/pub/docs", and remoteDirectory "/" gives "/docs". An exception is
     * logged and toasted inside this call, so the caller's loop moves on to the next entry.
     */
    private void downloadFolderRecursively(String folderName, String remoteDirectory, String localDestination) {

        // Repeats the caller's checks because it runs once per folder. It returns without a toast.
        if (connection == null || !FTPTransferHelper.isValidConnection(connection)) {
            return;
        }

        try {
            File folderDest = new File(localDestination, folderName);
            if (!folderDest.exists()) {
                folderDest.mkdirs();
            }

            String sourceFolderPath = remoteDirectory.endsWith("/") ?
                    remoteDirectory + folderName : remoteDirectory + "/" + folderName;

            String destinationPath = folderDest.getAbsolutePath();

            FTPTransferManager.startFolderDownload(getContext(), connection,
                    destinationPath, sourceFolderPath, folderName);

        } catch (Exception e) {
            Log.e("RemoteFilesFragment", "Error downloading folder: " + folderName, e);

            Context context = getContext();
            if (context != null && isAdded()) {
                Toast.makeText(context, getSafeString(R.string.error_downloading_folder,
                        "Error downloading folder: " + folderName), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Upload path for the bus event. Files and destinations are parallel lists matched by index.
     * Each valid file becomes its own startUploadWithoutDialog call, because one
     * EnhancedTransferProgressDialog is opened beforehand for the whole batch. The dialog's count
     * is the full list size, including entries skipped below.
     */
    private void uploadFilesWithForegroundService(LocalFilesFragment.LFileMap files) {
        if (connection == null) {
            Toast.makeText(getContext(), getString(R.string.no_ftp_connection), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!FTPTransferHelper.isValidConnection(connection)) {
            Toast.makeText(getContext(), getString(R.string.invalid_ftp_connection), Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<File> fileList = files.getFiles();
        ArrayList<String> destList = files.getDest();

        EnhancedTransferProgressDialog.show(getContext(), EnhancedTransferProgressDialog.TransferType.MULTIPLE_FILES,
                fileList.size(), null);

        for (int i = 0; i < fileList.size(); i++) {
            File localFile = fileList.get(i);
            String relativeDest = destList.get(i);

            // Missing paths and directories are skipped, so only regular files go up, one call
            // each.
            if (!localFile.exists() || !localFile.isFile()) {
                continue;
            }

            // The service gets the parent folder and the bare name separately. For example,
            // /sdcard/a/b.txt becomes "/sdcard/a" and "b.txt".
            String localSourcePath = localFile.getParent();
            String fileName = localFile.getName();

            String targetRemotePath;
            // An empty relative destination sends the file straight into dir. Otherwise the
            // destination is joined below dir: dir "/pub" with "img/2" gives "/pub/img/2", and dir
            // "/" gives "/img/2".
            if (relativeDest.isEmpty()) {

                targetRemotePath = dir;
            } else {

                targetRemotePath = dir.endsWith("/") ? dir + relativeDest : dir + "/" + relativeDest;
            }

            FTPTransferManager.startUploadWithoutDialog(getContext(), connection, localSourcePath,
                    targetRemotePath, fileName);
        }

        if (context != null && isAdded()) {
            Toast.makeText(context, getSafeString(R.string.starting_upload_notification,
                    "Starting upload of " + files.getFiles().size() + " files"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Case-insensitive substring match on names that keeps the order of all. An empty query keeps
     * every entry, since contains("") is always true.
     */
    @Override
    public ArrayList<FTPFile> filter(List<FTPFile> all, String query) {
        query = query.toLowerCase();
        final ArrayList<FTPFile> filteredModelList = new ArrayList<>();
        for (FTPFile file : all)
            if (file.getName().toLowerCase().contains(query)) filteredModelList.add(file);

        return filteredModelList;
    }


    @Override
    public String getFileName(FTPFile file) {
        return file.getName();
    }

    @Override
    public String getFileTypeDescription() {
        return "remote files";
    }

    /**
     * Gates both download paths behind storage permission, because downloads write to local
     * storage. The text passed in is the message shown when downloading cannot go ahead.
     */
    @Override
    public boolean checkTransferPermissions() {
        return getStoragePermissions(getText(R.string.cant_download_files).toString());
    }

    @Override
    public void performSingleTransfer(FTPFile file) {
        downloadFileWithForegroundService(file);
    }

    @Override
    public void performBatchTransfer(ArrayList<FTPFile> files) {
        downloadFilesWithForegroundService(files);
    }

    /**
     * Drops null and blank names (a name made only of spaces counts as blank), then asks the
     * service to delete each remaining name in dir, one call per name. For example, ["a.txt",
     * null, " "] deletes only a.txt and toasts "Deleting file...". An all-invalid list gets the
     * no-valid-files toast, and a null or empty list gets the no-selection toast.
     */
    @Override
    public void deleteFiles(ArrayList<String> fileNames) {
        Log.d(TAG, "deleteFiles called with " + (fileNames != null ? fileNames.size() : "null") + " files");
        
        if (fileNames != null && !fileNames.isEmpty()) {

            for (int i = 0; i < fileNames.size(); i++) {
                String fileName = fileNames.get(i);
                Log.d(TAG, "File[" + i + "]: " + (fileName != null ? "'" + fileName + "'" : "NULL"));
            }


            ArrayList<String> validFileNames = new ArrayList<>();
            for (String fileName : fileNames) {
                if (fileName != null && !fileName.trim().isEmpty()) {
                    Log.d(TAG, "Adding valid file for deletion: '" + fileName + "' from path: '" + dir + "'");
                    validFileNames.add(fileName);
                } else {
                    Log.w(TAG, "Skipping null or empty filename in batch delete: " + 
                        (fileName != null ? "'" + fileName + "'" : "NULL"));
                }
            }

            Log.d(TAG, "Batch delete summary: " + validFileNames.size() + " valid files out of " + fileNames.size() + " total");

            if (!validFileNames.isEmpty()) {

                for (String fileName : validFileNames) {
                    // Each name is taken relative to dir as it is at this moment. No list refresh
                    // is started here.
                    FTPTransferService.deleteFileDirect(getContext(), connection, dir, fileName);
                }

                String message = validFileNames.size() == 1 ?
                        "Deleting file..." :
                        "Deleting " + validFileNames.size() + " files...";
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), getString(R.string.no_valid_files_delete), Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.w(TAG, "deleteFiles called with null or empty file list");
            
            Context context = getContext();
            if (context != null && isAdded()) {
                Toast.makeText(context, getSafeString(R.string.no_files_selected_deletion,
                        "No files selected for deletion"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Like the create, rename and create-file methods below, this names its target by dir plus a
     * bare name and hands the work to FTPTransferService, so it always acts on the folder on
     * screen.
     */
    @Override
    public void performSingleDelete(FTPFile item) {
        FTPTransferService.deleteFileDirect(getContext(), connection, dir, item.getName());
    }

    @Override
    public void performCreateFolder(String name) {
        FTPTransferService.createFolderDirect(getContext(), connection, dir, name);
    }
    @Override
    public void performRename(FTPFile item, String newName) {
        String oldName = item.getName();
        FTPTransferService.renameFileDirect(getContext(), connection, dir, oldName, newName);
    }
    @Override
    public void performCreateFile(String name) {
        FTPTransferService.createFileDirect(getContext(), connection, dir, name);
    }

    /**
     * Only directories navigate. A file or a null argument is ignored here.
     */
    @Override
    public void performDirectoryNavigation(FTPFile directory) {
        if (directory != null && directory.isDirectory()) {
            openDirectory(directory.getName());
        }
    }

    /**
     * Stores the FTP browsing client and applies the user's transfer_timeout to it at once, before
     * any listing uses it.
     */
    public void setClient(FTPClient client) {
        this.client = client;

        configureClientTimeouts();
    }

    public void setSFTPClient(SFTPClient sftpClient) {
        this.sftpClient = sftpClient;
        Log.d(TAG, "SFTP client set for RemoteFilesFragment");

        // Load the file list as soon as a connected SFTP client is available
        if (sftpClient != null && sftpClient.isConnected()) {
            Log.d(TAG, "Triggering loadFiles() after SFTP client setup");
            loadFiles();
        }
    }

    /**
     * Reads transfer_timeout in seconds and applies it in milliseconds to the connect, default and
     * data timeouts, so "30" gives 30000. A non-numeric setting throws NumberFormatException
     * inside the try, and the fallback applies 15000 ms. Listing methods later overwrite these
     * values with their own fixed 5000 or 10000.
     */
    private void configureClientTimeouts() {
        if (client != null && getContext() != null) {
            try {
                
                Context context = getContext();
                if (context == null) {
                    Log.w(TAG, "Context is null, using default timeout");
                    return;
                }
                
                String timeoutSetting = PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .getString("transfer_timeout", "30");
                int timeoutMs = Integer.parseInt(timeoutSetting) * 1000;
                
                
                client.setConnectTimeout(timeoutMs);
                client.setDefaultTimeout(timeoutMs);
                client.setDataTimeout(timeoutMs);
                
                Log.d(TAG, "FTP client configured with timeout: " + timeoutMs + "ms for file browsing");
            } catch (Exception e) {
                Log.w(TAG, "Could not configure FTP client timeouts for browsing", e);
                
                try {
                    int defaultTimeoutMs = 15000;
                    client.setConnectTimeout(defaultTimeoutMs);
                    client.setDefaultTimeout(defaultTimeoutMs);
                    client.setDataTimeout(defaultTimeoutMs);
                    Log.d(TAG, "Applied default 15-second timeout for file browsing");
                } catch (Exception fallbackException) {
                    Log.e(TAG, "Failed to apply even default timeouts", fallbackException);
                }
            }
        }
    }

    @Override
    public int getOptionsMenuResource() {
        return R.menu.files_menu;
    }

    /**
     * The id of the checked sort item is stored as the sort key, so FileSorter and updateAdapters
     * read menu ids for name, time or size back from "filesorting". The descending item flips the
     * stored flag and mirrors it on its checkbox. Both branches then call refreshDir so the
     * current list is re-sorted.
     */
    @Override
    public boolean handleCustomMenuItems(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.name || itemId == R.id.time || itemId == R.id.size) {
            SharedPreferences.Editor editor = getActivity().getSharedPreferences("filesorting", Context.MODE_PRIVATE).edit();
            editor.putInt("sort", itemId);
            editor.apply();
            item.setChecked(true);
            refreshDir();
            return true;
        }
        if (itemId == R.id.descending_checkbox) {
            SharedPreferences pref = getActivity().getSharedPreferences("filesorting", Context.MODE_PRIVATE);
            boolean enabled = pref.getBoolean("descending", false);
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean("descending", !enabled);
            edit.apply();
            item.setChecked(!enabled);
            refreshDir();
            return true;
        }
        return false;
    }

    /**
     * Delegates to FileSorter with the same menu-id mode that updateAdapters reads from
     * preferences.
     */
    @Override
    public ArrayList<FTPFile> sort(List<FTPFile> files, int modeId, boolean descending) {
        return FileSorter.sortFile(files, modeId, descending);
    }

    /**
     * Checks three cases in order. An empty-state screen or the root folder disconnects and pops
     * back to the connection list. A deeper path goes to its parent. Anything else falls through
     * to the base class. The empty-state test compares the on-screen text with the empty_files
     * string, so other messages in the same view do not count.
     */
    @Override
    public boolean pressBack() {
        
        if (!isAdded() || getContext() == null) {
            Log.w(TAG, "Fragment not attached, cannot handle back press");
            return false;
        }
        
        if (noFiles != null && noFiles.getVisibility() == View.VISIBLE &&
                noFiles.getText().toString().equals(getString(R.string.empty_files))) {

            Log.d(TAG, "Back pressed from error state - disconnecting safely");
            disconnectAndReturn();
            return true;
        }

        // Before the first listing, dir still holds "//" from onCreate. That is not "/", so the
        // next branch runs: lastIndexOf gives 1, substring(0, 1) is "/", and back navigates to
        // root.
        if (dir != null && dir.equals("/")) {

            Log.d(TAG, "Back pressed from root - disconnecting");
            disconnectAndReturn();
            return true;
        }

        if (dir != null && dir.length() > 1) {

            Log.d(TAG, "Back pressed - attempting parent directory navigation");
            try {
                // The parent is everything before the last slash. "/home/user" gives "/home", and
                // "/home" gives an empty string that becomes "/". A path with a trailing slash,
                // such as "/home/", gives "/home".
                int slashPos = dir.lastIndexOf('/');
                String parentDir = dir.substring(0, slashPos);
                if (parentDir.isEmpty()) parentDir = "/";

                Log.d(TAG, "Navigating to parent: " + parentDir);
                changeWorkingDirectory(parentDir);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error during back navigation", e);

                navigateToRootDirectory();
                return true;
            }
        }

        // Reached only when dir is null or a one-character path other than "/".
        return super.pressBack();
    }

    /**
     * Pops the back stack even when disconnecting throws, so the user leaves this screen whenever
     * an activity is attached.
     */
    private void disconnectAndReturn() {
        try {
            Log.d(TAG, "Disconnecting and returning to connection list");

            disconnectClient();

            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }

        } catch (Exception e) {
            Log.e(TAG, "Error during disconnect and return", e);

            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Sets dir to "/" before starting the change, then goes through the full watchdog and recovery
     * cycle like any other change. If starting the change throws, it disconnects and leaves.
     */
    private void navigateToRootDirectory() {
        try {
            Log.d(TAG, "Navigating to root directory to avoid navigation loop");

            dir = "/";

            changeDirectoryWithTimeout(dir);

        } catch (Exception e) {
            Log.e(TAG, "Error navigating to root directory", e);

            disconnectAndReturn();
        }
    }

    /**
     * SFTP is closed and its field cleared. FTP sends QUIT through logout before closing the
     * socket, and on success the disconnected FTP client object stays in the field. If anything
     * throws, the FTP socket is closed and both fields are cleared.
     */
    private void disconnectClient() {
        try {
            if (sftpClient != null && sftpClient.isConnected()) {
                Log.d(TAG, "Disconnecting SFTP client");
                sftpClient.disconnect();
                sftpClient = null;
            }
            
            if (client != null && client.isConnected()) {
                Log.d(TAG, "Disconnecting FTP client");
                client.logout();
                client.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error disconnecting client", e);
            
            // A failed QUIT still closes the socket before the field is cleared.
            try {
                if (client != null) client.disconnect();
            } catch (IOException closeError) {
                Log.w(TAG, "Error closing FTP client", closeError);
            }
            client = null;
            sftpClient = null;
        }
    }

    /**
     * Returns the live FTP client. Recovery replaces this field with a new object, so a reference
     * taken earlier can point at the replaced client.
     */
    public FTPClient getClient() {
        return client;
    }

    /**
     * Starts dir at "//". The first listing reports "/" or a PWD reply such as "/home/u", which
     * normally differs, so updateAdapters takes its setDataset branch and stores the real path.
     * Registering with the bus here pairs with onEvent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        dir = "//";

        bus.register(this);


        if (getContext() != null) {
            clipboardManager = FTPClipboardManager.getInstance(getContext());
        }
    }

    /**
     * Pull-to-refresh goes straight to retryWithConnectionRecovery, so a pull reconnects before
     * relisting rather than only relisting.
     */
    @Override
    public void initialFilesRecycler(View view) {
        super.initialFilesRecycler(view);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(() -> {

            Log.d(TAG, "Pull-to-refresh triggered - attempting silent reconnection if needed");

            retryWithConnectionRecovery();
        });

        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );

        filesFiller = view.findViewById(R.id.loadFilesFrame);
        filesRecycler = view.findViewById(R.id.filesRecycler);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        filesRecycler.setLayoutManager(layoutManager);
        filesRecycler.setAdapter(filesAdapter);
    }

    /**
     * Lists the server's current working directory, which may differ from dir, on a fresh
     * single-thread executor. A watchdog posted to the main looper with the transfer_timeout delay
     * guards it. Whichever comes first, a worker failure or the watchdog, starts
     * retryWithConnectionRecovery, and the other then finds taskCompleted already true. A new
     * executor per call gives the watchdog its own future to cancel.
     */
    @Override
    public void loadFiles() {

        if (connection != null && connection.getStringProtocol().equals("SFTP") && sftpClient == null) {
            Log.d(TAG, "SFTP connection detected but client not ready yet - deferring loadFiles()");
            return; // Exit early, loadFiles() will be called when setSFTPClient() is invoked
        }

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }

        final ExecutorService executor = Executors.newSingleThreadExecutor();
        // The worker sets this on both success and failure, before posting to the main thread, and
        // the watchdog when it fires; only the first of them starts recovery.
        final AtomicBoolean taskCompleted = new AtomicBoolean(false);

        final Future<?> future = executor.submit(() -> {
            // One listing at a time: the transfer broadcasts can start several at once, and they
            // share the one control connection.
            synchronized (RemoteFilesFragment.this) {
                try {
                    FTPFile[] files;
                    String currentDir;

                    Log.d(TAG, "Starting directory listing");

                    // The health check runs inside the lock before any listing command. A failed
                    // FTP check also disconnects the client, so recovery starts from a closed
                    // socket.
                    if (!ensureClientConnection()) {
                        throw new IOException("Client connection is broken. Please reconnect to the server.");
                    }

                    if (sftpClient != null) {

                        try {
                            String sftpCurrentDir = sftpClient.getCurrentDirectory();
                            // A null SFTP directory is shown as root.
                            currentDir = sftpCurrentDir != null ? sftpCurrentDir : "/";

                            files = com.pelromex.ftpclient.SFTPFileAdapter.convertSftpToFtpFiles(sftpClient);
                            Log.d(TAG, "SFTP directory listing completed: " + files.length + " files");
                        } catch (Exception sftpError) {
                            Log.e(TAG, "SFTP directory listing failed", sftpError);
                            throw new IOException("SFTP directory listing failed: " + sftpError.getMessage());
                        }
                    } else {

                        // 5000 ms replaces the user timeout set by configureClientTimeouts on this
                        // client until a recovery builds a new one.
                        client.setConnectTimeout(5000);
                        client.setDefaultTimeout(5000);
                        client.setDataTimeout(5000);

                        currentDir = "/";
                        // A failed PWD leaves the label at "/" while the listing still proceeds in
                        // whatever directory the server is in.
                        try {
                            String pwd = client.printWorkingDirectory();
                            if (pwd != null) currentDir = pwd;
                        } catch (Exception e) {

                        }

                        // Lists the server's working directory. updateAdapters labels the result
                        // with currentDir.
                        files = client.listFiles();
                        Log.d(TAG, "FTP directory listing completed: " + files.length + " files");
                    }
                    Log.d(TAG, "Current directory: " + currentDir);

                    // A plain set rather than getAndSet: the success path posts its update whether
                    // or not the watchdog fired first.
                    taskCompleted.set(true);

                    FTPFile[] finalFiles = files;
                    String finalCurrentDir = currentDir;
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        updateAdapters(finalFiles, finalCurrentDir);
                        showHideFiles(1, 0);
                        Log.d(TAG, "Directory listing completed successfully");
                    });

                } catch (Exception e) {
                    Log.e(TAG, "Error during directory listing", e);
                    // After the watchdog fired, recovery has already started.
                    if (taskCompleted.getAndSet(true)) return;

                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        Log.d(TAG, "Connection error during loadFiles, attempting silent reconnection");
                        retryWithConnectionRecovery();
                    });
                }
            }
        });
        // The thread ends once the listing is done.
        executor.shutdown();

        // The delay is transfer_timeout in milliseconds, 30000 by default.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!taskCompleted.getAndSet(true)) {
                Log.w(TAG, "Force timeout after 10 seconds");
                // cancel(true) interrupts the worker. A worker blocked in a java.net socket read
                // is not woken by the interrupt and ends at its own 5000 ms timeout. Its catch
                // then returns early because the flag is already set.
                future.cancel(true);
                executor.shutdownNow();

                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                Log.d(TAG, "loadFiles timed out, attempting silent reconnection");
                retryWithConnectionRecovery();
            }
        }, getConnectionTimeoutMsSafe());
    }

    /**
     * Rebuilds the session, then relists through loadFilesAfterRecovery. SFTP disconnects and
     * replaces sftpClient with a new client connected from the profile. FTP and FTPS close the old
     * client, capture its encoding and UTF-8 autodetect, build a fresh client of the matching
     * class and restore those settings. They then log in, redo PBSZ/PROT for FTPS, set binary type
     * and passive or active mode, and count success only if PWD answers. With no existing client
     * of the right kind, nothing is rebuilt and the failure branch runs.
     */
    private void retryWithConnectionRecovery() {
        Log.d(TAG, "Starting retry with connection recovery");

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }

        // Runs on the shared pool because connect and login are network calls, which must stay off
        // the main thread.
        executorService.execute(() -> {
            try {

                boolean reconnected = false;

                if (connection != null) {
                    if (connection.getStringProtocol().equals("SFTP")) {

                        // Only an existing SFTP client is rebuilt. If none was ever set,
                        // reconnected stays false.
                        if (sftpClient != null) {

                            try {
                                sftpClient.disconnect();
                            } catch (Exception e) {
                                Log.w(TAG, "Error disconnecting SFTP client during recovery", e);
                            }

                            sftpClient = new SFTPClient();
                            reconnected = sftpClient.connect(connection);
                        }
                    } else {

                        // Likewise, only an existing FTP client is rebuilt. A null client leaves
                        // reconnected false.
                        if (client != null) {

                            try {
                                if (client.isConnected()) {
                                    client.disconnect();
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "Error disconnecting FTP client during recovery", e);
                            }

                            // Captured from the old object before the field is replaced below, so
                            // the new client uses the same control charset and autodetect choice.
                            String originalEncoding = null;
                            // Binary is applied on every recovery. The old client's file type is
                            // not read.
                            int originalFileType = org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE;
                            boolean originalAutodetectUTF8 = false;

                            if (client != null) {
                                try {
                                    originalEncoding = client.getControlEncoding();
                                    originalAutodetectUTF8 = client.getAutodetectUTF8();

                                    Log.d(TAG, "Captured original client settings - encoding: " + originalEncoding +
                                            ", autodetectUTF8: " + originalAutodetectUTF8 +
                                            ", fileType: BINARY (default)");
                                } catch (Exception e) {
                                    Log.w(TAG, "Could not capture original client settings", e);
                                }
                            }

                            // FTPS gets an FTPSClient built with the profile's implicit-TLS flag,
                            // and any other protocol gets a plain FTPClient. The field is replaced
                            // before connecting, so a failed connect or login leaves a new,
                            // unconnected object here, which the next health check reports as
                            // broken.
                            client = "FTPS".equals(connection.getStringProtocol()) ? new org.apache.commons.net.ftp.FTPSClient(connection.getImplicitSSL()) : new FTPClient();

                            // Must run after the replacement so the user timeout lands on the new
                            // object. It reads preferences through getContext from this worker
                            // thread.
                            configureClientTimeouts();

                            try {
                                // Restore the previous control encoding, falling back to the connection profile charset
                                if (originalEncoding != null) {
                                    try {
                                        client.setControlEncoding(originalEncoding);
                                        Log.d(TAG, "Applied original control encoding during recovery: " + originalEncoding);
                                    } catch (Exception encodingError) {
                                        Log.w(TAG, "Failed to set original encoding, using connection profile", encodingError);
                                        // Reached only if applying the old encoding throws. The
                                        // profile charset is then used, for example
                                        // "windows-1251", and a blank profile charset gives UTF-8.
                                        String savedCharset = connection.getCharset();
                                        if (savedCharset != null && !savedCharset.trim().isEmpty()) {
                                            client.setControlEncoding(savedCharset);
                                            Log.d(TAG, "Applied connection profile charset during recovery: " + savedCharset);
                                        } else {
                                            client.setControlEncoding("UTF-8");
                                            Log.d(TAG, "Applied default UTF-8 encoding during recovery");
                                        }
                                    }
                                } else {
                                    // If original encoding is null, use saved profile charset from FTPConnection
                                    String savedCharset = connection.getCharset();
                                    if (savedCharset != null && !savedCharset.trim().isEmpty()) {
                                        client.setControlEncoding(savedCharset);
                                        Log.d(TAG, "Applied connection profile charset during recovery: " + savedCharset);
                                    } else {
                                        // Only use UTF-8 as absolute fallback
                                        client.setControlEncoding("UTF-8");
                                        Log.d(TAG, "Applied default UTF-8 encoding during recovery");
                                    }
                                }

                                // Apply original UTF-8 autodetection setting
                                client.setAutodetectUTF8(originalAutodetectUTF8);
                                Log.d(TAG, "Applied original UTF-8 autodetection during recovery: " + originalAutodetectUTF8);

                                // Commons Net reads the control encoding and UTF-8 autodetect
                                // setting when the connection opens, so both are set before
                                // connect.
                                client.connect(connection.getHost(), connection.getPort());

                                if (client.login(connection.getUser(), connection.getPass())) {
                                    if (client instanceof org.apache.commons.net.ftp.FTPSClient) {
                                        // PBSZ 0 then PROT P, as on the first connect: listings go over TLS too.
                                        ((org.apache.commons.net.ftp.FTPSClient) client).execPBSZ(0);
                                        ((org.apache.commons.net.ftp.FTPSClient) client).execPROT("P");
                                    }
                                    // The file type and the mode switch are applied after a
                                    // successful login. enterLocalPassiveMode and
                                    // enterLocalActiveMode only record the choice for later data
                                    // connections.
                                    client.setFileType(originalFileType);
                                    Log.d(TAG, "Applied original file type during recovery: " + originalFileType);

                                    if (connection.getIsPassive()) {
                                        client.enterLocalPassiveMode();
                                    } else {
                                        client.enterLocalActiveMode();
                                    }

                                    // A non-null PWD reply shows that the session accepts
                                    // commands. A null reply leaves reconnected false even though
                                    // login worked.
                                    String workingDir = client.printWorkingDirectory();
                                    if (workingDir != null) {
                                        reconnected = true;
                                        Log.d(TAG, "FTP connection recovered successfully with original settings, current dir: " + workingDir);
                                    } else {
                                        Log.e(TAG, "FTP connection recovered but cannot get working directory");
                                    }
                                } else {
                                    Log.e(TAG, "FTP login failed during recovery");
                                }
                            } catch (Exception recoveryError) {
                                Log.e(TAG, "FTP connection recovery failed", recoveryError);
                            }
                        }
                    }
                }

                final boolean finalReconnected = reconnected;

                // Hands the result back to the main thread. Success relists via
                // loadFilesAfterRecovery. Failure stops the spinner, toasts, and shows the error
                // state through the attached-only safeShowHideFiles.
                mainHandler.post(() -> {
                    if (finalReconnected) {
                        Log.d(TAG, "Connection recovered, retrying operation");

                        loadFilesAfterRecovery();
                    } else {
                        Log.e(TAG, "Connection recovery failed");

                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        if (getContext() != null) {
                            Toast.makeText(getContext(), R.string.connection_recovery_failed_please_go_back_and_reconnect, Toast.LENGTH_LONG).show();
                        }

                        safeShowHideFiles(2, 0);
                    }
                });

            } catch (Exception e) {
                // Catches errors outside the inner try, for example from the profile getters, and
                // shows the error state directly with the exception message.
                Log.e(TAG, "Error during connection recovery", e);

                mainHandler.post(() -> {
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    if (getContext() != null) {
                        Toast.makeText(getContext(), "Retry failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }

                    showHideFiles(2, 0);
                });
            }
        });
    }

    /**
     * Uses the same rebuild as retryWithConnectionRecovery but ends by calling
     * openRemoteFilePreview for the same file instead of relisting. The FTP path counts success
     * right after login and mode setup, with no PWD check. Failure only toasts, and the file list
     * and spinner are left as they are.
     */
    public void retryFileOpenWithConnectionRecovery(FTPFile file) {
        Log.d(TAG, "Starting file open retry with connection recovery for file: " + file.getName());

        executorService.execute(() -> {
            try {
                boolean reconnected = false;

                if (connection != null) {
                    if (connection.getStringProtocol().equals("SFTP")) {

                        if (sftpClient != null) {

                            try {
                                sftpClient.disconnect();
                            } catch (Exception e) {
                                Log.w(TAG, "Error disconnecting SFTP client during file open recovery", e);
                            }

                            sftpClient = new SFTPClient();
                            reconnected = sftpClient.connect(connection);
                        }
                    } else {

                        if (client != null) {

                            try {
                                if (client.isConnected()) {
                                    client.disconnect();
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "Error disconnecting FTP client during file open recovery", e);
                            }

                            String originalEncoding = null;
                            int originalFileType = org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE;
                            boolean originalAutodetectUTF8 = false;

                            if (client != null) {
                                try {
                                    originalEncoding = client.getControlEncoding();
                                    originalAutodetectUTF8 = client.getAutodetectUTF8();

                                    Log.d(TAG, "Captured original client settings for file open - encoding: " + originalEncoding +
                                            ", autodetectUTF8: " + originalAutodetectUTF8);
                                } catch (Exception e) {
                                    Log.w(TAG, "Could not capture original client settings for file open", e);
                                }
                            }

                            client = "FTPS".equals(connection.getStringProtocol()) ? new org.apache.commons.net.ftp.FTPSClient(connection.getImplicitSSL()) : new FTPClient();

                            configureClientTimeouts();

                            try {
                                if (originalEncoding != null) {
                                    try {
                                        client.setControlEncoding(originalEncoding);
                                        Log.d(TAG, "Applied original control encoding for file open: " + originalEncoding);
                                    } catch (Exception encodingError) {
                                        Log.w(TAG, "Failed to set original encoding for file open, using connection profile", encodingError);
                                        String savedCharset = connection.getCharset();
                                        if (savedCharset != null && !savedCharset.trim().isEmpty()) {
                                            client.setControlEncoding(savedCharset);
                                            Log.d(TAG, "Applied connection profile charset for file open: " + savedCharset);
                                        } else {
                                            client.setControlEncoding("UTF-8");
                                            Log.d(TAG, "Applied default UTF-8 encoding for file open");
                                        }
                                    }
                                } else {

                                    String savedCharset = connection.getCharset();
                                    if (savedCharset != null && !savedCharset.trim().isEmpty()) {
                                        client.setControlEncoding(savedCharset);
                                        Log.d(TAG, "Applied connection profile charset for file open: " + savedCharset);
                                    } else {

                                        client.setControlEncoding("UTF-8");
                                        Log.d(TAG, "Applied default UTF-8 encoding for file open");
                                    }
                                }

                                client.setAutodetectUTF8(originalAutodetectUTF8);
                                Log.d(TAG, "Applied original UTF-8 autodetection for file open: " + originalAutodetectUTF8);

                                client.connect(connection.getHost(), connection.getPort());

                                if (client.login(connection.getUser(), connection.getPass())) {
                                    if (client instanceof org.apache.commons.net.ftp.FTPSClient) {
                                        // PBSZ 0 then PROT P, as on the first connect: listings go over TLS too.
                                        ((org.apache.commons.net.ftp.FTPSClient) client).execPBSZ(0);
                                        ((org.apache.commons.net.ftp.FTPSClient) client).execPROT("P");
                                    }

                                    client.setFileType(originalFileType);
                                    Log.d(TAG, "Applied binary file type for file open");

                                    if (connection.getIsPassive()) {
                                        client.enterLocalPassiveMode();
                                    } else {
                                        client.enterLocalActiveMode();
                                    }

                                    reconnected = true;
                                    Log.d(TAG, "FTP connection recovered successfully for file open with original settings");
                                } else {
                                    Log.e(TAG, "FTP login failed during file open recovery");
                                }
                            } catch (Exception recoveryError) {
                                Log.e(TAG, "FTP connection recovery failed for file open", recoveryError);
                            }
                        }
                    }
                }

                final boolean finalReconnected = reconnected;

                mainHandler.post(() -> {
                    if (finalReconnected) {
                        Log.d(TAG, "Connection recovered, retrying file open for: " + file.getName());

                        openRemoteFilePreview(file);
                    } else {
                        Log.e(TAG, "Connection recovery failed for file open");

                        if (getContext() != null) {
                            Toast.makeText(getContext(), "Connection recovery failed. Cannot open file: " + file.getName(), Toast.LENGTH_LONG).show();
                        }
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "Error during file open connection recovery", e);
                
                mainHandler.post(() -> {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "File open retry failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Relists dir, the fragment's own path rather than the server's PWD, after
     * ensureConnectionIsValid has tested the session and rebuilt it if needed. A folder that
     * cannot be entered falls back to "/". No watchdog is posted here. A failure becomes a toast
     * worded by exception type, plus the error state. The broadcast receivers and the
     * pending-refresh check also call this directly.
     */
    private void loadFilesAfterRecovery() {
        Log.d(TAG, "Loading files after connection recovery");

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            try {
                FTPFile[] files;
                String currentDir;

                Log.d(TAG, "Starting directory listing after recovery");

                // One listing at a time, as in loadFiles: the two broadcasts that end an action
                // each start one, and they share the one session.
                synchronized (RemoteFilesFragment.this) {
                    // ensureConnectionIsValid can replace client or sftpClient, so it runs inside
                    // the lock before anything reads those fields.
                    if (!ensureConnectionIsValid()) {
                        Log.e(TAG, "Failed to establish valid connection for auto-refresh");
                        throw new IOException("Connection recovery failed");
                    }

                    if (sftpClient != null) {

                        try {
                            // Uses dir rather than the channel's own directory, so a session
                            // rebuilt by ensureConnectionIsValid is moved back to the folder on
                            // screen.
                            String sftpCurrentDir = dir;
                            if (sftpCurrentDir == null || sftpCurrentDir.isEmpty()) {
                                sftpCurrentDir = "/";
                            }
                            currentDir = sftpCurrentDir;
                            Log.d(TAG, "Using fragment's current directory for SFTP refresh: " + currentDir);

                            try {
                                // Root needs no change. For any other path, a failed change falls
                                // back to root so the listing and its label agree. For example, if
                                // "/tmp/gone" was removed on the server, root is listed and
                                // labelled "/".
                                if (!currentDir.equals("/")) {
                                    sftpClient.changeDirectory(currentDir);
                                    Log.d(TAG, "Successfully changed to SFTP directory: " + currentDir);
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "Failed to change to SFTP directory: " + sftpCurrentDir + ", using root", e);
                                currentDir = "/";

                                try {
                                    sftpClient.changeDirectory("/");
                                } catch (Exception rootError) {
                                    Log.e(TAG, "Failed to change to root directory", rootError);
                                }
                            }

                            files = com.pelromex.ftpclient.SFTPFileAdapter.convertSftpToFtpFiles(sftpClient);
                            Log.d(TAG, "SFTP directory listing completed after recovery: " + files.length + " files");
                        } catch (Exception sftpError) {
                            Log.e(TAG, "SFTP directory listing failed after recovery", sftpError);
                            throw new IOException("SFTP directory listing failed: " + sftpError.getMessage());
                        }
                    } else {
                        if (client == null) {
                            throw new IOException("FTP client is null after recovery");
                        }
                        
                        // 10000 ms here, longer than the 5000 ms used by loadFiles and the
                        // directory changes.
                        client.setConnectTimeout(10000);
                        client.setDefaultTimeout(10000);
                        client.setDataTimeout(10000);

                        if (!client.isConnected()) {
                            throw new IOException("FTP client is not connected after recovery");
                        }

                        // Uses the fragment's path for the same reason as the SFTP branch: a
                        // freshly rebuilt FTP session starts in its login directory.
                        String targetDir = dir;
                        if (targetDir == null || targetDir.isEmpty()) {
                            targetDir = "/";
                        }

                        Log.d(TAG, "Using fragment's current directory for refresh: " + targetDir);

                        try {
                            if (!targetDir.equals("/")) {
                                // changeWorkingDirectory returns false on a refused CWD instead of
                                // throwing. An exception goes to the catch below, which labels
                                // root without sending CWD.
                                boolean dirExists = client.changeWorkingDirectory(targetDir);
                                if (!dirExists) {
                                    Log.w(TAG, "Failed to change to directory: " + targetDir + ", using root");
                                    targetDir = "/";
                                    client.changeWorkingDirectory("/");
                                }
                            }
                            currentDir = targetDir;
                        } catch (Exception e) {
                            Log.w(TAG, "Error changing directory during refresh, using root", e);
                            currentDir = "/";
                        }

                        try {
                            files = client.listFiles();
                            // A null listing becomes an empty array, so updateAdapters shows the
                            // empty state instead of skipping the update.
                            if (files == null) {
                                files = new FTPFile[0];
                            }
                            Log.d(TAG, "FTP directory listing completed after recovery: " + files.length + " files");
                        } catch (Exception listEx) {
                            Log.e(TAG, "Failed to list files after recovery", listEx);
                            throw new IOException("Failed to list files: " + listEx.getMessage());
                        }
                    }
                }

                Log.d(TAG, "Current directory after recovery: " + currentDir);

                FTPFile[] finalFiles = files;
                String finalCurrentDir = currentDir;

                new Handler(Looper.getMainLooper()).post(() -> {
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    updateAdapters(finalFiles, finalCurrentDir);
                    showHideFiles(1, 0);

                    Log.d(TAG, "Directory listing completed successfully after recovery");

                    FTPConnection currentConnection = connection;
                    if (currentConnection != null) {
                        // A successful listing reports success to the stability manager for this
                        // host, port and protocol.
                        connectionStabilityManager.markConnectionSuccess(
                                currentConnection.getHost(), currentConnection.getPort(), currentConnection.getStringProtocol());
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "Error during directory listing after recovery", e);

                String errorMessage = "\u274c Failed to load directory after recovery. ";

                // ConnectException is tested before SocketException because it is a subclass of
                // it. In the other order, a refused connection would get the network-lost text.
                if (e instanceof SocketTimeoutException) {
                    errorMessage += "Connection timeout - please check your network.";
                } else if (e instanceof ConnectException) {
                    errorMessage += "Cannot connect to server.";
                } else if (e instanceof SocketException) {
                    errorMessage += "Network connection lost.";
                } else {
                    errorMessage += "Please try again.";
                }

                final String finalErrorMessage = errorMessage;

                new Handler(Looper.getMainLooper()).post(() -> {
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    if (getContext() != null) {
                        Toast.makeText(getContext(), finalErrorMessage, Toast.LENGTH_LONG).show();
                    }

                    showHideFiles(2, 0);
                });
            }
        });
        executor.shutdown();
    }

    /**
     * Registers both local receivers on each resume, and onPause removes them, so broadcasts are
     * handled only while the fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getContext() != null) {

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.pelromex.ftpclient.TRANSFER_COMPLETE");
            filter.addAction("com.pelromex.ftpclient.TRANSFER_ERROR");
            
            Log.d(TAG, "[AUTO-REFRESH] Registering broadcast receiver...");
            Log.d(TAG, "[AUTO-REFRESH] Listening for actions: " + 
                "com.pelromex.ftpclient.TRANSFER_COMPLETE" + ", " + 
                "com.pelromex.ftpclient.TRANSFER_ERROR");

            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(autoRefreshReceiver, filter);
            Log.d(TAG, "[AUTO-REFRESH] Registered with LocalBroadcastManager!");

            
            IntentFilter previewRefreshFilter = new IntentFilter("com.pelromex.ftpclient.REFRESH_REMOTE_FILES");
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(filePreviewRefreshReceiver, previewRefreshFilter);
            Log.d(TAG, "[FILE-PREVIEW-REFRESH] Registered file preview refresh receiver");

            // Runs on every resume, so a refresh requested while another screen was on top is
            // applied now.
            checkAndHandlePendingRefresh();

            Log.d(TAG, "[AUTO-REFRESH] Broadcast receiver registration successful!");
        } else {
            Log.e(TAG, "[AUTO-REFRESH] Cannot register receiver - context is null!");
        }
    }

    /**
     * Each receiver is unregistered in its own try, so a failure on the first still lets the
     * second be removed.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (getContext() != null) {
            try {
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext())
                        .unregisterReceiver(autoRefreshReceiver);
                Log.d(TAG, "[AUTO-REFRESH] Unregistered broadcast receiver via LocalBroadcastManager");
            } catch (IllegalArgumentException e) {

                Log.d(TAG, "[AUTO-REFRESH] Broadcast receiver was not registered");
            }
            
            try {
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext())
                        .unregisterReceiver(filePreviewRefreshReceiver);
                Log.d(TAG, "[FILE-PREVIEW-REFRESH] Unregistered file preview refresh receiver");
            } catch (IllegalArgumentException e) {

                Log.d(TAG, "[FILE-PREVIEW-REFRESH] File preview refresh receiver was not registered");
            }
        }
    }

    /**
     * Guard for callbacks that can arrive after detach, since showHideFiles touches views.
     */
    private void safeShowHideFiles(int actionCode, int position) {
        if (isAdded() && getContext() != null) {
            showHideFiles(actionCode, position);
        }
    }

    /**
     * Re-enables pull-to-refresh after each state change, so a pull stays available from the error
     * state too.
     */
    @Override
    public void showHideFiles(int actionCode, int position) {
        super.showHideFiles(actionCode, position);

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(true);
            Log.d(TAG, "SwipeRefreshLayout enabled for action: " + actionCode);
        }
    }

    /**
     * Central sink for listings. It hides dot-prefixed names unless show_hidden_files is on, then
     * sorts by the stored menu id and direction. It either animates in place (same path as dir,
     * data present) or replaces the dataset, stores currentDir in dir and refreshes the menu.
     * Breadcrumbs follow currentDir. The empty or list state is chosen from the unfiltered array.
     * A null array changes nothing.
     */
    private void updateAdapters(FTPFile[] files, String currentDir) {
        if (files != null) {

            Context context = getContext();
            boolean showHidden = false;
            if (context != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                showHidden = prefs.getBoolean("show_hidden_files", false);
            }

            List<FTPFile> filteredFiles = new ArrayList<>();
            for (FTPFile file : files) {
                // With hidden files off, "." and ".." are dropped as well, since both start with a
                // dot.
                if (showHidden || !file.getName().startsWith(".")) {
                    filteredFiles.add(file);
                }
            }
            
            ArrayList<String> dirs = getDirs(currentDir);

            // The same path means the folder on screen is being refreshed, where animateTo can
            // move from the old rows to the new ones. A different path gets a full reset.
            if (dir != null && dir.equals(currentDir) && filesAdapter.dataset != null) {
                Context activity = getActivity();
                if (activity != null && isAdded()) {

                    SharedPreferences pref = activity.getSharedPreferences("filesorting", Context.MODE_PRIVATE);
                    boolean descending = pref.getBoolean("descending", false);
                    ArrayList<FTPFile> sortedFiles = FileSorter.sortFile(filteredFiles, pref.getInt("sort", R.id.name), descending);
                    filesAdapter.animateTo(sortedFiles);
                } else {

                    // The detached fallback sorts by name, ascending, and ignores the stored
                    // preferences.
                    Log.w(TAG, "Fragment not attached, cannot access SharedPreferences for sorting");
                    ArrayList<FTPFile> sortedFiles = FileSorter.sortFile(filteredFiles, R.id.name, false);
                    if (filesAdapter != null) {
                        filesAdapter.animateTo(sortedFiles);
                    }
                }
            } else {

                Context activity = getActivity();
                if (activity != null && isAdded()) {

                    SharedPreferences pref = activity.getSharedPreferences("filesorting", Context.MODE_PRIVATE);
                    boolean descending = pref.getBoolean("descending", false);
                    ArrayList<FTPFile> sortedFiles = FileSorter.sortFile(filteredFiles, pref.getInt("sort", R.id.name), descending);
                    filesAdapter.setDataset(sortedFiles);
                } else {

                    Log.w(TAG, "Fragment not attached, using default sorting");
                    ArrayList<FTPFile> sortedFiles = FileSorter.sortFile(filteredFiles, R.id.name, false);
                    if (filesAdapter != null) {
                        filesAdapter.setDataset(sortedFiles);
                    }
                }
                filesAdapter.notifyDataSetChanged();
                dir = currentDir;
                // The paste item depends on dir.
                refreshOptionsMenu();
            }

            updateBreadcrumbNavigation(currentDir);

            // The position is the last index of getDirs(currentDir), so three segments give 2.
            // Action 2 is used when the server returned nothing, and action 1 otherwise.
            if (files.length == 0) {
                showHideFiles(2, dirs.size() - 1);
            } else {
                showHideFiles(1, dirs.size() - 1);
            }
        }
    }

    /**
     * FTP or SFTP directory change plus listing, with the same watchdog scheme as loadFiles. A null
     * directory means the parent (CDUP), and the resulting path is read back with PWD. Any error
     * or timeout goes to retryDirectoryChangeWithRecovery, which calls back into this method after
     * a successful reconnect. The two alternate until the change completes or reconnection fails.
     */
    private void changeDirectoryWithTimeout(String directory) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        final AtomicBoolean operationCompleted = new AtomicBoolean(false);

        Future<?> future = executor.submit(() -> {
            try {
                Log.d(TAG, "Starting directory change to: " + directory);

                String targetDir;
                FTPFile[] files;
                boolean changed;
                // One call sequence at a time, as the listings: the health check and the steps
                // below share the one control connection or SFTP channel.
                synchronized (RemoteFilesFragment.this) {
                if (!ensureClientConnection()) {
                    throw new IOException("FTP client connection is broken. Please reconnect to the server.");
                }

                if (sftpClient != null) {
                    // Same steps over SFTP: a refused change is not an error, as with FTP.
                    changed = com.pelromex.ftpclient.SFTPFileAdapter.changeDirectory(sftpClient, directory == null ? ".." : directory);
                    targetDir = directory == null || !changed ? sftpClient.getCurrentDirectory() : directory;
                    files = com.pelromex.ftpclient.SFTPFileAdapter.convertSftpToFtpFiles(sftpClient);
                } else {
                client.setConnectTimeout(5000);
                client.setDefaultTimeout(5000);
                client.setDataTimeout(5000);

                if (directory == null) {
                    Log.d(TAG, "Changing to parent directory");
                    changed = client.changeToParentDirectory();
                    targetDir = client.printWorkingDirectory();
                } else {
                    Log.d(TAG, "Changing to directory: " + directory);
                    // For an explicit path, the displayed directory is the requested path, not a
                    // PWD reply. A refused change keeps the directory the server stays in.
                    changed = client.changeWorkingDirectory(directory);
                    // For example, a request for "/pub/missing" that the server refuses leaves
                    // targetDir at the PWD reply, say "/pub". The toast below then reports the
                    // failure while that folder is relisted.
                    targetDir = changed ? directory : client.printWorkingDirectory();
                }

                Log.d(TAG, "Listing files in directory: " + targetDir);
                
                files = client.listFiles();
                }
                }

                // A plain set, as in loadFiles: the success path posts its update whether or not
                // the watchdog fired first.
                operationCompleted.set(true);

                String finalTargetDir = targetDir;
                boolean finalChanged = changed;
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (getContext() != null && isAdded()) {
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        // A refused change is reported but still refreshes the list, since the
                        // server's directory is what gets listed and labelled.
                        if (!finalChanged) {
                            Toast.makeText(getContext(), R.string.failed_change_directory, Toast.LENGTH_SHORT).show();
                        }

                        updateAdapters(files, finalTargetDir);
                        showHideFiles(1, 0);
                        
                        Log.d(TAG, "Directory change completed successfully");
                    } else {
                        Log.w(TAG, "Fragment detached, skipping UI update");
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "Error during directory change", e);
                // After the watchdog fired, recovery has already started.
                if (operationCompleted.getAndSet(true)) return;

                new Handler(Looper.getMainLooper()).post(() -> {
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    Log.d(TAG, "Connection lost during directory change, attempting silent reconnection");

                    retryDirectoryChangeWithRecovery(directory);
                });
            }
        });
        // shutdown lets the single thread end after its one task. The watchdog's shutdownNow
        // interrupts it instead.
        executor.shutdown();

        // The same watchdog scheme as loadFiles. The retry it starts passes the same argument
        // back, so a null (parent) request is still a parent request after reconnecting.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!operationCompleted.getAndSet(true)) {
                Log.w(TAG, "Force timeout after 10 seconds during directory change");
                future.cancel(true);
                executor.shutdownNow();

                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                Log.d(TAG, "Directory change timed out, attempting silent reconnection");

                retryDirectoryChangeWithRecovery(directory);
            }
        }, getConnectionTimeoutMsSafe());
    }

    /**
     * Health check that never reconnects. SFTP relies on isConnected alone. FTP also sends PWD.
     * Any exception or dropped socket closes the client and returns false, so callers route to
     * recovery.
     */
    private boolean ensureClientConnection() {
        if (sftpClient != null) {
            if (sftpClient.isConnected()) {
                Log.d(TAG, "SFTP client connection is healthy");
                return true;
            } else {
                Log.e(TAG, "SFTP client is not connected");
                return false;
            }
        }
        
        if (client == null) {
            Log.e(TAG, "FTP client is null, cannot recover connection");
            return false;
        }

        try {
            if (client.isConnected()) {

                // Only the absence of an exception is checked, so a PWD that returns null still
                // counts as healthy.
                client.printWorkingDirectory();
                Log.d(TAG, "FTP client connection is healthy");
                return true;
            }
        } catch (Exception e) {
            Log.w(TAG, "FTP client connection test failed, will attempt recovery", e);
        }

        try {
            if (client.isConnected()) {
                client.disconnect();
            }
        } catch (Exception e) {
            Log.w(TAG, "Error during FTP disconnect", e);
        }
        
        Log.e(TAG, "FTP client connection is broken and needs to be re-established");
        return false;
    }

    /**
     * Watchdog delay in milliseconds from transfer_timeout, with getActivity as a second source of
     * context. "45" gives 45000, and "abc" or any other error gives 30000. This default differs
     * from the 15000 ms fallback in configureClientTimeouts.
     */
    private int getConnectionTimeoutMsSafe() {
        try {
            Context context = getContext();
            if (context == null) {
                context = getActivity();
                if (context == null) {
                    Log.w(TAG, "No context available, using default timeout 30 seconds");
                    return 30000;
                }
            }

            String timeoutSetting = PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .getString("transfer_timeout", "30");
            
            int timeoutSeconds = Integer.parseInt(timeoutSetting);
            return timeoutSeconds * 1000;
            
        } catch (NumberFormatException e) {
            Log.w(TAG, "Invalid timeout setting, using default 30 seconds", e);
            return 30000;
        } catch (Exception e) {
            Log.w(TAG, "Error getting timeout setting, using default 30 seconds", e);
            return 30000;
        }
    }

    /**
     * Returns null both for a PWD reply Commons Net does not accept and for any exception,
     * including one from a null client.
     */
    private String ftpGetCurrentWorkingDirectory() {
        try {
            return client.printWorkingDirectory();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Test-then-repair step used by loadFilesAfterRecovery. A live client that answers its
     * directory query is kept. Otherwise it is replaced by a freshly connected one. With neither
     * client set, it returns false without trying anything.
     */
    private boolean ensureConnectionIsValid() {
        try {
            if (sftpClient != null) {

                if (!testSftpConnection()) {
                    Log.d(TAG, "SFTP connection test failed, attempting recovery for auto-refresh");
                    return recoverSftpConnection();
                }
                return true;
            } else if (client != null) {

                if (!testFtpConnection()) {
                    Log.d(TAG, "FTP connection test failed, attempting recovery for auto-refresh");
                    return recoverFtpConnection();
                }
                return true;
            } else {
                Log.w(TAG, "No client available for connection validation");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error validating connection", e);
            return false;
        }
    }

    /**
     * Unlike ensureClientConnection, a null PWD reply counts as failure here, and a failed test
     * leaves the old client as it is.
     */
    private boolean testFtpConnection() {
        try {
            
            if (client == null || !client.isConnected()) {
                return false;
            }

            String currentDir = client.printWorkingDirectory();
            return currentDir != null;
        } catch (Exception e) {
            
            Log.d(TAG, "FTP connection test failed: " + e.getMessage());
            return false;
        }
    }

    private boolean testSftpConnection() {
        try {
            if (sftpClient == null || !sftpClient.isConnected()) {
                return false;
            }

            String currentDir = sftpClient.getCurrentDirectory();
            return currentDir != null;
        } catch (Exception e) {
            Log.d(TAG, "SFTP connection test failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Minimal rebuild: a new client of the protocol's class, login, FTPS data protection, mode,
     * binary type, then 10000 ms timeouts. It does not restore the old control encoding or call
     * configureClientTimeouts, so the library's default control encoding applies. Any failure
     * leaves the new, unconnected object in client and returns false.
     */
    private boolean recoverFtpConnection() {
        try {

            if (connection != null) {

                client = "FTPS".equals(connection.getStringProtocol()) ? new org.apache.commons.net.ftp.FTPSClient(connection.getImplicitSSL()) : new FTPClient();

                // The timeouts below are set after this call, so connect itself runs with the new
                // client's defaults.
                client.connect(connection.getHost(), connection.getPort());

                if (!client.login(connection.getUser(), connection.getPass())) {
                    throw new IOException("FTP login failed during auto-refresh recovery");
                }
                if (client instanceof org.apache.commons.net.ftp.FTPSClient) {
                    // PBSZ 0 then PROT P, as on the first connect: listings go over TLS too.
                    ((org.apache.commons.net.ftp.FTPSClient) client).execPBSZ(0);
                    ((org.apache.commons.net.ftp.FTPSClient) client).execPROT("P");
                }

                if (connection.getIsPassive()) {
                    client.enterLocalPassiveMode();
                } else {
                    client.enterLocalActiveMode();
                }

                client.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);

                client.setConnectTimeout(10000);
                client.setDefaultTimeout(10000);
                client.setDataTimeout(10000);

                Log.d(TAG, "FTP connection recovered successfully for auto-refresh");
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to recover FTP connection for auto-refresh", e);
        }
        return false;
    }

    /**
     * Replaces sftpClient before connecting. A false connect leaves that unconnected object in the
     * field and returns false.
     */
    private boolean recoverSftpConnection() {
        try {

            if (connection != null) {
                sftpClient = new SFTPClient();

                if (sftpClient.connect(connection)) {
                    Log.d(TAG, "SFTP connection recovered successfully for auto-refresh");
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to recover SFTP connection for auto-refresh", e);
        }
        return false;
    }

    /**
     * Auto-refresh entry. On the UI thread it starts the spinner and loadFiles. It does nothing
     * while detached.
     */
    private void refreshFileList() {
        Log.d(TAG, "[AUTO-REFRESH] refreshFileList() called!");

        if (getActivity() != null && isAdded()) {
            Log.d(TAG, "[AUTO-REFRESH] Activity and fragment are valid, proceeding with refresh...");

            getActivity().runOnUiThread(() -> {
                try {
                    Log.d(TAG, "[AUTO-REFRESH] Running on UI thread - starting file list refresh");

                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(true);
                        Log.d(TAG, "[AUTO-REFRESH] SwipeRefreshLayout indicator started");
                    } else {
                        Log.w(TAG, "[AUTO-REFRESH] SwipeRefreshLayout is null!");
                    }

                    Log.d(TAG, "[AUTO-REFRESH] Calling loadFiles() to refresh content...");
                    loadFiles();
                    Log.d(TAG, "[AUTO-REFRESH] loadFiles() call completed");

                    // Clears the spinner after a fixed 1000 ms, whatever the listing's progress.
                    // The listing's own post clears it again when it finishes.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (swipeRefreshLayout != null && isAdded()) {
                            swipeRefreshLayout.setRefreshing(false);
                            Log.d(TAG, "[AUTO-REFRESH] SwipeRefreshLayout indicator stopped");
                        }
                    }, 1000);

                    Log.d(TAG, "[AUTO-REFRESH] File list refresh completed successfully!");

                } catch (Exception e) {
                    Log.e(TAG, "[AUTO-REFRESH] Error refreshing file list", e);

                    if (swipeRefreshLayout != null && isAdded()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            });
        } else {
            Log.w(TAG, "[AUTO-REFRESH] Cannot refresh - activity is null or fragment not added");
            Log.w(TAG, "[AUTO-REFRESH] getActivity(): " + getActivity());
            Log.w(TAG, "[AUTO-REFRESH] isAdded(): " + isAdded());
        }
    }

    /**
     * Rebuild step of the directory-change cycle. It reconnects as retryWithConnectionRecovery
     * does but without the PWD check, then calls changeDirectoryWithTimeout with the same
     * argument. A failed rebuild ends the cycle with a toast and the error state.
     */
    private void retryDirectoryChangeWithRecovery(String directory) {
        Log.d(TAG, "Starting directory change retry with connection recovery for path: " + directory);

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }

        executorService.execute(() -> {
            try {

                boolean reconnected = false;

                if (connection != null) {
                    if (connection.getStringProtocol().equals("SFTP")) {

                        if (sftpClient != null) {

                            try {
                                sftpClient.disconnect();
                            } catch (Exception e) {
                                Log.w(TAG, "Error disconnecting SFTP client during directory change recovery", e);
                            }

                            sftpClient = new SFTPClient();
                            reconnected = sftpClient.connect(connection);
                        }
                    } else {

                        if (client != null) {

                            try {
                                if (client.isConnected()) {
                                    client.disconnect();
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "Error disconnecting FTP client during directory change recovery", e);
                            }

                            String originalEncoding = null;
                            int originalFileType = org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE;
                            boolean originalAutodetectUTF8 = false;

                            if (client != null) {
                                try {
                                    originalEncoding = client.getControlEncoding();
                                    originalAutodetectUTF8 = client.getAutodetectUTF8();

                                    Log.d(TAG, "Captured original client settings for directory change - encoding: " + originalEncoding +
                                            ", autodetectUTF8: " + originalAutodetectUTF8);
                                } catch (Exception e) {
                                    Log.w(TAG, "Could not capture original client settings for directory change", e);
                                }
                            }

                            client = "FTPS".equals(connection.getStringProtocol()) ? new org.apache.commons.net.ftp.FTPSClient(connection.getImplicitSSL()) : new FTPClient();

                            configureClientTimeouts();

                            try {
                                if (originalEncoding != null) {
                                    try {
                                        client.setControlEncoding(originalEncoding);
                                        Log.d(TAG, "Applied original control encoding for directory change: " + originalEncoding);
                                    } catch (Exception encodingError) {
                                        Log.w(TAG, "Failed to set original encoding for directory change, using connection profile", encodingError);
                                        String savedCharset = connection.getCharset();
                                        if (savedCharset != null && !savedCharset.trim().isEmpty()) {
                                            client.setControlEncoding(savedCharset);
                                            Log.d(TAG, "Applied connection profile charset for directory change: " + savedCharset);
                                        } else {
                                            client.setControlEncoding("UTF-8");
                                            Log.d(TAG, "Applied default UTF-8 encoding for directory change");
                                        }
                                    }
                                } else {

                                    String savedCharset = connection.getCharset();
                                    if (savedCharset != null && !savedCharset.trim().isEmpty()) {
                                        client.setControlEncoding(savedCharset);
                                        Log.d(TAG, "Applied connection profile charset for directory change: " + savedCharset);
                                    } else {

                                        client.setControlEncoding("UTF-8");
                                        Log.d(TAG, "Applied default UTF-8 encoding for directory change");
                                    }
                                }

                                client.setAutodetectUTF8(originalAutodetectUTF8);
                                Log.d(TAG, "Applied original UTF-8 autodetection for directory change: " + originalAutodetectUTF8);

                                client.connect(connection.getHost(), connection.getPort());

                                if (client.login(connection.getUser(), connection.getPass())) {
                                    if (client instanceof org.apache.commons.net.ftp.FTPSClient) {
                                        // PBSZ 0 then PROT P, as on the first connect: listings go over TLS too.
                                        ((org.apache.commons.net.ftp.FTPSClient) client).execPBSZ(0);
                                        ((org.apache.commons.net.ftp.FTPSClient) client).execPROT("P");
                                    }

                                    client.setFileType(originalFileType);
                                    Log.d(TAG, "Applied binary file type for directory change");

                                    if (connection.getIsPassive()) {
                                        client.enterLocalPassiveMode();
                                    } else {
                                        client.enterLocalActiveMode();
                                    }

                                    reconnected = true;
                                    Log.d(TAG, "FTP connection recovered successfully for directory change with original settings");
                                } else {
                                    Log.e(TAG, "FTP login failed during directory change recovery");
                                }
                            } catch (Exception recoveryError) {
                                Log.e(TAG, "FTP connection recovery failed for directory change", recoveryError);
                            }
                        }
                    }
                }

                final boolean finalReconnected = reconnected;

                mainHandler.post(() -> {
                    if (finalReconnected) {
                        Log.d(TAG, "Connection recovered, retrying directory change to: " + directory);

                        changeDirectoryWithTimeout(directory);
                    } else {
                        Log.e(TAG, "Connection recovery failed for directory change");

                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        if (getContext() != null) {
                            Toast.makeText(getContext(), R.string.connection_recovery_failed_please_go_back_and_reconnect, Toast.LENGTH_LONG).show();
                        }

                        safeShowHideFiles(2, 0);
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "Error during directory change connection recovery", e);

                mainHandler.post(() -> {
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    if (getContext() != null) {
                        Toast.makeText(getContext(), "Directory change retry failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }

                    showHideFiles(2, 0);
                });
            }
        });
    }

    /**
     * Reuses the shared action-mode menu and turns its up/download item into a download item for
     * the remote side.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.files_action_mode_menu, menu);
        MenuItem item = menu.findItem(R.id.action_downupload_file);
        item.setIcon(R.drawable.ic_download);
        item.setTitle(R.string.action_download_file);
        return true;
    }

    /**
     * Rename and permissions need exactly one selected entry, while copy and cut need at least
     * one. The select-all item's label and icon follow whether everything is selected, so it works
     * as a toggle.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        final FilesAdapter<FTPFile> adapter = filesAdapter;

        MenuItem selectAllItem = menu.findItem(R.id.action_select_all);
        MenuItem renameItem = menu.findItem(R.id.action_rename_file);
        MenuItem permissionsItem = menu.findItem(R.id.action_change_permissions);
        MenuItem copyItem = menu.findItem(R.id.action_copy);
        MenuItem cutItem = menu.findItem(R.id.action_cut);

        if (adapter != null) {
            int selectedCount = adapter.getSelectedItems().size();

            if (selectAllItem != null) {
                if (adapter.areAllItemsSelected()) {

                    selectAllItem.setTitle(R.string.action_deselect_all);
                    selectAllItem.setIcon(R.drawable.ic_deselect_all);
                    Log.d("REMOTE_FILES", "Icon updated to DESELECT ALL (filled checkboxes)");
                } else {

                    selectAllItem.setTitle(R.string.action_select_all);
                    selectAllItem.setIcon(R.drawable.ic_select_all);
                    Log.d("REMOTE_FILES", "Icon updated to SELECT ALL (empty checkboxes)");
                }
            }

            if (renameItem != null) {
                renameItem.setVisible(selectedCount == 1);
                Log.d("REMOTE_FILES", "Rename visibility set to: " + (selectedCount == 1) + " (selected count: " + selectedCount + ")");
            }

            if (permissionsItem != null) {
                permissionsItem.setVisible(selectedCount == 1);
                Log.d("REMOTE_FILES", "Permissions visibility set to: " + (selectedCount == 1) + " (selected count: " + selectedCount + ")");
            }

            boolean hasSelection = selectedCount > 0;
            if (copyItem != null) {
                copyItem.setVisible(hasSelection);
            }

            if (cutItem != null) {
                cutItem.setVisible(hasSelection);
            }
        }

        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        final FilesAdapter<FTPFile> adapter = filesAdapter;
        final int clickedItemId = item.getItemId();
        
        Log.d("REMOTE_FILES", "Action item clicked: " + clickedItemId);

        // The toggle works both ways. Clearing sets the title to "0 selected" and closes the mode
        // after 300 ms. Selecting sets the title to the adapter's item count.
        if (clickedItemId == R.id.action_select_all) {
            Log.d("REMOTE_FILES", "Select All clicked");
            if (adapter.areAllItemsSelected()) {
                adapter.clearSelections();
                if (actionMode != null) {
                    actionMode.setTitle("0 selected");
                    actionMode.invalidate();
                }
                Log.d("REMOTE_FILES", "Deselected all items");

                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    mode.finish();
                }, 300);
            } else {
                adapter.selectAll();
                if (actionMode != null) {
                    int totalItems = adapter.getItemCount();
                    actionMode.setTitle(totalItems + " selected");
                    actionMode.invalidate();
                }
                Log.d("REMOTE_FILES", "Selected all items (" + adapter.getSelectedItemCount() + " items)");
            }
            return true;
        }

        // Downloading needs storage permission. The mode closes in either case.
        if (clickedItemId == R.id.action_downupload_file) {
            if (checkTransferPermissions()) {
                performBatchTransfer(adapter.getSelectedItems());
            }
            mode.finish();
            return true;
        }

        if (clickedItemId == R.id.action_rename_file) {
            Log.d("REMOTE_FILES", "Rename action clicked");
            ArrayList<FTPFile> selectedFiles = adapter.getSelectedItems();
            Log.d("REMOTE_FILES", "Selected files count: " + selectedFiles.size());
            if (selectedFiles.size() == 1) {
                Log.d("REMOTE_FILES", "Showing rename dialog for: " + getFileName(selectedFiles.get(0)));
                showRenameDialog(selectedFiles.get(0));
            } else {
                Log.w("REMOTE_FILES", "Rename action triggered but selection count is not 1: " + selectedFiles.size());
            }
            mode.finish();
            return true;
        }

        // The mode is passed to the confirmation and stays open here, unlike the other actions.
        if (clickedItemId == R.id.action_delete_file) {
            showBatchDeleteConfirmation(adapter.getSelectedNames(), mode);
            return true;
        }

        if (clickedItemId == R.id.action_change_permissions) {
            Log.d("REMOTE_FILES", "Change permissions action clicked");
            ArrayList<FTPFile> selectedFiles = adapter.getSelectedItems();
            Log.d("REMOTE_FILES", "Selected files count for permissions: " + selectedFiles.size());
            if (selectedFiles.size() == 1) {

                Log.d("REMOTE_FILES", "Showing permission dialog for: " + getFileName(selectedFiles.get(0)));
                // The dialog receives the selected entry together with the profile and the folder
                // on screen.
                PermissionChangeDialog.showPermissionDialog(getContext(), selectedFiles.get(0), connection, dir);
            } else {
                Log.w("REMOTE_FILES", "Permission change action triggered but selection count is not 1: " + selectedFiles.size());
                Toast.makeText(getContext(), "Please select only one file to change permissions", Toast.LENGTH_SHORT).show();
            }
            mode.finish();
            return true;
        }

        if (clickedItemId == R.id.action_copy) {
            Log.d("REMOTE_FILES", "Copy action clicked");
            handleCopyAction(adapter.getSelectedItems());
            mode.finish();
            return true;
        }

        if (clickedItemId == R.id.action_cut) {
            Log.d("REMOTE_FILES", "Cut action clicked");
            handleCutAction(adapter.getSelectedItems());
            mode.finish();
            return true;
        }

        return false;
    }

    /**
     * Null means the parent folder. A name is joined to dir: dir "/" with "etc" gives "/etc", and
     * dir "/etc" with "ssh" gives "/etc/ssh".
     */
    @Override
    public void openDirectory(String name) {
        if (name == null)
            changeDirectoryWithTimeout(null);
        else {
            String path = dir;
            if (!path.equals("/")) path += "/";
            changeWorkingDirectory(path + name);
        }
    }

    public void createDirectory(final String name) {
        createDirectoryAsync(name);
    }

    /**
     * An open selection refers to the old folder's rows, so the action mode is closed before
     * navigating.
     */
    @Override
    public void changeWorkingDirectory(String path) {
        if (actionMode != null) {

            actionMode.finish();
        }

        changeDirectoryWithTimeout(path);
    }

    /**
     * Sends MKD with the bare name on the FTP client, so the folder is made in the server's
     * working directory. Success toasts and then refreshes through refreshFileListAsync. A false
     * reply or an exception only toasts.
     */
    private void createDirectoryAsync(final String name) {
        executorService.execute(() -> {
            boolean success = false;
            String message;

            try {
                if (client.makeDirectory(name)) {
                    success = true;
                    Log.d("CREATE_DIR_TASK", name + " created successfully");
                    message = getString(R.string.folder_created_success, name);
                } else {
                    message = getString(R.string.failed_create_folder, name);
                }
            } catch (Exception e) {
                Log.e("CREATE_DIR_TASK", e.toString());
                Log.d("CREATE_DIR_TASK", "Could not create directory: " + name);
                message = getString(R.string.failed_create_folder, name);
            }

            final boolean finalSuccess = success;
            final String finalMessage = message;

            // Toasts only while attached. The refresh runs only after a successful MKD.
            mainHandler.post(() -> {
                if (getContext() != null) {
                    Toast.makeText(getContext(), finalMessage, Toast.LENGTH_SHORT).show();

                    if (finalSuccess) {

                        refreshFileListAsync();
                    }
                }
            });
        });
    }

    /**
     * Directory change without the lock, the watchdog or the recovery cycle. Errors are only
     * logged and leave files null, which shows the error state and passes the message to the
     * stability manager. For an explicit path, the CWD result is not checked, and the path is then
     * listed by name.
     */
    private void changeDirectoryAsync(final String directory) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }

        Log.d("CHANGE_DIR_TASK", "Starting directory change with SwipeRefreshLayout");
        executorService.execute(() -> {
            FTPFile[] files = null;
            String currentDir = directory;

            // The catches run from the most specific type: SocketTimeoutException and
            // ConnectException come before their superclass SocketException, and all of them come
            // before IOException.
            try {
                Log.d("CHANGE_DIR_TASK", "Starting directory change operation");

                if (client != null && client.isConnected()) {

                    client.setConnectTimeout(5000);
                    client.setDefaultTimeout(5000);
                    client.setDataTimeout(5000);

                    if (directory == null) {
                        Log.d("CHANGE_DIR_TASK", "Changing to parent directory");
                        client.changeToParentDirectory();
                        currentDir = client.printWorkingDirectory();
                    } else {
                        Log.d("CHANGE_DIR_TASK", "Changing to directory: " + directory);
                        client.changeWorkingDirectory(directory);
                    }

                    Log.d("CHANGE_DIR_TASK", "Listing files in directory: " + currentDir);
                    // For a parent move, the PWD reply is the path listed and shown. For an
                    // explicit path, the argument is used as given.
                    files = client.listFiles(currentDir);
                    Log.d("CHANGE_DIR_TASK", "Directory change completed successfully. Found " + (files != null ? files.length : 0) + " items");
                } else {
                    Log.e("CHANGE_DIR_TASK", "FTP client is not connected for directory change");
                }
            } catch (SocketTimeoutException e) {
                Log.e("CHANGE_DIR_TASK", "Timeout during directory change", e);
            } catch (ConnectException e) {
                Log.e("CHANGE_DIR_TASK", "Connection failed during directory change", e);
            } catch (SocketException e) {
                Log.e("CHANGE_DIR_TASK", "Network error during directory change", e);
            } catch (IOException e) {
                Log.e("CHANGE_DIR_TASK", "IO error during directory change", e);
            } catch (Exception e) {
                Log.e("CHANGE_DIR_TASK", "Unexpected error during directory change", e);
            }

            FTPFile[] finalFiles = files;
            String finalCurrentDir = currentDir;
            mainHandler.post(() -> {

                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                if (finalFiles != null) {
                    updateAdapters(finalFiles, finalCurrentDir);
                    showHideFiles(1, 0);
                    Log.d("CHANGE_DIR_TASK", "Directory change completed successfully");

                    FTPConnection currentConnection = connection;
                    if (currentConnection != null) {
                        connectionStabilityManager.markConnectionSuccess(
                                currentConnection.getHost(), currentConnection.getPort(), currentConnection.getStringProtocol());
                    }
                } else {
                    showHideFiles(2, 0);

                    if (getContext() != null) {
                        FTPConnection currentConnection = connection;
                        if (currentConnection != null) {
                            connectionStabilityManager.showErrorIfNeeded(getContext(),
                                    currentConnection.getHost(), currentConnection.getPort(),
                                    currentConnection.getStringProtocol(), getString(R.string.failed_change_directory), true);
                        }
                    }

                    Log.e("CHANGE_DIR_TASK", "Directory change failed");
                }
            });
        });
    }

    /**
     * FTP-only refresh used after folder creation. It lists the server's
     * working directory as reported by PWD, not dir, and passes that path on to updateAdapters. A
     * failed listing leaves the current list on screen and only reports through the stability
     * manager.
     */
    private void refreshFileListAsync() {
        executorService.execute(() -> {
            FTPFile[] files = null;
            String errorMessage = null;
            // PWD is read before the listing, and that path is what updateAdapters later stores in
            // dir.
            String currentDir = ftpGetCurrentWorkingDirectory();

            Log.d("FILES_TASK", "Starting directory listing for: " + currentDir +
                    " with timeout: " + getConnectionTimeoutMsSafe() + "ms");

            long startTime = System.currentTimeMillis();
            // Catch order matters: UnknownHostException and NoRouteToHostException are subclasses
            // of IOException and SocketException, so they need their slots before those broader
            // handlers. A disconnected client's IOException below falls to the generic text with
            // its message appended.
            try {

                if (client != null) {
                    client.setConnectTimeout(5000);
                    client.setDefaultTimeout(5000);
                    client.setDataTimeout(5000);
                    Log.d("FILES_TASK", "Applied 5-second timeouts to FTP client");
                }

                if (client == null || !client.isConnected()) {
                    Log.w("FILES_TASK", "FTP client is not connected - failing immediately");
                    throw new IOException("FTP client is not connected");
                }

                Log.d("FILES_TASK", "Attempting directory listing...");
                files = client.listFiles();

                long duration = System.currentTimeMillis() - startTime;
                Log.d("FILES_TASK", "Directory listing completed in " + duration + "ms. Found " +
                        (files != null ? files.length : 0) + " items");

            } catch (SocketTimeoutException e) {
                Log.e("FILES_TASK", "Directory listing timeout", e);
                errorMessage = "\u23f1\ufe0f Connection timeout while loading directory. Please check your network connection and try again.";
            } catch (ConnectException e) {
                Log.e("FILES_TASK", "Connection failed during directory listing", e);
                errorMessage = "\ud83d\udd0c Failed to connect to FTP server. Please check your network connection and server settings.";
            } catch (java.net.UnknownHostException e) {
                Log.e("FILES_TASK", "Unknown host during directory listing", e);
                errorMessage = "\ud83c\udf10 Cannot resolve server address. Please check your network connection and server settings.";
            } catch (java.net.NoRouteToHostException e) {
                Log.e("FILES_TASK", "No route to host during directory listing", e);
                errorMessage = "\ud83d\udce1 Network unreachable. Please check your internet connection.";
            } catch (SocketException e) {
                Log.e("FILES_TASK", "Socket error during directory listing", e);

                // Matching is done on lowercased text, so "Connection reset by peer" matches
                // "connection reset".
                String msg = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
                if (msg.contains("network is unreachable") || msg.contains("no route to host")) {
                    errorMessage = "\ud83d\udce1 Network disconnected. Please check your internet connection and try again.";
                } else if (msg.contains("connection reset") || msg.contains("broken pipe")) {
                    errorMessage = "\ud83d\udd0c Connection lost. Please check your network connection and try again.";
                } else {
                    errorMessage = "\ud83d\udd0c Network error: " + e.getMessage() + ". Please check your connection.";
                }
            } catch (IOException e) {
                Log.e("FILES_TASK", "IO error during directory listing", e);

                String msg = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
                if (msg.contains("timeout") || msg.contains("timed out")) {
                    errorMessage = "\u23f1\ufe0f Connection timeout while loading directory. Please try again or increase timeout in settings.";
                } else if (msg.contains("network") || msg.contains("connection")) {
                    errorMessage = "\ud83d\udd0c Network error while loading directory. Please check your connection and try again.";
                } else {
                    errorMessage = "\u274c Failed to load directory: " + e.getMessage();
                }
            } catch (Exception e) {
                Log.e("FILES_TASK", "Unexpected error during directory listing", e);
                errorMessage = "\u274c Failed to load directory. Please try again.";
            }

            FTPFile[] finalFiles = files;
            String finalErrorMessage = errorMessage;
            mainHandler.post(() -> {

                // A failure keeps the old rows. Only the spinner is stopped, and the stability
                // manager decides whether the message is shown.
                if (finalFiles == null && finalErrorMessage != null) {

                    if (getContext() != null && connection != null) {
                        connectionStabilityManager.showErrorIfNeeded(getContext(),
                                connection.getHost(), connection.getPort(),
                                connection.getStringProtocol(), finalErrorMessage, true);
                    }
                    Log.e("FILES_TASK", "Directory listing failed: " + finalErrorMessage);

                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    Log.d("FILES_TASK", "Preserving existing file list due to refresh failure");
                    return;
                }

                if (finalFiles != null && connection != null) {
                    connectionStabilityManager.markConnectionSuccess(
                            connection.getHost(), connection.getPort(), connection.getStringProtocol());
                }

                updateAdapters(finalFiles, currentDir);
            });
        });
    }

    /**
     * Falls back to "/" while dir is null. The "//" that onCreate sets is returned unchanged.
     */
    public String getCurrentDirectory() {
        return dir != null ? dir : "/";
    }
    
    /**
     * Normalises a typed path by trimming it and adding a leading "/": " pub/x " becomes "/pub/x".
     * Blank input is ignored.
     */
    public void navigateToDirectory(String targetPath) {
        if (targetPath == null || targetPath.trim().isEmpty()) {
            return;
        }
        
        targetPath = targetPath.trim();
        
        if (!targetPath.startsWith("/")) {
            targetPath = "/" + targetPath;
        }
        
        changeWorkingDirectory(targetPath);
        
        Log.d("RemoteFilesFragment", "Attempting to navigate to remote directory: " + targetPath);
    }

    /**
     * Keeps entries with their destination and source strings in FileMap's parallel lists, matched
     * by index.
     */
    public class FTPFileMap extends FilesFragment<FTPFile>.FileMap<FTPFile> {
        public FTPFileMap(){}

        public FTPFileMap(ArrayList<FTPFile> list, String dest, String from) {
            super(list, dest, from);
        }

        /**
         * true keeps non-directories and false keeps only directories. Each kept entry carries its
         * own dest and from, so [a.txt, docs] gives [a.txt] or [docs].
         */
        public FTPFileMap subset(boolean filesOnly) {
            FTPFileMap newfilemap = new FTPFileMap();
            for (int i = 0; i < files.size(); i++){
                if ((filesOnly && !files.get(i).isDirectory()) || (!filesOnly && files.get(i).isDirectory()))
                    newfilemap.add(files.get(i), dests.get(i), froms.get(i));
            }

            return newfilemap;
        }
    }

    /**
     * Resolves the local folder in this order. With no context, it returns public Downloads plus
     * "FTP Client" without creating it. With dynamic_download_path on, it uses the local pane's
     * current folder if that exists as a directory. Otherwise it uses download_directory,
     * defaulting to Downloads/FTP Client, creates it if missing, and falls back to Downloads
     * itself if creation fails.
     */
    private File getDownloadDirectory() {
        Context context = getContext();
        if (context == null) {
            Log.w(TAG, "Context is null, using default download directory");
            return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "FTP Client");
        }
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        boolean dynamicPath = prefs.getBoolean("dynamic_download_path", false);
        if (dynamicPath) {
            
            try {
                // A failed cast or a missing local pane is caught and falls through to the fixed
                // setting.
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null && mainActivity.local != null) {
                    String currentLocalDir = mainActivity.local.dir;
                    if (currentLocalDir != null && !currentLocalDir.isEmpty()) {
                        File dynamicDir = new File(currentLocalDir);
                        if (dynamicDir.exists() && dynamicDir.isDirectory()) {
                            Log.d(TAG, "Using dynamic download path: " + currentLocalDir);
                            return dynamicDir;
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to get current local directory for dynamic download, falling back to fixed directory", e);
            }
        }
        
        String defaultPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/FTP Client";
        String downloadPath = prefs.getString("download_directory", defaultPath);
        
        File downloadDir = new File(downloadPath);
        if (!downloadDir.exists()) {
            if (downloadDir.mkdirs()) {
                Log.d(TAG, "Created download directory: " + downloadDir.getAbsolutePath());
            } else {
                Log.w(TAG, "Failed to create download directory: " + downloadDir.getAbsolutePath());
                
                downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!downloadDir.exists()) {
                    downloadDir.mkdirs();
                }
            }
        }

        Log.d(TAG, "Using download directory from settings: " + downloadDir.getAbsolutePath());
        return downloadDir;
    }

    /**
     * Adds the remote-only items before the base class adds its own.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.remote_files_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Create-folder and paste are handled here. Every other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_create_folder) {
            showCreateFolderDialog();
            return true;
        }
        
        if (id == R.id.action_paste_main) {
            handlePasteAction();
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    /**
     * The paste item shows only when the clipboard holds data, nothing is selected, a profile
     * exists, the data came from the same host, port and user, and the manager allows pasting into
     * dir. Its title includes the manager's summary when one exists. Because the result depends on
     * dir and the clipboard, refreshOptionsMenu runs after navigation, copy, cut and a cut paste.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem pasteItem = menu.findItem(R.id.action_paste_main);
        if (pasteItem != null && clipboardManager != null) {
            boolean hasClipboardData = clipboardManager.hasClipboardData();
            boolean noSelection = filesAdapter == null
                    || (Objects.nonNull(filesAdapter) && filesAdapter.getSelectedItems().isEmpty());

            boolean canPaste = hasClipboardData && noSelection && connection != null;

            if (canPaste && connection != null) {
                canPaste = clipboardManager.isFromSameConnection(connection.getHost(), connection.getPort(),
                        connection.getUser()) && clipboardManager.canPasteToPath(dir);
            }

            pasteItem.setVisible(canPaste);

            if (canPaste) {
                String clipboardSummary = clipboardManager.getClipboardSummary();
                if (clipboardSummary != null) {
                    pasteItem.setTitle("Paste (" + clipboardSummary + ")");
                } else {
                    pasteItem.setTitle("Paste");
                }
            }
        }
    }

    /**
     * Records the selection with its source folder and the connection identity, which the paste
     * checks compare later. The menu is then rebuilt so the paste item can appear.
     */
    private void handleCopyAction(ArrayList<FTPFile> selectedFiles) {
        if (selectedFiles.isEmpty() || clipboardManager == null || connection == null) {
            return;
        }

        clipboardManager.copyFiles(selectedFiles, dir, 
                connection.getHost(), connection.getPort(), connection.getUser());
        
        String message = selectedFiles.size() == 1 ? 
                "Copied: " + getFileName(selectedFiles.get(0)) : 
                "Copied " + selectedFiles.size() + " items";
        
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        
        Log.d("REMOTE_FILES", "Copied " + selectedFiles.size() + " files to clipboard");
        
        refreshOptionsMenu();
    }

    /**
     * Works like copy, but the clipboard marks the entries as a move, and performPasteOperation
     * clears it once the move has started.
     */
    private void handleCutAction(ArrayList<FTPFile> selectedFiles) {
        if (selectedFiles.isEmpty() || clipboardManager == null || connection == null) {
            return;
        }

        clipboardManager.cutFiles(selectedFiles, dir, 
                connection.getHost(), connection.getPort(), connection.getUser());
        
        String message = selectedFiles.size() == 1 ? 
                "Cut: " + getFileName(selectedFiles.get(0)) : 
                "Cut " + selectedFiles.size() + " items";
        
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        
        Log.d("REMOTE_FILES", "Cut " + selectedFiles.size() + " files to clipboard");
        
        refreshOptionsMenu();
    }

    /**
     * Repeats the checks from onPrepareOptionsMenu, since the clipboard can change between
     * building the menu and the tap. The order is: data present, path allowed, same connection,
     * non-empty list. Each failure gets its own toast.
     */
    private void handlePasteAction() {
        if (clipboardManager == null || !clipboardManager.hasClipboardData() || connection == null) {
            Toast.makeText(getContext(), "Nothing to paste", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!clipboardManager.canPasteToPath(dir)) {
            Toast.makeText(getContext(), "Cannot paste to this location", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!clipboardManager.isFromSameConnection(connection.getHost(), 
                connection.getPort(), connection.getUser())) {
            Toast.makeText(getContext(), "Can only paste within the same connection", Toast.LENGTH_SHORT).show();
            return;
        }

        List<FTPClipboardManager.ClipboardFile> filesToPaste = clipboardManager.getClipboardFiles();
        FTPClipboardManager.Operation operation = clipboardManager.getClipboardOperation();
        
        if (filesToPaste.isEmpty()) {
            Toast.makeText(getContext(), "Nothing to paste", Toast.LENGTH_SHORT).show();
            return;
        }

        performPasteOperation(filesToPaste, operation);
    }

    /**
     * Starts the transfer service with MOVE_FILES or COPY_FILES, parallel lists of source paths
     * and names, the clipboard's source folder, dir as the target, and the profile. The
     * application context keeps the start independent of this fragment. On API 26 and later,
     * startForegroundService is the call Android expects for a service that will run in the
     * foreground.
     */
    private void performPasteOperation(List<FTPClipboardManager.ClipboardFile> filesToPaste, FTPClipboardManager.Operation operation) {

        String sourcePath = clipboardManager.getSourcePath();
        
        Context context = getContext().getApplicationContext();
        Intent serviceIntent = new Intent(context, FTPTransferService.class);
        
        String action = (operation == FTPClipboardManager.Operation.CUT) ? 
                "com.pelromex.ftpclient.MOVE_FILES" : 
                "com.pelromex.ftpclient.COPY_FILES";
        
        serviceIntent.setAction(action);

        ArrayList<String> sourceFiles = new ArrayList<>();
        ArrayList<String> fileNames = new ArrayList<>();

        for (FTPClipboardManager.ClipboardFile file : filesToPaste) {
            sourceFiles.add(file.path);
            fileNames.add(file.name);
            Log.d("REMOTE_FILES", "Adding file: " + file.name + " at path: " + file.path);
        }
        
        Log.d("REMOTE_FILES", "Prepared " + sourceFiles.size() + " sourceFiles and " + fileNames.size() + " fileNames");
        serviceIntent.putStringArrayListExtra("source_files", sourceFiles);
        serviceIntent.putStringArrayListExtra("file_names", fileNames);
        serviceIntent.putExtra("source_path", sourcePath);
        serviceIntent.putExtra("target_path", dir);
        serviceIntent.putExtra("connection", connection);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
        
        String operationName = operation == FTPClipboardManager.Operation.CUT ? "Moving" : "Copying";
        String message = filesToPaste.size() == 1 ? 
                operationName + " " + filesToPaste.get(0).name + "..." : 
                operationName + " " + filesToPaste.size() + " items...";
        
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();

        // A copy stays on the clipboard so it can be pasted again. A cut is cleared because its
        // sources are being moved.
        if (operation == FTPClipboardManager.Operation.CUT) {
            clipboardManager.clearAfterCut();
            refreshOptionsMenu();
        }
        
        Log.d("REMOTE_FILES", "Started paste operation: " + operation + " for " + 
            filesToPaste.size() + " files");
    }

    /**
     * Asks for confirmation first and pastes from the positive button. Cancel does nothing.
     */
    private void showPasteConfirmationDialog(List<FTPClipboardManager.ClipboardFile> filesToPaste, FTPClipboardManager.Operation operation) {
        String operationText = operation == FTPClipboardManager.Operation.CUT ? "move" : "copy";
        String title = operation == FTPClipboardManager.Operation.CUT ? "Move Files" : "Copy Files";
        
        String message = filesToPaste.size() == 1 ? 
                "Do you want to " + operationText + " '" + filesToPaste.get(0).name + "' to this location?" :
                "Do you want to " + operationText + " " + filesToPaste.size() + " items to this location?";
        
        new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(operation == FTPClipboardManager.Operation.CUT ? "Move" : "Copy", 
                    (dialog, which) -> performPasteOperation(filesToPaste, operation))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * invalidateOptionsMenu makes the activity call onPrepareOptionsMenu again, which recomputes
     * the paste item.
     */
    private void refreshOptionsMenu() {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * While detached, getString would throw IllegalStateException, so the given text is returned
     * instead.
     */
    private String getSafeString(int resId, String defaultValue) {
        try {
            if (isAdded() && getContext() != null) {
                return getString(resId);
            } else {
                return defaultValue;
            }
        } catch (IllegalStateException e) {
            Log.w(TAG, "Fragment not attached when getting string resource", e);
            return defaultValue;
        }
    }


    /**
     * Reads a request left in the "remote_file_refresh" preferences. It acts only when the flag is
     * set, the stored directory equals dir, and the timestamp is less than 5 * 60 * 1000 = 300000
     * ms old; it then clears the keys, relists and toasts. An old request is cleared. A recent one
     * for another folder is kept for a later resume. A missing timestamp reads as 0, so such a
     * request counts as old.
     */
    private void checkAndHandlePendingRefresh() {
        Context context = getContext();
        if (context == null) return;

        SharedPreferences prefs = context.getSharedPreferences("remote_file_refresh", Context.MODE_PRIVATE);
        boolean needsRefresh = prefs.getBoolean("needs_refresh", false);

        if (!needsRefresh) {
            Log.d(TAG, "[PENDING-REFRESH] No pending refresh requests");
            return;
        }

        String refreshDirectory = prefs.getString("refresh_directory", "");
        long timestamp = prefs.getLong("refresh_timestamp", 0);

        Log.d(TAG, "[PENDING-REFRESH] Found pending refresh request for directory: " + refreshDirectory);
        Log.d(TAG, "[PENDING-REFRESH] Current directory: " + dir);
        Log.d(TAG, "[PENDING-REFRESH] Refresh timestamp: " + timestamp);

        boolean isRecent = (System.currentTimeMillis() - timestamp) < 5 * 60 * 1000;
        boolean isCorrectDirectory = refreshDirectory.equals(dir);

        if (isCorrectDirectory && isRecent) {
            Log.d(TAG, "[PENDING-REFRESH] Directory matches and request is recent, triggering refresh");

            prefs.edit()
                    .remove("needs_refresh")
                    .remove("refresh_directory")
                    .remove("refresh_timestamp")
                    .apply();

            loadFilesAfterRecovery();

            if (getActivity() != null) {
                Toast.makeText(getActivity(),
                        "File list updated",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            if (!isRecent) {
                Log.d(TAG, "[PENDING-REFRESH] Request is too old, clearing flag");
                prefs.edit()
                        .remove("needs_refresh")
                        .remove("refresh_directory")
                        .remove("refresh_timestamp")
                        .apply();
            } else {
                Log.d(TAG, "[PENDING-REFRESH] Directory mismatch - refresh: " + refreshDirectory + ", current: " + dir);
            }
        }
    }


    /**
     * Static bridge used by the preview receiver. It skips loadFiles' SFTP deferral and watchdog
     * and goes straight to the test-and-repair relisting.
     */
    public static void reloadFilesForFragment(RemoteFilesFragment fragment) {
        fragment.loadFilesAfterRecovery();
    }
}
