/*
 * Form for creating or editing one connection profile. onCreate reads the profile from the
 * fragment arguments. onCreateView binds the fields, fills the spinners from PROTOCOLS and
 * CHARSETS, and either copies the profile into the form or sets defaults for a new one. Choosing a
 * protocol switches which option groups are shown and may reset the port. The done menu item runs
 * validate, builds an FTPConnection from the fields, inserts or updates it through a short-lived
 * database helper, and passes the old and new profiles to MainActivity.finishEditConnection.
 */
package com.pelromex.ftpclient.FTPConnectionsList;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.pelromex.ftpclient.AppResources;
import com.pelromex.ftpclient.MainActivity;

import java.util.Arrays;

/**
 * The form that adds a profile (no argument) or edits the one given to newInstance. Save writes
 * it to the database and hands it back to MainActivity.
 */
public class EditConnectionFragment extends Fragment {
    private static final String CONNECTION = "connection";
    /**
     * Spinner order; a spinner position indexes this array and DEFAULT_PORTS alike, and fillForm
     * finds a stored protocol here by its exact string.
     */
    private static final String[] PROTOCOLS = {"FTP", "FTPS", "SFTP"};
    /**
     * Parallel to PROTOCOLS by index: FTP and FTPS default to 21, SFTP to 22.
     */
    private static final int[] DEFAULT_PORTS = {21, 21, 22};
    /**
     * Spinner entries for the charset; fillForm looks the stored name up by exact string, so a
     * name spelled differently falls back to the first entry.
     */
    private static final String[] CHARSETS = {"UTF-8", "ISO-8859-1", "windows-1252", "windows-1251",
            "Shift_JIS", "GBK", "Big5", "EUC-KR"};

    /**
     * The profile being edited, or null when adding. It decides between insert and update on save
     * and supplies the id that an update targets.
     */
    private FTPConnection connection;
    private EditText nameEdit, hostEdit, portEdit, userEdit, passEdit, localDirEdit, remoteDirEdit, sshKeyPathEdit;
    private Spinner protocolSpinner, charsetSpinner;
    private SwitchMaterial anonymousSwitch, implicitSslSwitch, dataChannelProtectionSwitch, strictHostKeyCheckingSwitch;
    private RadioGroup modeRadioGroup;
    private View ftpsSettingsLayout, sftpSettingsLayout;

    public EditConnectionFragment() {
    }

    /** A null connection opens an empty form for a new profile. */
    public static EditConnectionFragment newInstance(FTPConnection connection) {
        EditConnectionFragment fragment = new EditConnectionFragment();
        Bundle args = new Bundle();
        // A null connection is stored as is, so onCreate reads back null and the form treats it as
        // a new profile.
        args.putSerializable(CONNECTION, connection);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the done item in the toolbar would not be inflated, and
        // onOptionsItemSelected would never see it.
        setHasOptionsMenu(true);
        connection = (FTPConnection) requireArguments().getSerializable(CONNECTION);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.layout.fragment_edit_connection, container, false);
        nameEdit = view.findViewById(AppResources.id.editNameEditText);
        hostEdit = view.findViewById(AppResources.id.editHostEditText);
        portEdit = view.findViewById(AppResources.id.editPortEditText);
        userEdit = view.findViewById(AppResources.id.editUserEditText);
        passEdit = view.findViewById(AppResources.id.editPassEditText);
        localDirEdit = view.findViewById(AppResources.id.editLocalDirEditText);
        remoteDirEdit = view.findViewById(AppResources.id.editRemoteDirEditText);
        sshKeyPathEdit = view.findViewById(AppResources.id.editSshKeyPathEditText);
        protocolSpinner = view.findViewById(AppResources.id.editProtocolSpinner);
        charsetSpinner = view.findViewById(AppResources.id.editCharsetSpinner);
        anonymousSwitch = view.findViewById(AppResources.id.editAnonymousSwitch);
        implicitSslSwitch = view.findViewById(AppResources.id.implicitSslSwitch);
        dataChannelProtectionSwitch = view.findViewById(AppResources.id.dataChannelProtectionSwitch);
        strictHostKeyCheckingSwitch = view.findViewById(AppResources.id.strictHostKeyCheckingSwitch);
        modeRadioGroup = view.findViewById(AppResources.id.modeRadioGroup);
        ftpsSettingsLayout = view.findViewById(AppResources.id.ftpsSettingsLayout);
        sftpSettingsLayout = view.findViewById(AppResources.id.sftpSettingsLayout);

