/*
 * Builds the two panes of the connection screen on demand and registers each one with MainActivity
 * as it is built. FragmentPagerAdapter calls getItem only when a page has no fragment yet, so each
 * hand-off to the activity happens when that pane is created.
 */
package com.pelromex.ftpclient.FTPFilesExplorer;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.pelromex.ftpclient.FTPConnectionsList.FTPConnection;
import com.pelromex.ftpclient.FTPFilesExplorer.FTPLocalExplorer.LocalFilesFragment;
import com.pelromex.ftpclient.FTPFilesExplorer.FTPRemoteExplorer.RemoteFilesFragment;
import com.pelromex.ftpclient.MainActivity;
import com.pelromex.ftpclient.R;

import org.apache.commons.net.ftp.FTPClient;

/**
 * The two tabs of a connection: 0 the remote files, 1 the local files. Each pane is handed to
 * MainActivity when created; the remote one gets the profile and, for FTP and FTPS, the
 * connected client (SFTP gets its client from FTPViewPager).
 */
public class FTPPagerAdapter extends FragmentPagerAdapter {
    private final FTPClient client;
    private final FTPConnection connection;
    private final MainActivity activity;

    public FTPPagerAdapter(FTPClient client, FTPConnection connection, MainActivity activity, FragmentManager fm) {
        super(fm);
        this.client = client;
        this.connection = connection;
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 yields the local pane.
        if (position == 0) {
            RemoteFilesFragment remote = new RemoteFilesFragment();
            // The fields are set directly on the new fragment before the pager attaches it.
            remote.connection = connection;
            remote.context = activity;
            // With a null client the remote pane is left without one here.
            if (client != null) {
                remote.setClient(client);
            }
            activity.setRemoteFragment(remote);
            return remote;
        }
        LocalFilesFragment local = new LocalFilesFragment();
        activity.setLocalFragment(local);
        return local;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return activity.getString(position == 0 ? R.string.remote : R.string.local);
    }
}
