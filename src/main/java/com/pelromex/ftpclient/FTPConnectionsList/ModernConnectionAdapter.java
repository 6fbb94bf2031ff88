/*
 * Turns saved connection rows from a database Cursor into FTPConnection objects and shows each one
 * as a row in a RecyclerView. updateConnections rebuilds the in-memory list from a cursor and
 * redraws every row. onCreateViewHolder inflates a row and onBindViewHolder passes the matching
 * connection to the holder's bind method. Row taps and edits go to one listener set through
 * setOnConnectionClickListener. A delete only reaches that listener after the user confirms it in
 * a dialog.
 */
package com.pelromex.ftpclient.FTPConnectionsList;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.pelromex.ftpclient.MainActivity;
import com.pelromex.ftpclient.R;

import java.util.ArrayList;
import java.util.List;

public class ModernConnectionAdapter extends RecyclerView.Adapter<ModernConnectionAdapter.ConnectionViewHolder> {

    /**
     * Holds the rows in display order; adapter positions index straight into it. updateConnections
     * clears and refills this same list.
     */
    private List<FTPConnection> connections;
    private final Context context;
    private final MainActivity activity;
    /**
     * May stay null; every callback checks it first, so taps do nothing until a listener is set.
     */
    private OnConnectionClickListener listener;
    private final FTPConnectionsDBHelper dbHelper;

    public interface OnConnectionClickListener {
        void onConnectionClick(FTPConnection connection);
        void onConnectionEdit(FTPConnection connection);
        void onConnectionDelete(FTPConnection connection);
    }

    public ModernConnectionAdapter(Context context, FTPConnectionsDBHelper dbHelper) {
        this.context = context;
        // The context must be a MainActivity, because this cast throws ClassCastException for any
        // other Context.
        this.activity = (MainActivity) context;
        this.dbHelper = dbHelper;
        this.connections = new ArrayList<>();
    }

    /**
     * This can be called after rows are bound, because the click lambdas read this field when the
     * click happens, not when the row is bound.
     */
    public void setOnConnectionClickListener(OnConnectionClickListener listener) {
        this.listener = listener;
    }

