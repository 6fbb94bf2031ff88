/*
 * Shows local File or FTPFile entries in a RecyclerView, reading each entry's name, size, date and
 * directory flag through instanceof checks so one generic adapter serves both sources. New
 * listings arrive through setDataset, which calls animateTo. That runs removal, addition and move
 * passes, each built on removeItem, addItem and moveItem, which edit dataset and send fine-grained
 * notifications. Selection is held as a set of adapter positions that rows render through their
 * activated state. Each bound row gets a FileClickListener that sends taps either to the
 * fragment's selection handling or to the OnFileClickListener.
 */
package com.pelromex.ftpclient.FTPFilesExplorer;

import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelromex.ftpclient.AppResources;
import com.pelromex.ftpclient.FTPFilesExplorer.FTPRemoteExplorer.RemoteFilesFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.net.ftp.FTPFile;

/**
 * E is meant to be java.io.File or FTPFile; any other type falls back to the name "Unknown", size
 * 0, the current time, and is treated as a file.
 */
public class FilesAdapter<E> extends RecyclerView.Adapter<FilesAdapter.ViewHolder> {

    private static final String TAG = "FILES_ADAPTER";

    /**
     * Its order is the displayed order, and selection keys below are indexes into it, so it should
     * only be changed through the add/remove/move methods that notify the RecyclerView.
     */
    public ArrayList<E> dataset;

    /**
     * May be null; FileClickListener reads it through getListener and checks for null before each
     * call.
     */
    private OnFileClickListener<E> listener;

    private Context context;

    /**
     * Decides the status icon in onBindViewHolder and receives selection requests from row clicks
     * and long clicks.
     */
    protected FilesFragment<?> fragment;

    /**
     * Keys are adapter positions. Deselected positions are deleted rather than set to false, so
     * size() equals the number of selected rows.
     */
    protected SparseBooleanArray selectedItems = new SparseBooleanArray();

    protected ArrayList<String> cutItems = new ArrayList<>();

    public FilesAdapter(FilesFragment<?> fragment, Context context, OnFileClickListener<E> listener) {
        this.fragment = fragment;
        this.context = context;
        this.listener = listener;
        this.dataset = new ArrayList<>();
    }

    @Override
    public FilesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = inflater.inflate(AppResources.layout.files_recycler_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FilesAdapter.ViewHolder holder, int position) {
        E fileItem = dataset.get(position);

        String name = getFileName(fileItem);
        holder.nameTextView.setText(name);

        // Get file size and date
        String size = convertToStringRepresentation(getFileSize(fileItem));
        // Formats with the device locale as abbreviated month, day, year and 12-hour time with
        // AM/PM.
        String date = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.getDefault())
                .format(getFileDate(fileItem));

        // Set info based on whether it's a directory or file
        if (isDirectory(fileItem)) {
            // Directories show only the date, because their size is not shown.
            holder.infoTextView.setText(date);
            // Rows are recycled, so every branch sets detailsTextView visibility explicitly;
            // otherwise a directory could show a previous file's details.
            holder.detailsTextView.setVisibility(View.GONE);
        } else {
            // For example, a 1536-byte file shows "1.5 KB • " followed by its date.
            holder.infoTextView.setText(size + " \u2022 " + date);
            
            // Show details for certain file types
            String details = getFileDetails(fileItem, name);
            if (!details.isEmpty()) {
                holder.detailsTextView.setText(details);
                holder.detailsTextView.setVisibility(View.VISIBLE);
            } else {
                holder.detailsTextView.setVisibility(View.GONE);
            }
        }

        // Get file type info and set icon and badge
        FileTypeInfo typeInfo = getFileTypeInfo(fileItem, name);
        holder.imageView.setImageResource(typeInfo.iconRes);
        
        // Show/hide type badge
        if (!typeInfo.badge.isEmpty()) {
            // As with details, visibility is set in both branches so a recycled row never keeps an
            // old badge.
            holder.typeBadge.setText(typeInfo.badge);
            holder.typeBadge.setVisibility(View.VISIBLE);
        } else {
            holder.typeBadge.setVisibility(View.GONE);
        }
        
