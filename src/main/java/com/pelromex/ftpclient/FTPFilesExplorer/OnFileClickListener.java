/*
 * Two callbacks for a tapped row, one for folders and one for files.
 */
package com.pelromex.ftpclient.FTPFilesExplorer;

/**
 * Receives the taps FilesAdapter passes on while nothing is selected.
 */
public interface OnFileClickListener<E> {
    void onDirectoryClick(E directory);

    void onFileClick(E file);
}
