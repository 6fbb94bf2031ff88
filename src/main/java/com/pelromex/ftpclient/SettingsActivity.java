/*
 * Shows the app's settings screen: an edge-to-edge activity with a toolbar back button that hosts
 * a single preference fragment. The fragment loads the preference XML and wires its rows to
 * behaviour: the theme list to night-mode changes, the dynamic-download switch to enabling the
 * download-directory row, and that row to a system folder picker. The picker's tree URI is mapped
 * to a filesystem path, checked for write access and saved under "download_directory". It also
 * shows the version and links it to the store listing, opens the feedback dialog, and drives the
 * remove-ads purchase through a PurchaseManager created when the preferences are built.
 */
package com.pelromex.ftpclient;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.pelromex.ftpclient.ads.PurchaseManager;
import com.pelromex.ftpclient.dialogs.FeedbackDialog;

import java.io.File;

/**
 * Settings Activity for FTP Client
 */
public class SettingsActivity extends AppCompatActivity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Enable edge-to-edge display
        EdgeToEdge.enable(this);
        
        setContentView(AppResources.layout.activity_settings);
        
        // After edge-to-edge is enabled, the root view is padded by the system-bar insets so that
        // content does not sit under the status or navigation bars. The insets are returned
        // unconsumed so that child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(AppResources.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        
        // Set up the toolbar
        Toolbar toolbar = findViewById(AppResources.id.toolbar);
        setSupportActionBar(toolbar);
        
        // Show the back button in the toolbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getString(AppResources.string.settings_title));
        }
        
        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, and replacing it would throw away its restored state.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(AppResources.id.settings_container, new SettingsFragment())
                    .commit();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // android.R.id.home is the toolbar's up arrow enabled above, and it is treated the same as
        // the system back button.
        if (item.getItemId() == android.R.id.home) {
            // Handle back button click
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Acts as its own listener for the theme preference through onPreferenceChange, and receives
     * purchase results as the PurchaseManager callback.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat 
            implements Preference.OnPreferenceChangeListener, PurchaseManager.PurchaseCallback {
        
        /**
         * Registered in onCreate. It delivers a picked folder to handleDirectorySelection, and a
         * cancelled picker leaves the setting unchanged.
         */
        private ActivityResultLauncher<Intent> directoryPickerLauncher;
        /**
         * Created in onCreatePreferences, so every use below checks it for null.
         */
        private PurchaseManager purchaseManager;
        
        /**
         * The result launcher is registered here because androidx requires registration before the
         * fragment starts; calling launch later from a click is then allowed.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Initialize directory picker launcher
            directoryPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only a confirmed pick that carries a URI is handled; a back-out or an empty
                    // result is ignored.
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        Uri uri = result.getData().getData();
                        if (uri != null) {
                            handleDirectorySelection(uri);
                        }
                    }
                }
            );
        }
        
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            Log.d("SettingsActivity", "onCreatePreferences called");
            // Inflates the preference XML. Each findPreference below returns null for a key that
            // is not in it, which is why every lookup is null-checked.
            setPreferencesFromResource(AppResources.xml.preferences, rootKey);
            
            // Theme preference
            ListPreference themePreference = findPreference("theme_preference");
            if (themePreference != null) {
                // Theme changes go to this fragment's onPreferenceChange, which applies them at
                // once.
                themePreference.setOnPreferenceChangeListener(this);
            }
            
            // Download directory preference
            SwitchPreferenceCompat dynamicDownloadPref = findPreference("dynamic_download_path");
            Preference downloadDirPref = findPreference("download_directory");
            
            // The switch and the directory row are wired only when both exist, since each one's
            // listener updates the other.
            if (dynamicDownloadPref != null && downloadDirPref != null) {
                // Initially disable download directory preference if dynamic download is enabled
                boolean isDynamicEnabled = dynamicDownloadPref.isChecked();
                // While dynamic download is on, the fixed directory cannot be picked; the summary
                // then shows a fixed message instead of the saved path.
                downloadDirPref.setEnabled(!isDynamicEnabled);
                updateDownloadDirectorySummary(downloadDirPref, isDynamicEnabled);
                
                dynamicDownloadPref.setOnPreferenceChangeListener((preference, newValue) -> {
                    // The listener runs before the new value is stored, so it reads newValue
                    // rather than isChecked(); returning true lets the switch save it.
                    boolean dynamicEnabled = (Boolean) newValue;
                    downloadDirPref.setEnabled(!dynamicEnabled);
                    updateDownloadDirectorySummary(downloadDirPref, dynamicEnabled);
                    return true;
                });
                
                // Set up click listener for download directory
                downloadDirPref.setOnPreferenceClickListener(preference -> {
                    // The row is disabled while the dynamic switch is on, so the picker can only
                    // be opened when a fixed directory is in use.
                    openDirectoryPicker();
                    return true;
                });
            }
            
            // App version info
            String versionName = "Unknown";
            // If the package lookup fails, or no activity is attached, the exception is swallowed
            // and "Unknown" is shown.
            try {
                versionName = getActivity().getPackageManager()
                        .getPackageInfo(getActivity().getPackageName(), 0)
                        .versionName;
            } catch (Exception e) {
                // Use default
            }

            Preference versionPref = findPreference("app_version");
            if (versionPref != null) {
                // The summary reads as the localized label, a colon, then the version name.
                versionPref.setSummary(getString(AppResources.string.settings_app_version_summary) + ": " + versionName);
            }
            
            // Initialize PurchaseManager
            Log.d("SettingsActivity", "Initializing PurchaseManager");
            // A new PurchaseManager is built each time the preferences are created, using the
            // fragment's current context.
            purchaseManager = new PurchaseManager(getContext());
            Log.d("SettingsActivity", "PurchaseManager initialized: " + (purchaseManager != null));
            
            // Remove ads preference
            Log.d("SettingsActivity", "Looking for remove_ads preference");
            Preference removeAdsPref = findPreference("remove_ads");
            Log.d("SettingsActivity", "Remove ads preference found: " + (removeAdsPref != null));
            if (removeAdsPref != null) {
                // The purchase flow starts only if ads are not yet removed, and the result comes
                // back through onPurchaseComplete. Once ads are removed, updateRemoveAdsUI also
                // disables this row.
                removeAdsPref.setOnPreferenceClickListener(preference -> {
                    Log.d("SettingsActivity", "Remove ads preference clicked");
                    if (purchaseManager != null) {
                        Log.d("SettingsActivity", "PurchaseManager is available, ads removed: " + purchaseManager.areAdsRemoved());
                        if (!purchaseManager.areAdsRemoved()) {
                            Log.d("SettingsActivity", "Launching purchase flow");
                            purchaseManager.launchPurchaseFlow(getActivity(), this);
                        } else {
                            Log.d("SettingsActivity", "Ads already removed");
                        }
                    } else {
                        Log.e("SettingsActivity", "PurchaseManager is null");
                    }
                    return true;
                });
                
                // Update the preference UI to reflect current state
                updateRemoveAdsUI();
            } else {
                // Without the row there is no way to start a purchase from this screen.
                Log.e("SettingsActivity", "Remove ads preference not found");
            }
            
            // Open the store listing when the version entry is tapped
            if (versionPref != null) {
                versionPref.setOnPreferenceClickListener(preference -> {
                    try {
                        // Rate on Google Play
                        startActivity(new Intent(Intent.ACTION_VIEW, 
                            Uri.parse("market://details?id=com.pelromex.ftpclient")));
                    } catch (android.content.ActivityNotFoundException e) {
                        // If Google Play is not available
                        startActivity(new Intent(Intent.ACTION_VIEW, 
                            Uri.parse("https://play.google.com/store/apps/details?id=com.pelromex.ftpclient")));
                    }
                    return true;
                });
            }

            // Feedback / Bug report
            Preference feedbackPref = findPreference("feedback_bug_report");
            if (feedbackPref != null) {
                feedbackPref.setOnPreferenceClickListener(preference -> {
                    // The dialog is built with the fragment's context each time the row is tapped.
                    showFeedbackDialog();
                    return true;
                });
            }
        }
        
        private void openDirectoryPicker() {
            // Asks the user to choose a folder. Read, write and persistable grants are requested
            // so that takePersistableUriPermission in handleDirectorySelection can keep access
            // across restarts.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | 
                          Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            
            // Try to set initial directory to current download directory
            try {
                // The saved path, or the default from resources if none has been saved yet.
                String currentDir = getPreferenceManager().getSharedPreferences()
                    .getString("download_directory", getString(AppResources.string.download_directory_default));
                File currentDirectory = new File(currentDir);
                String root = Environment.getExternalStorageDirectory().getPath();
                // A start location is offered only for an existing folder under primary storage.
                // With root "/storage/emulated/0" and saved "/storage/emulated/0/Download/FTP",
                // the document id becomes "primary:Download/FTP".
                if (currentDirectory.exists() && currentDir.startsWith(root)) {
                    // The picker takes a document URI: the reverse of getPathFromUri's primary form
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri(
                        "com.android.externalstorage.documents", "primary:" + currentDir.substring(root.length()).replaceFirst("^/", "")));
                }
            } catch (Exception e) {
                // Ignore if we can't set initial URI
            }
            
            directoryPickerLauncher.launch(intent);
        }
        
        private void handleDirectorySelection(Uri uri) {
            try {
                // Take persistable URI permission
                if (getActivity() != null) {
                    // Keeps the granted read and write access after the app restarts; this step is
                    // skipped when the fragment is detached.
                    getActivity().getContentResolver().takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    );
                }
                
                // Get the actual file path
                String path = getPathFromUri(uri);
                // A null or empty path means the URI could not be mapped, which shows the
                // "invalid" message.
                if (path != null && !path.isEmpty()) {
                    // Ensure directory exists
                    File directory = new File(path);
                    if (!directory.exists()) {
                        // Whether or not mkdirs succeeds, the canWrite check below decides if the
                        // path is accepted.
                        directory.mkdirs();
                    }
                    
                    // Only a writable directory is saved; otherwise the previous setting stays and
                    // an access error is shown.
                    if (directory.canWrite()) {
                        // Save the path
                        getPreferenceManager().getSharedPreferences()
                            .edit()
                            .putString("download_directory", path)
                            .apply();
                        
                        // Update the preference summary
                        Preference downloadDirPref = findPreference("download_directory");
                        if (downloadDirPref != null) {
                            // The one-argument overload passes false, which matches the state here
                            // because the picker row is only enabled while dynamic download is
                            // off.
                            updateDownloadDirectorySummary(downloadDirPref);
                        }
                        
                        // Show success message
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), 
                                "Download directory updated: " + path, 
                                Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), 
                                getString(AppResources.string.download_directory_access_error), 
                                Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), 
                            getString(AppResources.string.download_directory_invalid), 
                            Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                // Any exception, including a refused permission grant, is reported as an invalid
                // directory, and nothing is saved.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), 
                        getString(AppResources.string.download_directory_invalid), 
                        Toast.LENGTH_SHORT).show();
                }
            }
        }
        
        /**
         * Maps a tree URI path to a filesystem path. "/tree/primary:Download/FTP" drops its
         * 14-character "/tree/primary:" prefix and becomes "<external storage>/Download/FTP".
         * "/tree/ABCD-1234:Music" becomes "<root of volume ABCD-1234>/Music", keeping only the text
         * after the first ':', so a later ':' cuts the path short. Any other path is returned as is.
         */
        private String getPathFromUri(Uri uri) {
            try {
                String path = uri.getPath();
                // A URI without a path cannot be mapped; null makes the caller show the "invalid"
                // message.
                if (path == null) return null;
                
                // Handle different URI formats
                if (path.startsWith("/tree/primary:")) {
                    // Primary external storage
                    return Environment.getExternalStorageDirectory() + "/" + path.substring(14);
                } else if (path.startsWith("/tree/")) {
                    // Other storage locations: under the root of the volume the id names
                    String[] split = path.split(":");
                    // A tree path with no ':' falls through and is returned unchanged.
                    if (split.length > 1) {
                        // substring(6) strips the six-character "/tree/" prefix, leaving the
                        // volume id.
                        String volumeId = split[0].substring(6);
                        File volumeRoot = new File("/storage", volumeId);
                        // StorageVolume.getDirectory exists only from Android 11 (R). On those
                        // versions, a volume whose UUID matches the id replaces the guessed
                        // "/storage/<id>" root.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            for (StorageVolume volume : requireContext().getSystemService(StorageManager.class).getStorageVolumes()) {
                                if (volumeId.equals(volume.getUuid()) && volume.getDirectory() != null) {
                                    volumeRoot = volume.getDirectory();
                                }
                            }
                        }
                        return volumeRoot + "/" + split[1];
                    }
                }
                
                return path;
            } catch (Exception e) {
                // Any exception during mapping, such as a lookup of the storage service, yields
                // null.
                return null;
            }
        }
        
        /**
         * Show feedback dialog
         */
        private void showFeedbackDialog() {
            FeedbackDialog feedbackDialog = new FeedbackDialog(getContext());
            feedbackDialog.show();
        }
        
        private void updateDownloadDirectorySummary(Preference preference) {
            // Delegates with the dynamic flag set to false, so the saved or default path is shown.
            updateDownloadDirectorySummary(preference, false);
        }
        
        private void updateDownloadDirectorySummary(Preference preference, boolean isDynamicEnabled) {
            // The two summaries match the row's state: a fixed message while dynamic download is
            // on, otherwise the saved path or the default.
            if (isDynamicEnabled) {
                preference.setSummary("Downloads will be saved to current local directory");
            } else {
                preference.setSummary(getPreferenceManager().getSharedPreferences()
                    .getString("download_directory", getString(AppResources.string.download_directory_default)));
            }
        }
        
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            
            // Only the theme key is handled; returning false for any other key tells the framework
            // not to store that change.
            if ("theme_preference".equals(key)) {
                applyTheme((String) newValue);
                return true;
            }
            
            return false;
        }
        
        private void applyTheme(String theme) {
            // An unrecognized value matches no case and leaves the night mode as it was.
            switch (theme) {
                case "light":
                    // Force light mode
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case "dark":
                    // Force dark mode
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                case "system":
                    // Follow system theme
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    break;
            }
        }
        
        @Override
        public void onResume() {
            super.onResume();
            // Asks the purchase manager to re-check purchases each time the screen comes back to
            // the foreground.
            if (purchaseManager != null) {
                purchaseManager.checkPurchases();
            }
        }
        
        @Override
        public void onPurchaseComplete(boolean success) {
            // On success the row is refreshed, which disables it; a failure only shows a message
            // and leaves the row enabled.
            if (success) {
                Toast.makeText(getContext(), "Purchase successful! Ads removed.", Toast.LENGTH_SHORT).show();
                updateRemoveAdsUI();
            } else {
                Toast.makeText(getContext(), "Purchase failed", Toast.LENGTH_SHORT).show();
            }
        }
        
        @Override
        public void onPurchaseStatusChecked(boolean adsRemoved) {
            // The row is refreshed by reading purchaseManager.areAdsRemoved() directly.
            updateRemoveAdsUI();
        }
        
        private void updateRemoveAdsUI() {
            Preference removeAdsPref = findPreference("remove_ads");
            // If the row or the manager is missing, nothing changes.
            if (removeAdsPref != null && purchaseManager != null) {
                if (purchaseManager.areAdsRemoved()) {
                    removeAdsPref.setSummary(getString(AppResources.string.ads_removed_summary));
                    // Disabled once ads are removed, so the purchase cannot be started a second
                    // time.
                    removeAdsPref.setEnabled(false);
                } else {
                    removeAdsPref.setSummary(getString(AppResources.string.remove_ads_summary));
                    // Re-enabled whenever the manager reports ads are not removed, so a purchase
                    // can be started again.
                    removeAdsPref.setEnabled(true);
                }
            }
        }
    }
}
