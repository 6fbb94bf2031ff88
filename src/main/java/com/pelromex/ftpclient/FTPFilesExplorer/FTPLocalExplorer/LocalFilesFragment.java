/*
 * Runs the device side of the file explorer on top of BaseFilesFragment, which supplies the
 * widgets, the adapter, the dialogs and the current folder in dir. Every move goes through
 * changeWorkingDirectory, which closes any open selection, stores the new path and lists it again
 * through loadFiles. Create, delete and rename all end in refreshDir, so the list follows the
 * disk. Uploads are not run here: the selection is walked into an LFileMap of files with their
 * sub-paths and posted on the default EventBus as one UploadFilesEvent. The sort choice lives in
 * the "filesorting" preferences, which loadFiles reads and the menu handler writes.
 */
package com.pelromex.ftpclient.FTPFilesExplorer.FTPLocalExplorer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.pelromex.ftpclient.FTPFilesExplorer.BaseFilesFragment;
import com.pelromex.ftpclient.FTPFilesExplorer.FTPBusEvents.UploadFilesEvent;
import com.pelromex.ftpclient.FTPFilesExplorer.FileSorter;
import com.pelromex.ftpclient.R;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Local side of the explorer: lists one folder of the device, starting at external storage, and
 * uploads the selection into the remote pane's folder through an UploadFilesEvent.
 */
public class LocalFilesFragment extends BaseFilesFragment<File> {

    /**
     * The process-wide default bus, so anything subscribed to UploadFilesEvent on it receives what
     * performBatchTransfer posts.
     */
    private final EventBus bus = EventBus.getDefault();

    /**
     * Files to upload; getDest() holds each file's sub-path under the remote folder ("" for the
     * folder itself).
     */
    public class LFileMap extends FileMap<File> {
        /**
         * Returns the map's own list rather than a copy, so a change made through it changes the
         * map.
         */
        public ArrayList<File> getFiles() {
            return files;
        }

