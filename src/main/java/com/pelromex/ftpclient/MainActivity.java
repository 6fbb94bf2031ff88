/*
 * Hosts the app's single screen: a toolbar, one fragment placeholder and an ad container. The
 * placeholder starts with the saved-connections list, and the activity swaps in the connection
 * editor or the file-browser pager as the user moves through the app. A dialog built in code shows
 * the status of the storage permission and, from API 33, the notification permission. Its grant
 * buttons start activity-result launchers, and each launcher result rebuilds the dialog and
 * rechecks the grants. Back presses go first to the editor, remote or local fragment, depending on
 * the alive flags, before the back stack is popped. Theme and ad visibility are applied again on
 * each resume.
 */
package com.pelromex.ftpclient;


import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solravia.XorStrings;
import com.solravia.CompatUtils;
import com.solravia.UiHelper;
import com.solravia.ViewHelpers;
import com.solravia.ObjectUtils;
import com.pelromex.ftpclient.FTPConnectionsList.ConnectionsListFragment;
import com.pelromex.ftpclient.FTPConnectionsList.EditConnectionFragment;
import com.pelromex.ftpclient.FTPConnectionsList.FTPConnection;
import com.pelromex.ftpclient.FTPFilesExplorer.FTPLocalExplorer.LocalFilesFragment;
import com.pelromex.ftpclient.FTPFilesExplorer.FTPRemoteExplorer.RemoteFilesFragment;
import com.pelromex.ftpclient.FTPFilesExplorer.FTPViewPager;
import com.pelromex.ftpclient.FTPFilesExplorer.FilesFragment;
import com.pelromex.ftpclient.ads.BannerAdManager;
import com.pelromex.ftpclient.ads.ConsentManager;
import com.pelromex.ftpclient.ads.PurchaseManager;
import com.pelromex.ftpclient.utils.InAppReviewManager;

import java.io.Serializable;

/**
 * Entry activity for the FTP client app.
 */
public class MainActivity extends AppCompatActivity {

    private static final String BANNER_AD_UNIT_ID = null;

    /**
     * Holds every encoded text this activity uses. Each caller reads a slice by offset and length
     * with a numeric key, so an edit to the array shifts the slices read by every later offset.
     */
    private static final short[] encodedChars;

    /**
     * Points to the connections list, either restored by tag after recreation or newly added. It
     * is reassigned in finishEditConnection when the list is re-added.
     */
    private ConnectionsListFragment connectionsFragment;

    private static final int REQUEST_ALL_PERMISSIONS = 400;
    /**
     * Set once the user taps any grant button. After that, checkAndRequestAllPermissions no longer
     * opens the dialog on its own for this activity instance.
     */
    private boolean permissionsRequested = false;

    /**
     * All three launchers are registered in onCreate, which is before the activity is started, as
     * registerForActivityResult requires.
     */
    private ActivityResultLauncher<String[]> permissionsLauncher;
    private ActivityResultLauncher<String> singlePermissionLauncher;
    private ActivityResultLauncher<Intent> manageAllFilesLauncher;
    private AlertDialog permissionDialog;

    /**
     * Set from outside through setLocalFragment and setRemoteFragment. The lookups in this class
     * go through ViewHelpers.getLocalFragment and CompatUtils.getRemoteFragment instead of reading
     * these fields directly.
     */
    public LocalFilesFragment local;
    public RemoteFilesFragment remote;

    /**
     * connectTo sets the remote flag to true and the local flag to false, which marks the remote
     * side as the one in front.
     */
    public boolean isRemoteAlive = false;
    public boolean isLocalAlive = false;

    /**
     * Holds the last toast made by showToast, so that the next call can cancel it before it shows
     * a new one.
     */
    public Toast commonToast;

    private InAppReviewManager reviewManager;
    private PurchaseManager purchaseManager;
    private Toolbar toolbar;

