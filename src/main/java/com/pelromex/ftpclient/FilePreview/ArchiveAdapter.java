/*
 * Lists archive entries in a RecyclerView, folders first and then by display name ignoring case.
 * Each row shows the last path segment, the size text and an icon chosen by extension. Taps go to
 * an optional listener: folders pass their full name and files pass the whole entry. Sorting runs
 * once, in the constructor, on a new list, so later changes to the caller's list do not reach the
 * adapter.
 */
package com.pelromex.ftpclient.FilePreview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelromex.ftpclient.AppResources.drawable;
import com.pelromex.ftpclient.AppResources.id;
import com.pelromex.ftpclient.AppResources.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ArchiveAdapter extends RecyclerView.Adapter<ArchiveAdapter.ArchiveViewHolder> {

    /**
     * A sorted private list and never null, since null or empty input becomes a new empty list.
     */
    private final List<ArchiveEntry> entries;
    private final Context context;
    /**
     * May stay null, and then taps do nothing; the row lambda reads this field at click time, so a
     * listener set after binding still takes effect.
     */
    private OnArchiveEntryClickListener clickListener;

    /**
     * One row's data: name is the full path that getDisplayName trims for display and sorting, and
     * sizeInfo is shown as given.
     */
    public static class ArchiveEntry {
        private final String name;
        private final String sizeInfo;
        private final boolean isDirectory;

        public ArchiveEntry(String name, String sizeInfo, boolean isDirectory) {
            this.name = name;
            this.sizeInfo = sizeInfo;
            this.isDirectory = isDirectory;
        }

        public String getName() { return name; }
        public String getSizeInfo() { return sizeInfo; }
        public boolean isDirectory() { return isDirectory; }
    }

    /**
     * onFolderClick gets the entry's full name, trailing slash included if present, not the
     * shortened display name.
     */
    public interface OnArchiveEntryClickListener {
        void onFileClick(ArchiveEntry entry);
        void onFolderClick(String folderName);
    }

    public ArchiveAdapter(Context context, List<ArchiveEntry> entries) {
        this.context = context;
        this.entries = sortArchiveEntries(entries);
    }

    public void setOnArchiveEntryClickListener(OnArchiveEntryClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Example: "b.txt", "docs/" and "A.txt" sort to "docs/", "A.txt", "b.txt". Collections.sort is
     * stable, so entries that compare equal keep their input order.
     */
    private List<ArchiveEntry> sortArchiveEntries(List<ArchiveEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return new ArrayList<>();
        }

        List<ArchiveEntry> sortedList = new ArrayList<>(entries);

        // Alphabetical comparator: folders first, then files
        Collections.sort(sortedList, new Comparator<ArchiveEntry>() {
            @Override
            public int compare(ArchiveEntry e1, ArchiveEntry e2) {
                // First criteria: directories come before files
                if (e1.isDirectory() && !e2.isDirectory()) {
                    return -1; // e1 is folder, e2 is file, so e1 comes first
                } else if (!e1.isDirectory() && e2.isDirectory()) {
                    return 1;  // e1 is file, e2 is folder, so e2 comes first
                } else {
                    // Second criteria: alphabetical ordering within same type
                    String displayName1 = getDisplayName(e1.getName());
                    String displayName2 = getDisplayName(e2.getName());
                    // Only the last segment is compared, so "x/readme" and "y/README" compare
                    // equal and stay in input order.
                    return displayName1.compareToIgnoreCase(displayName2);
                }
            }
        });

        return sortedList;
    }

    /**
     * Trims one trailing slash, then keeps the text after the last slash. Examples: "docs/img/"
     * gives "img", "a/b.txt" gives "b.txt", and "/" gives an empty string. Null or empty input
     * gives "Unknown".
     */
    private String getDisplayName(String fullPath) {
        if (fullPath == null || fullPath.isEmpty()) return "Unknown";

        // Remove trailing slash for folders
        if (fullPath.endsWith("/")) {
            fullPath = fullPath.substring(0, fullPath.length() - 1);
        }

        // Get just the filename/foldername
        int lastSlash = fullPath.lastIndexOf('/');
        if (lastSlash >= 0) {
            fullPath = fullPath.substring(lastSlash + 1);
        }

        return fullPath;
    }

    @Override
    @NonNull
    public ArchiveViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed so
        // that the row's layout params are built for it.
        View view = LayoutInflater.from(context).inflate(layout.archive_item, parent, false);
        return new ArchiveViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ArchiveViewHolder holder, int position) {
        holder.bind(entries.get(position));
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    /**
     * An inner, non-static class so bind can call the adapter's getDisplayName and read its
     * clickListener.
     */
    public class ArchiveViewHolder extends RecyclerView.ViewHolder {
        private final ImageView fileIcon;
        private final TextView fileName;
        private final TextView fileSize;

        public ArchiveViewHolder(@NonNull View itemView) {
            super(itemView);
            fileIcon = itemView.findViewById(id.fileIcon);
            fileName = itemView.findViewById(id.fileName);
            fileSize = itemView.findViewById(id.fileSize);
        }

        /**
         * Sets the click handler again on every bind, so a recycled row view always acts on the
         * entry it currently shows.
         */
        public void bind(ArchiveEntry entry) {
            // Extract just the filename from the full path
            String displayName = getDisplayName(entry.getName());
            fileName.setText(displayName);
            fileSize.setText(entry.getSizeInfo());

            if (entry.isDirectory()) {
                fileIcon.setImageResource(drawable.ic_folder);
            } else {
                // Passes the full name, so a dot in a folder segment can decide the extension.
                fileIcon.setImageResource(getFileTypeIcon(entry.getName()));
            }

            itemView.setOnClickListener(v -> {
                if (clickListener != null) {
                    if (entry.isDirectory()) {
                        clickListener.onFolderClick(entry.getName());
                    } else {
                        clickListener.onFileClick(entry);
                    }
                }
            });
        }

        /**
         * The extension is the text after the last dot, lowercased, and is used only when that dot
         * is neither the first nor the last character. ".bashrc" and "file." get the default icon,
         * and "dir.v2/readme" yields "v2/readme", which also falls to the default.
         */
        private int getFileTypeIcon(String filename) {
            if (filename == null || filename.isEmpty()) return drawable.ic_archive;

            String ext = "";
            int dotIndex = filename.lastIndexOf('.');
            if (dotIndex > 0 && dotIndex < filename.length() - 1) {
                ext = filename.substring(dotIndex + 1).toLowerCase();
            }

            switch (ext) {
                case "pdf":
                    return drawable.ic_file_pdf;
                case "doc":
                case "docx":
                    return drawable.ic_file_pdf;
                case "jpg":
                case "jpeg":
                case "png":
                case "gif":
                case "bmp":
                case "webp":
                case "svg":
                    return drawable.ic_file_image;
                case "mp3":
                case "wav":
                case "ogg":
                case "m4a":
                case "aac":
                case "flac":
                    return drawable.ic_file_audio;
                case "mp4":
                case "avi":
                case "mkv":
                case "mov":
                case "wmv":
                case "flv":
                case "webm":
                    return drawable.ic_file_video;
                case "txt":
                case "log":
                case "cfg":
                case "conf":
                case "ini":
                    return drawable.ic_file_text;
                case "xml":
                case "json":
                case "html":
                case "css":
                case "js":
                case "java":
                case "cpp":
                case "c":
                case "h":
                case "py":
                case "md":
                    return drawable.ic_file_text;
                case "xls":
                case "xlsx":
                    return drawable.ic_file_pdf;
                case "ppt":
                case "pptx":
                    return drawable.ic_file_pdf;
                case "zip":
                case "rar":
                case "7z":
                case "tar":
                case "gz":
                    return drawable.ic_file_archive;
                default:
                    // Covers names with no extension as well as unlisted ones.
                    return drawable.ic_archive;
            }
        }
    }
}
