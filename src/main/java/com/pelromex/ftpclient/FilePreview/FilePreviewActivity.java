/*
 * Downloads one remote file into a local cache and shows it by extension: as text, as an image, as
 * a zip listing, as a PDF in a WebView, or else as buttons to open it in another app or extract
 * it. onCreate reads the extras, shows a cancelable loading dialog and connects its own FTP, FTPS
 * or SFTP client on a single background executor. RemoteFileCache then reports progress, success
 * or error back through the CacheCallback methods. localFilePath is set only on success, and
 * sharing, opening and extracting all use it. onDestroy clears the cache, then disconnects on the
 * same executor before shutting it down.
 */
package com.pelromex.ftpclient.FilePreview;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelromex.ftpclient.AppResources.id;
import com.pelromex.ftpclient.AppResources.layout;
import com.pelromex.ftpclient.AppResources.menu;
import com.pelromex.ftpclient.AppResources.string;
import com.pelromex.ftpclient.FTPConnectionsList.FTPConnection;
import com.pelromex.ftpclient.FTPTransferHelper;
import com.pelromex.ftpclient.FTPTransferService;
import com.pelromex.ftpclient.SFTPClient;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Shows one remote file: RemoteFileCache fetches it over its own connection while the loading
 * dialog shows, then it is shown by type. Started with the profile, the remote folder and the file.
 */
public class FilePreviewActivity extends AppCompatActivity implements RemoteFileCache.CacheCallback {
    private static final String TAG = "FilePreviewActivity";

    public static final String EXTRA_CONNECTION = "connection";
    /** The remote folder that holds the file, as the remote pane's dir. */
    public static final String EXTRA_REMOTE_PATH = "remote_path";
    /** The FTPFile of the listing. */
    public static final String EXTRA_FILE = "file";

    /**
     * Lowercase entries only; onCreate lowercases the extension before these lists are checked.
     */
    private static final List<String> TEXT_TYPES = Arrays.asList("txt", "log", "cfg", "conf", "ini",
            "xml", "json", "html", "css", "js", "java", "cpp", "c", "h", "py", "md");
    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

    WebView pdfWebView;
    private View documentActionContainer;
    private AlertDialog loadingDialog;
    private ProgressBar progressBar;
    private TextView progressText;

    private FTPConnection connection;
    private FTPFile remoteFile;
    private String remoteDir;
    private String remotePath;
    private String extension;
    private String localFilePath;

