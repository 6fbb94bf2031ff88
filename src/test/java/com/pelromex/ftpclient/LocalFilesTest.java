/*
 * Exercises the Local tab of MainActivity. Each test connects to a TestServers FTP or SFTP server
 * serving the server folder, with the local folder as the profile's local folder, then selects tab
 * 1 and works the local file list through clicks, long clicks and action-mode items. Uploads only
 * queue service intents; runService feeds them one by one to an FTPTransferService it builds and
 * waits until the service stops itself. Name prompts are answered through answer, which finds the
 * dialog's EditText by walking its view tree. The last test flips the MANAGE_EXTERNAL_STORAGE
 * app-op to follow the storage permission dialog.
 */
package com.pelromex.ftpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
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
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The Local tab of a connection, from MainActivity, on folders the test makes. */
@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {
    /**
     * Fresh local and server folders for each test, removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File local;
    private File server;
    private Application app;
    /**
     * A list because the upload test connects once per protocol; every server started is stopped
     * in tearDown.
     */
    private final List<TestServers.Server> servers = new ArrayList<>();
    /**
     * Kept so openLocalTab can tear down the previous activity before building the next, and so
     * tearDown can destroy the last one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** local/: music/song.txt, x.txt, y.txt */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registers a directory for external storage in Robolectric's environment.
        ShadowEnvironment.addExternalDir("sdcard");
        // Grants POST_NOTIFICATIONS in the shadow application, so checks for that permission
        // succeed.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        local = tmp.newFolder("local");
        server = tmp.newFolder("server");
        // The local tree is music/song.txt, x.txt and y.txt; the expected listing is music, x.txt,
        // y.txt with the folder first.
        new File(local, "music").mkdir();
        Files.write(new File(local, "music/song.txt").toPath(), "la".getBytes());
        Files.write(new File(local, "x.txt").toPath(), "ex".getBytes());
        Files.write(new File(local, "y.txt").toPath(), "why".getBytes());
    }

    @After
    public void tearDown() {
        // Runs before the activity is destroyed and before the servers stop.
        EnhancedTransferProgressDialog.dismiss();
        // Walks the lifecycle back through pause, stop and destroy before the servers are stopped.
        if (controller != null) controller.pause().stop().destroy();
        for (TestServers.Server s : servers) s.stop();
    }

    /**
     * Same polling as elsewhere, but idleFor(20 ms) also moves the looper clock forward, so
     * delayed posts run and not only work that is due now; the timeout is 20 seconds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /**
     * Sets this app's MANAGE_EXTERNAL_STORAGE app-op, looked up by uid and package in the shadow
     * AppOpsManager; MODE_IGNORED leaves access refused and MODE_ALLOWED grants it.
     */
    private void storageAccess(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    /** Connects to a server on the server folder with the local folder as the profile's, and opens the Local tab. */
    private void openLocalTab(String protocol) throws Exception {
        // Needed when a test calls this once per protocol, so only one MainActivity is alive at a
        // time.
        if (controller != null) controller.pause().stop().destroy();
        TestServers.Server s = "SFTP".equals(protocol) ? TestServers.sftp(server) : TestServers.ftp(server, false, false);
        servers.add(s);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Connects directly rather than through the saved connections list; the ninth argument is
        // the local folder that the Local tab should open.
        main.connectTo(new FTPConnection(0, "t", TestServers.HOST, TestServers.USER, TestServers.PASS, s.port(), protocol,
                true, "UTF-8", local.getPath(), "", false, false, false, false, ""));
        // Waits until the remote list is visible, which only happens after login and listing,
        // before switching tabs.
        waitFor(() -> main.remote != null && names(main.remote.getView()) != null);
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Selecting the tab posts the work that creates the local fragment, so the looper is
        // drained before anyone looks at main.local.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lays the list out at a fixed 1080 by 1920 size so its rows are bound and reachable through
     * getChildAt.
     */
    private static RecyclerView list(View pane) {
        RecyclerView list = pane.findViewById(R.id.filesRecycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** Names listed in a pane, in order; null while its list is not shown. */
    private static List<String> names(View pane) {
        // A pane that does not exist yet, or a list that is still hidden, gives null, so a waitFor
        // comparison with an expected list fails until loading ends.
        if (pane == null || list(pane).getVisibility() != View.VISIBLE) return null;
        List<String> names = new ArrayList<>();
        // Reads the adapter's whole dataset, not just laid-out rows; the local pane holds File
        // objects and the remote pane holds FTPFile objects.
        for (Object file : ((FilesAdapter<?>) list(pane).getAdapter()).dataset) {
            names.add(file instanceof File ? ((File) file).getName() : ((FTPFile) file).getName());
        }
        return names;
    }

    private void waitForLocal(String... expected) throws InterruptedException {
        // Compares the full list in order, so waiting also covers sorting (folders first) and that
        // nothing extra is listed.
        waitFor(() -> main.local != null && Arrays.asList(expected).equals(names(main.local.getView())));
    }

    /**
     * Unlike names, a missing row throws at once, because callers only look up rows that must
     * already be listed.
     */
    private View row(String name) {
        RecyclerView list = list(main.local.getView());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.fileNameTextView)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Long-clicks each row in turn, then reads the fragment's private actionMode field by
     * reflection so act can pass that mode to the handler.
     */
    private ActionMode select(String... names) {
        for (String name : names) row(name).performLongClick();
        return ReflectionHelpers.getField(main.local, "actionMode");
    }

    /**
     * Calls the fragment's action handler directly with the menu item from that mode, then runs
     * any UI work it posted.
     */
    private void act(ActionMode mode, int item) {
        main.local.onActionItemClicked(mode, mode.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for the first view of the given type, matching its text when text is not
     * null; when text is given, the type must be a TextView subclass for the cast to work.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types the name into the latest dialog and presses OK. */
    private static AlertDialog answer(String name) {
        // Works on whichever dialog opened last, so it must be called right after the action that
        // shows the prompt.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class, null).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is returned so a caller can check that it stayed open after a refused name.
        return dialog;
    }

    @Test
    public void localTabListsFolderOpensSubfolderAndGoesBack() throws Exception {
        openLocalTab("FTP");
        waitForLocal("music", "x.txt", "y.txt");
        // A tap on a folder row opens it; back returns to the parent listing.
        row("music").performClick();
        waitForLocal("song.txt");
        main.onBackPressed();
        waitForLocal("music", "x.txt", "y.txt");
    }

    @Test
    public void uploadTwoSelectedFilesAndFolderOverFtpAndSftpWithProgressDialogEndingCompleted() throws Exception {
        // One pass per protocol in the same test, each with a new server and activity; the end of
        // the loop empties the server folder so the SFTP pass starts clean.
        for (String protocol : new String[] {"FTP", "SFTP"}) {
            openLocalTab(protocol);
            waitForLocal("music", "x.txt", "y.txt");
            // Selects the folder and both files together, so the upload has to handle a directory
            // as well as plain files.
            act(select("music", "x.txt", "y.txt"), R.id.action_downupload_file);
            runService();
            // The protocol name serves as the assertion message, so a failure shows which pass
            // broke.
            assertEquals(protocol, "ex", new String(Files.readAllBytes(new File(server, "x.txt").toPath())));
            assertEquals(protocol, "why", new String(Files.readAllBytes(new File(server, "y.txt").toPath())));
            assertEquals(protocol, "la", new String(Files.readAllBytes(new File(server, "music/song.txt").toPath())));
            // After uploading, the remote pane lists the new entries again; containsAll allows any
            // other entries the server folder may hold.
            waitFor(() -> names(main.remote.getView()).containsAll(Arrays.asList("music", "x.txt", "y.txt")));
            shadowOf(Looper.getMainLooper()).idle();
            // The latest dialog is the transfer progress dialog, and its title must end on the
            // completed text.
            assertEquals(protocol, main.getString(R.string.transfer_completed),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.transfer_title)).getText().toString());
            // song.txt is removed first because File.delete only removes an empty directory, so
            // music can then be deleted by the loop below.
            new File(server, "music/song.txt").delete();
            for (File file : server.listFiles()) file.delete();
        }
    }

    @Test
    public void uploadOfSelectedFolderArrivesWholeOverSftp() throws Exception {
        // Adds a second folder level, music/live/b.txt, so the upload has to recurse below the
        // selected folder.
        new File(local, "music/live").mkdir();
        Files.write(new File(local, "music/live/b.txt").toPath(), "bee".getBytes());
        openLocalTab("SFTP");
        waitForLocal("music", "x.txt", "y.txt");
        act(select("music"), R.id.action_downupload_file);
        // The toast appears as soon as the upload is queued, before the service has run.
        assertEquals(main.getString(R.string.starting_upload_notification), ShadowToast.getTextOfLatestToast());
        runService();
        assertEquals("la", new String(Files.readAllBytes(new File(server, "music/song.txt").toPath())));
        assertEquals("bee", new String(Files.readAllBytes(new File(server, "music/live/b.txt").toPath())));
        waitFor(() -> names(main.remote.getView()).contains("music"));
    }

    /** The service takes every intent the app started, in order; returns once it has stopped itself. */
    private void runService() throws InterruptedException {
        // Pops every started intent in order, giving start ids 1, 2, 3 and so on, and stops at the
        // first null; it then waits for stopSelf, which the queued work triggers once all of it is
        // done.
        FTPTransferService service = Robolectric.setupService(FTPTransferService.class);
        Intent intent;
        for (int id = 1; (intent = shadowOf(app).getNextStartedService()) != null; id++) {
            service.onStartCommand(intent, 0, id);
        }
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void createFolderRenameAndDeleteChangeTheDisk() throws Exception {
        openLocalTab("FTP");
        waitForLocal("music", "x.txt", "y.txt");

        // Clicks the options-menu item on the activity itself, not on the action mode.
        shadowOf(main).clickMenuItem(R.id.action_create_folder);
        // A name made only of a space is refused: the dialog stays open and its EditText shows an
        // error.
        AlertDialog refused = answer(" ");
        assertTrue(refused.isShowing());
        assertNotNull(find(refused.getWindow().getDecorView(), EditText.class, null).getError());
        // Still the same dialog, since the refused prompt never closed, so the valid name goes
        // into the same field.
        answer("made");
        assertTrue(new File(local, "made").isDirectory());

        act(select("x.txt"), R.id.action_rename_file);
        answer("z.txt");
        assertTrue(new File(local, "z.txt").exists());
        assertFalse(new File(local, "x.txt").exists());

        // Delete asks for confirmation, which the positive button below gives.
        act(select("y.txt"), R.id.action_delete_file);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(local, "y.txt").exists());
        // "made" sorts before "music" and z.txt replaces x.txt, proving the list was reloaded from
        // disk.
        waitForLocal("made", "music", "z.txt");
    }

    @Test
    public void localTabWithoutStorageAccessAsksAndContinuesAfterGrant() throws Exception {
        // Access is refused before the activity starts, so opening the Local tab shows the
        // permission dialog instead of the list.
        storageAccess(AppOpsManager.MODE_IGNORED);
        openLocalTab("FTP");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String continueText = main.getString(R.string.permissions_continue);
        // While storage access is still missing the dialog offers no continue button.
        assertNull(find(dialog.getWindow().getDecorView(), Button.class, continueText));

        // Created while the dialog is showing, so seeing new.txt later shows the folder was listed
        // again after the grant.
        Files.write(new File(local, "new.txt").toPath(), "n".getBytes());
        // The grant button's text comes from a format string filled in with the storage title, so
        // it has to be built the same way to be found.
        String grant = main.getString(R.string.permission_grant_button, main.getString(R.string.permission_storage_title));
        find(dialog.getWindow().getDecorView(), Button.class, grant).performClick();
        // The grant button launches an activity for result; its intent is kept so the result can
        // be sent back to it.
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        storageAccess(AppOpsManager.MODE_ALLOWED);
        // Access is granted before the result arrives, as if the user had allowed it in the
        // settings screen.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        // The dialog is rebuilt after the result; the wait lasts until a showing dialog has the
        // continue button.
        waitFor(() -> {
            AlertDialog rebuilt = (AlertDialog) ShadowDialog.getLatestDialog();
            return rebuilt.isShowing() && find(rebuilt.getWindow().getDecorView(), Button.class, continueText) != null;
        });
        waitForLocal("music", "new.txt", "x.txt", "y.txt");
    }
}
