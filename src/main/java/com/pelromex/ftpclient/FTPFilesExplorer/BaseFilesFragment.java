/*
 * Shared base of the two file panes, generic over the listed file type E. onCreateView builds the
 * view, and onViewCreated shows the loading state and asks the subclass to loadFiles. List clicks,
 * breadcrumb taps, menu items and dialog input then go to abstract operations that each subclass
 * implements for its own files. Selecting rows drives an ActionMode whose title counts the
 * selection. The subclasses set dir, client and connection, and this class reads them for
 * breadcrumbs and remote previews.
 */
package com.pelromex.ftpclient.FTPFilesExplorer;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelromex.ftpclient.FTPConnectionsList.FTPConnection;
import com.pelromex.ftpclient.FilePreview.FilePreviewActivity;
import com.pelromex.ftpclient.MainActivity;
import com.pelromex.ftpclient.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * Common part of the remote and local panes: the fragment_files view with its breadcrumb bar,
 * list, loading skeleton and empty state, the sort menu, multi-select with an action mode, and
 * the name and delete dialogs. Subclasses list, sort and change files of their own kind.
 */
public abstract class BaseFilesFragment<E> extends FilesFragment<E>
        implements ActionMode.Callback, OnFileClickListener<E> {

    /** The folder on screen. */
    public String dir;
    /** The FTP session of the remote pane; null for SFTP and for the local pane. */
    public FTPClient client;
    /**
     * Passed with dir to the preview screen when a remote file is tapped.
     */
    protected FTPConnection connection;

    protected TextView noFiles;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected View filesFiller;
    protected RecyclerView filesRecycler;
    protected FilesAdapter<E> filesAdapter;
    /**
     * Non-null only from the first selection until onDestroyActionMode.
     */
    protected ActionMode actionMode;

    private HorizontalScrollView breadcrumbScroll;
    private LinearLayout breadcrumbs;
    private View emptyState;

    /**
     * Returns the files of all that match query, for the subclass's search.
     */
    public abstract ArrayList<E> filter(List<E> all, String query);

    public abstract String getFileName(E file);

    public abstract String getFileTypeDescription();

    public abstract boolean checkTransferPermissions();

    public abstract void performSingleTransfer(E file);

    public abstract void performBatchTransfer(ArrayList<E> files);

    /**
     * Takes names only, the same list shown in showBatchDeleteConfirmation.
     */
    public abstract void deleteFiles(ArrayList<String> fileNames);

    public abstract void performSingleDelete(E file);

    public abstract void performCreateFolder(String name);

    public abstract void performRename(E file, String newName);

    public abstract void performCreateFile(String name);

    public abstract void performDirectoryNavigation(E directory);

    public abstract int getOptionsMenuResource();

    public abstract boolean handleCustomMenuItems(MenuItem item);

    public abstract ArrayList<E> sort(List<E> files, int modeId, boolean descending);

    /** Lists dir and shows the result. */
    public abstract void loadFiles();

    /** Opens the child folder of dir with that name, or the parent folder for null. */
    public abstract void openDirectory(String name);

    public abstract void changeWorkingDirectory(String path);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Created in onCreate rather than with the view, so the same adapter and its items are
        // reattached when the view is rebuilt.
        filesAdapter = new FilesAdapter<>(this, getContext(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_files, container, false);
        noFiles = view.findViewById(R.id.noFilesTextView);
        emptyState = view.findViewById(R.id.emptyStateLayout);
        breadcrumbScroll = view.findViewById(R.id.breadcrumb_scroll);
        breadcrumbs = view.findViewById(R.id.breadcrumb_recycler);
        // The refresh button and swipe to refresh both go through refreshDir, which a subclass can
        // override; here it just lists dir again.
        view.findViewById(R.id.refreshButton).setOnClickListener(v -> refreshDir());
        initialFilesRecycler(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows the loading skeleton before the first listing starts.
        showHideFiles(0, 0);
        loadFiles();
    }

    /**
     * The remote pane registers itself for upload events in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Panes that never registered skip the unregister call.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public void initialFilesRecycler(View view) {
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this::refreshDir);
        filesFiller = view.findViewById(R.id.loadFilesFrame);
        filesRecycler = view.findViewById(R.id.filesRecycler);
        filesRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        filesRecycler.setAdapter(filesAdapter);
    }

    public void refreshDir() {
        loadFiles();
    }

    /**
     * Returns true when it consumed the press; false lets the activity leave the explorer.
     */
    public boolean pressBack() {
        return false;
    }

    /**
     * actionCode 0 shows the loading skeleton, 1 the list (or the empty state when it holds
     * nothing), 2 no list. position is the index of the last breadcrumb of the folder listed: 2 with
     * 0 outside the root is a failed listing, shown as the empty_files text, otherwise 2 is an
     * empty folder.
     */
    public void showHideFiles(int actionCode, int position) {
        // A listing can finish after the view is gone; with no view the result is dropped instead
        // of being shown in a discarded layout.
        if (getView() == null) {
            return;
        }
        // For example, (2, 0) with dir /pub is a failed listing, and only the empty_files text
        // shows. (2, 0) with dir /, or (2, 3), is an empty folder, and (1, n) with an empty
        // adapter also shows the empty state.
        boolean failed = actionCode == 2 && position == 0 && !"/".equals(dir);
        boolean empty = !failed && (actionCode == 2 || (actionCode == 1 && filesAdapter.getItemCount() == 0));
        filesFiller.setVisibility(actionCode == 0 ? View.VISIBLE : View.GONE);
        filesRecycler.setVisibility(actionCode == 1 ? View.VISIBLE : View.GONE);
        emptyState.setVisibility(empty ? View.VISIBLE : View.GONE);
        noFiles.setVisibility(failed ? View.VISIBLE : View.GONE);
        if (failed) {
            noFiles.setText(R.string.empty_files);
        }
    }

    /**
     * "/a/b" gives ["/", "a", "b"]; "/" gives ["/"].
     */
    public ArrayList<String> getDirs(String path) {
        ArrayList<String> dirs = new ArrayList<>();
        dirs.add("/");
        // Splitting /a//b yields empty strings for the leading slash and for the double slash;
        // both are skipped, so repeated slashes collapse.
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                dirs.add(part);
            }
        }
        return dirs;
    }

    /**
     * One breadcrumb per folder of path; a tap opens that folder.
     */
    public void updateBreadcrumbNavigation(String path) {
        if (breadcrumbs == null) {
            return;
        }
        breadcrumbs.removeAllViews();
        ArrayList<String> dirs = getDirs(path);
        String target = "";
        for (int i = 0; i < dirs.size(); i++) {
            // Rebuilds each crumb's absolute path: i=0 gives /, i=1 gives /a with no extra slash
            // after the root, and i=2 gives /a/b.
            target = i == 0 ? "/" : target + (i > 1 ? "/" : "") + dirs.get(i);
            View item = LayoutInflater.from(breadcrumbs.getContext())
                    .inflate(R.layout.breadcrumb_item, breadcrumbs, false);
            item.findViewById(R.id.breadcrumb_separator).setVisibility(i == 0 ? View.GONE : View.VISIBLE);
            TextView name = item.findViewById(R.id.breadcrumb_name);
            name.setText(dirs.get(i));
            // Copied to a local because target changes on every pass, and each lambda has to
            // capture its own crumb's path.
            String folder = target;
            name.setOnClickListener(v -> changeWorkingDirectory(folder));
            breadcrumbs.addView(item);
        }
        // Posted so the scroll runs after the new crumbs are laid out, keeping the deepest folder
        // in view.
        breadcrumbScroll.post(() -> breadcrumbScroll.fullScroll(View.FOCUS_RIGHT));
    }

    @Override
    public void onDirectoryClick(E directory) {
        performDirectoryNavigation(directory);
    }

    @Override
    public void onFileClick(E file) {
        // Only remote files open a preview; a tap on any other file type does nothing here.
        if (file instanceof FTPFile) {
            openRemoteFilePreview((FTPFile) file);
        }
    }

    public void openRemoteFilePreview(FTPFile file) {
        Intent intent = new Intent(getActivity(), FilePreviewActivity.class);
        intent.putExtra(FilePreviewActivity.EXTRA_CONNECTION, connection);
        intent.putExtra(FilePreviewActivity.EXTRA_REMOTE_PATH, dir);
        intent.putExtra(FilePreviewActivity.EXTRA_FILE, file);
        startActivity(intent);
    }

    /**
     * Toggles the row's selection. The first selection starts the action mode and the last one
     * removed ends it; the title shows the count.
     */
    @Override
    public void selectItem(View view) {
        // A view that is being removed or is not bound has no adapter position, so such a tap is
        // ignored.
        int position = filesRecycler.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        filesAdapter.toggleSelection(position);
        int count = filesAdapter.getSelectedItemCount();
        if (count == 0) {
            if (actionMode != null) {
                // finish leads to onDestroyActionMode, which clears the selections and sets
                // actionMode back to null.
                actionMode.finish();
            }
            return;
        }
        if (actionMode == null) {
            // startActionMode can return null, which is why the title update below is guarded.
            actionMode = requireActivity().startActionMode(this);
        }
        if (actionMode != null) {
            actionMode.setTitle(getString(R.string.selected_count, count));
            // invalidate makes the mode prepare its menu again, so its items can follow the new
            // count.
            actionMode.invalidate();
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs however the mode ends, whether by back, by the close button or by finish from code,
        // so the selection never outlives the mode.
        filesAdapter.clearSelections();
        actionMode = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(getOptionsMenuResource(), menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Subclass items are tried first, so a subclass can also take over the create folder and
        // create file ids.
        if (handleCustomMenuItems(item)) {
            return true;
        }
        if (item.getItemId() == R.id.action_create_folder) {
            showCreateFolderDialog();
            return true;
        }
        if (item.getItemId() == R.id.action_create_file) {
            showNameDialog(R.string.create_file, R.string.enter_file_name, "", this::performCreateFile);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showRenameDialog(E file) {
        showNameDialog(R.string.rename, R.string.file_name, getFileName(file), name -> performRename(file, name));
    }

    public void showCreateFolderDialog() {
        showNameDialog(R.string.create_folder, R.string.enter_folder_name, "", this::performCreateFolder);
    }

    /**
     * OK with a blank name keeps the dialog open and shows enter_valid_name on the field.
     */
    private void showNameDialog(int title, int hint, String name, Consumer<String> action) {
        EditText input = new EditText(requireContext());
        input.setHint(hint);
        input.setText(name);
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setView(input)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .show();
        // getButton returns the button only once the dialog is shown, so the listener is attached
        // after show.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Trimmed, so a name made only of spaces counts as blank, and the action receives the
            // name without surrounding spaces.
            String text = input.getText().toString().trim();
            if (text.isEmpty()) {
                input.setError(getString(R.string.enter_valid_name));
                return;
            }
            dialog.dismiss();
            action.accept(text);
        });
    }

    /**
     * Confirming deletes the named files of dir and ends the action mode; cancelling keeps it.
     */
    public void showBatchDeleteConfirmation(ArrayList<String> fileNames, ActionMode mode) {
        new AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.delete) + " " + getFileTypeDescription())
                .setMessage(TextUtils.join(", ", fileNames))
                .setPositiveButton(R.string.delete, (d, which) -> {
                    deleteFiles(fileNames);
                    // The action mode ends right after deleteFiles returns, which clears the
                    // selection.
                    mode.finish();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * True when the app has storage access; otherwise shows message and asks for the permissions.
     */
    public boolean getStoragePermissions(String message) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            // A fragment with no activity attached is treated as lacking permission.
            return false;
        }
        if (activity.hasStoragePermissions()) {
            return true;
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        // Still returns false after asking, so the caller has to start the action again once the
        // permissions are granted.
        activity.checkAndRequestAllPermissions();
        return false;
    }
}
