package com.pelromex.ftpclient.FTPFilesExplorer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelromex.ftpclient.AppResources;
import com.pelromex.ftpclient.FTPConnectionsList.FTPConnection;
import com.pelromex.ftpclient.FTPFilesExplorer.FTPLocalExplorer.LocalFilesFragment;
import com.pelromex.ftpclient.FTPFilesExplorer.FTPRemoteExplorer.RemoteFilesFragment;
import com.pelromex.ftpclient.MainActivity;
import com.pelromex.ftpclient.SFTPClient;

import de.greenrobot.event.EventBus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * Hosts the remote and local explorer tabs for one connection profile. It connects on a background
 * thread and builds the pager only after the result is back on the main thread.
 */
public class FTPViewPager extends Fragment {
    private static final String TAG = "FTPViewPager";
    private ViewPager pager;
    private TabLayout tabLayout;
    private ProgressBar progress;
    private FTPClient client;
    private SFTPClient sftpClient;
    private FTPConnection connection;
    private ExecutorService executorService;
    private Handler mainHandler;
    private final EventBus bus = EventBus.getDefault();
    private FTPPagerAdapter adapter;
    /**
     * Argument key under which newInstance stores the profile and onCreate reads it back.
     */
    private static final String CONNECT = "connect";

    public FTPViewPager() {
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // Hides the add action while this fragment is shown. A menu without that item is left
        // unchanged.
        MenuItem addItem = menu.findItem(AppResources.id.action_add);
        if (addItem != null) {
            addItem.setVisible(false);
        }
    }

    // Gère le clic sur le bouton de retour de la barre d'action
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Si l'utilisateur a cliqué sur quitter la page
        if (item.getItemId() == android.R.id.home) {
            FragmentManager fm = requireActivity().getSupportFragmentManager();
            // Pops only when there is a back-stack entry, so the home button on an empty stack is
            // consumed and does nothing.
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Activer le menu d'options
        setHasOptionsMenu(true);
        
        // Initialiser l'ExecutorService et le Handler
        executorService = Executors.newSingleThreadExecutor();
        // Bound to the main looper so results posted from the worker touch views on the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
        
        // Without arguments or a profile, no connection is started and the pager never gets an
        // adapter.
        if (getArguments() != null) {
           connection = (FTPConnection) getArguments().getSerializable(CONNECT);
           if (connection != null) {
               // This field is cleared later for SFTP. The FTP client actually used is the one
               // returned by performFTPConnection.
               client = new FTPClient();
               executeConnectionTask(connection);
           }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.layout.fragment_ftpview_pager, container, false);
        initializeUI(view);
        // A view made again for this instance (back from the back stack) takes the adapter the
        // connection result already built.
        if (adapter != null) {
            progress.setVisibility(View.GONE);
            pager.setAdapter(adapter);
            tabLayout.setupWithViewPager(pager);
        }
        return view;
    }
    
    /**
     * Exécute la connexion FTP/SFTP en arrière-plan
     */
    private void executeConnectionTask(FTPConnection connection) {
        // The worker does the blocking network work. Only the handling of the result is posted
        // back.
        executorService.execute(() -> {
            FTPClient resultClient = performFTPConnection(connection);
            mainHandler.post(() -> {
                // The result can arrive after the fragment was detached. It is then dropped, and
                // no toast or back navigation happens.
                if (isAdded()) { // Vérifier que le fragment est toujours attaché
                    handleConnectionResult(resultClient);
                }
            });
        });
    }
    
    /**
     * Gère le résultat de la connexion sur le thread principal
     */
    private void handleConnectionResult(FTPClient resultClient) {
        // For SFTP the returned FTPClient is always null, so success is judged by sftpClient,
        // which the worker sets.
        if (connection.getStringProtocol().equals("SFTP")) {
            if (sftpClient != null && sftpClient.isConnected()) {
                setupViewPagerForSFTP();
            } else {
                showToast(AppResources.string.auth_failed);
                // After a failed attempt the user is sent back out of this screen.
                safeBackPress();
            }
        } else {
            if (resultClient != null && resultClient.isConnected()) {
                setupViewPager(resultClient);
            } else {
                showToast(AppResources.string.auth_failed);
                safeBackPress();
            }
        }
    }
    