    private RemoteFileCache fileCache;
    private FTPClient client;
    private SFTPClient sftpClient;
    /**
     * One worker thread keeps connecting and disconnecting off the UI thread and runs them in
     * order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout.activity_file_preview);

        connection = (FTPConnection) getIntent().getSerializableExtra(EXTRA_CONNECTION);
        remoteFile = (FTPFile) getIntent().getSerializableExtra(EXTRA_FILE);
        remoteDir = getIntent().getStringExtra(EXTRA_REMOTE_PATH);
        // Joins without doubling the slash: "/pub" with a.txt gives "/pub/a.txt", and "/" gives
        // "/a.txt".
        remotePath = remoteDir.endsWith("/") ? remoteDir + remoteFile.getName() : remoteDir + "/" + remoteFile.getName();
        int dot = remoteFile.getName().lastIndexOf('.');
        // dot > 0 gives a name with only a leading dot no extension: ".bashrc" gives "", while
        // "a.tar.gz" gives "gz".
        extension = dot > 0 ? remoteFile.getName().substring(dot + 1).toLowerCase() : "";

        Toolbar toolbar = findViewById(id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(remoteFile.getName());

        pdfWebView = findViewById(id.documentWebView);
        documentActionContainer = findViewById(id.documentActionContainer);
        // Both actions work on the cached copy at localFilePath.
        findViewById(id.btnOpenExternal).setOnClickListener(v -> startActivity(fileIntent(Intent.ACTION_VIEW)));
        findViewById(id.btnExtract).setOnClickListener(v -> showExtractDialog());

        View dialogView = getLayoutInflater().inflate(layout.dialog_file_loading, null);
        progressBar = dialogView.findViewById(id.progressBar);
        progressText = dialogView.findViewById(id.dialog_progress_text);
        // Cancelling the dialog, for example with back, closes the whole screen.
        loadingDialog = new AlertDialog.Builder(this).setView(dialogView)
                .setOnCancelListener(d -> finish()).show();

        fileCache = new RemoteFileCache(this);
        // When the connection is lost the cache can open a new one; the new client replaces the
        // field, so onDestroy disconnects the latest one.
        fileCache.setConnectionRecoveryCallback(() -> client = connect());
        // Network calls are not allowed on the main thread, so the connection is made on the
        // executor and the cache is started back on the UI thread.
        executor.execute(() -> {
            try {
                if ("SFTP".equals(connection.getStringProtocol())) {
                    sftpClient = new SFTPClient();
                    // A false result from connect is reported like an FTP login failure.
                    if (!sftpClient.connect(connection)) {
                        throw new IOException(getString(string.auth_failed));
                    }
                    runOnUiThread(() -> fileCache.cacheRemoteFile(sftpClient, remoteFile, remotePath, this));
                } else {
                    client = connect();
                    runOnUiThread(() -> fileCache.cacheRemoteFile(client, remoteFile, remotePath, this));
                }
            } catch (IOException e) {
                Log.e(TAG, "Connection for preview failed", e);
                // Any connection failure takes the same path as a failed download: a toast, then
                // finish.
                runOnUiThread(() -> onCacheError(e.getMessage()));
            }
        });
    }

    /** Opens a session with the profile's settings, as the remote pane does. */
    private FTPClient connect() throws IOException {
        boolean ftps = "FTPS".equals(connection.getStringProtocol());
        FTPClient ftp = ftps ? new FTPSClient(connection.getImplicitSSL()) : new FTPClient();
        String charset = connection.getCharset();
        // A blank or missing charset falls back to UTF-8; it is set before connect so that it
        // applies to the control channel.
        ftp.setControlEncoding(charset != null && !charset.trim().isEmpty() ? charset : "UTF-8");
        ftp.connect(connection.getHost(), connection.getPort());
        if (!ftp.login(connection.getUser(), connection.getPass())) {
            // Closes the socket before failing, so a rejected login leaves no session open.
            ftp.disconnect();
            throw new IOException(getString(string.auth_failed));
        }
        // PBSZ 0 then PROT P, sent after login, encrypt the data connections as well as the
        // control one.
        if (ftps && connection.getDataChannelProtection()) {
            ((FTPSClient) ftp).execPBSZ(0);
            ((FTPSClient) ftp).execPROT("P");
        }
        // Binary mode keeps the file's bytes unchanged in transfer.
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        if (connection.getIsPassive()) {
            ftp.enterLocalPassiveMode();
        }
        return ftp;
    }

    @Override
    public void onProgress(int percentage) {
        // A negative percentage means the total is unknown: the bar spins and the text keeps its
        // last value.
        progressBar.setIndeterminate(percentage < 0);
        if (percentage >= 0) {
            progressBar.setProgress(percentage);
            progressText.setText(percentage + "%");
        }
    }

    @Override
    public void onCacheSuccess(String localFilePath) {
        // The download can finish after the screen has closed; in that case the views are not
        // touched.
        if (isDestroyed()) return;
        this.localFilePath = localFilePath;
        loadingDialog.dismiss();
        // Rebuilds the menu so the share item, hidden while localFilePath was null, now appears.
        invalidateOptionsMenu();
        File file = new File(localFilePath);
        try {
            if (TEXT_TYPES.contains(extension)) {
                // Reads the whole file into a buffer of its exact length and decodes it as UTF-8.
                byte[] bytes = new byte[(int) file.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    in.readFully(bytes);
                }
                TextView textView = findViewById(id.textEditor);
                textView.setText(new String(bytes, StandardCharsets.UTF_8));
                textView.setVisibility(View.VISIBLE);
            } else if (IMAGE_TYPES.contains(extension)) {
                Bitmap bitmap = BitmapFactory.decodeFile(localFilePath);
                // An image that cannot be decoded falls back to the open-with actions.
                if (bitmap == null) {
                    revealDocumentActions();
                    return;
                }
                ImageView imageView = findViewById(id.fileImageView);
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);
            } else if ("zip".equals(extension)) {
                showArchive(file);
            } else if ("pdf".equals(extension)) {
                pdfWebView.getSettings().setAllowFileAccess(true);
                pdfWebView.setWebViewClient(new PdfWebViewClient(this));
                pdfWebView.setVisibility(View.VISIBLE);
                pdfWebView.loadUrl(Uri.fromFile(file).toString());
            } else {
                revealDocumentActions();
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot show " + localFilePath, e);
            // A read failure also falls back to the open-with actions instead of closing the
            // screen.
            revealDocumentActions();
        }
    }

    @Override
    public void onCacheError(String error) {
        // Same guard against a late callback as in onCacheSuccess; otherwise the error shows and
        // the screen closes.
        if (isDestroyed()) return;
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        finish();
    }

