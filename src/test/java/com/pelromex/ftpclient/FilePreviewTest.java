/*
 * Drives MainActivity against a TestServers FTP or SFTP server whose root is a temporary folder,
 * taps a listed file and checks which view FilePreviewActivity shows for it. setUp points the
 * download_directory preference at a second temporary folder before any activity starts. connect
 * saves a profile in the database and clicks it. open catches the intent the tap started and
 * builds the preview activity from it. Downloads run off the main thread, so every check goes
 * through waitFor, which keeps running queued main-looper work until its condition holds. The zip
 * tests also hand the extract intent to FTPTransferService themselves.
 */
package com.pelromex.ftpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelromex.ftpclient.FTPConnectionsList.FTPConnection;
import com.pelromex.ftpclient.FTPConnectionsList.FTPConnectionsDBHelper;
import com.pelromex.ftpclient.FilePreview.FilePreviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** Taps a file in the remote pane of a real FTP (or SFTP) server and checks the preview it opens. */
@RunWith(RobolectricTestRunner.class)
public class FilePreviewTest {
    /**
     * Each test gets fresh folders that are removed afterwards: root is what the server exposes
     * and downloads receives local extractions.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Tests write files here before calling connect, so they are already in the first listing the
     * remote pane shows.
     */
    private File root;
    private File downloads;
    /**
     * Set only by connect, so tearDown must allow for a test that failed before a server was
     * started.
     */
    private TestServers.Server server;
    private MainActivity main;

