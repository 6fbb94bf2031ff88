/*
 * End-to-end tests that start real FTP, FTPS and SFTP servers on loopback over a temporary folder,
 * connect MainActivity to them, and drive the remote file pane through clicks, menus and back
 * presses. setUp gives the server's files known sizes and years, so size and time sorts have fixed
 * answers. Each connect adds a server and an activity to lists that tearDown stops and destroys.
 * Because server work finishes on other threads, checks go through waitFor, which idles the main
 * looper in small steps until a condition holds or twenty seconds pass. The last tests call
 * FileSorter directly, with no server.
 */
package com.pelromex.ftpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelromex.ftpclient.FTPConnectionsList.ConnectionsListFragment;
import com.pelromex.ftpclient.FTPConnectionsList.FTPConnection;
import com.pelromex.ftpclient.FTPFilesExplorer.FileSorter;
import com.pelromex.ftpclient.FTPFilesExplorer.FilesAdapter;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Connects from MainActivity to real servers on loopback and browses the remote pane. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so files added by one
     * test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    private final List<TestServers.Server> servers = new ArrayList<>();
    private final List<ActivityController<MainActivity>> activities = new ArrayList<>();
    /**
     * Points at the most recently started activity; loops over protocols replace it on every
     * connect.
     */
    private MainActivity main;

    /** docs/inner.txt, a.txt (20 B, 2022), b.txt (10 B, 2023), c.txt (30 B, 2021), .hidden */
    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("server");
        File docs = new File(root, "docs");
        docs.mkdir();
        write(new File(docs, "inner.txt"), 1, 2020);
        write(new File(root, "a.txt"), 20, 2022);
        write(new File(root, "b.txt"), 10, 2023);
        write(new File(root, "c.txt"), 30, 2021);
        // .hidden stays out of the listings until the show_hidden_files preference is turned on.
        write(new File(root, ".hidden"), 1, 2020);
    }

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> controller : activities) controller.pause().stop().destroy();
        for (TestServers.Server server : servers) server.stop();
    }

    private static void write(File file, int size, int year) throws Exception {
        Files.write(file.toPath(), new byte[size]);
        // The year is approximated with 365-day years counted from 1970, so 2022 lands about
        // thirteen days early, in December 2021. Only the relative order matters for the sort. The
        // 365L keeps the product in long arithmetic, since 52 years in milliseconds overflows an
        // int.
        file.setLastModified((year - 1970) * 365L * 24 * 3600 * 1000);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock deadline is used. Idling the looper runs UI callbacks posted by the
        // client's worker threads, and sleeping gives those real threads time to do their network
        // work; both are needed for the condition to change.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    private void connect(String protocol, String pass) throws Exception {
        // SFTP gets its own server. FTP and FTPS share TestServers.ftp, where the first flag turns
        // TLS on for FTPS and the second, implicit TLS, stays off.
        connect("SFTP".equals(protocol) ? TestServers.sftp(root) : TestServers.ftp(root, "FTPS".equals(protocol), false),
                protocol, pass, false, false);
    }

    /**
     * Every call starts a new activity and connects it, so each protocol in a loop runs on a fresh
     * screen. Protocol, password, implicit SSL and strict host-key checking come from the
     * arguments; the other profile values are fixed.
     */
    private void connect(TestServers.Server server, String protocol, String pass, boolean implicitSsl, boolean strictHostKeys) {
        servers.add(server);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activities.add(controller);
        main = controller.get();
        main.connectTo(new FTPConnection(0, "t", TestServers.HOST, TestServers.USER, pass, server.port(), protocol,
                true, "UTF-8", "", "", false, implicitSsl, false, strictHostKeys, ""));
    }

    private RecyclerView list() {
        // Measuring and laying out at a fixed 1080x1920 makes the RecyclerView create the child
        // rows that row() searches.
        RecyclerView list = main.remote.getView().findViewById(R.id.filesRecycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** Names in the remote list, in order; null while it is not shown. */
    private List<String> names() {
        // Checking remote and its view first lets polling during connect, or after leaving, return
        // null instead of throwing.
        if (main.remote == null || main.remote.getView() == null || list().getVisibility() != View.VISIBLE) return null;
        List<String> names = new ArrayList<>();
        // Reads the adapter's dataset rather than the rows, so entries outside the laid-out area
        // still count.
        for (Object file : ((FilesAdapter<?>) list().getAdapter()).dataset) names.add(((FTPFile) file).getName());
        return names;
    }

    private void waitForNames(String... expected) throws InterruptedException {
        waitFor(() -> Arrays.asList(expected).equals(names()));
    }

    /**
     * Only laid-out children are searched, so the row must fit within the 1920-pixel height.
     */
    private View row(String name) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.fileNameTextView)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    private boolean onConnectionsList() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_placeholder) instanceof ConnectionsListFragment;
    }

    private void sortBy(int id, String... expected) throws InterruptedException {
        // clickMenuItem sends the item to the activity's options-menu handler, as a tap on it
        // would.
        shadowOf(main).clickMenuItem(id);
        waitForNames(expected);
    }

    @Test
    public void connectListsStartFolderFoldersFirstOverFtpFtpsAndSftp() throws Exception {
        for (String protocol : new String[] {"FTP", "FTPS", "SFTP"}) {
            connect(protocol, TestServers.PASS);
            // The same order is expected for every protocol: folders first, names ascending, and
            // .hidden absent.
            waitForNames("docs", "a.txt", "b.txt", "c.txt");
        }
    }

    @Test
    public void openFolderThenBackByBreadcrumbAndBackKeyThenLeave() throws Exception {
        for (String protocol : new String[] {"FTP", "SFTP"}) {
            connect(protocol, TestServers.PASS);
            waitForNames("docs", "a.txt", "b.txt", "c.txt");
            row("docs").performClick();
            waitForNames("inner.txt");
            ViewGroup breadcrumbs = main.remote.getView().findViewById(R.id.breadcrumb_recycler);
            // Two crumbs are shown, root and docs; clicking the first returns to root.
            assertEquals(2, breadcrumbs.getChildCount());
            breadcrumbs.getChildAt(0).findViewById(R.id.breadcrumb_name).performClick();
            waitForNames("docs", "a.txt", "b.txt", "c.txt");

            row("docs").performClick();
            waitForNames("inner.txt");
            // The first back press goes up one folder. The second, already at root, leaves for the
            // connection list.
            main.onBackPressed();
            waitForNames("docs", "a.txt", "b.txt", "c.txt");
            main.onBackPressed();
            waitFor(this::onConnectionsList);
        }
    }

    @Test
    public void folderTheServerRefusesLeavesTheListAndFolderAsTheyWere() throws Exception {
        File docs = new File(root, "docs");
        File moved = tmp.newFolder("moved");
        for (String protocol : new String[] {"FTP", "SFTP"}) {
            connect(protocol, TestServers.PASS);
            waitForNames("docs", "a.txt", "b.txt", "c.txt");
            // docs is moved away after the listing, so the server refuses to enter it. The list
            // must then reload without docs, the current directory must stay "/", and the
            // change-directory failure toast must appear.
            Files.move(docs.toPath(), new File(moved, "docs").toPath());
            ShadowToast.reset();
            row("docs").performClick();
            waitForNames("a.txt", "b.txt", "c.txt");
            assertEquals("/", main.remote.getCurrentDirectory());
            assertEquals(main.getString(R.string.failed_change_directory), ShadowToast.getTextOfLatestToast());
            // Moving docs back gives the next protocol in the loop the same tree.
            Files.move(new File(moved, "docs").toPath(), docs.toPath());
        }
    }

    @Test
    public void backAtRootClosesTheFtpSocketWhenQuitFails() throws Exception {
        connect("FTP", TestServers.PASS);
        waitForNames("docs", "a.txt", "b.txt", "c.txt");
        FTPClient client = main.remote.getClient();
        servers.get(0).stop();
        Thread.sleep(500); // the server closes its sessions after stop returns
        main.onBackPressed();
        waitFor(this::onConnectionsList);
        // Even though QUIT cannot reach the stopped server, leaving must end with the client
        // disconnected.
        assertFalse(client.isConnected());
    }

    @Test
    public void sortMenuOrdersByNameSizeTimeAndHiddenFilesFollowPreference() throws Exception {
        connect("FTP", TestServers.PASS);
        waitForNames("docs", "a.txt", "b.txt", "c.txt");
        // By size ascending: b 10, a 20, c 30. By time: c 2021, a 2022, b 2023. Descending
        // reverses this to b, a, c. Choosing name keeps descending, giving c, b, a, and unchecking
        // descending gives a, b, c. docs stays first in every case.
        sortBy(R.id.size, "docs", "b.txt", "a.txt", "c.txt");
        sortBy(R.id.time, "docs", "c.txt", "a.txt", "b.txt");
        sortBy(R.id.descending_checkbox, "docs", "b.txt", "a.txt", "c.txt");
        sortBy(R.id.name, "docs", "c.txt", "b.txt", "a.txt");
        sortBy(R.id.descending_checkbox, "docs", "a.txt", "b.txt", "c.txt");

        // commit writes synchronously, so the refresh reads the new value and lists .hidden in the
        // asserted place.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("show_hidden_files", true).commit();
        main.remote.refreshDir();
        waitForNames("docs", ".hidden", "a.txt", "b.txt", "c.txt");
    }

    @Test
    public void pullToRefreshShowsFileAddedOnServer() throws Exception {
        connect("FTP", TestServers.PASS);
        waitForNames("docs", "a.txt", "b.txt", "c.txt");
        write(new File(root, "d.txt"), 5, 2024);
        SwipeRefreshLayout swipe = main.remote.getView().findViewById(R.id.swipeRefreshLayout);
        // Invokes SwipeRefreshLayout's private listener directly, the same callback a pull gesture
        // triggers, without simulating touch.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitForNames("docs", "a.txt", "b.txt", "c.txt", "d.txt");
    }

    @Test
    public void implicitSslProfileConnectsAndLists() throws Exception {
        connect(TestServers.ftp(root, true, true), "FTPS", TestServers.PASS, true, false);
        waitForNames("docs", "a.txt", "b.txt", "c.txt");
    }

    @Test
    public void refreshAfterDroppedFtpsSessionReconnectsOverTls() throws Exception {
        connect("FTPS", TestServers.PASS);
        waitForNames("docs", "a.txt", "b.txt", "c.txt");
        // Disconnecting the pane's client behind its back forces refreshDir to reconnect. The
        // field afterwards still holding an FTPSClient shows the reconnect used TLS again.
        ReflectionHelpers.<FTPClient>getField(main.remote, "client").disconnect();
        write(new File(root, "d.txt"), 5, 2024);
        main.remote.refreshDir();
        waitForNames("docs", "a.txt", "b.txt", "c.txt", "d.txt");
        assertTrue(ReflectionHelpers.getField(main.remote, "client") instanceof FTPSClient);
    }

    @Test
    public void longPressTwoFilesStartsActionModeWithCountAndSelectAll() throws Exception {
        connect("FTP", TestServers.PASS);
        waitForNames("docs", "a.txt", "b.txt", "c.txt");
        // Two long presses select two files. Select-all then selects all four entries including
        // docs. A second select-all clears the selection and ends action mode, so the field
        // becomes null.
        row("a.txt").performLongClick();
        row("c.txt").performLongClick();
        ActionMode mode = ReflectionHelpers.getField(main.remote, "actionMode");
        assertEquals("2 selected", mode.getTitle().toString());

        main.remote.onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_select_all));
        assertEquals("4 selected", mode.getTitle().toString());
        main.remote.onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_select_all));
        waitFor(() -> ReflectionHelpers.getField(main.remote, "actionMode") == null);
        assertEquals(0, ((FilesAdapter<?>) list().getAdapter()).getSelectedItemCount());
    }

    @Test
    public void timeSortPutsEntriesWithoutTimestampFirst() {
        // An FTPFile given no timestamp must sort ahead of a dated one in ascending time order.
        FTPFile dated = new FTPFile();
        dated.setName("dated");
        dated.setType(FTPFile.FILE_TYPE);
        dated.setTimestamp(Calendar.getInstance());
        FTPFile undated = new FTPFile();
        undated.setName("undated");
        undated.setType(FTPFile.FILE_TYPE);
        assertEquals("undated", FileSorter.sortFile(Arrays.asList(dated, undated), R.id.time, false).get(0).getName());
    }

    @Test
    public void descendingSortKeepsFoldersWithADotDescendingRemoteAndLocal() throws Exception {
        List<FTPFile> remote = new ArrayList<>();
        for (String name : new String[] {"a.d", "b.d"}) {
            FTPFile folder = new FTPFile();
            folder.setName(name);
            folder.setType(FTPFile.DIRECTORY_TYPE);
            remote.add(folder);
        }
        // By name descending, "b.d" must come before "a.d" for both a remote list and a local list
        // of folders.
        assertEquals("b.d", FileSorter.sortFile(remote, R.id.name, true).get(0).getName());
        List<File> local = Arrays.asList(tmp.newFolder("a.d"), tmp.newFolder("b.d"));
        assertEquals("b.d", FileSorter.sortLocalFile(local, R.id.name, true).get(0).getName());
    }

    @Test
    public void strictSftpProfileRefusesAHostKeyThatChanged() throws Exception {
        TestServers.Server server = TestServers.sftp(root);
        connect(server, "SFTP", TestServers.PASS, false, true);
        waitForNames("docs", "a.txt", "b.txt", "c.txt");
        // A new server is started on the same port. With strict host-key checking on, the refresh
        // must fail with the recovery-failed toast.
        server.stop();
        servers.add(TestServers.sftp(root, server.port()));
        ShadowToast.reset();
        SwipeRefreshLayout swipe = main.remote.getView().findViewById(R.id.swipeRefreshLayout);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        String failed = main.getString(R.string.connection_recovery_failed_please_go_back_and_reconnect);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void wrongPasswordShowsAuthFailedAndReturnsToList() throws Exception {
        for (String protocol : new String[] {"FTP", "SFTP"}) {
            ShadowToast.reset();
            // Each wrong-password attempt must show auth_failed, return to the connection list and
            // leave main.remote null.
            connect(protocol, "wrong");
            waitFor(() -> main.getString(R.string.auth_failed).equals(ShadowToast.getTextOfLatestToast()));
            waitFor(this::onConnectionsList);
            assertNull(main.remote);
        }
    }
}
