/*
 * Runs FTPTransferService's jobs end to end by sending it its own intents and checking the files
 * on local test servers and the broadcasts it sends back. Each connect call starts a fresh FTP,
 * FTPS or SFTP server over the shared remote folder and builds a matching FTPConnection; the
 * servers are kept in a list so tearDown can stop them. run hands a batch of intents to a new
 * service in order and blocks until the service stops itself, while a receiver registered in setUp
 * collects every completion and error broadcast into outcomes. Assertions then compare directory
 * snapshots from tree, or the collected messages, with what each job should have done.
 */
package com.pelromex.ftpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelromex.ftpclient.FTPConnectionsList.FTPConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The service's jobs through its own intents, against FTP/FTPS and SFTP servers on loopback. */
@RunWith(RobolectricTestRunner.class)
public class FTPTransferServiceTest {
    /**
     * Fresh root for both the served remote folder and the local download and source folders;
     * JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every server a test starts, so all are stopped in tearDown even when a test fails midway.
     */
    private final List<TestServers.Server> servers = new ArrayList<>();
    /**
     * Completion and error broadcasts in arrival order; tests clear it before a run when only that
     * run's reports matter.
     */
    private final List<Intent> outcomes = new ArrayList<>();
    /**
     * Folder every test server serves as its root, so remote paths like /dir map to files under
     * it.
     */
    private File remote;

    @Before
    public void setUp() throws IOException {
        remote = tmp.newFolder("remote");
        IntentFilter filter = new IntentFilter(FTPTransferService.ACTION_TRANSFER_COMPLETE);
        filter.addAction(FTPTransferService.ACTION_TRANSFER_ERROR);
        // Local broadcasts are posted to the main looper, so this receiver only fires when waitFor
        // idles it.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                outcomes.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        for (TestServers.Server server : servers) server.stop();
    }

    @Test
    public void downloadsFileAndFolderTreeOverFtpAndSftp() throws Exception {
        write(new File(remote, "a.txt"), "alpha");
        // Empty files, at the root and inside the folder, check that zero-length downloads still
        // create the file.
        write(new File(remote, "0.txt"), "");
        for (String name : new String[] {"b", "d", "e", "f"}) write(new File(remote, "dir/" + name + ".txt"), name);
        write(new File(remote, "dir/0.txt"), "");
        write(new File(remote, "dir/a/b.txt"), "inner b");
        write(new File(remote, "dir/sub/c.txt"), "gamma");
        // Snapshot of the remote tree before any download, so it can be compared with each
        // protocol's local copy.
        Map<String, String> expected = tree(remote);
        for (String protocol : new String[] {"FTP", "SFTP"}) {
            File out = tmp.newFolder(protocol);
            FTPConnection c = connect(protocol);
            // The two single-file downloads put root files in out and the folder job recreates dir
            // under out, so out should mirror the whole remote tree with the same relative paths.
            run(intent(FTPTransferService.ACTION_DOWNLOAD, c, "local_path", out.getPath(), "remote_path", "/", "file_name", "a.txt"),
                    intent(FTPTransferService.ACTION_DOWNLOAD, c, "local_path", out.getPath(), "remote_path", "/", "file_name", "0.txt"),
                    intent(FTPTransferService.ACTION_DOWNLOAD_FOLDER, c, "local_path", new File(out, "dir").getPath(),
                            "remote_path", "/dir", "folder_name", "dir"));
            assertEquals(protocol, expected, tree(out));
        }
        assertFalse(hasError());
    }