    /**
     * Reads rows from the first to the last, leaving the cursor past the end; a null or empty
     * cursor leaves the list empty. The cursor is not closed here, so the caller still owns it.
     */
    public void updateConnections(Cursor cursor) {
        connections.clear();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                FTPConnection connection = createConnectionFromCursor(cursor);
                connections.add(connection);
            } while (cursor.moveToNext());
        }

        // The whole list was replaced, so the adapter signals a full refresh instead of changes to
        // single items.
        notifyDataSetChanged();
    }

    // Helper method for creating FTPConnection from cursor
    private FTPConnection createConnectionFromCursor(Cursor cursor) {
        // These required columns are not guarded, so a missing one throws IllegalArgumentException
        // out of updateConnections before the view is notified.
        int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        String name = cursor.getString(cursor.getColumnIndexOrThrow("_name"));
        String host = cursor.getString(cursor.getColumnIndexOrThrow("_host"));
        String user = cursor.getString(cursor.getColumnIndexOrThrow("_user"));
        String pass = cursor.getString(cursor.getColumnIndexOrThrow("_pass"));
        int port = cursor.getInt(cursor.getColumnIndexOrThrow("_port"));
        String protocol = cursor.getString(cursor.getColumnIndexOrThrow("_protocol"));
        int passiveFlag = cursor.getInt(cursor.getColumnIndexOrThrow("_passive"));
        // Only a stored 1 means passive; 0 or any other number reads as active.
        boolean isPassive = passiveFlag == 1;

        // Leer los nuevos campos
        String charset = "UTF-8";
        // Optional columns sit in their own try blocks, so a table without one of them makes
        // getColumnIndexOrThrow throw; the catch then keeps the default. For text columns a stored
        // NULL also keeps the default.
        try {
            String dbCharset = cursor.getString(cursor.getColumnIndexOrThrow("_charset"));
            if (dbCharset != null) {
                charset = dbCharset;
            }
        } catch (Exception e) {
            // Campo no existe, usar valor por defecto
        }

        String localDir = "";
        try {
            String dbLocalDir = cursor.getString(cursor.getColumnIndexOrThrow("_local_dir"));
            if (dbLocalDir != null) {
                localDir = dbLocalDir;
            }
        } catch (Exception e) {
            // Campo no existe, usar valor por defecto
        }

        String remoteDir = "";
        try {
            String dbRemoteDir = cursor.getString(cursor.getColumnIndexOrThrow("_remote_dir"));
            if (dbRemoteDir != null) {
                remoteDir = dbRemoteDir;
            }
        } catch (Exception e) {
            // Campo no existe, usar valor por defecto
        }

        // Like the other integer flags below, only the value 1 turns this on.
        boolean anonymous = false;
        try {
            int anonymousFlag = cursor.getInt(cursor.getColumnIndexOrThrow("_anonymous"));
            anonymous = anonymousFlag == 1;
        } catch (Exception e) {
            // Campo no existe, usar valor por defecto
        }

        boolean implicitSSL = false;
        try {
            int implicitSSLFlag = cursor.getInt(cursor.getColumnIndexOrThrow("_implicit_ssl"));
            implicitSSL = implicitSSLFlag == 1;
        } catch (Exception e) {
            // Campo no existe, usar valor por defecto
        }

        boolean dataChannelProtection = false;
        try {
            int dataChannelFlag = cursor.getInt(cursor.getColumnIndexOrThrow("_data_channel_protection"));
            dataChannelProtection = dataChannelFlag == 1;
        } catch (Exception e) {
            // Campo no existe, usar valor por defecto
        }

        // Unlike the other flags this defaults to true, so rows from a table without this column
        // keep strict checking on.
        boolean strictHostKeyChecking = true;
        try {
            int strictFlag = cursor.getInt(cursor.getColumnIndexOrThrow("_strict_host_key_checking"));
            strictHostKeyChecking = strictFlag == 1;
        } catch (Exception e) {
            // Campo no existe, usar valor por defecto
        }

        String sshKeyPath = "";
        try {
            String dbSshKeyPath = cursor.getString(cursor.getColumnIndexOrThrow("_ssh_key_path"));
            if (dbSshKeyPath != null) {
                sshKeyPath = dbSshKeyPath;
            }
        } catch (Exception e) {
            // Campo no existe, usar valor por defecto
        }

        // The argument order must match the constructor's parameter order, since several
        // neighbouring parameters share a type.
        return new FTPConnection(
                id, name, host, user, pass, port, protocol, isPassive,
                charset, localDir, remoteDir, anonymous, implicitSSL,
                dataChannelProtection, strictHostKeyChecking, sshKeyPath
        );
    }

    @NonNull
    @Override
    public ConnectionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, while the parent
        // still supplies the layout parameters.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.ftpconnection_item, parent, false);
        return new ConnectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ConnectionViewHolder holder, int position) {
        FTPConnection connection = connections.get(position);
        holder.bind(connection);
    }

    @Override
    public int getItemCount() {
        return connections.size();
    }

    public boolean isEmpty() {
        return connections.isEmpty();
    }

    /**
     * Not static, so each holder can reach the adapter's context and current listener.
     */
    public class ConnectionViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameTextView;
        private final TextView userTextView;
        private final TextView hostTextView;
        private final TextView atTextView;
        private final TextView portTextView;
        private final TextView protocolTextView;
        private final TextView modeTextView;
        private final ImageView protocolIcon;
        private final MaterialButton editButton;
        private final MaterialButton deleteButton;

        public ConnectionViewHolder(@NonNull View itemView) {
            super(itemView);

            // Inicializar todas las vistas
            nameTextView = itemView.findViewById(R.id.connectionNameTextView);
            userTextView = itemView.findViewById(R.id.connectionUserTextView);
            hostTextView = itemView.findViewById(R.id.connectionHostTextView);
            atTextView = itemView.findViewById(R.id.connectionAtTextView);
            portTextView = itemView.findViewById(R.id.connectionPortTextView);
            protocolTextView = itemView.findViewById(R.id.protocolText);
            modeTextView = itemView.findViewById(R.id.connectionModeTextView);
            protocolIcon = itemView.findViewById(R.id.protocolIcon);

            // Botones de acción
            editButton = itemView.findViewById(R.id.connectionEditImageButton);
            deleteButton = itemView.findViewById(R.id.connectionDeleteImageButton);
        }

        /**
         * Holders are recycled, so every branch sets each view's text and visibility again rather
         * than relying on the state left by an earlier row.
         */
        public void bind(FTPConnection connection) {
            // Configurar nombre y usuario@host
            if (connection.getName() != null && !connection.getName().isEmpty()) {
                nameTextView.setText(connection.getName());
                userTextView.setText(connection.getUser());
                userTextView.setVisibility(View.VISIBLE);
                hostTextView.setText(connection.getHost());
                atTextView.setVisibility(View.VISIBLE);
                hostTextView.setVisibility(View.VISIBLE);
            } else {
                // Si no hay nombre, mostrar solo el host
                nameTextView.setText(connection.getHost());
                userTextView.setVisibility(View.GONE);
                atTextView.setVisibility(View.GONE);
                hostTextView.setVisibility(View.GONE);
            }

            // Configurar protocolo e icono
            String protocol = connection.getStringProtocol();
            // The switch ignores case, so "FTPs" gets the lock icon and shows as "FTPS", and
            // "sftp" gets the key icon. Any other value, such as "ftp", gets the FTP icon, and a
            // null protocol shows "FTP".
            if (protocol != null) {
                protocolTextView.setText(protocol.toUpperCase());

                // Cambiar icono según el protocolo
                switch (protocol.toLowerCase()) {
                    case "ftps":
                        protocolIcon.setImageResource(R.drawable.ic_lock);
                        break;
                    case "sftp":
                        protocolIcon.setImageResource(R.drawable.ic_key);
                        break;
                    default:
                        protocolIcon.setImageResource(R.drawable.ic_ftp_remote);
                        break;
                }
            } else {
                protocolTextView.setText("FTP");
                protocolIcon.setImageResource(R.drawable.ic_ftp_remote);
            }

            // Configurar puerto
            portTextView.setText(String.valueOf(connection.getPort()));

            // Configurar modo activo/pasivo
            modeTextView.setText(connection.getIsPassive() ? "Passive" : "Active");

            // Configurar click en el elemento
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onConnectionClick(connection);
                }
            });

            // Configurar botón de editar
            editButton.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onConnectionEdit(connection);
                }
            });

            // Configurar botón de eliminar
            deleteButton.setOnClickListener(v -> {
                showDeleteConfirmation(connection);
            });
        }
        /**
         * Confirming only calls onConnectionDelete. Nothing is removed from the list here, so the
         * caller must refresh it through updateConnections. Cancel just dismisses the dialog.
         */
        private void showDeleteConfirmation(FTPConnection connection) {
            new MaterialAlertDialogBuilder(context)
                    .setTitle(R.string.action_delete_file)
                    .setMessage(R.string.delete_confirm)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        if (listener != null) {
                            listener.onConnectionDelete(connection);
                        }
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                    .show();
        }
    }
}