    /**
     * Runs before every test, so each one starts with empty server and download folders.
     */
    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("server");
        downloads = tmp.newFolder("downloads");
        // commit() writes synchronously, so the preference is stored before MainActivity or the
        // preview reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("download_directory", downloads.getPath()).commit();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * Polls the condition, and between checks runs all work queued on the Robolectric main looper
     * and sleeps 20 ms so background threads can post their results; fails with "timed out" once
     * 20 seconds have passed.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // The timeout is only checked after a failed check, so a condition that already holds
            // returns at once even with no time left.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Connects through the saved profile and waits until the remote pane lists the server's files. */
    private void connect(String protocol, String listed) throws Exception {
        // Any protocol other than "SFTP" gets the plain FTP server, with both boolean arguments
        // false.
        server = "SFTP".equals(protocol) ? TestServers.sftp(root) : TestServers.ftp(root, false, false);
        FTPConnectionsDBHelper db = new FTPConnectionsDBHelper(RuntimeEnvironment.getApplication());
        // The click below targets list position 0, which assumes this profile is the first saved
        // connection.
        db.insertConnection(new FTPConnection(0, "Work", TestServers.HOST, TestServers.USER, TestServers.PASS,
                server.port(), protocol, true, "UTF-8", downloads.getPath(), "", false, false, false, true, ""));
        db.close();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the connections list bind its rows before the first row is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) main.findViewById(R.id.connectionsRecyclerView)).getLayoutManager().findViewByPosition(0).performClick();
        // The named row only appears once login and the first directory listing have finished.
        waitFor(() -> row(listed) != null);
    }

    /**
     * Measures and lays the list out at a fixed 1080 by 1920 size so its rows are bound and
     * getChildAt can reach them; callers run it again on every lookup so rows from new adapter
     * data are picked up.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * Returns null rather than failing while the remote fragment or its view does not exist yet,
     * so it can serve as a waitFor condition; only rows that fit in the 1920-pixel layout are
     * searched.
     */
    private View row(String name) {
        if (main.remote == null || main.remote.getView() == null) return null;
        RecyclerView list = laidOut(main.remote.getView().findViewById(R.id.filesRecycler));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.fileNameTextView)).getText().toString())) return row;
        }
        return null;
    }

    /** Taps the file's row and starts the preview that the tap asks for. */
    private FilePreviewActivity open(String name) {
        // Robolectric records the started activity but does not launch it, so the intent is taken
        // from the shadow and the activity is built by hand.
        row(name).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FilePreviewActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, which begins loading the file.
        return Robolectric.buildActivity(FilePreviewActivity.class, intent).setup().get();
    }

    /**
     * Fails with a NullPointerException if the preview layout has no view with that id.
     */
    private static boolean shown(FilePreviewActivity preview, int id) {
        return preview.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Written before connect so the file is already in the listing the test waits for.
     */
    private void textFileShowsItsText(String protocol) throws Exception {
        Files.write(new File(root, "notes.txt").toPath(), "hello preview".getBytes(StandardCharsets.UTF_8));
        connect(protocol, "notes.txt");
        FilePreviewActivity preview = open("notes.txt");
        waitFor(() -> shown(preview, R.id.textEditor));
        assertEquals("hello preview", ((TextView) preview.findViewById(R.id.textEditor)).getText().toString());
    }

    @Test
    public void textFileShowsItsTextOverFtp() throws Exception {
        textFileShowsItsText("FTP");
        // A copy cut short in the cache (a download still running or killed) is fetched again.
        File cached = new File(main.getCacheDir(), "remote_preview_cache").listFiles()[0];
        // Cuts the cached copy down to 5 of its 13 bytes; the assertions below need the full
        // "hello preview" text to come back, not the short copy.
        Files.write(cached.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        FilePreviewActivity again = open("notes.txt");
        waitFor(() -> shown(again, R.id.textEditor));
        assertEquals("hello preview", ((TextView) again.findViewById(R.id.textEditor)).getText().toString());
    }

    /** SFTP profiles fetch through SFTPClient instead of RemoteFileCache's FTP client. */
    @Test
    public void textFileShowsItsTextOverSftp() throws Exception {
        textFileShowsItsText("SFTP");
    }

    /** Opens pack.zip (a.txt, docs/, docs/b.txt), checks its listing, extracts to target 0 (local) or 1 (remote) and runs the service. */
    private void extractZip(String protocol, int target) throws Exception {
        // Entry order is a.txt, then the empty directory entry docs/, then docs/b.txt, so the
        // listing check below also shows that folders are put first.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "pack.zip")))) {
            zip.putNextEntry(new ZipEntry("a.txt"));
            zip.write("A".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("docs/"));
            zip.putNextEntry(new ZipEntry("docs/b.txt"));
            zip.write("B".getBytes(StandardCharsets.UTF_8));
        }
        connect(protocol, "pack.zip");
        FilePreviewActivity preview = open("pack.zip");
        waitFor(() -> shown(preview, R.id.archiveContainer));
        RecyclerView entries = laidOut(preview.findViewById(R.id.archiveRecyclerView));
        // Reads the first three laid-out rows; an archive with more entries would only have its
        // first three checked.
        String[] names = new String[3];
        for (int i = 0; i < 3; i++) {
            names[i] = ((TextView) entries.getChildAt(i).findViewById(R.id.fileName)).getText().toString();
        }
        // "b.txt" appears without its "docs/" prefix, so each row shows the entry's own name.
        assertEquals("docs a.txt b.txt", String.join(" ", names));

        // Extract opens a choice dialog, and performItemClick at position target picks item 0 for
        // local or 1 for remote.
        preview.findViewById(R.id.btnExtract).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, target, target);
        // The choice only queues a service intent, so it is taken from the shadow and must be the
        // extract action.
        Intent extract = shadowOf(preview).getNextStartedService();
        assertEquals(FTPTransferService.ACTION_EXTRACT_ARCHIVE, extract.getAction());
        // Flags 0 and start id 1; extraction finishes asynchronously, so callers wait for the
        // files.
        Robolectric.buildService(FTPTransferService.class, extract).create().startCommand(0, 1);
    }

    @Test
    public void zipListsEntriesFoldersFirstAndExtractsLocally() throws Exception {
        extractZip("FTP", 0);
        File extracted = new File(downloads, "pack/docs/b.txt");
        // Local extraction goes to downloads/pack, the archive name without ".zip"; waiting for a
        // length of 1 ensures b.txt has been fully written, not merely created.
        waitFor(() -> new File(downloads, "pack/a.txt").exists() && extracted.length() == 1);
        assertEquals("B", new String(Files.readAllBytes(extracted.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void zipExtractsToTheServerOverSftp() throws Exception {
        extractZip("SFTP", 1);
        File extracted = new File(root, "docs/b.txt");
        // Remote extraction writes straight into the server root with no "pack" folder, so both
        // files are waited on there.
        waitFor(() -> new File(root, "a.txt").length() == 1 && extracted.length() == 1);
        assertEquals("B", new String(Files.readAllBytes(extracted.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void imageAndPdfShowTheirViews() throws Exception {
        // A 4 by 4 PNG and a bare PDF header and trailer are enough here, since only which view
        // turns visible is checked.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(root, "pic.png"));
        Files.write(new File(root, "doc.pdf").toPath(), "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.UTF_8));
        connect("FTP", "pic.png");
        FilePreviewActivity image = open("pic.png");
        waitFor(() -> shown(image, R.id.fileImageView));
        // Reuses the same MainActivity: a second tap starts a second preview intent.
        FilePreviewActivity pdf = open("doc.pdf");
        waitFor(() -> shown(pdf, R.id.documentWebView));
    }

    @Test
    public void fileDeletedAfterListingGivesErrorMessage() throws Exception {
        File gone = new File(root, "gone.txt");
        Files.write(gone.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        connect("FTP", "gone.txt");
        // The file disappears after it was listed, so its row is still there to tap but the
        // download must fail.
        assertTrue(gone.delete());
        FilePreviewActivity preview = open("gone.txt");
        // The preview finishes itself when the download fails, and the latest toast must begin
        // with "Error downloading file".
        waitFor(preview::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error downloading file"));
    }
}