    private void showArchive(File file) throws IOException {
        List<ArchiveAdapter.ArchiveEntry> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> zipEntries = zip.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry entry = zipEntries.nextElement();
                // Folders get an empty size string; files show their size as formatted by
                // FTPTransferHelper.
                entries.add(new ArchiveAdapter.ArchiveEntry(entry.getName(),
                        entry.isDirectory() ? "" : FTPTransferHelper.formatFileSize(entry.getSize()),
                        entry.isDirectory()));
            }
        }
        RecyclerView recyclerView = findViewById(id.archiveRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new ArchiveAdapter(this, entries));
        findViewById(id.archiveContainer).setVisibility(View.VISIBLE);
    }

    /** Extraction runs in FTPTransferService: locally into the download folder, or into the remote folder. */
    private void showExtractDialog() {
        // Index 0 is local and 1 is remote; the handler relies on this order through which.
        String[] targets = {getString(string.local), getString(string.remote)};
        new AlertDialog.Builder(this)
                .setTitle(string.extract)
                .setItems(targets, (dialog, which) -> {
                    Intent intent = new Intent(this, FTPTransferService.class);
                    intent.setAction(FTPTransferService.ACTION_EXTRACT_ARCHIVE);
                    intent.putExtra(FTPTransferService.EXTRA_CONNECTION, connection);
                    intent.putExtra(FTPTransferService.EXTRA_ARCHIVE_PATH, localFilePath);
                    intent.putExtra(FTPTransferService.EXTRA_EXTRACTION_TYPE, which == 0 ? "local" : "remote");
                    if (which == 0) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                        // The preference overrides the default "FTP Client" folder inside the
                        // public Downloads folder.
                        String downloads = prefs.getString("download_directory",
                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/FTP Client");
                        // Strips the extension and its dot to name the target folder:
                        // "archive.zip" has length 11, and 11 minus 3 minus 1 gives "archive".
                        String folder = remoteFile.getName().substring(0, remoteFile.getName().length() - extension.length() - 1);
                        intent.putExtra(FTPTransferService.EXTRA_LOCAL_PATH, new File(downloads, folder).getAbsolutePath());
                    } else {
                        intent.putExtra(FTPTransferService.EXTRA_REMOTE_PATH, remoteDir);
                        // The remote pane is paused behind this screen: it reloads this folder on resume.
                        getSharedPreferences("remote_file_refresh", MODE_PRIVATE).edit()
                                .putBoolean("needs_refresh", true)
                                .putString("refresh_directory", remoteDir)
                                .putLong("refresh_timestamp", System.currentTimeMillis())
                                .apply();
                    }
                    // From Android O on, startForegroundService is used, which requires the
                    // service to call startForeground soon after it starts; older versions use
                    // startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(intent);
                    } else {
                        startService(intent);
                    }
                })
                .show();
    }

    void revealDocumentActions() {
        documentActionContainer.setVisibility(View.VISIBLE);
    }

    /** A chooser for the cached file through the app's FileProvider. */
    private Intent fileIntent(String action) {
        // The authority is the package name plus ".fileprovider" and has to match the provider
        // declared for the app.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(localFilePath));
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(action);
        if (Intent.ACTION_SEND.equals(action)) {
            intent.setType(type != null ? type : "*/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            intent.setDataAndType(uri, type != null ? type : "*/*");
        }
        // Grants the chosen app read access to the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Intent.createChooser(intent, getString(string.open_with_app));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        getMenuInflater().inflate(menu.file_preview_menu, m);
        // Only sharing has code behind it; the menu's editor and viewer items stay hidden.
        for (int i = 0; i < m.size(); i++) {
            m.getItem(i).setVisible(m.getItem(i).getItemId() == id.action_share && localFilePath != null);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply closes the preview.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == id.action_share) {
            startActivity(fileIntent(Intent.ACTION_SEND));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed so the dialog does not outlive the activity's window.
        loadingDialog.dismiss();
        fileCache.cleanup();
        fileCache.cleanupCache();
        // Disconnecting is network work, so it runs on the executor; shutdown still lets this
        // already queued task run.
        executor.execute(() -> {
            if (client != null && client.isConnected()) {
                try {
                    client.disconnect();
                } catch (IOException e) {
                    Log.w(TAG, "Error disconnecting preview client", e);
                }
            }
            if (sftpClient != null) {
                sftpClient.disconnect();
            }
        });
        executor.shutdown();
    }
}