        // Set status icon (local or cloud)
        if (fragment instanceof RemoteFilesFragment) {
            holder.statusIcon.setImageResource(AppResources.drawable.ic_cloud);
        } else {
            holder.statusIcon.setImageResource(AppResources.drawable.ic_device);
        }

        // A new listener is created on each bind, capturing this row's item and position. It
        // replaces the logging listener set in the ViewHolder constructor.
        FileClickListener fClickListener = new FileClickListener(
                fragment,
                fileItem,
                position
        );
        holder.itemView.setOnClickListener(fClickListener);
        holder.itemView.setOnLongClickListener(fClickListener);
        // Marks the row as selected through the view's activated state, reapplied on every bind so
        // recycled rows match selectedItems.
        holder.itemView.setActivated(isSelected(position));
    }

    @Override
    public int getItemCount() {
        // Returns 0 while dataset is null instead of throwing.
        return dataset == null ? 0 : dataset.size();
    }

    private void applyAndAnimateRemovals(List<E> newModels) {
        if (dataset == null) {
            dataset = new ArrayList<>();
        }
        if (newModels == null) {
            newModels = Collections.emptyList();
        }
        // Walks backward so removing index i does not shift the indexes still to be visited.
        // Membership uses equals().
        for (int i = dataset.size() - 1; i >= 0; i--) {
            final E model = dataset.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<E> newModels) {
        if (dataset == null) {
            dataset = new ArrayList<>();
        }
        if (newModels == null) {
            newModels = Collections.emptyList();
        }
        // Runs after removals, so every model before index i in newModels is already in dataset
        // and index i is never past the end. For example, dataset [A, C] and new [A, B, C] insert
        // B at 1.
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final E model = newModels.get(i);
            if (!dataset.contains(model)) {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<E> newModels) {
        if (dataset == null) {
            dataset = new ArrayList<>();
        }
        if (newModels == null) {
            newModels = Collections.emptyList();
        }
        // Runs last, when dataset holds the same items as newModels. It fixes positions from the
        // end backward. For example, [A, B] to [B, A]: toPosition 1 finds A at 0 and moves it to
        // 1, then B is already at 0.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final E model = newModels.get(toPosition);
            // indexOf returns the first match, so equal duplicate items may not all be placed.
            final int fromPosition = dataset.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    public E removeItem(int position) {
        // Removal and notification happen together so the adapter and RecyclerView stay in step
        // for animations.
        final E model = dataset.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    public void addItem(int position, E model) {
        dataset.add(position, model);
        notifyItemInserted(position);
    }

    public void moveItem(int fromPosition, int toPosition) {
        // toPosition counts in the list after removal, which is how notifyItemMoved reads it too.
        final E model = dataset.remove(fromPosition);
        dataset.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    public void animateTo(List<E> models) {
        if (dataset == null) {
            dataset = new ArrayList<>();
        }
        if (models == null) {
            models = Collections.emptyList();
        }
        // The order matters: additions need removals done first to keep insert indexes in range,
        // and moves need both done first.
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    public void setDataset(E[] dataset) {
        if (dataset == null) {
            // A null array clears the list with a full refresh instead of an animated diff.
            Log.d(TAG, "file dataset null");
            this.dataset = new ArrayList<>();
            notifyDataSetChanged();
        } else {
            if (this.dataset == null) {
                this.dataset = new ArrayList<>();
            }
            // Arrays.asList wraps the array as a fixed-size list, which animateTo only reads.
            animateTo(Arrays.asList(dataset));
        }
    }

    public void setDataset(ArrayList<E> dataset) {
        if (dataset == null) {
            Log.d(TAG, "file dataset null");
            this.dataset = new ArrayList<>();
            notifyDataSetChanged();
        } else {
            if (this.dataset == null) {
                this.dataset = new ArrayList<>();
            }
            // Only read by animateTo, which copies its items into this.dataset.
            animateTo(dataset);
        }
    }

    public String convertToStringRepresentation(final long value) {
        // Units are checked from largest to smallest, and the first divider not greater than the
        // value is used. Because the last divider is 1, every value of at least 1 gets a unit.
        final long[] dividers = new long[]{
                1024L * 1024 * 1024 * 1024, 1024L * 1024 * 1024, 1024L * 1024, 1024L, 1
        };
        final String[] units = new String[]{
                "TB", "GB", "MB", "KB", "B"
        };
        // Catches 0 and negative sizes.
        if (value < 1)
            return "0 B";
        String result = null;
        for (int i = 0; i < dividers.length; i++) {
            final long currentDivider = dividers[i];
            if (value >= currentDivider) {
                // For example, 1536 fails the TB, GB and MB checks, passes 1024, and gives "1.5
                // KB"; 500 reaches divider 1 and gives "500.0 B".
                result = format(value, currentDivider, units[i]);
                break;
            }
        }
        return result;
    }

    /**
     * Caches the row's child views, looked up by id once per holder, so binding does not search
     * the view tree.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final String TAG = "FILES_VH";
        public TextView nameTextView;
        public TextView infoTextView;
        public TextView detailsTextView;
        public ImageView imageView;
        public TextView typeBadge;
        public ImageView statusIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            // Only logs; onBindViewHolder replaces this with a FileClickListener for each bound
            // item.
            itemView.setOnClickListener(view -> {
                Log.d(TAG, "Element " + getAdapterPosition() + " clicked.");
            });
            nameTextView = itemView.findViewById(AppResources.id.fileNameTextView);
            infoTextView = itemView.findViewById(AppResources.id.fileInfoTextView);
            detailsTextView = itemView.findViewById(AppResources.id.fileDetailsTextView);
            imageView = itemView.findViewById(AppResources.id.fileImageView);
            typeBadge = itemView.findViewById(AppResources.id.fileTypeBadge);
            statusIcon = itemView.findViewById(AppResources.id.fileStatusIcon);
        }

        public void setOnClickListener(View.OnClickListener listenerClick) {
            itemView.setOnClickListener(listenerClick);
        }
    }

    /**
     * Only File and FTPFile can report a directory; other types count as files.
     */
    public boolean isDirectory(E file) {
        if (file instanceof File) {
            return ((File) file).isDirectory();
        } else if (file instanceof FTPFile) {
            return ((FTPFile) file).isDirectory();
        }
        return false;
    }

    public boolean isSelected(int pos) {
        return selectedItems.get(pos, false);
    }

    /**
     * Returns the new state of the position. The entry is deleted on deselect so
     * getSelectedItemCount stays exact.
     */
    public boolean toggleSelection(int pos) {
        boolean isSelected = false;
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        } else {
            selectedItems.put(pos, true);
            isSelected = true;
        }
        // Ensure UI updates immediately
        notifyItemChanged(pos);
        return isSelected;
    }

    public boolean isSelecting() {
        // Selection mode is implied by any selected row; FileClickListener.onClick uses this to
        // turn taps into selection toggles.
        return getSelectedItemCount() != 0;
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    public ArrayList<E> getSelectedItems() {
        ArrayList<E> items = new ArrayList<>(selectedItems.size());
        // SparseBooleanArray keeps keys ascending, so items come back in display order.
        for (int i = 0; i < selectedItems.size(); i++) {
            int position = selectedItems.keyAt(i);
            // Ensure position is valid
            if (position >= 0 && position < dataset.size()) {
                items.add(dataset.get(position));
            } else {
                Log.w("FilesAdapter", "Selected item index " + position + " is out of bounds for dataset size " + dataset.size());
            }
        }
        return items;
    }
    
    public ArrayList<String> getSelectedNames() {
        ArrayList<String> names = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            int position = selectedItems.keyAt(i);
            // Ensure position is valid
            if (position >= 0 && position < dataset.size()) {
                String name = getFileName(dataset.get(position));
                // Ensure we don't add empty names
                if (!name.isEmpty()) {
                    names.add(name);
                }
            } else {
                Log.w("FilesAdapter", "Selected item index " + position + " is out of bounds for dataset size " + dataset.size());
            }
        }
        return names;
    }

    public void selectAll() {
        // Cleared first so positions from a longer earlier list do not stay selected.
        selectedItems.clear();
        if (dataset != null) {
            for (int i = 0; i < dataset.size(); i++) {
                selectedItems.put(i, true);
            }
        }
        // A full refresh is needed because every row's activated state may change.
        notifyDataSetChanged();
    }

    public void clearSelections() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public boolean areAllItemsSelected() {
        // False for an empty list. The count comparison assumes every selected key is within
        // dataset.
        return dataset != null && selectedItems.size() == dataset.size() && selectedItems.size() > 0;
    }
    
    /**
     * Helper class to store file type information including icon and badge
     */
    public static class FileTypeInfo {
        /**
         * Drawable resource id shown in the row's main image.
         */
        public int iconRes;
        /**
         * An empty string means onBindViewHolder hides the badge view.
         */
        public String badge;
        
        public FileTypeInfo(int iconRes) {
            this.iconRes = iconRes;
            this.badge = "";
        }
        
        public FileTypeInfo(int iconRes, String badge) {
            this.iconRes = iconRes;
            this.badge = badge;
        }
    }
    
    /**
     * Format string based on unit size and name
     */
    private String format(long value, long divider, String unitName) {
        // The divider 1 case gives the same value as division. For example, 5.5 × 1024³ bytes over
        // the GB divider gives "5.5 GB". String.format uses the default locale, so the decimal
        // mark can be a comma.
        double result = divider > 1 ? (double) value / (double) divider : (double) value;
        return String.format("%.1f %s", result, unitName);
    }
    
    /**
     * Get file name from either File or FTPFile object
     */
    private String getFileName(E file) {
        // Fallback for types other than File and FTPFile.
        String name = "Unknown";
        if (file instanceof File) {
            name = ((File) file).getName();
        } else if (file instanceof FTPFile) {
            name = ((FTPFile) file).getName();
        }
        return name;
    }
    
    /**
     * Get file size from either File or FTPFile object
     */
    private long getFileSize(E file) {
        // Stays 0 for other types, which displays as "0 B".
        long size = 0;
        if (file instanceof File) {
            size = ((File) file).length();
        } else if (file instanceof FTPFile) {
            size = ((FTPFile) file).getSize();
        }
        return size;
    }
    
    /**
     * Get file modification date from either File or FTPFile object
     */
    private Date getFileDate(E file) {
        // Defaults to the current time, kept when the FTPFile has no timestamp or the type is
        // unknown.
        Date date = new Date();
        if (file instanceof File) {
            date = new Date(((File) file).lastModified());
        } else if (file instanceof FTPFile) {
            FTPFile ftpFile = (FTPFile) file;
            if (ftpFile.getTimestamp() != null) {
                date = ftpFile.getTimestamp().getTime();
            }
        }
        return date;
    }
 
    /**
     * Get appropriate file type info based on extension
     */
    private FileTypeInfo getFileTypeInfo(E file, String fileName) {
        // Default values
        int iconRes = AppResources.drawable.file;
        String badge = "";
        
        if (isDirectory(file)) {
            // Directories get the folder icon and no badge, whatever their name.
            return new FileTypeInfo(AppResources.drawable.folder);
        }
        
        // Get file extension
        String extension = "";
        // dotIndex > 0 means a name starting with a dot, such as ".profile", has no extension.
        // Only the last dot counts, so "a.tar.gz" gives "gz". A trailing dot gives an empty
        // extension.
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex > 0) {
            extension = fileName.substring(dotIndex + 1).toLowerCase();
        }
        
        // Set icon based on extension
        switch (extension) {
            // Text files
            case "txt":
            case "log":
            case "md":
            // Matches only names ending in ".readme", because just the text after the last dot is
            // compared.
            case "readme":
                iconRes = AppResources.drawable.ic_file_text;
                badge = "TXT";
                break;
                
            case "c":
            case "h": 
            case "cpp":
            case "java":
            case "kt":
            case "py":
            case "js":
            case "html":
            case "css":
            case "json":
            case "xml":
                iconRes = AppResources.drawable.ic_file_text;
                // The badge is the extension in upper case, for example "kt" becomes "KT".
                badge = extension.toUpperCase();
                break;
                
            // Documents
            case "pdf":
                iconRes = AppResources.drawable.ic_file_pdf;
                badge = "PDF";
                break;
                
            case "doc":
            case "docx":
                iconRes = AppResources.drawable.ic_file_text;
                badge = "DOC";
                break;
                
            case "xls":
            case "xlsx":
                iconRes = AppResources.drawable.ic_file_text;
                badge = "XLS";
                break;
                
            case "ppt":
            case "pptx":
                iconRes = AppResources.drawable.ic_file_text;
                badge = "PPT";
                break;
                
            // Images
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
            case "webp":
            case "svg":
                iconRes = AppResources.drawable.ic_file_image;
                badge = extension.toUpperCase();
                break;
                
            // Audio
            case "mp3":
            case "wav":
            case "ogg":
            case "aac":
            case "m4a":
            case "flac":
            case "wma":
                iconRes = AppResources.drawable.ic_file_audio;
                badge = extension.toUpperCase();
                break;
                
            // Video
            case "mp4":
            case "avi":
            case "mov":
            case "mkv":
            case "wmv":
            case "flv":
            case "webm":
            case "m4v":
                iconRes = AppResources.drawable.ic_file_video;
                badge = extension.toUpperCase();
                break;
                
            // Archives
            case "zip":
            case "rar":
            case "7z":
            case "tar":
            case "gz":
            case "bz2":
                iconRes = AppResources.drawable.ic_file_archive;
                badge = extension.toUpperCase();
                break;
                
            default:
                // Unknown or empty extensions get the generic icon and no badge.
                iconRes = AppResources.drawable.file;
                badge = "";
                break;
        }
        
        return new FileTypeInfo(iconRes, badge);
    }

    private String getFileDetails(E fileItem, String name) {
        // Directories have no details line; onBindViewHolder also skips this call for them.
        if (isDirectory(fileItem)) {
            return "";
        }
        
        // Get file extension
        String extension = "";
        int dotIndex = name.lastIndexOf('.');
        if (dotIndex > 0) {
            extension = name.substring(dotIndex + 1).toLowerCase();
        }
        
        // Return details based on file type
        switch (extension) {
            case "pdf":
                return "PDF Document";
            case "doc":
            case "docx":
                return "Word Document";
            case "xls":
            case "xlsx":
                return "Excel Spreadsheet";
            case "ppt":
            case "pptx":
                return "PowerPoint Presentation";
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
            case "webp":
                return extension.toUpperCase() + " Image";
            case "mp3":
            case "wav":
            case "ogg":
            case "aac":
            case "flac":
                return extension.toUpperCase() + " Audio";
            case "mp4":
            case "avi":
            case "mov":
            case "mkv":
            case "wmv":
                return extension.toUpperCase() + " Video";
            case "zip":
            case "rar":
            case "7z":
            case "tar":
            case "gz":
                return extension.toUpperCase() + " Archive";
            case "html":
                return "HTML Document";
            case "css":
                return "CSS Stylesheet";
            case "js":
                return "JavaScript";
            case "java":
                return "Java Source";
            case "kt":
                return "Kotlin Source";
            case "py":
                return "Python Script";
            case "json":
                return "JSON Data";
            case "xml":
                return "XML Document";
            default:
                return "";
        }
    }

    /**
     * An inner class, so it can call the enclosing adapter's isSelecting and isDirectory. It keeps
     * the item and position captured at bind time.
     */
    public class FileClickListener implements View.OnClickListener, View.OnLongClickListener {
        private FilesFragment<?> fragment;
        private E item;
        private int position;

        public FileClickListener(FilesFragment<?> fragment, E item, int position) {
            super();
            this.fragment = fragment;
            this.item = item;
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // While any row is selected, a tap goes to the fragment's selection handling instead
            // of opening the item.
            if (isSelecting()) {
                fragment.selectItem(view);
            } else {
                if (isDirectory(item)) {
                    if (getListener(FilesAdapter.this) != null) {
                        getListener(FilesAdapter.this).onDirectoryClick(item);
                    }
                } else {
                    if (getListener(FilesAdapter.this) != null) {
                        getListener(FilesAdapter.this).onFileClick(item);
                    }
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // A long press always goes to selection. Returning true consumes the event so no click
            // follows.
            fragment.selectItem(view);
            return true;
        }
    }

    /**
     * Static and using raw types, so it returns a raw OnFileClickListener and the calls in onClick
     * are unchecked.
     */
    public static OnFileClickListener getListener(FilesAdapter adapter) {
        return adapter.listener;
    }
}
