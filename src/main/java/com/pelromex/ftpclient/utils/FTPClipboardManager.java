/*
 * Holds one process-wide clipboard of remote file paths. copyFiles or cutFiles replaces its whole
 * contents with the selected files joined onto their folder, and records the connection's host,
 * port and user. Before pasting, callers check hasClipboardData, isFromSameConnection and
 * canPasteToPath, then read the files, the operation and the source folder. After a cut is pasted,
 * clearAfterCut empties the list. Every public method is synchronized on the single instance, so a
 * reader on another thread sees either the old clipboard or the new one, never a mix.
 */
package com.pelromex.ftpclient.utils;

import android.content.Context;

import org.apache.commons.net.ftp.FTPFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One clipboard for the whole app: the remote files copied or cut, the folder they came from and
 * the host, port and user of the connection they belong to, so that paste stays on that server.
 */
public class FTPClipboardManager {

    public enum Operation {
        COPY, CUT
    }

    /**
     * Holds the full remote path plus the bare name; getClipboardSummary uses only the name, and
     * only when exactly one file is held.
     */
    public static class ClipboardFile {
        public final String path;
        public final String name;

        public ClipboardFile(String path, String name) {
            this.path = path;
            this.name = name;
        }
    }

    private static FTPClipboardManager instance;

    private final List<ClipboardFile> files = new ArrayList<>();
    private Operation operation;
    private String sourcePath;
    private String host;
    private int port;
    private String user;

    private FTPClipboardManager() {
    }

    /**
     * The Context argument is never read. The first call creates the instance and every later call
     * returns that same object for the life of the process.
     */
    public static synchronized FTPClipboardManager getInstance(Context context) {
        if (instance == null) {
            instance = new FTPClipboardManager();
        }
        return instance;
    }

    public synchronized void copyFiles(ArrayList<FTPFile> selected, String dir, String host, int port, String user) {
        setClipboard(Operation.COPY, selected, dir, host, port, user);
    }

    public synchronized void cutFiles(ArrayList<FTPFile> selected, String dir, String host, int port, String user) {
        setClipboard(Operation.CUT, selected, dir, host, port, user);
    }

    /**
     * Replaces rather than appends, so a second copy or cut drops the earlier selection. For
     * example, dir "/docs" with "a.txt" gives "/docs/a.txt", and dir "/" gives "/a.txt", not
     * "//a.txt". An empty selection still records the operation and connection but leaves
     * hasClipboardData false. It is reached only through the synchronized copy and cut methods,
     * which provide its locking.
     */
    private void setClipboard(Operation operation, ArrayList<FTPFile> selected, String dir,
                              String host, int port, String user) {
        files.clear();
        for (FTPFile file : selected) {
            String path = dir.endsWith("/") ? dir + file.getName() : dir + "/" + file.getName();
            files.add(new ClipboardFile(path, file.getName()));
        }
        this.operation = operation;
        this.sourcePath = dir;
        this.host = host;
        this.port = port;
        this.user = user;
    }

    public synchronized boolean hasClipboardData() {
        return !files.isEmpty();
    }

    /**
     * Until the first copy or cut, host and user are null and port is 0. Objects.equals treats
     * null on both sides as equal.
     */
    public synchronized boolean isFromSameConnection(String host, int port, String user) {
        return this.port == port && Objects.equals(this.host, host) && Objects.equals(this.user, user);
    }

    /**
     * Not into the folder the files came from (the target would be the source itself), nor into
     * one of the copied folders or below it.
     */
    public synchronized boolean canPasteToPath(String path) {
        // The path is compared exactly as stored, so "/docs" and "/docs/" count as different
        // folders here.
        if (path == null || path.equals(sourcePath)) {
            return false;
        }
        for (ClipboardFile file : files) {
            // The added slash keeps the target "/docs2" from matching the entry "/docs", while
            // "/docs/sub" is refused.
            if (path.equals(file.path) || path.startsWith(file.path + "/")) {
                return false;
            }
        }
        return true;
    }

    /**
     * "name" for one file, "N items" for more; null when empty.
     */
    public synchronized String getClipboardSummary() {
        if (files.isEmpty()) {
            return null;
        }
        return files.size() == 1 ? files.get(0).name : files.size() + " items";
    }

    /**
     * Returns a copy, so a caller can iterate it while another thread replaces the clipboard.
     */
    public synchronized List<ClipboardFile> getClipboardFiles() {
        return new ArrayList<>(files);
    }

    public synchronized Operation getClipboardOperation() {
        return operation;
    }

    public synchronized String getSourcePath() {
        return sourcePath;
    }

    /**
     * A moved file is no longer where the clipboard says, so a cut is emptied once pasted; a copy
     * stays for further pastes.
     */
    public synchronized void clearAfterCut() {
        // Host, port and user are left as they were; only the files, operation and source path are
        // reset.
        if (operation == Operation.CUT) {
            files.clear();
            operation = null;
            sourcePath = null;
        }
    }
}