    @Test
    public void uploadsTwoFilesOverFtpFtpsImplicitFtpsAndSftp() throws Exception {
        File src = tmp.newFolder("src");
        write(new File(src, "u1.txt"), "one");
        // A name with a space and a percent sign checks that names are sent without being split or
        // treated as escapes.
        write(new File(src, "u2 50%.txt"), "two");
        for (String protocol : new String[] {"FTP", "FTPS", "FTPS-implicit", "SFTP"}) {
            FTPConnection c = connect(protocol);
            // Each protocol uploads into its own remote subfolder so the comparisons of the four
            // runs stay apart.
            new File(remote, protocol).mkdir();
            run(intent(FTPTransferService.ACTION_UPLOAD, c, "local_path", src.getPath(), "remote_path", "/" + protocol, "file_name", "u1.txt"),
                    intent(FTPTransferService.ACTION_UPLOAD, c, "local_path", src.getPath(), "remote_path", "/" + protocol, "file_name", "u2 50%.txt"));
            assertEquals(protocol, tree(src), tree(new File(remote, protocol)));
        }
        assertFalse(hasError());
    }

    @Test
    public void remoteOperationsChangeTheServerAndAreReported() throws Exception {
        for (String protocol : new String[] {"FTP", "SFTP"}) {
            String dir = "/" + protocol;
            File base = new File(remote, protocol);
            // Each file holds its own name as content, so a copied or moved file can be identified
            // by reading it.
            for (String name : new String[] {"del.txt", "old.txt", "perm.txt", "cp.txt", "mv.txt"}) write(new File(base, name), name);
            new File(base, "dst").mkdir();
            FTPConnection c = connect(protocol);
            List<Intent> intents = new ArrayList<>();
            if (protocol.equals("SFTP")) {
                // Apache FtpServer has no SITE CHMOD
                intents.add(intent(FTPTransferService.ACTION_CHANGE_PERMISSIONS, c, "remote_path", dir, "file_name", "perm.txt", "permissions", "640"));
            }
            intents.add(listIntent(FTPTransferService.ACTION_MOVE_FILES, c, dir, "mv.txt"));
            intents.add(listIntent(FTPTransferService.ACTION_COPY_FILES, c, dir, "cp.txt"));
            intents.add(intent(FTPTransferService.ACTION_DELETE_FILE_DIRECT, c, "remote_path", dir, "file_name", "del.txt"));
            intents.add(intent(FTPTransferService.ACTION_RENAME_FILE_DIRECT, c, "remote_path", dir, "old_name", "old.txt", "new_name", "new.txt"));
            intents.add(intent(FTPTransferService.ACTION_CREATE_FOLDER_DIRECT, c, "remote_path", dir, "folder_name", "made"));
            intents.add(intent(FTPTransferService.ACTION_CREATE_FILE_DIRECT, c, "remote_path", dir, "file_name", "empty.txt"));
            // Only this protocol's broadcasts should be checked below.
            outcomes.clear();
            run(intents.toArray(new Intent[0]));

            assertFalse(protocol, hasError());
            // copy and move report like every other operation, with the folder to refresh
            for (String done : new String[] {"Copied: cp.txt", "Moved: mv.txt"}) {
                assertTrue(done, outcomes.stream().anyMatch(i -> done.equals(i.getStringExtra("message"))
                        && (dir + "/dst").equals(i.getStringExtra("remote_path"))));
            }
            assertFalse(new File(base, "del.txt").exists());
            assertTrue(new File(base, "new.txt").exists() && !new File(base, "old.txt").exists());
            assertTrue(new File(base, "made").isDirectory());
            assertEquals(0, new File(base, "empty.txt").length());
            assertEquals("cp.txt", read(new File(base, "dst/cp.txt")));
            assertTrue(new File(base, "cp.txt").exists());
            assertEquals("mv.txt", read(new File(base, "dst/mv.txt")));
            assertFalse(new File(base, "mv.txt").exists());
            if (protocol.equals("SFTP")) {
                // The 640 sent earlier shows up on disk as owner read-write and group read.
                assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(base, "perm.txt").toPath())));
                // a copy or move of a file that is gone is reported as failed
                outcomes.clear();
                // gone.txt was never written, so both jobs should fail; the copy's report comes
                // first and the move's last.
                run(listIntent(FTPTransferService.ACTION_COPY_FILES, c, dir, "gone.txt"), listIntent(FTPTransferService.ACTION_MOVE_FILES, c, dir, "gone.txt"));
                List<String> failed = messages();
                assertTrue(failed.toString(), failed.get(0).startsWith("Copy failed") && failed.get(failed.size() - 1).startsWith("Move failed"));
            } else {
                // a direct rename leaves no connection open
                FTPConnection fresh = connect(protocol);
                TestServers.Server server = servers.get(servers.size() - 1);
                run(intent(FTPTransferService.ACTION_RENAME_FILE_DIRECT, fresh, "remote_path", dir, "old_name", "new.txt", "new_name", "renamed.txt"));
                assertTrue(new File(base, "renamed.txt").exists());
                waitFor(() -> server.sessions() == 0);
            }
        }
    }

    @Test
    public void directDeletesLogOutAndAnExistingSftpFolderIsAnError() throws Exception {
        // The FTP server takes ten logins at a time: the eleventh delete needs the earlier ones to have logged out
        FTPConnection ftp = connect("FTP");
        List<Intent> intents = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            write(new File(remote, i + ".txt"), "x");
            intents.add(intent(FTPTransferService.ACTION_DELETE_FILE_DIRECT, ftp, "remote_path", "/", "file_name", i + ".txt"));
        }
        new File(remote, "made").mkdir();
        // The folder was created beforehand, so this SFTP create has to fail.
        intents.add(intent(FTPTransferService.ACTION_CREATE_FOLDER_DIRECT, connect("SFTP"), "remote_path", "/", "folder_name", "made"));
        run(intents.toArray(new Intent[0]));
        // Only the pre-existing folder remains: all eleven files were deleted.
        assertEquals(Arrays.asList("made"), Arrays.asList(remote.list()));
        List<String> errors = new ArrayList<>();
        for (Intent i : outcomes) if (i.getAction().equals(FTPTransferService.ACTION_TRANSFER_ERROR)) errors.add(i.getStringExtra("message"));
        // Every error is the folder clash; no delete failed.
        assertTrue(errors.toString(), !errors.isEmpty() && errors.stream().allMatch(m -> m.contains("'made'")));
    }

    @Test
    public void failedDownloadIsReportedAndTheQueueGoesOn() throws Exception {
        write(new File(remote, "a.txt"), "alpha");
        File out = tmp.newFolder("out");
        FTPConnection c = connect("FTP");
        // a wrong password fails its own download and permission change only
        FTPConnection wrong = new FTPConnection(1, "FTP", TestServers.HOST, TestServers.USER, "wrong", c.getPort(), "FTP",
                true, "UTF-8", "", "/", false, false, true, false, null);
        run(intent(FTPTransferService.ACTION_DOWNLOAD, wrong, "local_path", out.getPath(), "remote_path", "/", "file_name", "a.txt"),
                intent(FTPTransferService.ACTION_CHANGE_PERMISSIONS, wrong, "remote_path", "/", "file_name", "a.txt", "permissions", "644"),
                intent(FTPTransferService.ACTION_DOWNLOAD, c, "local_path", out.getPath(), "remote_path", "/", "file_name", "missing.txt"),
                intent(FTPTransferService.ACTION_DOWNLOAD, c, "local_path", out.getPath(), "remote_path", "/", "file_name", "a.txt"));
        // The missing file's failure names the file, and the download after it still completes.
        assertTrue(outcomes.stream().anyMatch(i -> i.getAction().equals(FTPTransferService.ACTION_TRANSFER_ERROR)
                && i.getStringExtra("message").contains("missing.txt")));
        assertEquals("alpha", read(new File(out, "a.txt")));
        assertFalse(new File(out, "missing.txt").exists());
        // an action the service has no job for stops it
        run(new Intent(FTPTransferService.ACTION_UPLOAD_FILE));
    }

    @Test
    public void stopEndsTheRunningDownloadAndDropsTheQueue() throws Exception {
        // 128 MiB, made sparse with setLength, large enough that the download is still running
        // when the stop arrives.
        long size = 128L * 1024 * 1024;
        try (RandomAccessFile big = new RandomAccessFile(new File(remote, "big.bin"), "rw")) {
            big.setLength(size);
        }
        write(new File(remote, "a.txt"), "alpha");
        for (String protocol : new String[] {"FTP", "SFTP"}) {
            File out = tmp.newFolder("out" + protocol);
            FTPConnection c = connect(protocol);
            // The service is driven by hand here rather than through run, because the stop has to
            // arrive while the first job is in progress.
            FTPTransferService service = Robolectric.setupService(FTPTransferService.class);
            service.onStartCommand(intent(FTPTransferService.ACTION_DOWNLOAD, c, "local_path", out.getPath(), "remote_path", "/", "file_name", "big.bin"), 0, 1);
            service.onStartCommand(intent(FTPTransferService.ACTION_DOWNLOAD, c, "local_path", out.getPath(), "remote_path", "/", "file_name", "a.txt"), 0, 2);
            File partial = new File(out, "big.bin");
            long end = System.currentTimeMillis() + 30000;
            while (partial.length() == 0 && System.currentTimeMillis() < end) Thread.sleep(1);
            outcomes.clear();
            service.onStartCommand(new Intent(FTPTransferService.ACTION_STOP), 0, 3);
            // the stop stops the service, which the system then destroys
            service.onDestroy();
            waitFor(() -> !outcomes.isEmpty());
            // Partial length below the full size proves the transfer was cut short.
            assertTrue(protocol, partial.length() < size);
            // The queued second download never ran.
            assertFalse(new File(out, "a.txt").exists());
            if (protocol.equals("FTP")) {
                // For FTP the interruption is reported as an error and the partial file is
                // removed.
                assertTrue(hasError() && !partial.exists());
            }
            // and the connection is closed
            TestServers.Server server = servers.get(servers.size() - 1);
            // Waits for the server to drop to zero sessions, showing the service closed its
            // connection.
            waitFor(() -> server.sessions() == 0);
        }
    }

    @Test
    public void extractsZipArchiveLocally() throws Exception {
        File zip = tmp.newFile("a.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            // One entry sits in a subfolder, so extraction has to create d first; each entry's
            // content is its own name.
            for (String name : new String[] {"x.txt", "d/y.txt"}) {
                zos.putNextEntry(new ZipEntry(name));
                zos.write(name.getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        // Not created beforehand, so the extraction itself has to make the target folder.
        File out = new File(tmp.getRoot(), "extracted");
        run(new Intent(FTPTransferService.ACTION_EXTRACT_ARCHIVE).putExtra("archive_path", zip.getPath())
                .putExtra("extraction_type", "local").putExtra("local_path", out.getPath()));
        assertEquals("x.txt", read(new File(out, "x.txt")));
        assertEquals("d/y.txt", read(new File(out, "d/y.txt")));
        assertFalse(hasError());
        assertTrue(messages().contains("Archive extraction completed successfully"));

        // to the server: a file the server refuses to store (d/y.txt under a file named d) fails the extraction
        write(new File(remote, "d"), "a file");
        run(new Intent(FTPTransferService.ACTION_EXTRACT_ARCHIVE).putExtra("connection", connect("FTP")).putExtra("archive_path", zip.getPath())
                .putExtra("extraction_type", "remote").putExtra("remote_path", "/"));
        assertTrue(messages().toString(), hasError());
    }

    @Test
    public void resumedFtpDownloadCountsOnlyItsNewBytesInTheSpeed() throws Exception {
        // 40 MiB on the server, with a 32 MiB local file (40 minus 8) so that only the last 8 MiB
        // are actually downloaded.
        long size = 40L << 20;
        try (RandomAccessFile big = new RandomAccessFile(new File(remote, "big.bin"), "rw")) {
            big.setLength(size);
        }
        File out = tmp.newFolder("out");
        try (RandomAccessFile partial = new RandomAccessFile(new File(out, "big.bin"), "rw")) {
            partial.setLength(size - (8L << 20));
        }
        List<Long> speeds = new ArrayList<>();
        // Collects the speed extra from every progress broadcast of this download.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                speeds.add(intent.getLongExtra(FTPTransferService.EXTRA_TRANSFER_SPEED, 0));
            }
        }, new IntentFilter(FTPTransferService.ACTION_PROGRESS_UPDATE));
        run(intent(FTPTransferService.ACTION_DOWNLOAD, connect("FTP"), "local_path", out.getPath(), "remote_path", "/", "file_name", "big.bin"));
        // The resumed file ends at the full size, so the download appended to the existing 32 MiB.
        assertEquals(size, new File(out, "big.bin").length());
        // the server sends 4 MB/s at most; the 32 MB already on disk are not part of the speed
        assertTrue(speeds.toString(), speeds.stream().anyMatch(speed -> speed > 0) && speeds.stream().allMatch(speed -> speed < 8L << 20));
    }

    /**
     * Starts a new server on the shared remote folder for every call, SFTP or FTP with TLS for
     * names starting with FTPS, and implicit TLS for a -implicit suffix. The suffix is dropped
     * from the connection's protocol and passed through as a separate flag instead.
     */
    private FTPConnection connect(String protocol) throws Exception {
        boolean implicit = protocol.endsWith("-implicit");
        TestServers.Server server = protocol.equals("SFTP") ? TestServers.sftp(remote) : TestServers.ftp(remote, protocol.startsWith("FTPS"), implicit);
        servers.add(server);
        return new FTPConnection(1, protocol, TestServers.HOST, TestServers.USER, TestServers.PASS, server.port(), protocol.replace("-implicit", ""),
                true, "UTF-8", "", "/", false, implicit, true, false, null);
    }

    /**
     * extras are read as key and value pairs, so their count must be even; every value goes in as
     * a string extra.
     */
    private static Intent intent(String action, FTPConnection connection, String... extras) {
        Intent intent = new Intent(action).putExtra("connection", connection);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return intent;
    }

    private static Intent listIntent(String action, FTPConnection connection, String dir, String name) {
        // Source and target folders and the single file's full path and name are the extras copy
        // and move jobs read; the target is always dst under the source folder.
        return intent(action, connection, "source_path", dir, "target_path", dir + "/dst")
                .putStringArrayListExtra("source_files", new ArrayList<>(Arrays.asList(dir + "/" + name)))
                .putStringArrayListExtra("file_names", new ArrayList<>(Arrays.asList(name)));
    }

    /** A new service gets the intents in order; returns once it has stopped itself. */
    private void run(Intent... intents) throws InterruptedException {
        // Start ids run from 1 in the order given, so the service receives the jobs as a queue.
        FTPTransferService service = Robolectric.setupService(FTPTransferService.class);
        for (int i = 0; i < intents.length; i++) service.onStartCommand(intents[i], 0, i + 1);
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    /**
     * Polls up to 60 seconds, idling the main looper each 10 ms so queued broadcasts and service
     * callbacks are delivered. It idles once more after the loop, then fails with timed out if the
     * condition still does not hold.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    private boolean hasError() {
        return outcomes.stream().anyMatch(i -> i.getAction().equals(FTPTransferService.ACTION_TRANSFER_ERROR));
    }

    /**
     * Message extras of all collected broadcasts, in arrival order, successes and errors alike.
     */
    private List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (Intent intent : outcomes) messages.add(intent.getStringExtra("message"));
        return messages;
    }

    private static void write(File file, String text) throws IOException {
        // Creates missing parent folders, so tests can write nested paths like dir/a/b.txt in one
        // call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Maps each regular file's path relative to root to its contents; the TreeMap sorts keys, so
     * two trees compare equal regardless of walk order. Directories, including empty ones, are not
     * part of the snapshot.
     */
    private static Map<String, String> tree(File root) throws IOException {
        Map<String, String> files = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(root.toPath())) {
            for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                files.put(root.toPath().relativize(path).toString(), read(path.toFile()));
            }
        }
        return files;
    }
}