    /**
     * Registers the three result callbacks. Each callback ends by calling updatePermissionDialog
     * and then checkIfAllPermissionsGranted, so an open dialog is rebuilt with the current grant
     * state and the all-granted follow-up runs.
     */
    private void initializeActivityResultLaunchers() {
        manageAllFilesLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // The all-files result only matters on API 30 and later. On older devices the
                    // callback does nothing, because that path is never launched there.
                    if (CompatUtils.sdkInt() >= Build.VERSION_CODES.R) {
                        UiHelper.postDelayed(
                                new Handler(ObjectUtils.mainLooper()),
                                (Runnable) () -> {
                                    // Runs 500 ms after the result arrives, posted to the main
                                    // looper. If the grant is present, the local file list is
                                    // reloaded when its fragment exists, so newly readable files
                                    // show up.
                                    if (Environment.isExternalStorageManager()) {
                                        showToast(ViewHelpers.getString(this, R.string.storage_permission_granted));
                                        LocalFilesFragment localFragment = ViewHelpers.getLocalFragment(this);
                                        if (null != localFragment) {
                                            localFragment.refreshDir();
                                        }
                                    } else {
                                        showToast(ViewHelpers.getString(this, R.string.storage_permission_denied));
                                    }
                                    updatePermissionDialog();
                                    checkIfAllPermissionsGranted();
                                },
                                500L
                        );
                    }
                }
        );

        // The grant map is ignored here. The state is read again through hasStoragePermissions and
        // hasNotificationPermissions when the dialog is rebuilt.
        permissionsLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                map -> {
                    updatePermissionDialog();
                    checkIfAllPermissionsGranted();
                }
        );

        // The boolean result is ignored in the same way. The rebuild and the recheck query the
        // system directly.
        singlePermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    updatePermissionDialog();
                    checkIfAllPermissionsGranted();
                }
        );
    }

    /**
     * Builds the whole dialog in code: a title, a description, one card per permission, and a
     * button row. Any dialog already showing is dismissed first, so at most one is open at a time.
     */
    private void showUnifiedPermissionDialog() {
        if (null != permissionDialog && UiHelper.isDialogShowing(permissionDialog)) {
            CompatUtils.dismissDialog(permissionDialog);
        }

        ScrollView scrollView = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        UiHelper.setOrientation(layout, LinearLayout.VERTICAL);
        // Converts dp to pixels with the screen density. For example, at density 2.0 the values
        // come out as padding 32 px, sm 24 px and xs 16 px.
        int padding = (int) (ObjectUtils.densityOf(ViewHelpers.getDisplayMetrics(ViewHelpers.getResources(this))) * 16.0F);
        int sm = (int) (ObjectUtils.densityOf(ViewHelpers.getDisplayMetrics(ViewHelpers.getResources(this))) * 12.0F);
        int xs = (int) (ObjectUtils.densityOf(ViewHelpers.getDisplayMetrics(ViewHelpers.getResources(this))) * 8.0F);
        UiHelper.setPadding(layout, padding, padding, padding, sm);

        TextView title = new TextView(this);
        UiHelper.setTextValue(title, ViewHelpers.getString(this, R.string.permissions_dialog_title));
        ViewHelpers.setTextSize(title, TypedValue.COMPLEX_UNIT_SP, 20.0F);
        ViewHelpers.setTypeface(title, null, Typeface.BOLD);
        TypedValue primaryTextColor = new TypedValue();
        // Resolves the theme's primary text color attribute to a resource id, so the title follows
        // the light or dark theme.
        CompatUtils.resolveThemeAttr(UiHelper.getTheme(this), android.R.attr.textColorPrimary, primaryTextColor, true);
        UiHelper.setTextColor(title, ObjectUtils.colorOf(this, ViewHelpers.getResourceId(primaryTextColor)));
        LinearLayout.LayoutParams titleParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        ObjectUtils.setMargins(titleParams, 0, 0, 0, xs);
        ObjectUtils.setLayoutParams(title, titleParams);
        CompatUtils.addChildView(layout, title);

        TextView description = new TextView(this);
        UiHelper.setTextValue(
                description,
                UiHelper.getStringWithArgs(
                        this,
                        R.string.permissions_dialog_description,
                        new Object[]{ViewHelpers.getString(this, R.string.app_name)}
                )
        );
        ViewHelpers.setTextSize(description, TypedValue.COMPLEX_UNIT_SP, 14.0F);
        TypedValue secondaryTextColor = new TypedValue();
        CompatUtils.resolveThemeAttr(UiHelper.getTheme(this), android.R.attr.textColorSecondary, secondaryTextColor, true);
        UiHelper.setTextColor(description, ObjectUtils.colorOf(this, ViewHelpers.getResourceId(secondaryTextColor)));
        // Adds half of xs as extra line spacing, which is 8 px at density 2.0.
        CompatUtils.setLineSpacing(description, xs / 2f, 1.0f);
        LinearLayout.LayoutParams descParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        ObjectUtils.setMargins(descParams, 0, 0, 0, sm);
        ObjectUtils.setLayoutParams(description, descParams);
        CompatUtils.addChildView(layout, description);

        // The storage card always appears. Its grant state comes from hasStoragePermissions, so it
        // reflects the all-files check on API 30 and later and the two runtime permissions below
        // that.
        createModernPermissionSection(
                layout,
                ViewHelpers.getString(this, R.string.permission_storage_title),
                ViewHelpers.getString(this, R.string.permission_storage_description),
                hasStoragePermissions(),
                UiHelper.decodeChars(encodedChars, 378, 7, 1030)
        );

        // The notification card is added only on API 33 and later. This matches
        // hasAllRequiredPermissions, which treats notifications as granted on older versions.
        if (CompatUtils.sdkInt() >= Build.VERSION_CODES.TIRAMISU) {
            createModernPermissionSection(
                    layout,
                    ViewHelpers.getString(this, R.string.permission_notification_title),
                    ViewHelpers.getString(this, R.string.permission_notification_description),
                    hasNotificationPermissions(),
                    XorStrings.decodeChars(encodedChars, 385, 12, 1274)
            );
        }

        LinearLayout buttonLayout = new LinearLayout(this);
        UiHelper.setOrientation(buttonLayout, LinearLayout.HORIZONTAL);
        ObjectUtils.setGravity(buttonLayout, android.view.Gravity.END);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        ObjectUtils.setMargins(btnParams, 0, padding, 0, 0);
        ObjectUtils.setLayoutParams(buttonLayout, btnParams);

        // Exit dismisses the dialog and finishes the activity. Because the dialog is built as not
        // cancelable, Exit and Continue are the only ways to close it.
        MaterialButton exitButton = new MaterialButton(this, null, CompatUtils.styleButtonDefault());
        UiHelper.setTextValue(exitButton, ViewHelpers.getString(this, R.string.permissions_exit_app));
        exitButton.setOnClickListener(v -> {
            CompatUtils.dismissDialog(permissionDialog);
            ObjectUtils.finishActivity(this);
        });
        LinearLayout.LayoutParams exitParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        ObjectUtils.setMargins(exitParams, 0, 0, padding, 0);
        ObjectUtils.setLayoutParams(exitButton, exitParams);

        MaterialButton continueButton = new MaterialButton(this);
        UiHelper.setTextValue(continueButton, ViewHelpers.getString(this, R.string.permissions_continue));
        continueButton.setOnClickListener(v -> CompatUtils.dismissDialog(permissionDialog));
        // Continue is added only when every required permission is already granted. Until then the
        // user must grant the permissions or exit.
        boolean canContinue = hasAllRequiredPermissions();

        CompatUtils.addChildView(buttonLayout, exitButton);
        if (canContinue) {
            CompatUtils.addChildView(buttonLayout, continueButton);
        }

        CompatUtils.addChildView(layout, buttonLayout);
        CompatUtils.addScrollChild(scrollView, layout);

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
        // setCancelable(false) stops back presses and taps outside the dialog from closing it.
        permissionDialog = ObjectUtils.create(
                CompatUtils.setCancelable(
                        ObjectUtils.setView(builder, scrollView),
                        false
                )
        );
        ObjectUtils.showDialog(permissionDialog);
    }

    /**
     * Does nothing unless the dialog is showing. Otherwise it dismisses the dialog and rebuilds it
     * 100 ms later on the main looper, so the cards and the Continue button reflect the current
     * grants.
     */
    private void updatePermissionDialog() {
        if (null != permissionDialog && UiHelper.isDialogShowing(permissionDialog)) {
            CompatUtils.dismissDialog(permissionDialog);
            UiHelper.postDelayed(
                    new Handler(ObjectUtils.mainLooper()),
                    (Runnable) () -> showUnifiedPermissionDialog(),
                    100L
            );
        }
    }

    /**
     * Any previous toast is cancelled first so messages do not queue up.
     */
    private void showToast(String message) {
        // Looks up the current common toast through ViewHelpers and then replaces the field with
        // the new toast. Rapid calls therefore show only the latest message.
        Toast existing = ViewHelpers.getCommonToast(this);
        if (null != existing) {
            ViewHelpers.cancelToast(existing);
        }
        commonToast = CompatUtils.makeToast(this, message, Toast.LENGTH_SHORT);
        ViewHelpers.showToast(commonToast);
    }

    /**
     * Called from the grant button on a card, with the permission text that was passed to
     * createModernPermissionSection. The first comparison picks the storage path. Any other value
     * either requests the single permission on API 33 and later or does nothing.
     */
    private void requestSpecificPermission(String permission) {
        permissionsRequested = true;

        // If the text does not match the first encoded value, only the second encoded value on API
        // 33 and later leads to a request. Every other value returns without requesting anything.
        if (!ObjectUtils.sameText(permission, XorStrings.decodeChars(encodedChars, 127, 7, 3060))) {
            if (ObjectUtils.sameText(permission, XorStrings.decodeChars(encodedChars, 134, 12, 2619))
                    && CompatUtils.sdkInt() >= Build.VERSION_CODES.TIRAMISU) {
                singlePermissionLauncher.launch(XorStrings.xorDecode(encodedChars, 146, 37, 2029));
            }
            return;
        }
        // On API 30 and later it opens a settings screen through manageAllFilesLauncher, with data
        // built from an encoded prefix plus this app's package name. The result is then checked
        // with isExternalStorageManager.
        if (CompatUtils.sdkInt() >= Build.VERSION_CODES.R) {
            try {
                Intent intent = new Intent(UiHelper.decodeChars(encodedChars, 183, 55, 490));
                StringBuilder uriBuilder = new StringBuilder();
                CompatUtils.appendText(uriBuilder, XorStrings.decodeChars(encodedChars, 238, 8, 2826));
                CompatUtils.appendText(uriBuilder, CompatUtils.packageName(this));
                ViewHelpers.setIntentData(intent, ViewHelpers.parseUri(CompatUtils.buildString(uriBuilder)));
                manageAllFilesLauncher.launch(intent);
                return;
            } catch (Exception e) {
                Intent intent = new Intent(XorStrings.xorDecode(encodedChars, 246, 51, 1202));
                manageAllFilesLauncher.launch(intent);
                return;
            }
        }
        // Below API 30 it asks for two runtime permissions at once. The permissionsLauncher
        // callback then rebuilds the dialog and rechecks the grants.
        permissionsLauncher.launch(new String[]{
                XorStrings.decodeChars(encodedChars, 297, 40, 2834),
                ViewHelpers.decodeShorts(encodedChars, 337, 41, 948)
        });
    }

    /**
     * Adds one card to parent. The isGranted flag, read when the card is built, decides whether
     * the card shows a passive green status button or an orange grant button wired to
     * requestSpecificPermission.
     */
    private void createModernPermissionSection(
            LinearLayout parent,
            String permissionName,
            String description,
            boolean isGranted,
            String permission
    ) {
        // These are 12, 8 and 4 dp in pixels. For example, at density 3.0 they are 36, 24 and 12
        // px.
        int padding = (int) (ObjectUtils.densityOf(ViewHelpers.getDisplayMetrics(ViewHelpers.getResources(this))) * 12.0F);
        int margin = (int) (ObjectUtils.densityOf(ViewHelpers.getDisplayMetrics(ViewHelpers.getResources(this))) * 8.0F);
        int smallMargin = (int) (ObjectUtils.densityOf(ViewHelpers.getDisplayMetrics(ViewHelpers.getResources(this))) * 4.0F);

        MaterialCardView card = new MaterialCardView(this);
        // The 4 dp value is reused as the card's corner radius and, further down, as the extra
        // line spacing of the description.
        float cornerRadius = smallMargin;
        ViewHelpers.setCardRadius(card, cornerRadius);
        ViewHelpers.setCardElevation(card, margin);
        UiHelper.setClickable(card, true);

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        ObjectUtils.setMargins(cardParams, 0, 0, 0, margin);
        ObjectUtils.setLayoutParams(card, cardParams);

        LinearLayout cardContent = new LinearLayout(this);
        UiHelper.setOrientation(cardContent, LinearLayout.VERTICAL);
        UiHelper.setPadding(cardContent, padding, padding, padding, padding);

        LinearLayout titleRow = new LinearLayout(this);
        UiHelper.setOrientation(titleRow, LinearLayout.HORIZONTAL);
        ObjectUtils.setGravity(titleRow, android.view.Gravity.CENTER_VERTICAL);

        // The icon text depends on which permission the card is for, by comparing it with an
        // encoded value, and not on isGranted. The granted state shows only through the button.
        TextView statusIcon = new TextView(this);
        UiHelper.setTextValue(
                statusIcon,
                ObjectUtils.sameText(permission, XorStrings.decodeChars(encodedChars, 116, 7, 2134))
                        ? ViewHelpers.decodeShorts(encodedChars, 123, 2, 2611)
                        : XorStrings.decodeChars(encodedChars, 125, 2, 1343)
        );
        ViewHelpers.setTextSize(statusIcon, TypedValue.COMPLEX_UNIT_SP, 20.0F);
        LinearLayout.LayoutParams iconParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        ObjectUtils.setMargins(iconParams, 0, 0, margin, 0);
        ObjectUtils.setLayoutParams(statusIcon, iconParams);

        TextView title = new TextView(this);
        UiHelper.setTextValue(title, permissionName);
        ViewHelpers.setTextSize(title, TypedValue.COMPLEX_UNIT_SP, 16.0F);
        ViewHelpers.setTypeface(title, null, Typeface.BOLD);
        TypedValue primaryTextColor = new TypedValue();
        CompatUtils.resolveThemeAttr(UiHelper.getTheme(this), android.R.attr.textColorPrimary, primaryTextColor, true);
        UiHelper.setTextColor(title, ObjectUtils.colorOf(this, ViewHelpers.getResourceId(primaryTextColor)));

        CompatUtils.addChildView(titleRow, statusIcon);
        CompatUtils.addChildView(titleRow, title);
        CompatUtils.addChildView(cardContent, titleRow);

        TextView descriptionText = new TextView(this);
        UiHelper.setTextValue(descriptionText, description);
        ViewHelpers.setTextSize(descriptionText, TypedValue.COMPLEX_UNIT_SP, 14.0F);
        TypedValue secondaryTextColor = new TypedValue();
        CompatUtils.resolveThemeAttr(UiHelper.getTheme(this), android.R.attr.textColorSecondary, secondaryTextColor, true);
        UiHelper.setTextColor(descriptionText, ObjectUtils.colorOf(this, ViewHelpers.getResourceId(secondaryTextColor)));
        CompatUtils.setLineSpacing(descriptionText, cornerRadius, 1.0f);
        LinearLayout.LayoutParams descParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        // The left margin is three 8 dp margins, or 24 dp, which indents the description under the
        // title row.
        ObjectUtils.setMargins(descParams, margin * 3, smallMargin, 0, margin);
        ObjectUtils.setLayoutParams(descriptionText, descParams);
        CompatUtils.addChildView(cardContent, descriptionText);

        MaterialButton actionButton = new MaterialButton(this);
        // A granted card gets no click listener, so tapping its button does nothing.
        if (isGranted) {
            UiHelper.setTextValue(actionButton, ViewHelpers.getString(this, R.string.permission_status_granted));
            ObjectUtils.setBackgroundColor(actionButton, ObjectUtils.colorOf(this, android.R.color.holo_green_dark));
            UiHelper.setTextColor(actionButton, ObjectUtils.colorOf(this, android.R.color.white));
            ViewHelpers.setAllCaps(actionButton, false);
        } else {
            // The button label is formatted with the permission title, for example the storage
            // title passed from showUnifiedPermissionDialog.
            UiHelper.setTextValue(
                    actionButton,
                    UiHelper.getStringWithArgs(this, R.string.permission_grant_button, new Object[]{permissionName})
            );
            ObjectUtils.setBackgroundColor(actionButton, ObjectUtils.colorOf(this, android.R.color.holo_orange_dark));
            ObjectUtils.setOnClickListener(actionButton,
                    (View.OnClickListener) v -> requestSpecificPermission(permission));
        }

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        btnParams.gravity = android.view.Gravity.END;
        ObjectUtils.setLayoutParams(actionButton, btnParams);
        CompatUtils.addChildView(cardContent, actionButton);

        CompatUtils.addChildView(card, cardContent);
        CompatUtils.addChildView(parent, card);
    }

    /**
     * Acts only when all required permissions are granted. It rebuilds the open dialog, which then
     * includes Continue, shows a toast and reloads the local file list. It can run more than once
     * for one grant, because each launcher callback calls it.
     */
    private void checkIfAllPermissionsGranted() {
        if (hasAllRequiredPermissions()) {
            if (null != permissionDialog && UiHelper.isDialogShowing(permissionDialog)) {
                updatePermissionDialog();
            }
            showToast(ViewHelpers.getString(this, R.string.permissions_all_granted));
            LocalFilesFragment localFragment = ViewHelpers.getLocalFragment(this);
            if (null != localFragment) {
                localFragment.refreshDir();
            }
        }
    }

    // Maps the stored theme preference to a night mode, falling back to the older preference.
    private void applyTheme() {
        // Both lookups work in two steps: the hash switch narrows the text to one case, and then
        // an exact text comparison confirms it. A text that merely shares the hash therefore gets
        // index -1.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String themeKey = XorStrings.decodeChars(encodedChars, 0, 16, 1715);
        String defaultTheme = XorStrings.decodeChars(encodedChars, 16, 6, 1914);
        String theme = CompatUtils.getStringPref(preferences, themeKey, defaultTheme);

        int themeIndex;
        switch (XorStrings.hashOf(theme)) {
            case -887328209:
                themeIndex = ObjectUtils.sameText(theme, defaultTheme) ? 0 : -1;
                break;
            case 3075958:
                themeIndex = ObjectUtils.sameText(theme, UiHelper.decodeChars(encodedChars, 27, 4, 486)) ? 1 : -1;
                break;
            case 102970646:
                themeIndex = ObjectUtils.sameText(theme, XorStrings.xorDecode(encodedChars, 22, 5, 2431)) ? 2 : -1;
                break;
            default:
                themeIndex = -1;
                break;
        }

        String logTag = XorStrings.decodeChars(encodedChars, 31, 12, 1994);
        // Indexes 0, 1 and 2 set follow-system, night and day mode and log a debug line. Any other
        // value falls through to the second preference.
        switch (themeIndex) {
            case 0:
                CompatUtils.setNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                ViewHelpers.logDebug(logTag, XorStrings.xorDecode(encodedChars, 88, 28, 2380));
                return;
            case 1:
                CompatUtils.setNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                ViewHelpers.logDebug(logTag, ViewHelpers.decodeShorts(encodedChars, 70, 18, 1042));
                return;
            case 2:
                CompatUtils.setNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                ViewHelpers.logDebug(logTag, UiHelper.decodeChars(encodedChars, 51, 19, 1129));
                return;
            // The second preference uses a different mapping: index 1 gives day mode and index 2
            // gives night mode, the reverse of the first switch.
            default:
                String fallbackKey = ViewHelpers.decodeShorts(encodedChars, 43, 5, 511);
                String fallbackDefault = XorStrings.xorDecode(encodedChars, 48, 1, 1409);
                String fallback = CompatUtils.getStringPref(preferences, fallbackKey, fallbackDefault);
                // Starts at 0, so a value whose hash matches the first case keeps 0 only when it
                // equals the default text.
                int fallbackIndex = 0;
                switch (XorStrings.hashOf(fallback)) {
                    case 49:
                        if (!ObjectUtils.sameText(fallback, fallbackDefault)) {
                            fallbackIndex = -1;
                        }
                        break;
                    case 50:
                        fallbackIndex = ObjectUtils.sameText(fallback, ViewHelpers.decodeShorts(encodedChars, 50, 1, 1963)) ? 1 : -1;
                        break;
                    case 51:
                        fallbackIndex = ObjectUtils.sameText(fallback, XorStrings.xorDecode(encodedChars, 49, 1, 934)) ? 2 : -1;
                        break;
                    default:
                        fallbackIndex = -1;
                        break;
                }
                switch (fallbackIndex) {
                    case 0:
                        CompatUtils.setNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                        return;
                    case 1:
                        CompatUtils.setNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                        return;
                    case 2:
                        CompatUtils.setNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                        return;
                    // A value that is not recognized leaves the night mode as it was.
                    default:
                        return;
                }
        }
    }

    /**
     * Opens the dialog only when no grant button has been tapped yet in this activity instance and
     * something is still missing.
     */
    public void checkAndRequestAllPermissions() {
        if (!permissionsRequested && !hasAllRequiredPermissions()) {
            showUnifiedPermissionDialog();
        }
    }

    /**
     * Returns the remote fragment only when it exists, the remote side is alive and the local side
     * is not. Every other case returns the local fragment, which can be null.
     */
    public FilesFragment<? extends Serializable> getActiveFragment() {
        RemoteFilesFragment remoteFragment = CompatUtils.getRemoteFragment(this);
        if (null != remoteFragment && CompatUtils.remoteAlive(this) && !ViewHelpers.isLocalAlive(this)) {
            return remoteFragment;
        }
        return ViewHelpers.getLocalFragment(this);
    }

    public void setLocalFragment(LocalFilesFragment fragment) {
        local = fragment;
    }

    public void setRemoteFragment(RemoteFilesFragment fragment) {
        remote = fragment;
    }

    /**
     * Replaces the placeholder content with a pager for this connection and adds the change to the
     * back stack. The back-stack listener therefore enables the up button, and back returns to the
     * list.
     */
    public void connectTo(FTPConnection connection) {
        FragmentTransaction transaction = ObjectUtils.beginTransaction(CompatUtils.supportFragmentManager(this));
        FTPViewPager fragment = FTPViewPager.newInstance(connection);
        ViewHelpers.replaceFragmentNoTag(transaction, R.id.main_placeholder, fragment);
        CompatUtils.addToBackStack(transaction, XorStrings.decodeChars(encodedChars, 397, 16, 1441));
        UiHelper.commitTransaction(transaction);

        CompatUtils.setToolbarTitle(toolbar, ViewHelpers.getString(this, R.string.remote));
        // These flags are what getActiveFragment and onBackPressed check, by way of their helper
        // lookups, to send back presses to the remote browser.
        isLocalAlive = false;
        isRemoteAlive = true;
    }

    /**
     * Closes the editor and passes the old and new connection to the list. It first hides the
     * keyboard, because the focused field is about to be removed.
     */
    public void finishEditConnection(FTPConnection oldConnection, FTPConnection newConnection) {
        InputMethodManager imm = (InputMethodManager) CompatUtils.getSystemService(this, ViewHelpers.decodeShorts(encodedChars, 413, 12, 3066));
        View currentFocus = ViewHelpers.getCurrentFocus(this);
        if (null != currentFocus) {
            ObjectUtils.hideSoftInput(imm, UiHelper.getWindowToken(currentFocus), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        FragmentManager fm = CompatUtils.supportFragmentManager(this);
        // With an empty back stack nothing is popped and the list is not updated.
        if (ObjectUtils.getBackStackEntryCount(fm) > 0) {
            // The pop runs immediately and not asynchronously, so the connections list restored
            // from the back stack can be found by tag on the next line.
            CompatUtils.popBackStackImmediate(fm);

            String CONNECTIONS_TAG = ViewHelpers.decodeShorts(encodedChars, 425, 20, 2387);
            Fragment existingFragment = CompatUtils.findFragment(fm, CONNECTIONS_TAG);

            // If the list survived the pop, it is updated in place. Otherwise a new list is added
            // under the tag.
            if (null != existingFragment && existingFragment instanceof ConnectionsListFragment) {
                connectionsFragment = (ConnectionsListFragment) existingFragment;
                connectionsFragment.updateConnection(oldConnection, newConnection);
            } else {
                ConnectionsListFragment fragment = new ConnectionsListFragment();
                FragmentTransaction transaction = ViewHelpers.addFragment(
                        ObjectUtils.beginTransaction(fm),
                        R.id.main_placeholder,
                        fragment,
                        CONNECTIONS_TAG
                );
                UiHelper.commitTransaction(transaction);
                connectionsFragment = fragment;

                // A commit runs asynchronously, so the new fragment cannot be found by tag yet.
                // The update is posted to the toolbar's queue and looks the fragment up again
                // there, running only if it is by then a ConnectionsListFragment.
                ViewHelpers.postView(toolbar, (Runnable) () -> {
                    FragmentManager fragmentManager = CompatUtils.supportFragmentManager(this);
                    Fragment addedFragment = CompatUtils.findFragment(fragmentManager, CONNECTIONS_TAG);
                    if (addedFragment instanceof ConnectionsListFragment) {
                        ((ConnectionsListFragment) addedFragment).updateConnection(oldConnection, newConnection);
                    }
                });
            }
        }
    }

    /**
     * Opens the editor in the placeholder and adds it to the back stack. A null connection comes
     * from the add menu item.
     */
    public void startEditConnection(FTPConnection connection) {
        FragmentTransaction transaction = ObjectUtils.beginTransaction(CompatUtils.supportFragmentManager(this));
        EditConnectionFragment fragment = EditConnectionFragment.newInstance(connection);
        ViewHelpers.replaceFragmentNoTag(transaction, R.id.main_placeholder, fragment);
        CompatUtils.addToBackStack(transaction, XorStrings.xorDecode(encodedChars, 1067, 15, 1873));
        UiHelper.commitTransaction(transaction);
    }

    /**
     * The setup order matters. Launchers are registered before the activity starts,
     * purchaseManager is created before shouldShowAds reads it, and an existing list is reused by
     * tag so that recreation does not add a second list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        UiHelper.setContentView(this, R.layout.activity_main);

        initializeActivityResultLaunchers();
        reviewManager = new InAppReviewManager(this);

        purchaseManager = new PurchaseManager(this);
        // The purchase listener may be called off the main thread, so refreshAdVisibility runs on
        // the UI thread, where view changes are allowed.
        purchaseManager.setPurchaseStatusListener(
                isRemoved -> ObjectUtils.runOnUiThread(this, (Runnable) () -> refreshAdVisibility())
        );

        // Passing false means preference defaults are written only if they have never been set, so
        // values the user chose are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // Because the window is drawn edge to edge, the root view is padded by the system bar
        // insets so the toolbar and content are not drawn under the bars.
        ViewHelpers.setWindowInsetsListener(
                UiHelper.findViewById(this, R.id.main),
                (OnApplyWindowInsetsListener) (view, insets) -> {
                    Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    UiHelper.setPadding(
                            view,
                            ViewHelpers.getInsetsLeft(systemBars),
                            CompatUtils.insetTop(systemBars),
                            ObjectUtils.insetRight(systemBars),
                            ViewHelpers.getInsetsBottom(systemBars)
                    );
                    return insets;
                }
        );

        toolbar = (Toolbar) UiHelper.findViewById(this, R.id.toolbar);
        ViewHelpers.setSupportActionBar(this, toolbar);

        // The up arrow starts enabled but is then kept in line by the back-stack listener below.
        ActionBar actionBar = CompatUtils.getSupportActionBar(this);
        if (null != CompatUtils.getSupportActionBar(this)) {
            UiHelper.setHomeButtonEnabled(CompatUtils.getSupportActionBar(this), false);
            ViewHelpers.setDisplayHomeAsUp(CompatUtils.getSupportActionBar(this), true);
            UiHelper.showActionBar(actionBar);
        }

        // The field holds a toast from creation onward. It is not shown here.
        commonToast = CompatUtils.makeToast(this, UiHelper.decodeChars(encodedChars, 1040, 7, 2566), Toast.LENGTH_SHORT);
        FragmentManager fm = CompatUtils.supportFragmentManager(this);

        // Shows and enables the up arrow only while the back stack holds entries. With an empty
        // stack the list is the root, and up would have nowhere to go.
        CompatUtils.addOnBackStackChangedListener(
                fm,
                (FragmentManager.OnBackStackChangedListener) () -> {
                    if (ObjectUtils.getBackStackEntryCount(CompatUtils.supportFragmentManager(this)) > 0) {
                        ViewHelpers.setDisplayHomeAsUp(CompatUtils.getSupportActionBar(this), true);
                        UiHelper.setHomeButtonEnabled(CompatUtils.getSupportActionBar(this), true);
                    } else {
                        ViewHelpers.setDisplayHomeAsUp(CompatUtils.getSupportActionBar(this), false);
                        UiHelper.setHomeButtonEnabled(CompatUtils.getSupportActionBar(this), false);
                    }
                }
        );

        String CONNECTIONS_TAG = ViewHelpers.decodeShorts(encodedChars, 1047, 20, 2462);
        Fragment existingFragment = CompatUtils.findFragment(fm, CONNECTIONS_TAG);
        // After a configuration change the fragment manager has already restored the list, and
        // adding another would stack two lists in the placeholder.
        if (existingFragment instanceof ConnectionsListFragment) {
            connectionsFragment = (ConnectionsListFragment) existingFragment;
        } else {
            connectionsFragment = new ConnectionsListFragment();
            FragmentTransaction transaction = ObjectUtils.beginTransaction(fm);
            transaction = ViewHelpers.addFragment(
                    transaction,
                    R.id.main_placeholder,
                    connectionsFragment,
                    CONNECTIONS_TAG
            );
            UiHelper.commitTransaction(transaction);
        }

        // The night mode is applied once during creation and again in onResume, so a change made
        // in settings takes effect on return.
        applyTheme();
        CompatUtils.setupWindow(this);

        // Ads are set up only when purchaseManager reports they are not removed. Otherwise the ad
        // container is hidden at once.
        if (shouldShowAds()) {
            MobileAds.initialize(
                    this,
                    initializationStatus -> {
                    }
            );

            FrameLayout adContainer = (FrameLayout) UiHelper.findViewById(this, R.id.ad_container);
            // The banner loads only after the consent step calls back. The menu is then rebuilt so
            // the privacy item's visibility is evaluated again.
            ConsentManager.requestConsent(
                    this,
                    () -> {
                        BannerAdManager.loadAdaptiveBanner(this, adContainer, UiHelper.getAdUnitId());
                        ViewHelpers.invalidateOptionsMenu(this);
                    }
            );
        } else {
            FrameLayout adContainer = (FrameLayout) UiHelper.findViewById(this, R.id.ad_container);
            CompatUtils.setVisibility(adContainer, View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * With an empty back stack this is an ordinary back press. Otherwise it logs the current
     * fragment and the state, offers the press to the editor, the remote browser or the local
     * browser, and pops the stack only if none of them handled it.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = CompatUtils.supportFragmentManager(this);
        if (ObjectUtils.getBackStackEntryCount(fm) == 0) {
            super.onBackPressed();
            return;
        }

        // Reads the fragment currently in the placeholder. It is used for the log line and to
        // detect the editor.
        Fragment currentFragment = UiHelper.findFragmentById(fm, R.id.main_placeholder);

        StringBuilder fragmentMessage = new StringBuilder();
        CompatUtils.appendText(fragmentMessage, UiHelper.decodeChars(encodedChars, 563, 34, 2022));
        String nullLabel = XorStrings.decodeChars(encodedChars, 597, 4, 714);
        CompatUtils.appendText(fragmentMessage,
                null != currentFragment
                        ? UiHelper.getSimpleNameOf(UiHelper.getClassOf(UiHelper.ensureNotNull(currentFragment)))
                        : nullLabel);
        String logTag = UiHelper.decodeChars(encodedChars, 601, 12, 3146);
        ViewHelpers.logDebug(logTag, CompatUtils.buildString(fragmentMessage));

        StringBuilder stateMessage = new StringBuilder();
        CompatUtils.appendText(stateMessage, XorStrings.xorDecode(encodedChars, 613, 31, 1177));
        CompatUtils.appendObject(stateMessage, CompatUtils.remoteAlive(this));
        CompatUtils.appendText(stateMessage, XorStrings.xorDecode(encodedChars, 644, 16, 1766));
        CompatUtils.appendObject(stateMessage, ViewHelpers.isLocalAlive(this));
        ViewHelpers.logDebug(logTag, CompatUtils.buildString(stateMessage));

        StringBuilder fragmentsMessage = new StringBuilder();
        CompatUtils.appendText(fragmentsMessage, UiHelper.decodeChars(encodedChars, 660, 24, 2489));
        String nonNullLabel = ViewHelpers.decodeShorts(encodedChars, 684, 8, 3155);
        CompatUtils.appendText(fragmentsMessage, CompatUtils.getRemoteFragment(this) != null ? nonNullLabel : nullLabel);
        CompatUtils.appendText(fragmentsMessage, XorStrings.xorDecode(encodedChars, 692, 9, 2909));
        CompatUtils.appendText(fragmentsMessage, ViewHelpers.getLocalFragment(this) != null ? nonNullLabel : nullLabel);
        ViewHelpers.logDebug(logTag, CompatUtils.buildString(fragmentsMessage));

        // Only one fragment is offered the press. The editor is checked first, then remote when
        // remote is alive and local is not, then local when local is alive and remote is not.
        boolean handled;
        if (currentFragment instanceof EditConnectionFragment) {
            ViewHelpers.logDebug(logTag, UiHelper.decodeChars(encodedChars, 701, 47, 588));
            handled = ((EditConnectionFragment) currentFragment).pressBack();
        } else if (CompatUtils.getRemoteFragment(this) != null && CompatUtils.remoteAlive(this) && !ViewHelpers.isLocalAlive(this)) {
            ViewHelpers.logDebug(logTag, UiHelper.decodeChars(encodedChars, 748, 44, 2926));
            // A remote fragment that is detached or has no view is not asked to handle the press.
            // The press falls through to the back-stack pop.
            if (ObjectUtils.isAdded(CompatUtils.getRemoteFragment(this))
                    && ObjectUtils.getView(CompatUtils.getRemoteFragment(this)) != null) {
                handled = CompatUtils.getRemoteFragment(this).pressBack();
            } else {
                CompatUtils.logWarning(logTag, ViewHelpers.decodeShorts(encodedChars, 792, 52, 1615));
                handled = false;
            }
        } else if (ViewHelpers.getLocalFragment(this) != null && !CompatUtils.remoteAlive(this) && ViewHelpers.isLocalAlive(this)) {
            ViewHelpers.logDebug(logTag, ViewHelpers.decodeShorts(encodedChars, 844, 43, 2527));
            if (ObjectUtils.isAdded(ViewHelpers.getLocalFragment(this))
                    && ObjectUtils.getView(ViewHelpers.getLocalFragment(this)) != null) {
                handled = ViewHelpers.getLocalFragment(this).pressBack();
            } else {
                CompatUtils.logWarning(logTag, XorStrings.decodeChars(encodedChars, 887, 51, 2943));
                handled = false;
            }
        } else {
            ViewHelpers.logDebug(logTag, XorStrings.xorDecode(encodedChars, 938, 50, 1765));
            handled = false;
        }

        // Popping after the state has been saved makes the fragment manager throw, so the pop is
        // skipped while the activity is finishing or its state is saved.
        if (!handled && !UiHelper.isActivityFinishing(this) && !UiHelper.isStateSaved(this)) {
            try {
                CompatUtils.popBackStack(fm);
            } catch (IllegalStateException e) {
                ObjectUtils.logException(logTag, UiHelper.decodeChars(encodedChars, 988, 52, 421), e);
                CompatUtils.finishActivityCompat(this);
            }
        }
    }

    /**
     * The theme is applied again and the ads are rechecked. An open permission dialog is rebuilt
     * so that grants made in system settings show up.
     */
    @Override
    public void onResume() {
        super.onResume();
        applyTheme();

        refreshAdVisibility();

        if (null != permissionDialog && UiHelper.isDialogShowing(permissionDialog)) {
            updatePermissionDialog();
        }
    }

    /**
     * Both menu files are inflated into the same menu. The privacy item is shown only when
     * ConsentManager says the privacy form is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = ViewHelpers.getMenuInflater(this);
        UiHelper.inflateMenu(inflater, R.menu.add_connection_menu, menu);
        UiHelper.inflateMenu(inflater, R.menu.main_menu, menu);

        MenuItem privacyItem = CompatUtils.findMenuItem(menu, R.id.privacy_settings);
        if (null != privacyItem) {
            UiHelper.setItemVisible(privacyItem, ConsentManager.isPrivacyMenuAvailable());
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The home item goes through the back-press routing, so up and back behave the same. The add
     * item opens an empty editor and then returns the result of the superclass method.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (CompatUtils.getItemId(item) == android.R.id.home) {
            ViewHelpers.onBackPressed(this);
            return true;
        } else if (CompatUtils.getItemId(item) == R.id.action_add) {
            startEditConnection(null);
        } else if (CompatUtils.getItemId(item) == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (CompatUtils.getItemId(item) == R.id.privacy_settings) {
            ConsentManager.showPrivacyOptionsForm(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Notifications count as granted below API 33, so on those versions only storage decides the
     * result.
     */
    private boolean hasAllRequiredPermissions() {
        boolean hasStorage = hasStoragePermissions();
        boolean hasNotifications = CompatUtils.sdkInt() >= Build.VERSION_CODES.TIRAMISU ? hasNotificationPermissions() : true;
        return hasStorage && hasNotifications;
    }

    /**
     * Compares the current visibility before changing it, so repeated calls from onResume and the
     * purchase listener cause no redundant updates. A layout pass is requested only when the
     * container is hidden.
     */
    private void refreshAdVisibility() {
        FrameLayout adContainer = (FrameLayout) UiHelper.findViewById(this, R.id.ad_container);
        if (null != adContainer) {
            // The decision comes from ViewHelpers.shouldShowAds, not from this class's
            // shouldShowAds method.
            if (ViewHelpers.shouldShowAds(this)) {
                if (CompatUtils.getVisibility(adContainer) != View.VISIBLE) {
                    CompatUtils.setVisibility(adContainer, View.VISIBLE);
                }
            } else {
                if (CompatUtils.getVisibility(adContainer) != View.GONE) {
                    CompatUtils.setVisibility(adContainer, View.GONE);
                    UiHelper.requestLayout(adContainer);
                }
            }
        }
    }

    /**
     * On API 30 and later only all-files access counts. Below that, both runtime permissions must
     * be granted, and either one missing gives false.
     */
    public boolean hasStoragePermissions() {
        if (CompatUtils.sdkInt() >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            boolean hasRead =
                    UiHelper.checkPermission(this, XorStrings.decodeChars(encodedChars, 482, 41, 367))
                            == android.content.pm.PackageManager.PERMISSION_GRANTED;
            boolean hasWrite =
                    UiHelper.checkPermission(this, ViewHelpers.decodeShorts(encodedChars, 523, 40, 1861))
                            == android.content.pm.PackageManager.PERMISSION_GRANTED;
            return hasRead && hasWrite;
        }
    }

    /**
     * Below API 33 there is no runtime check, so it returns true.
     */
    public boolean hasNotificationPermissions() {
        if (CompatUtils.sdkInt() >= Build.VERSION_CODES.TIRAMISU) {
            return UiHelper.checkPermission(this, ViewHelpers.decodeShorts(encodedChars, 445, 37, 875))
                    == android.content.pm.PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Reads purchaseManager directly, so it must not be called before onCreate has created it.
     */
    public boolean shouldShowAds() {
        PurchaseManager pm = purchaseManager;
        return !pm.areAdsRemoved();
    }

    public PurchaseManager getPurchaseManager() {
        return purchaseManager;
    }

    public InAppReviewManager getReviewManager() {
        return reviewManager;
    }

    static {
        // Each slice of this array is read by offset and length from the callers above. Offsets
        // run up to the last slice, so adding or removing values requires every later offset to be
        // updated.
        encodedChars = new short[] {1735, 1755, 1750, 1758, 1750, 1772, 1731, 1729, 1750, 1749, 1750, 1729, 1750, 1757, 1744, 1750, 1801, 1795, 1801, 1806, 1823, 1815, 2323, 2326, 2328, 2327, 2315, 386, 391, 404, 397, 1927, 1963, 1955, 1956, 1931, 1961, 1982, 1955, 1980, 1955, 1982, 1971, 427, 439, 442, 434, 442, 1456, 917, 1945, 1085, 1025, 1036, 1028, 1036, 1097, 1050, 1036, 1053, 1097, 1053, 1030, 1107, 1097, 1061, 1024, 1038, 1025, 1053, 1094, 1146, 1143, 1151, 1143, 1074, 1121, 1143, 1126, 1074, 1126, 1149, 1064, 1074, 1110, 1139, 1120, 1145, 2328, 2340, 2345, 2337, 2345, 2412, 2367, 2345, 2360, 2412, 2360, 2339, 2422, 2412, 2335, 2357, 2367, 2360, 2345, 2337, 2412, 2312, 2345, 2346, 2349, 2361, 2336, 2360, 2085, 2082, 2105, 2084, 2103, 2097, 2099, -11762, -10510, -8958, -10197, 2951, 2944, 2971, 2950, 2965, 2963, 2961, 2645, 2644, 2639, 2642, 2653, 2642, 2648, 2650, 2639, 2642, 2644, 2645, 1932, 1923, 1929, 1951, 1922, 1924, 1929, 1987, 1949, 1928, 1951, 1920, 1924, 1950, 1950, 1924, 1922, 1923, 1987, 1981, 1954, 1982, 1977, 1970, 1955, 1954, 1977, 1956, 1963, 1956, 1966, 1964, 1977, 1956, 1954, 1955, 1982, 395, 388, 398, 408, 389, 387, 398, 452, 409, 399, 414, 414, 387, 388, 397, 409, 452, 423, 427, 420, 427, 429, 431, 437, 427, 442, 442, 437, 427, 422, 422, 437, 428, 419, 422, 431, 441, 437, 427, 425, 425, 431, 441, 441, 437, 442, 431, 440, 423, 419, 441, 441, 419, 421, 420, 2938, 2923, 2921, 2913, 2923, 2925, 2927, 2864, 1235, 1244, 1238, 1216, 1245, 1243, 1238, 1180, 1217, 1239, 1222, 1222, 1243, 1244, 1237, 1217, 1180, 1279, 1267, 1276, 1267, 1269, 1271, 1261, 1267, 1278, 1278, 1261, 1268, 1275, 1278, 1271, 1249, 1261, 1267, 1265, 1265, 1271, 1249, 1249, 1261, 1250, 1271, 1248, 1279, 1275, 1249, 1249, 1275, 1277, 1276, 2931, 2940, 2934, 2912, 2941, 2939, 2934, 2876, 2914, 2935, 2912, 2943, 2939, 2913, 2913, 2939, 2941, 2940, 2876, 2880, 2903, 2899, 2902, 2893, 2903, 2890, 2886, 2903, 2880, 2908, 2899, 2910, 2893, 2881, 2886, 2909, 2880, 2899, 2901, 2903, 981, 986, 976, 966, 987, 989, 976, 922, 964, 977, 966, 985, 989, 967, 967, 989, 987, 986, 922, 995, 998, 1021, 992, 1009, 1003, 1009, 1004, 992, 1009, 998, 1018, 1013, 1016, 1003, 999, 992, 1019, 998, 1013, 1011, 1009, 1141, 1138, 1129, 1140, 1127, 1121, 1123, 1172, 1173, 1166, 1171, 1180, 1171, 1177, 1179, 1166, 1171, 1173, 1172, 1506, 1518, 1519, 1519, 1508, 1506, 1525, 1512, 1518, 1519, 1534, 1521, 1504, 1510, 1508, 1523, 2963, 2964, 2954, 2959, 2958, 2981, 2967, 2975, 2958, 2962, 2965, 2974, 2320, 2332, 2333, 2333, 2326, 2320, 2311, 2330, 2332, 2333, 2304, 2316, 2325, 2305, 2322, 2324, 2334, 2326, 2333, 2311, 778, 773, 783, 793, 772, 770, 783, 837, 795, 782, 793, 774, 770, 792, 792, 770, 772, 773, 837, 827, 804, 824, 831, 820, 805, 804, 831, 802, 813, 802, 808, 810, 831, 802, 804, 805, 824, 270, 257, 267, 285, 256, 262, 267, 321, 287, 266, 285, 258, 262, 284, 284, 262, 256, 257, 321, 312, 317, 294, 315, 298, 304, 298, 311, 315, 298, 317, 289, 302, 291, 304, 316, 315, 288, 317, 302, 296, 298, 1828, 1835, 1825, 1847, 1834, 1836, 1825, 1899, 1845, 1824, 1847, 1832, 1836, 1846, 1846, 1836, 1834, 1835, 1899, 1815, 1792, 1796, 1793, 1818, 1792, 1821, 1809, 1792, 1815, 1803, 1796, 1801, 1818, 1814, 1809, 1802, 1815, 1796, 1794, 1792, 1929, 1928, 1956, 1927, 1925, 1933, 1974, 1940, 1923, 1941, 1941, 1923, 1922, 1990, 1995, 1990, 1957, 1939, 1940, 1940, 1923, 1928, 1938, 1990, 1920, 1940, 1927, 1921, 1931, 1923, 1928, 1938, 2012, 1990, 676, 703, 678, 678, 3079, 3115, 3107, 3108, 3083, 3113, 3134, 3107, 3132, 3107, 3134, 3123, 1270, 1271, 1243, 1272, 1274, 1266, 1225, 1259, 1276, 1258, 1258, 1276, 1277, 1209, 1204, 1209, 1264, 1258, 1227, 1276, 1268, 1270, 1261, 1276, 1240, 1269, 1264, 1263, 1276, 1187, 1209, 1738, 1734, 1679, 1685, 1706, 1673, 1669, 1671, 1674, 1703, 1674, 1679, 1680, 1667, 1756, 1734, 2518, 2519, 2555, 2520, 2522, 2514, 2537, 2507, 2524, 2506, 2506, 2524, 2525, 2457, 2452, 2457, 2507, 2524, 2516, 2518, 2509, 2524, 2435, 2457, 3133, 3132, 3111, 3187, 3133, 3110, 3135, 3135, 2929, 2941, 2865, 2866, 2878, 2876, 2865, 2919, 2941, 547, 546, 526, 557, 559, 551, 540, 574, 553, 575, 575, 553, 552, 620, 609, 620, 516, 557, 546, 552, 544, 549, 546, 555, 620, 521, 552, 549, 568, 527, 547, 546, 546, 553, 559, 568, 549, 547, 546, 522, 574, 557, 555, 545, 553, 546, 568, 2817, 2816, 2860, 2831, 2829, 2821, 2878, 2844, 2827, 2845, 2845, 2827, 2826, 2894, 2883, 2894, 2854, 2831, 2816, 2826, 2818, 2823, 2816, 2825, 2894, 2876, 2827, 2819, 2817, 2842, 2827, 2856, 2823, 2818, 2827, 2845, 2856, 2844, 2831, 2825, 2819, 2827, 2816, 2842, 1565, 1578, 1570, 1568, 1595, 1578, 1545, 1574, 1571, 1578, 1596, 1545, 1597, 1582, 1576, 1570, 1578, 1569, 1595, 1647, 1569, 1568, 1595, 1647, 1582, 1595, 1595, 1582, 1580, 1575, 1578, 1579, 1635, 1647, 1596, 1572, 1574, 1599, 1599, 1574, 1569, 1576, 1647, 1599, 1597, 1578, 1596, 1596, 1549, 1582, 1580, 1572, 2480, 2481, 2461, 2494, 2492, 2484, 2447, 2477, 2490, 2476, 2476, 2490, 2491, 2559, 2546, 2559, 2455, 2494, 2481, 2491, 2483, 2486, 2481, 2488, 2559, 2451, 2480, 2492, 2494, 2483, 2457, 2486, 2483, 2490, 2476, 2457, 2477, 2494, 2488, 2482, 2490, 2481, 2475, 2867, 2832, 2844, 2846, 2835, 2873, 2838, 2835, 2842, 2828, 2873, 2829, 2846, 2840, 2834, 2842, 2833, 2827, 2911, 2833, 2832, 2827, 2911, 2846, 2827, 2827, 2846, 2844, 2839, 2842, 2843, 2899, 2911, 2828, 2836, 2838, 2831, 2831, 2838, 2833, 2840, 2911, 2831, 2829, 2842, 2828, 2828, 2877, 2846, 2844, 2836, 1674, 1675, 1703, 1668, 1670, 1678, 1717, 1687, 1664, 1686, 1686, 1664, 1665, 1733, 1736, 1733, 1707, 1674, 1733, 1686, 1685, 1664, 1670, 1676, 1667, 1676, 1670, 1733, 1667, 1687, 1668, 1666, 1672, 1664, 1675, 1681, 1733, 1677, 1668, 1675, 1665, 1673, 1664, 1687, 1733, 1667, 1674, 1680, 1675, 1665, 486, 452, 459, 459, 458, 465, 389, 469, 458, 469, 389, 455, 452, 454, 462, 389, 470, 465, 452, 454, 462, 389, 392, 389, 452, 454, 465, 460, 467, 460, 465, 476, 389, 470, 465, 452, 465, 448, 389, 452, 457, 471, 448, 452, 449, 476, 389, 470, 452, 467, 448, 449, 2664, 2665, 2674, 2670, 2671, 2664, 2657, 2525, 2513, 2512, 2512, 2523, 2525, 2506, 2519, 2513, 2512, 2509, 2497, 2520, 2508, 2527, 2521, 2515, 2523, 2512, 2506, 1812, 1813, 1816, 1797, 1806, 1810, 1822, 1823, 1823, 1812, 1810, 1797, 1816, 1822, 1823};
    }
}
