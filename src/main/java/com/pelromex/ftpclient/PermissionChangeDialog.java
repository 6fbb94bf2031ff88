/*
 * Lets the user choose new Unix mode bits for one remote entry and hands the choice to
 * FTPTransferService. showPermissionDialog is the entry point. onCreate fills nine checkboxes from
 * the FTPFile's current bits, and every checkbox tap or preset rebuilds the three-digit octal text
 * in tvOctalValue. That text is the only value applyPermissionChange reads and sends, so it must
 * be refreshed after every change to the boxes. The dialog does no network work itself and
 * dismisses as soon as the service intent has been started.
 */
package com.pelromex.ftpclient;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.pelromex.ftpclient.FTPConnectionsList.FTPConnection;

import org.apache.commons.net.ftp.FTPFile;

public class PermissionChangeDialog extends Dialog {

    private static final String TAG = "PermissionChangeDialog";

    /**
     * tvOctalValue holds the dialog's state: applyPermissionChange takes the permissions to send
     * from its text, not from the checkboxes.
     */
    private TextView tvFileName, tvCurrentPermissions, tvOctalValue;
    private CheckBox cbOwnerRead, cbOwnerWrite, cbOwnerExecute;
    private CheckBox cbGroupRead, cbGroupWrite, cbGroupExecute;
    private CheckBox cbOthersRead, cbOthersWrite, cbOthersExecute;
    private MaterialButton btnPreset644, btnPreset755, btnPreset777;
    private MaterialButton btnCancel, btnApply;

    /**
     * The file, connection and directory path are kept only to build the service intent;
     * currentPath is sent as the directory, with the file name as a separate extra.
     */
    private FTPFile ftpFile;
    private FTPConnection connection;
    private String currentPath;

    public PermissionChangeDialog(@NonNull Context context, FTPFile ftpFile, FTPConnection connection, String currentPath) {
        super(context);
        this.ftpFile = ftpFile;
        this.connection = connection;
        this.currentPath = currentPath;
    }

