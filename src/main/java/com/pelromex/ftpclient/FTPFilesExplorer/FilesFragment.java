/*
 * Declares the shared base of both explorer panes: a hook for row selection, and FileMap, the
 * container that transfers are handed in. FileMap is an inner class, so each map is created
 * through a pane instance, as LocalFilesFragment does with LFileMap.
 */
package com.pelromex.ftpclient.FTPFilesExplorer;

import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * A pane of the explorer listing items of type E, as FilesAdapter and MainActivity see it.
 */
public abstract class FilesFragment<E> extends Fragment {

    /**
     * Called by FilesAdapter with the row view on a long press, and on a tap while a selection is
     * open.
     */
    public abstract void selectItem(View view);

    /**
     * files, dests and froms are parallel lists: entry i is a file, the sub-path under the target
     * folder it goes to, and the folder it comes from.
     */
    public class FileMap<T> {
        public ArrayList<T> files = new ArrayList<>();
        public ArrayList<String> dests = new ArrayList<>();
        public ArrayList<String> froms = new ArrayList<>();

        public FileMap() {
        }

        /**
         * Every file in the list gets the same destination and source.
         */
        public FileMap(ArrayList<T> list, String dest, String from) {
            for (T file : list) {
                add(file, dest, from);
            }
        }

        /**
         * Appending to all three lists together keeps their lengths equal.
         */
        public void add(T file, String dest, String from) {
            files.add(file);
            dests.add(dest);
            froms.add(from);
        }
    }
}
