/*
 * Robolectric tests that reach the settings screen through MainActivity's toolbar menu, as a user
 * would, and check its items, theme, download folder, feedback dialog and ad removal. setUp builds
 * and starts MainActivity for each test. openSettings clicks the menu item, takes the intent it
 * sent, pauses main and builds SettingsActivity from that intent. backToMain flushes the main
 * looper, closes settings and resumes main, so each test checks effects in both activities in that
 * order. tearDown closes whatever is still open and resets the billing stub's static paid flag.
 */
package com.pelromex.ftpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

/** Issue 9: the settings screen opened from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Built fresh in setUp and alive for the whole test.
     */
    private ActivityController<MainActivity> main;
    /**
     * Null whenever the settings screen is not open, which tearDown and backToMain rely on.
     */
    private ActivityController<SettingsActivity> settings;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        if (settings != null) {
            settings.close();
        }
        main.close();
        // The paid flag is static, so it outlives this test instance; without the reset a later
        // test would see ads already removed.
        BillingClient.setPaidForTest(false);
    }

    /** Menu → Settings; returns the screen's preference fragment. */
    private PreferenceFragmentCompat openSettings() {
        Toolbar toolbar = main.get().findViewById(R.id.toolbar);
        // performIdentifierAction returns true only if some handler consumed the menu item.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0));
        // Pops the last intent the activity started, so each call sees only new launches.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Main is paused while settings is on top, so that backToMain's resume runs main's real
        // resume path.
        main.pause();
        // Building from the captured intent gives settings exactly the extras main sent.
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        // The preference fragment sits in settings_container; if it were missing, the cast gives
        // null and later calls fail.
        return (PreferenceFragmentCompat) settings.get().getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
    }

    private void backToMain() {
        // Runs work still queued on the main looper, such as preference writes and callbacks,
        // before settings is closed.
        shadowOf(Looper.getMainLooper()).idle();
        settings.close();
        settings = null;
        main.resume();
        // Lets work main posts while resuming, such as a recreation for a new theme, finish before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsScreenListsItsItems() {
        PreferenceFragmentCompat fragment = openSettings();
        for (String key : new String[] {"theme_preference", "dynamic_download_path", "download_directory",
                "app_version", "remove_ads", "feedback_bug_report", "transfer_timeout", "show_hidden_files",
                "overwrite_existing", "notification_sound", "passive_mode"}) {
            // The key is passed as the failure message, so a missing preference is named in the
            // report.
            assertNotNull(key, fragment.findPreference(key));
        }
    }

    @Test
    public void themeChoiceTakesEffectBackInMain() {
        chooseTheme("dark");
        // The default night mode is process-wide, so it shows the choice whichever activity is
        // running.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        chooseTheme("light");
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    /** Picks a theme in settings the way the list's dialog does, then goes back to MainActivity. */
    private void chooseTheme(String value) {
        // Robolectric does not give a recreated activity AppCompat's night override, so each
        // recreation would ask for another; the device's mode is set to match the choice instead.
        RuntimeEnvironment.setQualifiers("dark".equals(value) ? "+night" : "+notnight");
        ListPreference theme = openSettings().findPreference("theme_preference");
        // Follows the list dialog: the value is stored only if the change listener accepts it.
        if (theme.callChangeListener(value)) {
            theme.setValue(value);
        }
        backToMain();
    }

    @Test
    public void downloadFolderFollowsDynamicSwitchAndWritability() throws Exception {
        PreferenceFragmentCompat fragment = openSettings();
        Preference dynamic = fragment.findPreference("dynamic_download_path");
        Preference folder = fragment.findPreference("download_directory");
        // The folder item must be disabled after the first click, so that click turns the dynamic
        // path on; the second turns it off again.
        dynamic.performClick();
        assertFalse(folder.isEnabled());
        dynamic.performClick();
        assertTrue(folder.isEnabled());

        File root = Environment.getExternalStorageDirectory();
        // The tree id "primary:Download/FTP" should resolve to this path, <external
        // storage>/Download/FTP.
        String chosen = new File(root, "Download/FTP").getPath();
        pickFolder(folder, "primary:Download/FTP");
        assertEquals(chosen, PreferenceManager.getDefaultSharedPreferences(settings.get())
                .getString("download_directory", null));
        assertEquals(chosen, folder.getSummary().toString());

        // A plain file where the folder's parent should be: the folder cannot be made or written.
        root.mkdirs();
        // createNewFile returns false if the file already exists, so this also proves the storage
        // started empty.
        assertTrue(new File(root, "blocked").createNewFile());
        pickFolder(folder, "primary:blocked/FTP");
        assertEquals(settings.get().getString(R.string.download_directory_access_error),
                ShadowToast.getTextOfLatestToast());
        // A rejected pick leaves the earlier folder as the summary.
        assertEquals(chosen, folder.getSummary().toString());

        // A folder on a removable volume is kept on that volume.
        File card = new File(settings.get().getFilesDir(), "card");
        // The volume's fs UUID "ABCD-1234" is the prefix of the tree id below, so
        // "ABCD-1234:Music" should map to card/Music.
        shadowOf(settings.get().getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("card",
                card, "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setFsUuid("ABCD-1234").build());
        pickFolder(folder, "ABCD-1234:Music");
        assertEquals(new File(card, "Music").getPath(), folder.getSummary().toString());
    }

    /** Clicks the folder item and answers the document-tree picker with the given tree. */
    private void pickFolder(Preference folder, String treeId) {
        folder.performClick();
        ShadowActivity shadow = shadowOf(settings.get());
        // Pops the recorded startActivityForResult call; it is null if the click launched nothing.
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The external storage documents authority; its tree ids take the form "<volume>:<path>".
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", treeId);
        // Delivers the result to the activity under the request code of the recorded launch.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
    }

    @Test
    public void feedbackNeedsFiftyCharactersThenOpensMail() {
        openSettings().findPreference("feedback_bug_report").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText message = dialog.findViewById(R.id.edit_message);

        // Twenty characters, below the fifty the send button requires.
        message.setText("x".repeat(20));
        dialog.findViewById(R.id.btn_send).performClick();
        assertEquals(settings.get().getString(R.string.feedback_message_too_short), message.getError().toString());
        assertTrue(dialog.isShowing());
        // A short message starts no activity and leaves the dialog open.
        assertNull(shadowOf(settings.get()).getNextStartedActivity());

        message.setText("y".repeat(60));
        dialog.findViewById(R.id.btn_send).performClick();
        Intent mail = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The message text travels in the mailto data URI of the SENDTO intent.
        assertTrue(mail.getData().toString().contains("y".repeat(60)));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void removeAdsFailsUnpaidAndHidesBannerWhenPaid() {
        Preference removeAds = openSettings().findPreference("remove_ads");
        removeAds.performClick();
        // Runs the purchase callbacks that were posted; the billing stub reports billing as
        // unavailable, so the toast and unchanged item follow.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Purchase failed", ShadowToast.getTextOfLatestToast());
        assertTrue(removeAds.isEnabled());
        assertEquals(settings.get().getString(R.string.remove_ads_summary), removeAds.getSummary().toString());
        backToMain();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.ad_container).getVisibility());

        // Set before settings opens, so the purchase query made at opening returns the remove_ads
        // purchase.
        BillingClient.setPaidForTest(true);
        removeAds = openSettings().findPreference("remove_ads");
        assertFalse(removeAds.isEnabled());
        assertEquals(settings.get().getString(R.string.ads_removed_summary), removeAds.getSummary().toString());
        backToMain();
        // Main hides the ad container once it learns the product is owned.
        assertEquals(View.GONE, main.get().findViewById(R.id.ad_container).getVisibility());
    }
}
