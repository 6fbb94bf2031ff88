/*
 * Shows the saved connection profiles in a list and routes each row's actions. onCreateView opens
 * a database helper that lives until onDestroyView and hands it, with the activity, to the
 * adapter. It then fills the list through loadConnections. That method reads every row, passes the
 * cursor to the adapter, closes it, and shows the empty layout when the adapter holds nothing.
 * Taps and edits go on to MainActivity, while a delete is written to the database here and
 * followed by a reload.
 */
package com.pelromex.ftpclient.FTPConnectionsList;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelromex.ftpclient.AppResources;
import com.pelromex.ftpclient.MainActivity;

/**
 * The app's first screen: the saved connection profiles, read from the database. Taps, edits and
 * deletes on a row come back here from the adapter.
 */
public class ConnectionsListFragment extends Fragment implements ModernConnectionAdapter.OnConnectionClickListener {
    /**
     * Opened in onCreateView and closed in onDestroyView, so every database call in this fragment
     * has to fall between those two callbacks.
     */
    private FTPConnectionsDBHelper dbHelper;
    private ModernConnectionAdapter adapter;
    private View emptyLayout;

    public ConnectionsListFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.layout.fragment_connections, container, false);
        dbHelper = new FTPConnectionsDBHelper(requireContext());

        RecyclerView recyclerView = view.findViewById(AppResources.id.connectionsRecyclerView);
        emptyLayout = view.findViewById(AppResources.id.connections_empty_layout);
        // The adapter casts its context to MainActivity, so it is given the activity.
        adapter = new ModernConnectionAdapter(requireActivity(), dbHelper);
        adapter.setOnConnectionClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        loadConnections();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dbHelper.close();
    }

    /**
     * Called by MainActivity after the edit screen has saved a profile. The edit screen already
     * wrote it to the database, so the list is read again.
     */
    public void updateConnection(FTPConnection oldConnection, FTPConnection newConnection) {
        // Skips the reload before onCreateView or after the view is gone, when there is no layout
        // whose rows or empty layout could be updated.
        if (adapter != null && getView() != null) {
            loadConnections();
        }
    }

    private void loadConnections() {
        Cursor cursor = dbHelper.getAllConnections();
        adapter.updateConnections(cursor);
        // The cursor is closed as soon as updateConnections returns, so the adapter must take
        // everything it shows from it during that call.
        cursor.close();
        emptyLayout.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onConnectionClick(FTPConnection connection) {
        ((MainActivity) requireActivity()).connectTo(connection);
    }

    @Override
    public void onConnectionEdit(FTPConnection connection) {
        ((MainActivity) requireActivity()).startEditConnection(connection);
    }

    @Override
    public void onConnectionDelete(FTPConnection connection) {
        // Deletes the row by the profile's id, then reads the whole table again so the removed row
        // disappears and the empty layout appears when it was the last one.
        dbHelper.deleteConnection(connection);
        loadConnections();
    }
}