    /**
     * Sends whatever tvOctalValue shows. updateOctalDisplay always writes one digit per class,
     * each at most 7, so the length check fails only if the text was never filled.
     */
    private void applyPermissionChange() {
        String octalPermissions = tvOctalValue.getText().toString();

        if (octalPermissions.length() != 3) {
            Toast.makeText(getContext(), "Invalid permission format", Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d(TAG, "Applying permission change: " + octalPermissions + " to file: " + ftpFile.getName());

        // Start permission change through FTPTransferService
        Intent serviceIntent = new Intent(getContext().getApplicationContext(), FTPTransferService.class);
        serviceIntent.setAction("com.pelromex.ftpclient.CHANGE_PERMISSIONS");
        // The extra names here must match the keys FTPTransferService reads. putExtra accepts the
        // connection only because FTPConnection is Serializable or Parcelable.
        serviceIntent.putExtra("connection", connection);
        serviceIntent.putExtra("remote_path", currentPath);
        serviceIntent.putExtra("file_name", ftpFile.getName());
        serviceIntent.putExtra("permissions", octalPermissions);

        android.content.Context appContext = getContext().getApplicationContext();
        // From API 26 a service started from the background has to be started as a foreground
        // service, and Android then expects it to call startForeground soon after; older releases
        // use plain startService. The application context is used so the start does not depend on
        // this dialog, which is dismissed right after.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            appContext.startForegroundService(serviceIntent);
        } else {
            appContext.startService(serviceIntent);
        }

        Toast.makeText(getContext(), "Changing permissions to " + octalPermissions + "...", Toast.LENGTH_SHORT).show();
        dismiss();
    }

    /**
     * setChecked does not fire the checkboxes' OnClickListener, so the octal text has to be
     * refreshed here by hand.
     */
    private void applyPreset(String octalValue) {
        setPermissionCheckboxes(octalValue);
        updateOctalDisplay();
    }

    /**
     * Builds the octal mode from the parsed listing bits, weighting read 4, write 2 and execute 1
     * in each class. Example: rw-r--r-- gives owner 4+2=6, group 4 and others 4, so the result is
     * "644". Setuid, setgid and sticky bits are not read, so they never appear in the result.
     */
    private String getOctalPermissions(FTPFile file) {
        int owner = 0, group = 0, others = 0;

        if (file.hasPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION)) owner += 4;
        if (file.hasPermission(FTPFile.USER_ACCESS, FTPFile.WRITE_PERMISSION)) owner += 2;
        if (file.hasPermission(FTPFile.USER_ACCESS, FTPFile.EXECUTE_PERMISSION)) owner += 1;

        if (file.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.READ_PERMISSION)) group += 4;
        if (file.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.WRITE_PERMISSION)) group += 2;
        if (file.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.EXECUTE_PERMISSION)) group += 1;

        if (file.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.READ_PERMISSION)) others += 4;
        if (file.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.WRITE_PERMISSION)) others += 2;
        if (file.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.EXECUTE_PERMISSION)) others += 1;

        return String.format("%d%d%d", owner, group, others);
    }

    /**
     * Renders the ten-character ls-style form shown next to the octal value. Directory is tested
     * before symbolic link, so an entry flagged as both shows d. Example: a directory with mode
     * 755 yields drwxr-xr-x.
     */
    private String getPermissionString(FTPFile file) {
        StringBuilder permString = new StringBuilder();

        // File type
        if (file.isDirectory()) {
            permString.append("d");
        } else if (file.isSymbolicLink()) {
            permString.append("l");
        } else {
            permString.append("-");
        }

        // Owner permissions
        permString.append(file.hasPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION) ? "r" : "-");
        permString.append(file.hasPermission(FTPFile.USER_ACCESS, FTPFile.WRITE_PERMISSION) ? "w" : "-");
        permString.append(file.hasPermission(FTPFile.USER_ACCESS, FTPFile.EXECUTE_PERMISSION) ? "x" : "-");

        // Group permissions
        permString.append(file.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.READ_PERMISSION) ? "r" : "-");
        permString.append(file.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.WRITE_PERMISSION) ? "w" : "-");
        permString.append(file.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.EXECUTE_PERMISSION) ? "x" : "-");

        // Others permissions
        permString.append(file.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.READ_PERMISSION) ? "r" : "-");
        permString.append(file.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.WRITE_PERMISSION) ? "w" : "-");
        permString.append(file.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.EXECUTE_PERMISSION) ? "x" : "-");

        return permString.toString();
    }

    /**
     * Must run after setContentView in onCreate, because every other method uses these fields and
     * would throw NullPointerException if they were still unset.
     */
    private void initializeViews() {
        tvFileName = findViewById(R.id.tv_file_name);
        tvCurrentPermissions = findViewById(R.id.tv_current_permissions);
        tvOctalValue = findViewById(R.id.tv_octal_value);

        // Owner checkboxes
        cbOwnerRead = findViewById(R.id.cb_owner_read);
        cbOwnerWrite = findViewById(R.id.cb_owner_write);
        cbOwnerExecute = findViewById(R.id.cb_owner_execute);

        // Group checkboxes
        cbGroupRead = findViewById(R.id.cb_group_read);
        cbGroupWrite = findViewById(R.id.cb_group_write);
        cbGroupExecute = findViewById(R.id.cb_group_execute);

        // Others checkboxes
        cbOthersRead = findViewById(R.id.cb_others_read);
        cbOthersWrite = findViewById(R.id.cb_others_write);
        cbOthersExecute = findViewById(R.id.cb_others_execute);

        // Preset buttons
        btnPreset644 = findViewById(R.id.btn_preset_644);
        btnPreset755 = findViewById(R.id.btn_preset_755);
        btnPreset777 = findViewById(R.id.btn_preset_777);

        // Action buttons
        btnCancel = findViewById(R.id.btn_cancel);
        btnApply = findViewById(R.id.btn_apply);
    }

    /**
     * Reverses the octal builders by splitting each digit into its 4, 2 and 1 bits. Example: "754"
     * gives owner 7 (rwx), group 5 (r and x) and others 4 (r only). A string that is not exactly
     * three characters leaves the boxes as they were.
     */
    private void setPermissionCheckboxes(String octalValue) {
        if (octalValue.length() == 3) {
            int owner = Character.getNumericValue(octalValue.charAt(0));
            int group = Character.getNumericValue(octalValue.charAt(1));
            int others = Character.getNumericValue(octalValue.charAt(2));

            // Owner
            cbOwnerRead.setChecked((owner & 4) != 0);
            cbOwnerWrite.setChecked((owner & 2) != 0);
            cbOwnerExecute.setChecked((owner & 1) != 0);

            // Group
            cbGroupRead.setChecked((group & 4) != 0);
            cbGroupWrite.setChecked((group & 2) != 0);
            cbGroupExecute.setChecked((group & 1) != 0);

            // Others
            cbOthersRead.setChecked((others & 4) != 0);
            cbOthersWrite.setChecked((others & 2) != 0);
            cbOthersExecute.setChecked((others & 1) != 0);
        }
    }

    /**
     * Shows the starting mode both as digits and as the ls-style string, then copies it into the
     * checkboxes so that editing starts from the file's real permissions.
     */
    private void setupCurrentPermissions() {
        tvFileName.setText(ftpFile.getName());

        // Set current permissions display
        String currentOctal = getOctalPermissions(ftpFile);
        String currentString = getPermissionString(ftpFile);
        tvCurrentPermissions.setText("Current: " + currentOctal + " (" + currentString + ")");

        // Initialize checkboxes with current permissions
        setPermissionCheckboxes(currentOctal);
    }

    private void setupListeners() {
        // Checkbox listeners
        View.OnClickListener checkboxListener = v -> updateOctalDisplay();

        cbOwnerRead.setOnClickListener(checkboxListener);
        cbOwnerWrite.setOnClickListener(checkboxListener);
        cbOwnerExecute.setOnClickListener(checkboxListener);
        cbGroupRead.setOnClickListener(checkboxListener);
        cbGroupWrite.setOnClickListener(checkboxListener);
        cbGroupExecute.setOnClickListener(checkboxListener);
        cbOthersRead.setOnClickListener(checkboxListener);
        cbOthersWrite.setOnClickListener(checkboxListener);
        cbOthersExecute.setOnClickListener(checkboxListener);

        // Preset listeners
        btnPreset644.setOnClickListener(v -> applyPreset("644"));
        btnPreset755.setOnClickListener(v -> applyPreset("755"));
        btnPreset777.setOnClickListener(v -> applyPreset("777"));

        // Action listeners
        btnCancel.setOnClickListener(v -> dismiss());
        btnApply.setOnClickListener(v -> applyPermissionChange());
    }

    /**
     * A null file or connection is refused with a toast before any dialog is built. For SFTP
     * connections the user must first confirm a warning, and the dialog is created only inside the
     * positive-button callback.
     */
    public static void showPermissionDialog(Context context, FTPFile ftpFile,
                                            FTPConnection connection, String currentPath) {
        if (ftpFile == null || connection == null) {
            Toast.makeText(context, "Cannot change permissions: invalid file or connection", Toast.LENGTH_SHORT).show();
            return;
        }

        // Check if it's SFTP - limited permission support
        if ("SFTP".equals(connection.getStringProtocol())) {
            new MaterialAlertDialogBuilder(context)
                    .setTitle("Permission Change")
                    .setMessage("Permission changes for SFTP connections are not fully supported. This feature works best with FTP/FTPS connections.")
                    .setPositiveButton("Continue Anyway", (dialog, which) -> {
                        new PermissionChangeDialog(context, ftpFile, connection, currentPath).show();
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        } else {
            new PermissionChangeDialog(context, ftpFile, connection, currentPath).show();
        }
    }

    /**
     * Uses the same 4/2/1 weights as getOctalPermissions, but reads the checkboxes. Example: owner
     * rwx, group r-x and others r-- give 7, 5 and 4, so the text becomes "754".
     */
    private void updateOctalDisplay() {
        int owner = 0, group = 0, others = 0;

        // Calculate owner permissions
        if (cbOwnerRead.isChecked()) owner += 4;
        if (cbOwnerWrite.isChecked()) owner += 2;
        if (cbOwnerExecute.isChecked()) owner += 1;

        // Calculate group permissions
        if (cbGroupRead.isChecked()) group += 4;
        if (cbGroupWrite.isChecked()) group += 2;
        if (cbGroupExecute.isChecked()) group += 1;

        // Calculate others permissions
        if (cbOthersRead.isChecked()) others += 4;
        if (cbOthersWrite.isChecked()) others += 2;
        if (cbOthersExecute.isChecked()) others += 1;

        String octal = String.format("%d%d%d", owner, group, others);
        tvOctalValue.setText(octal);
    }

    /**
     * The order matters. Views are looked up first, then the checkboxes are set from the file and
     * listeners are attached. The octal text is filled last, so Apply has a three-digit value even
     * if the user changes nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_permission_change);

        initializeViews();
        setupCurrentPermissions();
        setupListeners();
        updateOctalDisplay();
    }
}
