/*
 * Reacts to broadcast intents that report how a transfer ended, and refreshes a remote file list
 * when the reported path is the folder on screen. onReceive reads the action and the "message" and
 * "remote_path" extras. A completion reloads the listing through
 * RemoteFilesFragment.reloadFilesForFragment only when remote_path equals fragment.dir. An error
 * shows the message as a long toast, then reloads under the same path test and only while the
 * fragment's client reports it is connected. Any other action is only logged.
 */
package com.pelromex.ftpclient.FTPFilesExplorer.FTPRemoteExplorer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

class AutoRefreshReceiver extends BroadcastReceiver {
    /**
     * Fragment whose dir, client, context and activity are read again on every broadcast, so each
     * decision uses the folder shown at that moment.
     */
    final RemoteFilesFragment fragment;

    public AutoRefreshReceiver(RemoteFilesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("REMOTE_FRAGMENT", "[AUTO-REFRESH] Broadcast received!");
        String action = intent.getAction();
        Log.d("REMOTE_FRAGMENT", "[AUTO-REFRESH] Action: " + action);

        // Handle successful completion
        if ("com.pelromex.ftpclient.TRANSFER_COMPLETE".equals(action)) {
            String message = intent.getStringExtra("message");
            String remotePath = intent.getStringExtra("remote_path");

            Log.d("REMOTE_FRAGMENT", "[AUTO-REFRESH] Operation completed: " + message);
            Log.d("REMOTE_FRAGMENT", "[AUTO-REFRESH] Broadcast remote path: '" + remotePath + "'");
            Log.d("REMOTE_FRAGMENT", "[AUTO-REFRESH] Current directory: '" + fragment.dir + "'");

            // An exact string compare, so "/pub" and "/pub/" count as different and no refresh
            // happens; a null path never matches.
            if (remotePath != null && remotePath.equals(fragment.dir)) {
                Log.d("REMOTE_FRAGMENT", "[AUTO-REFRESH] Path matches! Triggering refresh...");
                RemoteFilesFragment.reloadFilesForFragment(fragment);
            } else {
                Log.d("REMOTE_FRAGMENT", "[AUTO-REFRESH] Path mismatch - no refresh triggered");
            }

            // Handle errors - but check if client is still connected before refreshing
        } else if ("com.pelromex.ftpclient.TRANSFER_ERROR".equals(action)) {
            String message = intent.getStringExtra("message");
            String remotePath = intent.getStringExtra("remote_path");

            Log.w("REMOTE_FRAGMENT", "[AUTO-REFRESH] Operation failed: " + message + " at path: " + remotePath);

            // Show error message to user
            if (fragment.getContext() != null && message != null) {
                // runOnUiThread shows the toast on the main thread, because the message is
                // captured in a lambda and the toast needs that thread.
                fragment.getActivity().runOnUiThread(() ->
                        Toast.makeText(fragment.getContext(), message, Toast.LENGTH_LONG).show()
                );
            }

            // Only refresh if the error was in the current directory AND client is still stable
            if (remotePath != null && remotePath.equals(fragment.dir)
                    && fragment.client != null && fragment.client.isConnected()) {
                Log.d("REMOTE_FRAGMENT", "[AUTO-REFRESH] Connection stable - refreshing file list after error");
                // Reached only when the path matches and the client is non-null and connected, so
                // an error caused by a dropped connection leaves the old listing in place.
                RemoteFilesFragment.reloadFilesForFragment(fragment);
            } else {
                Log.d("REMOTE_FRAGMENT", "[AUTO-REFRESH] Skipping refresh after error to preserve file list");
            }
        } else {
            // Actions other than the two transfer results change nothing and are only logged.
            Log.w("REMOTE_FRAGMENT", "[AUTO-REFRESH] Unknown action received: " + action);
        }
    }
}
