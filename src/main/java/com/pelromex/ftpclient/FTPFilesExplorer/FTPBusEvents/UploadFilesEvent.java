/*
 * Carries one batch of local files from the local pane to the remote pane over the EventBus.
 */
package com.pelromex.ftpclient.FTPFilesExplorer.FTPBusEvents;

import com.pelromex.ftpclient.FTPFilesExplorer.FTPLocalExplorer.LocalFilesFragment;

/**
 * Posted on the EventBus by the local pane; the remote pane uploads the files into its folder.
 */
public class UploadFilesEvent {
    public final LocalFilesFragment.LFileMap files;

    public UploadFilesEvent(LocalFilesFragment.LFileMap files) {
        this.files = files;
    }
}