        /**
         * Parallel to getFiles: index i of both lists describes the same upload.
         */
        public ArrayList<String> getDest() {
            return dests;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the path is set here; the folder is listed once loadFiles runs with a view.
        dir = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Lists dir once the view exists; an unreadable folder shows the failed state. Names starting
     * with "." show only with show_hidden_files on; the order is the "filesorting" one shared with
     * the remote pane.
     */
    @Override
    public void loadFiles() {
        // Before the view exists, or after it is gone, the widgets used below are absent, so the
        // call does nothing.
        if (getView() == null) {
            return;
        }
        swipeRefreshLayout.setRefreshing(false);
        updateBreadcrumbNavigation(dir);
        // listFiles gives null rather than an empty array when the path is not a readable folder,
        // which is why null and empty are handled apart.
        File[] files = new File(dir).listFiles();
        if (files == null) {
            // State 2 is the same one an empty folder gets below.
            showHideFiles(2, 0);
            return;
        }
        boolean showHidden = PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getBoolean("show_hidden_files", false);
        ArrayList<File> shown = new ArrayList<>();
        for (File file : files) {
            // With the preference off, a name such as ".nomedia" is dropped.
            if (showHidden || !file.getName().startsWith(".")) {
                shown.add(file);
            }
        }
        SharedPreferences pref = requireActivity().getSharedPreferences("filesorting", Context.MODE_PRIVATE);
        // Until the menu stores a choice, the defaults are name order, ascending.
        filesAdapter.setDataset(sort(shown, pref.getInt("sort", R.id.name), pref.getBoolean("descending", false)));
        // 1 shows the list and 2 the empty state; a folder holding only hidden names also counts
        // as empty here.
        showHideFiles(shown.isEmpty() ? 2 : 1, getDirs(dir).size() - 1);
    }

    @Override
    public void changeWorkingDirectory(String path) {
        // A selection belongs to the old folder's rows, so it is closed before the list is
        // replaced.
        if (actionMode != null) {
            actionMode.finish();
        }
        dir = path;
        loadFiles();
    }

    /**
     * Called by FTPViewPager with the profile's local folder.
     */
    public void navigateToDirectory(String path) {
        changeWorkingDirectory(path);
    }

    @Override
    public void openDirectory(String name) {
        // null means one level up; at the root getParentFile is null and nothing happens.
        if (name == null) {
            File parent = new File(dir).getParentFile();
            if (parent != null) {
                changeWorkingDirectory(parent.getAbsolutePath());
            }
        } else {
            // A child name is resolved against dir: dir /storage/emulated/0 and name DCIM give
            // /storage/emulated/0/DCIM.
            changeWorkingDirectory(new File(dir, name).getAbsolutePath());
        }
    }

    @Override
    public void performDirectoryNavigation(File directory) {
        changeWorkingDirectory(directory.getAbsolutePath());
    }

    /**
     * Goes up one folder; at the file system root it lets the activity leave the explorer.
     */
    @Override
    public boolean pressBack() {
        // Only the root, such as "/", has no parent; returning false there passes the back press
        // on to the caller.
        if (new File(dir).getParentFile() == null) {
            return false;
        }
        openDirectory(null);
        return true;
    }

    @Override
    public ArrayList<File> filter(List<File> all, String query) {
        // Case-insensitive substring match; an empty query keeps every file.
        query = query.toLowerCase();
        ArrayList<File> filtered = new ArrayList<>();
        for (File file : all) {
            if (file.getName().toLowerCase().contains(query)) {
                filtered.add(file);
            }
        }
        return filtered;
    }

    @Override
    public String getFileName(File file) {
        return file.getName();
    }

    @Override
    public String getFileTypeDescription() {
        return "local files";
    }

    @Override
    public boolean checkTransferPermissions() {
        return getStoragePermissions(getString(R.string.cant_show_files));
    }

    @Override
    public void performSingleTransfer(File file) {
        // Wrapped in a new ArrayList because performBatchTransfer takes an ArrayList.
        performBatchTransfer(new ArrayList<>(Collections.singletonList(file)));
    }

    /**
     * A folder goes with everything under it, each file with its sub-path.
     */
    @Override
    public void performBatchTransfer(ArrayList<File> files) {
        LFileMap map = new LFileMap();
        for (File file : files) {
            // A top-level pick starts with an empty sub-path, so a picked file goes straight into
            // the remote folder.
            addToUpload(map, file, "");
        }
        // One event carries the whole selection, even when the walk found no files.
        bus.post(new UploadFilesEvent(map));
    }

    /**
     * Walks depth-first. Picking folder Photos that holds a.jpg and 2020/b.jpg yields a.jpg with
     * "Photos" and b.jpg with "Photos/2020", each with its own parent folder as the source.
     */
    private void addToUpload(LFileMap map, File file, String dest) {
        if (!file.isDirectory()) {
            map.add(file, dest, file.getParent());
            return;
        }
        String sub = dest.isEmpty() ? file.getName() : dest + "/" + file.getName();
        File[] children = file.listFiles();
        // A folder that cannot be listed adds no entries, just like an empty one.
        if (children != null) {
            for (File child : children) {
                addToUpload(map, child, sub);
            }
        }
    }

    @Override
    public void deleteFiles(ArrayList<String> fileNames) {
        for (String name : fileNames) {
            // Names are taken relative to the current folder.
            deleteRecursively(new File(dir, name));
        }
        refreshDir();
    }

    @Override
    public void performSingleDelete(File file) {
        deleteRecursively(file);
        refreshDir();
    }

    /**
     * Children go first because File.delete fails on a folder that still has content; for a plain
     * file listFiles is null and only the file itself is deleted.
     */
    private void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    @Override
    public void performCreateFolder(String name) {
        // mkdir creates a single level and returns false if the name already exists or the parent
        // is missing.
        boolean created = new File(dir, name).mkdir();
        report(name + getString(created ? R.string.created : R.string.couldn_t_be_created));
    }

    @Override
    public void performCreateFile(String name) {
        boolean created;
        try {
            // createNewFile returns false when the name already exists; an IOException is reported
            // the same way.
            created = new File(dir, name).createNewFile();
        } catch (IOException e) {
            created = false;
        }
        report(name + getString(created ? R.string.created : R.string.couldn_t_be_created));
    }

    @Override
    public void performRename(File file, String newName) {
        // The new name stays in the same parent folder; success refreshes quietly and failure
        // shows a message.
        if (file.renameTo(new File(file.getParentFile(), newName))) {
            refreshDir();
        } else {
            report(file.getName() + getString(R.string.couldn_t_be_renamed));
        }
    }

    private void report(String message) {
        // The refresh follows the message so the list matches the disk whatever the outcome.
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        refreshDir();
    }

    @Override
    public int getOptionsMenuResource() {
        return R.menu.files_menu;
    }

    /**
     * The create items of remote_files_menu, without paste, then the sort menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.remote_files_menu, menu);
        menu.removeItem(R.id.action_paste_main);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The sort items store their id as the "sort" value, the checkbox flips "descending"; both
     * reload the folder.
     */
    @Override
    public boolean handleCustomMenuItems(MenuItem item) {
        int itemId = item.getItemId();
        SharedPreferences pref = requireActivity().getSharedPreferences("filesorting", Context.MODE_PRIVATE);
        // The item's resource id itself is stored as "sort"; sort later passes it to FileSorter as
        // modeId.
        if (itemId == R.id.name || itemId == R.id.time || itemId == R.id.size) {
            pref.edit().putInt("sort", itemId).apply();
            item.setChecked(true);
        } else if (itemId == R.id.descending_checkbox) {
            // Flips the stored value, so false becomes true, and shows the result on the checkbox.
            boolean descending = !pref.getBoolean("descending", false);
            pref.edit().putBoolean("descending", descending).apply();
            item.setChecked(descending);
        } else {
            // Unhandled items return false so the caller can handle them.
            return false;
        }
        // Both changes list the folder again in the new order.
        refreshDir();
        return true;
    }

    @Override
    public ArrayList<File> sort(List<File> files, int modeId, boolean descending) {
        return FileSorter.sortLocalFile(files, modeId, descending);
    }

    /**
     * The transfer item uploads; permissions, copy and cut are remote actions.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Reuses the shared selection menu and turns its transfer item into an upload.
        mode.getMenuInflater().inflate(R.menu.files_action_mode_menu, menu);
        MenuItem item = menu.findItem(R.id.action_downupload_file);
        item.setIcon(R.drawable.ic_upload);
        item.setTitle(R.string.action_upload_file);
        menu.removeItem(R.id.action_change_permissions);
        menu.removeItem(R.id.action_copy);
        menu.removeItem(R.id.action_cut);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Rename needs exactly one target, so it shows only while one row is selected.
        menu.findItem(R.id.action_rename_file).setVisible(filesAdapter.getSelectedItemCount() == 1);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_select_all) {
            // With every row already selected, the item acts as deselect by closing the selection.
            if (filesAdapter.areAllItemsSelected()) {
                mode.finish();
            } else {
                filesAdapter.selectAll();
                mode.setTitle(getString(R.string.selected_count, filesAdapter.getSelectedItemCount()));
                // Runs onPrepareActionMode again so the rename item follows the new count.
                mode.invalidate();
            }
            return true;
        }
        if (itemId == R.id.action_downupload_file) {
            // Without storage permission nothing is uploaded, but the selection still closes.
            if (checkTransferPermissions()) {
                performBatchTransfer(filesAdapter.getSelectedItems());
            }
            mode.finish();
            return true;
        }
        if (itemId == R.id.action_rename_file) {
            // get(0) is the only item, because rename is offered only for a single selection.
            showRenameDialog(filesAdapter.getSelectedItems().get(0));
            mode.finish();
            return true;
        }
        if (itemId == R.id.action_delete_file) {
            // The mode is handed to the confirmation instead of being finished here.
            showBatchDeleteConfirmation(filesAdapter.getSelectedNames(), mode);
            return true;
        }
        return false;
    }
}
