/*
 * Drives the connection list screen of MainActivity under Robolectric: adding FTP and SFTP
 * profiles through the edit form, editing, deleting after a dialog, and opening the pager by
 * tapping a row. Helpers either seed the connections database directly with FTPConnectionsDBHelper
 * or read its row count back, so each test can check both the list on screen and what was stored.
 * Every UI step is followed by idling the main looper, because fragment changes and list updates
 * are only applied once queued main-thread work has run.
 */
package com.pelromex.ftpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelromex.ftpclient.FTPConnectionsList.EditConnectionFragment;
import com.pelromex.ftpclient.FTPConnectionsList.FTPConnection;
import com.pelromex.ftpclient.FTPConnectionsList.FTPConnectionsDBHelper;
import com.pelromex.ftpclient.FTPFilesExplorer.FTPViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {

    /**
     * Builds the activity through setup, so it is created, started and resumed, then idles so the
     * list has loaded and laid out its rows before the caller looks at them.
     */
    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a profile straight to the database, before any activity starts, so the list shows it
     * on its first load; the id 0 and the fixed credentials and flags are the same for every
     * seeded row.
     */
    private static void saved(String name, String host, int port, String protocol) {
        FTPConnectionsDBHelper db = new FTPConnectionsDBHelper(RuntimeEnvironment.getApplication());
        db.insertConnection(new FTPConnection(0, name, host, "user", "pass", port, protocol, true,
                "UTF-8", "", "", false, false, false, true, ""));
        db.close();
    }

    /**
     * Opens a separate helper on the application context and counts the cursor's rows, which
     * checks what was persisted independently of what the adapter shows.
     */
    private static int rowsInDb() {
        FTPConnectionsDBHelper db = new FTPConnectionsDBHelper(RuntimeEnvironment.getApplication());
        Cursor cursor = db.getAllConnections();
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    private static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.connectionsRecyclerView);
    }

    /** Name, host and protocol shown in the row at the position. */
    private static String row(MainActivity activity, int position) {
        // findViewByPosition only returns rows the layout manager has laid out, so positions past
        // the visible rows would give null here.
        View row = list(activity).getLayoutManager().findViewByPosition(position);
        return text(row, R.id.connectionNameTextView) + " " + text(row, R.id.connectionHostTextView)
                + " " + text(row, R.id.protocolText);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void type(MainActivity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static void save(MainActivity activity) {
        // Fires the edit form's done action as a menu click; idling afterwards lets any fragment
        // pop and list refresh finish before the caller asserts.
        shadowOf(activity).clickMenuItem(R.id.action_done_edit_connection);
        idle();
    }

    private static Fragment current(MainActivity activity) {
        // The fragment currently held in the main placeholder, used to tell the edit form apart
        // from the list or the pager.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_placeholder);
    }

    @Test
    public void addFtpAndSftpProfilesAndRefuseEmptyHost() {
        MainActivity activity = start();
        // With nothing stored, the empty-state layout is shown instead of rows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connections_empty_layout).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_add);
        idle();
        type(activity, R.id.editNameEditText, "Work");
        type(activity, R.id.editUserEditText, "me");
        // Host is still blank here, so the save must be refused: a toast, an error on the host
        // field, the edit form still open and nothing written.
        save(activity);
        assertEquals(activity.getString(R.string.check_input_errors), ShadowToast.getTextOfLatestToast());
        assertNotNull(((EditText) activity.findViewById(R.id.editHostEditText)).getError());
        assertTrue(current(activity) instanceof EditConnectionFragment);
        assertEquals(0, rowsInDb());

        type(activity, R.id.editHostEditText, "ftp.example.org");
        // Same form, now with a host, so this save goes through and returns to the list.
        save(activity);

        shadowOf(activity).clickMenuItem(R.id.action_add);
        idle();
        ((Spinner) activity.findViewById(R.id.editProtocolSpinner)).setSelection(2);
        idle();
        // Picking spinner index 2 fills the port with 22; the row checked below shows this profile
        // as SFTP.
        assertEquals("22", ((EditText) activity.findViewById(R.id.editPortEditText)).getText().toString());
        type(activity, R.id.editNameEditText, "Home");
        type(activity, R.id.editHostEditText, "sftp.example.org");
        type(activity, R.id.editUserEditText, "me");
        save(activity);

        assertEquals(2, list(activity).getAdapter().getItemCount());
        // Rows keep insertion order: the first profile added is at position 0.
        assertEquals("Work ftp.example.org FTP", row(activity, 0));
        assertEquals("Home sftp.example.org SFTP", row(activity, 1));
        assertEquals(View.GONE, activity.findViewById(R.id.connections_empty_layout).getVisibility());
        assertEquals(2, rowsInDb());
    }

    @Test
    public void editProfileShowsNewValuesAndKeepsThem() {
        saved("Work", "ftp.example.org", 21, "FTP");
        MainActivity activity = start();
        list(activity).getLayoutManager().findViewByPosition(0)
                .findViewById(R.id.connectionEditImageButton).performClick();
        idle();
        assertEquals("ftp.example.org", ((EditText) activity.findViewById(R.id.editHostEditText)).getText().toString());
        type(activity, R.id.editNameEditText, "Office");
        type(activity, R.id.editHostEditText, "ftp.example.net");
        save(activity);
        // The edited row shows the new name and host at once, without reopening the screen.
        assertEquals("Office ftp.example.net FTP", row(activity, 0));

        // A second activity reads the profile back from the database, proving the edit was stored
        // and replaced the row rather than adding one.
        MainActivity reopened = start();
        assertEquals(1, list(reopened).getAdapter().getItemCount());
        assertEquals("Office ftp.example.net FTP", row(reopened, 0));
    }

    @Test
    public void deleteProfileAfterConfirmation() {
        saved("Work", "ftp.example.org", 21, "FTP");
        saved("Home", "sftp.example.org", 22, "SFTP");
        MainActivity activity = start();
        list(activity).getLayoutManager().findViewByPosition(0)
                .findViewById(R.id.connectionDeleteImageButton).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, list(activity).getAdapter().getItemCount());
        // After the first row goes, the second profile moves up to position 0.
        assertEquals("Home sftp.example.org SFTP", row(activity, 0));
        assertEquals(1, rowsInDb());
    }

    @Test
    public void tapOnRowOpensPagerForThatProfile() throws Exception {
        // A real FTP server on a free loopback port is started so the stored profile can point at
        // it; the finally block stops it even when an assertion fails.
        TestServers.Server server = TestServers.ftp(Files.createTempDirectory("ftp").toFile(), false, false);
        try {
            saved("Work", TestServers.HOST, server.port(), "FTP");
            MainActivity activity = start();
            list(activity).getLayoutManager().findViewByPosition(0).performClick();
            // Commits the fragment transaction triggered by the click synchronously instead of
            // idling the looper.
            activity.getSupportFragmentManager().executePendingTransactions();
            Fragment pager = current(activity);
            assertTrue(pager instanceof FTPViewPager);
            // The pager receives the tapped profile as a serialized argument under the key
            // connect; matching the server's port shows it is the row's profile.
            FTPConnection profile = (FTPConnection) pager.requireArguments().getSerializable("connect");
            assertEquals(server.port(), profile.getPort());
        } finally {
            server.stop();
        }
    }
}