    /**
     * Initialise les composants UI
     */
    private void initializeUI(View view) {
        tabLayout = view.findViewById(AppResources.id.tab_layout);
        // Tab order matters: position 0 is remote and 1 is local, matching updateTitleAndState.
        tabLayout.addTab(tabLayout.newTab().setText(AppResources.string.remote));
        tabLayout.addTab(tabLayout.newTab().setText(AppResources.string.local));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        progress = view.findViewById(AppResources.id.loadConnectionProgressBar);
        pager = view.findViewById(AppResources.id.ftpViewPager);
        
        // Keeps the tab strip in step with swipes. The tab listener below handles the other
        // direction.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Vérification de sécurité avant de changer d'onglet
                if (pager != null && pager.getAdapter() != null && 
                    tab.getPosition() >= 0 && tab.getPosition() < pager.getAdapter().getCount()) {
                    try {
                        pager.setCurrentItem(tab.getPosition());
                    } catch (Exception e) {
                        // Log l'erreur mais ne pas crasher
                        Log.w(TAG, "Error setting ViewPager current item", e);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }
    
    /**
     * Établit la connexion FTP/FTPS/SFTP
     */
    private FTPClient performFTPConnection(FTPConnection connection) {
        // The protocol is compared case-sensitively. Any value other than "SFTP" or "FTPS" is
        // treated as plain FTP.
        if (connection.getStringProtocol().equals("SFTP")) {
            try {
                sftpClient = new SFTPClient();
                boolean isConnected = sftpClient.connect(connection);
                if (isConnected) {
                    // SFTP success is signalled through the sftpClient field, not through the
                    // return value.
                    return null; // Will be handled by SFTP logic
                } else {
                    // Cleared so that handleConnectionResult reports a failed authentication.
                    sftpClient = null;
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                sftpClient = null;
                return null;
            }
        } else {
            FTPClient client;
            if (connection.getStringProtocol().equals("FTPS")) {
                // Implicit SSL starts TLS on connect; otherwise AUTH TLS follows the greeting.
                client = new FTPSClient(connection.getImplicitSSL());
            } else {
                client = new FTPClient();
            }

            try {
                // Configure client encoding from connection profile
                String charset = connection.getCharset();
                // A null or blank charset falls back to UTF-8. A name the client rejects also
                // falls back, after a warning is logged.
                if (charset != null && !charset.trim().isEmpty()) {
                    try {
                        // forName throws for a name the JVM doesn't know, which takes the fallback.
                        client.setControlEncoding(java.nio.charset.Charset.forName(charset).name());
                        Log.d(TAG, "Applied charset encoding from profile: " + charset);
                    } catch (Exception e) {
                        Log.w(TAG, "Failed to set charset " + charset + ", using UTF-8 default", e);
                        client.setControlEncoding("UTF-8");
                    }
                } else {
                    // Default to UTF-8
                    client.setControlEncoding("UTF-8");
                    Log.d(TAG, "Applied default charset encoding: UTF-8");
                }
                // Encoding settings come before connect, because the control channel's reader and
                // writer are created when connecting.
                client.setAutodetectUTF8(true);

                client.connect(connection.getHost(), connection.getPort());

                // A greeting that is not a positive completion closes the socket and counts as a
                // failed connection.
                int reply = client.getReplyCode();
                if (!FTPReply.isPositiveCompletion(reply)) {
                    client.disconnect();
                    return null;
                }

                boolean loggedIn = client.login(connection.getUser(), connection.getPass());
                if (loggedIn) {
                    if (client instanceof FTPSClient) {
                        // PBSZ 0 then PROT P: listings and files go over TLS too, not only the
                        // control channel.
                        ((FTPSClient) client).execPBSZ(0);
                        ((FTPSClient) client).execPROT("P");
                    }
                    // Binary type keeps transfers from being altered by ASCII line-ending
                    // conversion.
                    client.setFileType(FTP.BINARY_FILE_TYPE);
                    // LIST -a, so that the show_hidden_files preference decides what is shown.
                    client.setListHiddenFiles(true);

                    if (connection.getIsPassive()) {
                        // In passive mode the client opens the data connections itself.
                        client.enterLocalPassiveMode();
                        try {
                            // Requests PASV rather than EPSV on IPv4 connections.
                            client.setUseEPSVwithIPv4(false);
                            Log.d(TAG, "EPSV disabled for FTPViewPager connection");
                        } catch (Exception e) {
                            Log.w(TAG, "Could not disable EPSV for FTPViewPager", e);
                        }
                    } else {
                        client.enterLocalActiveMode();
                    }
                    return client;
                } else {
                    // A rejected login still disconnects, so the socket is not left open.
                    client.disconnect();
                    return null;
                }
            } catch (Exception e) {
                // Any error during connect or login is reported as null, the same as a failed
                // login, and an open socket is closed.
                e.printStackTrace();
                try {
                    client.disconnect();
                } catch (Exception closeError) {
                    Log.w(TAG, "Error closing the FTP client", closeError);
                }
                return null;
            }
        }
    }
    
    /**
     * Configure et initialise le ViewPager
     */
    private void setupViewPager(FTPClient client) {
        // Vérifier que le fragment est toujours attaché à l'activité
        if (!isAdded() || getContext() == null) {
            return;
        }
        
        // Hidden before the checks below, so the progress bar also disappears when adapter setup
        // then gives up.
        progress.setVisibility(View.GONE);
        
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        
        // Vérification de sécurité avant d'initialiser l'adapter
        if (pager == null) {
            Log.w(TAG, "ViewPager is null, cannot setup adapter");
            return;
        }
        
        try {
            adapter = new FTPPagerAdapter(client, connection, activity, getChildFragmentManager());
            // S'assurer que l'adapter a des éléments avant de le définir
            if (adapter.getCount() > 0) {
                pager.setAdapter(adapter);
                tabLayout.setupWithViewPager(pager);
            } else {
                Log.w(TAG, "Adapter has no items, skipping ViewPager setup");
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error setting up ViewPager adapter", e);
            return;
        }

        // Navigation automatique vers les dossiers spécifiés dans les paramètres du profil
        navigateToProfileDirectories(activity);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 is remote. Every other position is treated as local.
                updateTitleAndState(activity, position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
    
    /**
     * Configure et initialise le ViewPager pour SFTP
     */
    private void setupViewPagerForSFTP() {
        // Vérifier que le fragment est toujours attaché à l'activité
        if (!isAdded() || getContext() == null) {
            return;
        }
        
        progress.setVisibility(View.GONE);
        
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        
        // Vérification de sécurité avant d'initialiser l'adapter
        if (pager == null) {
            Log.w(TAG, "ViewPager is null, cannot setup SFTP adapter");
            return;
        }
        
        try {
            // Pour SFTP, le client FTP est null car nous utilisons sftpClient
            adapter = new FTPPagerAdapter(null, connection, activity, getChildFragmentManager());
            client = null;
            // S'assurer que l'adapter a des éléments avant de le définir
            if (adapter.getCount() > 0) {
                pager.setAdapter(adapter);
                tabLayout.setupWithViewPager(pager);
            } else {
                Log.w(TAG, "SFTP Adapter has no items, skipping ViewPager setup");
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error setting up SFTP ViewPager adapter", e);
            return;
        }
        
        // Immediately set SFTP client on RemoteFilesFragment
        if (activity.remote != null && sftpClient != null) {
            activity.remote.setSFTPClient(sftpClient);
            Log.d(TAG, "SFTP client successfully set on RemoteFilesFragment (immediate)");
        } else {
            // If remote fragment is not yet created, set client via delay
            pager.postDelayed(() -> {
                if (activity.remote != null && sftpClient != null) {
                    activity.remote.setSFTPClient(sftpClient);
                    Log.d(TAG, "SFTP client successfully set on RemoteFilesFragment (delayed)");
                }
            }, 100);
        }
        
        // Navigation automatique vers les dossiers spécifiés dans les paramètres du profil
        navigateToProfileDirectories(activity);
        
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                updateTitleAndState(activity, position);
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
    
    /**
     * Affiche un toast
     */
    private void showToast(int messageResId) {
        if (isAdded()) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                // Reuses the single Toast instance held by the activity.
                Toast toast = activity.commonToast;
                toast.setText(messageResId);
                toast.show();
            }
        }
    }
    
    /**
     * Procédure de back press sécurisée qui évite les IllegalStateException
     */
    private void safeBackPress() {
        try {
            Activity activity = getActivity();
            // Back is only issued while the activity is alive and this fragment is attached.
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing() && isAdded()) {
                activity.onBackPressed();
            }
        } catch (IllegalStateException e) {
            // Log l'erreur mais ne pas crasher l'application
            Log.w(TAG, "Cannot perform back press - activity state already saved", e);
            // Alternative: terminer l'activité directement
            Activity activity = getActivity();
            // If back fails because the state was already saved, the whole activity is finished
            // instead.
            if (activity != null) {
                activity.finish();
            }
        }
    }
    
    /**
     * Met à jour le titre et l'état des fragments
     */
    private void updateTitleAndState(MainActivity activity, int position) {
        // The flags mark which pane is active. Selecting local also requests storage permissions
        // when they are missing.
        if (position == 0) {
            activity.setTitle(getString(AppResources.string.remote));
            activity.isRemoteAlive = true;
            activity.isLocalAlive = false;
        } else {
            activity.setTitle(getString(AppResources.string.local));
            activity.isRemoteAlive = false;
            activity.isLocalAlive = true;

            if (!activity.hasStoragePermissions()) {
                activity.checkAndRequestAllPermissions();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Interrupts a connection attempt that is still running. The executor is only created in
        // onCreate.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdownNow();
        }
    }

    // Nettoyage du ViewPager à la destruction de la vue
    @Override
    public void onDestroyView() {
        // Detaching the adapter and listeners stops them from referring to the destroyed view.
        if (pager != null) {
            try {
                // Supprimer l'adapter
                pager.setAdapter(null);
                // Supprimer les listeners
                pager.clearOnPageChangeListeners();
            } catch (Exception e) {
                Log.w(TAG, "Error clearing ViewPager on destroy", e);
            }
        }
        super.onDestroyView();
    }
    
    /**
     * Navigue automatiquement vers les dossiers spécifiés dans les paramètres du profil
     */
    private void navigateToProfileDirectories(MainActivity activity) {
        if (connection == null) {
            return;
        }
        
        // Navigation différée vers le dossier local si spécifié
        String localDir = connection.getLocalDir();
        // Blank paths are skipped, and the path is trimmed before navigating.
        if (localDir != null && !localDir.trim().isEmpty()) {
            // The delays of 200 ms for local and 300 ms for remote give the child fragments time
            // to be created. If a fragment is still null, navigation is skipped without notice.
            pager.postDelayed(() -> {
                if (activity.local != null) {
                    try {
                        activity.local.navigateToDirectory(localDir.trim());
                        Log.d(TAG, "Navigated to local directory: " + localDir);
                    } catch (Exception e) {
                        Log.w(TAG, "Failed to navigate to local directory: " + localDir, e);
                    }
                }
            }, 200);
        }
        
        // Navigation différée vers le dossier distant si spécifié
        String remoteDir = connection.getRemoteDir();
        if (remoteDir != null && !remoteDir.trim().isEmpty()) {
            pager.postDelayed(() -> {
                if (activity.remote != null) {
                    try {
                        activity.remote.navigateToDirectory(remoteDir.trim());
                        Log.d(TAG, "Navigated to remote directory: " + remoteDir);
                    } catch (Exception e) {
                        Log.w(TAG, "Failed to navigate to remote directory: " + remoteDir, e);
                    }
                }
            }, 300);
        }
    }

    /**
     * Accesseur pour le ViewPager
     */
    public static ViewPager getPager(FTPViewPager fragment) {
        // Static accessor so callers outside the class can reach the private pager.
        return fragment.pager;
    }

    /**
     * Gestionnaire de changement de page
     */
    public static void notifyPageSelected(FTPViewPager fragment, MainActivity activity, int position) {
        fragment.updateTitleAndState(activity, position);
    }
    // Méthode statique pour créer une nouvelle instance de FTPViewPager, avec l'objet FTPConnection en paramètre
    public static FTPViewPager newInstance(FTPConnection connect) {
        FTPViewPager fragment = new FTPViewPager();
        Bundle args = new Bundle();
        // The profile travels as a Serializable argument, so it is restored when the fragment is
        // recreated.
        args.putSerializable(CONNECT, connect);
        fragment.setArguments(args);
        return fragment;
    }
}