        protocolSpinner.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, PROTOCOLS));
        charsetSpinner.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, CHARSETS));
        // Runs when the selected protocol changes, including the selection made by fillForm, so
        // the option panels and port follow the stored protocol too.
        protocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                showProtocolSettings(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Anonymous login only disables the user and password fields and keeps their text;
        // buildConnection ignores that text while the switch is on.
        anonymousSwitch.setOnCheckedChangeListener((button, checked) -> {
            userEdit.setEnabled(!checked);
            passEdit.setEnabled(!checked);
        });

        if (connection != null) {
            fillForm(connection);
        } else {
            // A new profile defaults to passive mode and strict host key checking. The empty port
            // field gets its protocol default from showProtocolSettings.
            modeRadioGroup.check(AppResources.id.radioPassive);
            strictHostKeyCheckingSwitch.setChecked(true);
        }
        return view;
    }

    private void fillForm(FTPConnection c) {
        nameEdit.setText(c.getName());
        hostEdit.setText(c.getHost());
        portEdit.setText(String.valueOf(c.getPort()));
        userEdit.setText(c.getUser());
        passEdit.setText(c.getPass());
        localDirEdit.setText(c.getLocalDir());
        remoteDirEdit.setText(c.getRemoteDir());
        sshKeyPathEdit.setText(c.getSshKeyPath());
        // indexOf returns -1 for a value that is not in the list, null included, and Math.max
        // turns that into position 0 rather than an invalid selection. The same holds for the
        // charset line below.
        protocolSpinner.setSelection(Math.max(0, Arrays.asList(PROTOCOLS).indexOf(c.getStringProtocol())));
        charsetSpinner.setSelection(Math.max(0, Arrays.asList(CHARSETS).indexOf(c.getCharset())));
        anonymousSwitch.setChecked(c.getIsAnonymous());
        implicitSslSwitch.setChecked(c.getImplicitSSL());
        dataChannelProtectionSwitch.setChecked(c.getDataChannelProtection());
        strictHostKeyCheckingSwitch.setChecked(c.getStrictHostKeyChecking());
        // The passive flag is shown as the checked radio button and read back in buildConnection
        // by comparing the checked id with radioPassive.
        modeRadioGroup.check(c.getIsPassive() ? AppResources.id.radioPassive : AppResources.id.radioActive);
    }

    /**
     * Shows the options of the chosen protocol. The port follows the protocol's default unless
     * the user typed another one.
     */
    private void showProtocolSettings(int position) {
        ftpsSettingsLayout.setVisibility(PROTOCOLS[position].equals("FTPS") ? View.VISIBLE : View.GONE);
        sftpSettingsLayout.setVisibility(PROTOCOLS[position].equals("SFTP") ? View.VISIBLE : View.GONE);
        // Passive or active mode applies only to FTP and FTPS, so the group is hidden for SFTP.
        modeRadioGroup.setVisibility(PROTOCOLS[position].equals("SFTP") ? View.GONE : View.VISIBLE);
        String port = text(portEdit);
        // A port equal to either default counts as untouched. Switching from FTP (21) to SFTP sets
        // 22, and switching back gives 21, while a typed 2121 survives. A port the user typed as
        // exactly 21 or 22 is replaced as well.
        if (port.isEmpty() || port.equals("21") || port.equals("22")) {
            portEdit.setText(String.valueOf(DEFAULT_PORTS[position]));
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(AppResources.menu.menu_edit_connections, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == AppResources.id.action_done_edit_connection) {
            saveConnection();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Nothing to do here on back: MainActivity pops the form and the edits are dropped. */
    public boolean pressBack() {
        return false;
    }

    private void saveConnection() {
        // Each bad field already shows its own error from validate; the shared toast only points
        // to them, and nothing is written.
        if (!validate()) {
            MainActivity activity = (MainActivity) requireActivity();
            Toast toast = activity.commonToast;
            toast.setText(AppResources.string.check_input_errors);
            toast.show();
            return;
        }
        FTPConnectionsDBHelper dbHelper = new FTPConnectionsDBHelper(requireContext());
        // An edited profile keeps its id so the update hits the same row. A new one is built with
        // 0, which insert does not store.
        FTPConnection newConnection = buildConnection(connection == null ? 0 : connection.getId());
        if (connection == null) {
            // toValues leaves out the id, so the profile is built again with the row id SQLite
            // assigned. The caller then gets a profile whose id matches its row for later edits
            // and deletes.
            newConnection = buildConnection((int) dbHelper.insertConnection(newConnection));
        } else {
            dbHelper.updateConnection(newConnection);
        }
        // This helper is opened and closed within the call and is separate from the one the list
        // screen holds.
        dbHelper.close();
        ((MainActivity) requireActivity()).finishEditConnection(connection, newConnection);
    }

    private boolean validate() {
        boolean valid = true;
        if (text(nameEdit).isEmpty()) {
            nameEdit.setError(getString(AppResources.string.enter_valid_name));
            valid = false;
        }
        if (text(hostEdit).isEmpty()) {
            hostEdit.setError(getString(AppResources.string.cn_host_edit_error));
            valid = false;
        }
        String port = text(portEdit);
        // The digit pattern is checked before parseInt, so letters, signs or an empty field fail
        // here instead of throwing. At most five digits keeps parseInt within int range, and the
        // bounds then limit the port to 1..65535; for example, 0 and 99999 are rejected.
        if (!port.matches("\\d{1,5}") || Integer.parseInt(port) < 1 || Integer.parseInt(port) > 65535) {
            portEdit.setError(getString(AppResources.string.cn_port_edit_error));
            valid = false;
        }
        // A user name is required only when the login is not anonymous; the password may always be
        // blank.
        if (!anonymousSwitch.isChecked() && text(userEdit).isEmpty()) {
            userEdit.setError(getString(AppResources.string.cn_user_edit_error));
            valid = false;
        }
        return valid;
    }

    /**
     * Call only after validate has passed, since parseInt throws on a port it would reject.
     * Spinner positions index straight into PROTOCOLS and CHARSETS. With anonymous on, the profile
     * always gets user anonymous and an empty password, whatever the disabled fields still hold.
     */
    private FTPConnection buildConnection(int id) {
        boolean anonymous = anonymousSwitch.isChecked();
        return new FTPConnection(id, text(nameEdit), text(hostEdit),
                anonymous ? "anonymous" : text(userEdit), anonymous ? "" : text(passEdit),
                Integer.parseInt(text(portEdit)), PROTOCOLS[protocolSpinner.getSelectedItemPosition()],
                modeRadioGroup.getCheckedRadioButtonId() == AppResources.id.radioPassive,
                CHARSETS[charsetSpinner.getSelectedItemPosition()], text(localDirEdit), text(remoteDirEdit),
                anonymous, implicitSslSwitch.isChecked(), dataChannelProtectionSwitch.isChecked(),
                strictHostKeyCheckingSwitch.isChecked(), text(sshKeyPathEdit));
    }

    private static String text(EditText editText) {
        // Every field is trimmed, so spaces around a name, host or path are never saved and a
        // field of only spaces counts as empty.
        return editText.getText().toString().trim();
    }
}
