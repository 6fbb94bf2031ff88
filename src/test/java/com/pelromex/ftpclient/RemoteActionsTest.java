/*
 * Drives the remote pane of MainActivity against TestServers FTP, FTPS and SFTP servers on
 * loopback. connect makes a new server folder, server and activity on every call and waits for the
 * first listing; select long-clicks rows; action fires an action-mode item; dialogs are answered
 * with their positive button. Queued service intents are run by runService, which feeds each to an
 * FTPTransferService and waits until it stops itself. setUp records every transfer-complete and
 * transfer-error broadcast in outcomes, which the cancel test reads. All activities and servers
 * are collected in lists and torn down after each test.
 */
package com.pelromex.ftpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelromex.ftpclient.FTPConnectionsList.FTPConnection;
import com.pelromex.ftpclient.FTPFilesExplorer.FilesAdapter;

import org.apache.commons.net.ftp.FTPFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The remote pane's file actions from MainActivity, run by the service against servers on loopback. */
@RunWith(RobolectricTestRunner.class)
public class RemoteActionsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Lists because several tests connect once per protocol; every entry is cleaned up in
     * tearDown.
     */
    private final List<TestServers.Server> servers = new ArrayList<>();
    private final List<ActivityController<MainActivity>> activities = new ArrayList<>();
    /**
     * Filled by the receiver registered in setUp, in the order the broadcasts arrive.
     */
    private final List<Intent> outcomes = new ArrayList<>();
    private File root;
    private MainActivity main;

    @Before
    public void setUp() {
        // Registers external storage and allows MANAGE_EXTERNAL_STORAGE, so the storage checks
        // pass before any activity starts.
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Catches both end states of a transfer, so a cancelled transfer can be told apart from a
        // completed one.
        IntentFilter filter = new IntentFilter(FTPTransferService.ACTION_TRANSFER_COMPLETE);
        filter.addAction(FTPTransferService.ACTION_TRANSFER_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                outcomes.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Runs before the activities are destroyed and the servers stopped.
        EnhancedTransferProgressDialog.dismiss();
        for (ActivityController<MainActivity> controller : activities) controller.pause().stop().destroy();
        for (TestServers.Server server : servers) server.stop();
    }

    @Test
    public void downloadsTwoFilesAndNestedFolderWithProgressDialogEndingCompleted() throws Exception {
        // Each protocol gets its own download folder, so the SFTP pass cannot find files the FTP
        // pass left behind.
        for (String protocol : new String[] {"FTP", "SFTP"}) {
            File out = tmp.newFolder(protocol);
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("download_directory", out.getPath()).commit();
            connect(protocol);
            // Added after connecting, so the nested file is not in the listing shown; the download
            // has to walk docs on the server itself.
            write(new File(root, "docs/sub/deep.txt"), "deep");
            select("docs", "a.txt", "b.txt");
            action(R.id.action_downupload_file);
            runService();
            assertEquals("beta", read(new File(out, "b.txt")));
            assertEquals("deep", read(new File(out, "docs/sub/deep.txt")));
            // The progress dialog stays showing after the transfer, with its title changed to the
            // completed text.
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(main.getString(R.string.transfer_completed), text(dialog, R.id.transfer_title));
        }
    }

    @Test
    public void deletesTwoFilesAfterConfirmation() throws Exception {
        for (String protocol : new String[] {"FTP", "SFTP"}) {
            connect(protocol);
            select("a.txt", "b.txt");
            action(R.id.action_delete_file);
            // Deletion only goes ahead after the confirmation dialog's positive button.
            clickPositive();
            runService();
            // Only docs remains, and the two files are also gone from the server's disk.
            waitForNames("docs");
            assertFalse(new File(root, "a.txt").exists() || new File(root, "b.txt").exists());
        }
    }

    @Test
    public void renamesAndCreatesFolderAndFileThroughDialogsRefusingEmptyName() throws Exception {
        for (String protocol : new String[] {"FTP", "SFTP"}) {
            connect(protocol);
            select("a.txt");
            action(R.id.action_rename_file);
            EditText input = input();
            // An empty name keeps the rename dialog open with an error on its field, so the same
            // EditText can be reused below.
            input.setText("");
            clickPositive();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertNotNull(input.getError());
            input.setText("r.txt");
            clickPositive();
            // Folder and file creation are started from the options menu; all three operations are
            // queued and runService runs them in order.
            shadowOf(main).clickMenuItem(R.id.action_create_folder);
            input().setText("made");
            clickPositive();
            shadowOf(main).clickMenuItem(R.id.action_create_file);
            input().setText("empty.txt");
            clickPositive();
            runService();
            // Folders come first, then files by name: docs and made, then b.txt, empty.txt and
            // r.txt.
            waitForNames("docs", "made", "b.txt", "empty.txt", "r.txt");
            assertEquals("alpha", read(new File(root, "r.txt")));
            assertTrue(new File(root, "made").isDirectory());
            assertEquals(0, new File(root, "empty.txt").length());
        }
    }

    @Test
    public void changesPermissionsTo644OverSftp() throws Exception {
        connect("SFTP");
        File a = new File(root, "a.txt");
        Files.setPosixFilePermissions(a.toPath(), PosixFilePermissions.fromString("rw-------"));
        // The listing is cached, so a refresh is needed to see the new mode on disk.
        main.remote.refreshDir();
        // Index 1 is a.txt, right after the docs folder; waiting until it lacks group read ensures
        // the listing shows rw-------.
        waitFor(() -> names() != null && !((FTPFile) ((FilesAdapter<?>) list().getAdapter()).dataset.get(1))
                .hasPermission(FTPFile.GROUP_ACCESS, FTPFile.READ_PERMISSION));
        select("a.txt");
        action(R.id.action_change_permissions);
        // clickPositive answers the dialog the action opens first; after that, the latest dialog
        // is the permissions editor.
        clickPositive();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // rw------- reads as owner 6 (4 + 2), group 0 and others 0, hence "600".
        assertEquals("600", text(dialog, R.id.tv_octal_value));
        dialog.findViewById(R.id.btn_preset_644).performClick();
        // The preset gives owner rw (6), group r (4) and others r (4), which is rw-r--r-- on disk
        // after apply.
        assertEquals("644", text(dialog, R.id.tv_octal_value));
        dialog.findViewById(R.id.btn_apply).performClick();
        runService();
        assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(a.toPath())));
    }

    @Test
    public void chmodRefusedByFtpServerShowsItsMessage() throws Exception {
        connect("FTP");
        select("a.txt");
        action(R.id.action_change_permissions);
        // Over FTP the editor is the latest dialog straight away, and applying sends the change to
        // a server that refuses it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_apply).performClick();
        runService();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Permission change failed"));
    }

    @Test
    public void copyOfLargeFileCompletesOverFtp() throws Exception {
        connect("FTP");
        try (RandomAccessFile file = new RandomAccessFile(new File(root, "big.bin"), "rw")) {
            // 24 << 20 is 25,165,824 bytes; setLength makes the file that long without writing
            // data, and the copy must carry every byte.
            file.setLength(24L << 20);
        }
        main.remote.refreshDir();
        waitForNames("docs", "a.txt", "b.txt", "big.bin");
        select("big.bin");
        action(R.id.action_copy);
        // Pasting targets the folder currently open, so the pane goes into docs first.
        row("docs").performClick();
        waitForNames("inner.txt");
        shadowOf(main).clickMenuItem(R.id.action_paste_main);
        runService();
        assertEquals(24L << 20, new File(root, "docs/big.bin").length());
    }

    @Test
    public void copyAndCutThenPasteIntoAnotherFolder() throws Exception {
        // FTPS uses the FTP server with its second argument set to true.
        for (String protocol : new String[] {"FTP", "FTPS", "SFTP"}) {
            connect(protocol);
            select("a.txt");
            action(R.id.action_copy);
            // Paste stays hidden while still in the source folder and shows only after moving into
            // another one.
            assertFalse(pasteVisible());
            row("docs").performClick();
            waitForNames("inner.txt");
            assertTrue(pasteVisible());
            shadowOf(main).clickMenuItem(R.id.action_paste_main);
            runService();
            waitForNames("a.txt", "inner.txt");
            assertEquals("alpha", read(new File(root, "docs/a.txt")));
            // A copy leaves the source in place, while the cut below removes it.
            assertTrue(new File(root, "a.txt").exists());

            main.onBackPressed();
            waitForNames("docs", "a.txt", "b.txt");
            select("b.txt");
            action(R.id.action_cut);
            row("docs").performClick();
            waitForNames("a.txt", "inner.txt");
            shadowOf(main).clickMenuItem(R.id.action_paste_main);
            runService();
            waitForNames("a.txt", "b.txt", "inner.txt");
            assertEquals("beta", read(new File(root, "docs/b.txt")));
            assertFalse(new File(root, "b.txt").exists());
            // After a cut has been pasted, the paste item hides again.
            assertFalse(pasteVisible());
        }
    }

    @Test
    public void cancelInProgressDialogStopsTheDownload() throws Exception {
        File out = tmp.newFolder("out");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("download_directory", out.getPath()).commit();
        connect("FTP");
        File big = new File(root, "big.bin");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // 128 MiB, so the download lasts long enough to be cancelled while the file is only
            // partly written.
            file.setLength(128L * 1024 * 1024);
        }
        main.remote.refreshDir();
        waitForNames("docs", "a.txt", "b.txt", "big.bin");
        select("big.bin");
        action(R.id.action_downupload_file);
        FTPTransferService service = Robolectric.setupService(FTPTransferService.class);
        // Run by hand rather than with runService, so the test can step in while the download is
        // still in progress.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        File partial = new File(out, "big.bin");
        // At least one byte has arrived, so the cancel really happens during the transfer.
        waitFor(() -> partial.length() > 0);

        ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton).performClick();
        // The cancel button queues a second intent, which is fed with start id 2.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Waits for the service to stop and for at least one broadcast; the last one must be an
        // error whose message contains the user-cancel text.
        waitFor(() -> shadowOf(service).isStoppedBySelf() && !outcomes.isEmpty());
        Intent outcome = outcomes.get(outcomes.size() - 1);
        assertEquals(FTPTransferService.ACTION_TRANSFER_ERROR, outcome.getAction());
        assertTrue(outcome.getStringExtra("message").contains(main.getString(R.string.transfer_cancelled_by_user)));
        assertTrue(partial.length() < big.length());
    }

    /** A new server folder with docs/inner.txt, a.txt and b.txt; returns once the remote pane lists it. */
    private void connect(String protocol) throws Exception {
        // A new folder on every call, so tests that loop over protocols never see files from an
        // earlier pass.
        root = tmp.newFolder();
        write(new File(root, "docs/inner.txt"), "inner");
        write(new File(root, "a.txt"), "alpha");
        write(new File(root, "b.txt"), "beta");
        TestServers.Server server = "SFTP".equals(protocol) ? TestServers.sftp(root) : TestServers.ftp(root, "FTPS".equals(protocol), false);
        servers.add(server);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activities.add(controller);
        main = controller.get();
        // The local folder argument is empty, since these tests only work in the remote pane.
        main.connectTo(new FTPConnection(0, "t", TestServers.HOST, TestServers.USER, TestServers.PASS, server.port(),
                protocol, true, "UTF-8", "", "", false, false, false, false, ""));
        // Then drains any service intents already queued, so runService later only sees intents
        // from the test's own actions.
        waitForNames("docs", "a.txt", "b.txt");
        while (shadowOf(app).getNextStartedService() != null) ;
    }

    /** The service takes every intent the app started, in order; returns once it has stopped itself. */
    private void runService() throws InterruptedException {
        // Start ids count up from 1 in queue order; it returns once the service has called
        // stopSelf after finishing all queued work.
        FTPTransferService service = Robolectric.setupService(FTPTransferService.class);
        Intent intent;
        for (int id = 1; (intent = shadowOf(app).getNextStartedService()) != null; id++) {
            service.onStartCommand(intent, 0, id);
        }
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Allows 30 seconds, and after the condition holds runs the main looper once more so UI
        // work posted at that moment has finished before the assertions.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lays the remote list out at a fixed 1080 by 1920 size so its rows are bound and reachable
     * through getChildAt.
     */
    private RecyclerView list() {
        RecyclerView list = main.remote.getView().findViewById(R.id.filesRecycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private List<String> names() {
        // Null until the remote fragment, its view and a visible list all exist, so waitForNames
        // keeps waiting during loading.
        if (main.remote == null || main.remote.getView() == null || list().getVisibility() != View.VISIBLE) return null;
        List<String> names = new ArrayList<>();
        // Every entry is cast to FTPFile, which holds because this list only shows server entries.
        for (Object file : ((FilesAdapter<?>) list().getAdapter()).dataset) names.add(((FTPFile) file).getName());
        return names;
    }

    private void waitForNames(String... expected) throws InterruptedException {
        // Compares the full dataset in order, so sorting and the absence of extra entries are both
        // checked.
        waitFor(() -> Arrays.asList(expected).equals(names()));
    }

    private View row(String name) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.fileNameTextView)).getText().toString())) return row;
        }
        // A missing row fails at once, because callers only ask for rows that are already listed.
        throw new AssertionError("no row " + name);
    }

    private void select(String... names) {
        // Long-clicks each row in turn, so all the named entries end up selected.
        for (String name : names) row(name).performLongClick();
    }

    private void action(int id) {
        // Reads the fragment's private actionMode by reflection; a select call must come first so
        // the mode exists.
        ActionMode mode = ReflectionHelpers.getField(main.remote, "actionMode");
        main.remote.onActionItemClicked(mode, mode.getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean pasteVisible() {
        // Gives menu updates 100 ms of looper time to run before the item is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.action_paste_main).isVisible();
    }

    private void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EditText input() {
        // Breadth-first walk: each group's children are added to the same list as it grows, and
        // the first EditText found is returned.
        List<View> views = new ArrayList<>(Arrays.asList(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof EditText) return (EditText) views.get(i);
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int j = 0; j < group.getChildCount(); j++) views.add(group.getChildAt(j));
            }
        }
        throw new AssertionError("no input");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void write(File file, String text) throws Exception {
        // Creates missing parent folders, so nested paths such as docs/sub/deep.txt can be written
        // in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
