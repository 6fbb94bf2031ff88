package com.pelromex.ftpclient.FTPFilesExplorer;

import com.pelromex.ftpclient.AppResources;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

/**
 * File sorting class for FTP and local files
 */
public class FileSorter {

    /**
     * Sort FTP file list according to specified parameters
     * @param files List of files to sort
     * @param sortBy Sort criteria (name, size, time)
     * @param isReverse Reverse sort order
     * @return Sorted list of files
     */
    public static ArrayList<FTPFile> sortFile(List<FTPFile> files, int sortBy, boolean isReverse) {
        // Works on a copy, so the caller's list is never reordered.
        List<FTPFile> sortedFiles = new ArrayList<>(files);
        Comparator<FTPFile> comparator = null;

        // sortBy is a view id. An unknown id returns the copy in its original order with no
        // grouping, so directories are not moved to the top.
        if (sortBy == AppResources.id.name) {
            // Name order ignores case; for example, "b.txt" sorts after "A.txt".
            comparator = (file1, file2) -> file1.getName().toLowerCase()
                    .compareTo(file2.getName().toLowerCase());
        } else if (sortBy == AppResources.id.size) {
            comparator = (file1, file2) -> Long.compare(file1.getSize(), file2.getSize());
        } else if (sortBy == AppResources.id.time) {
            // Entries without a timestamp sort as the oldest.
            comparator = Comparator.comparing(FTPFile::getTimestamp,
                    Comparator.nullsFirst(Comparator.naturalOrder()));
        } else {
            return new ArrayList<>(sortedFiles);
        }

        if (isReverse) {
            // Reversing the comparator keeps the sort stable: equal entries stay in their input
            // order.
            comparator = comparator.reversed();
        }

        if (comparator != null) {
            Collections.sort(sortedFiles, comparator);
        }

        // Separate directories and files with directories at top
        List<FTPFile> dotDirectories = new ArrayList<>();
        List<FTPFile> normalDirectories = new ArrayList<>();
        List<FTPFile> regularFiles = new ArrayList<>();

        // Grouping keeps the sorted order within each group. Directories whose name contains a dot
        // come first, then other directories, then files. Entries that are neither a directory nor
        // a file are dropped.
        for (FTPFile instance : sortedFiles) {
            if (instance.isDirectory() && instance.getName().contains(".")) {
                dotDirectories.add(instance);
            } else if (instance.isDirectory() && !instance.getName().contains(".")) {
                normalDirectories.add(instance);
            } else if (instance.isFile()) {
                regularFiles.add(instance);
            }
        }

        sortedFiles = new ArrayList<>();
        sortedFiles.addAll(dotDirectories);
        sortedFiles.addAll(normalDirectories);
        sortedFiles.addAll(regularFiles);

        return new ArrayList<>(sortedFiles);
    }

    /**
     * Sort local file list according to specified parameters
     * @param files List of files to sort
     * @param sortBy Sort criteria (name, size, time)
     * @param isReverse Reverse sort order
     * @return Sorted list of files
     */
    public static ArrayList<File> sortLocalFile(List<File> files, int sortBy, boolean isReverse) {
        // Same rules as sortFile, applied to local files, with time taken from lastModified.
        List<File> sortedFiles = new ArrayList<>(files);
        Comparator<File> comparator = null;

        if (sortBy == AppResources.id.name) {
            comparator = (file1, file2) -> file1.getName().toLowerCase()
                    .compareTo(file2.getName().toLowerCase());
        } else if (sortBy == AppResources.id.size) {
            comparator = (file1, file2) -> Long.compare(file1.length(), file2.length());
        } else if (sortBy == AppResources.id.time) {
            comparator = (file1, file2) -> Long.compare(file1.lastModified(), file2.lastModified());
        } else {
            return new ArrayList<>(sortedFiles);
        }

        if (isReverse) {
            comparator = comparator.reversed();
        }

        if (comparator != null) {
            Collections.sort(sortedFiles, comparator);
        }

        List<File> dotDirectories = new ArrayList<>();
        List<File> normalDirectories = new ArrayList<>();
        List<File> regularFiles = new ArrayList<>();

        for (File instance : sortedFiles) {
            if (instance.isDirectory() && instance.getName().contains(".")) {
                dotDirectories.add(instance);
            } else if (instance.isDirectory() && !instance.getName().contains(".")) {
                normalDirectories.add(instance);
            } else if (instance.isFile()) {
                regularFiles.add(instance);
            }
        }

        sortedFiles = new ArrayList<>();

        sortedFiles.addAll(dotDirectories);
        sortedFiles.addAll(normalDirectories);
        sortedFiles.addAll(regularFiles);

        return new ArrayList<>(sortedFiles);
    }

    /**
     * Sort local file list by button click
     * @param files List of files to sort
     * @param sortBy Sort criteria (name, size, time)
     * @param isReverse Reverse sort order
     * @return Sorted list of files
     */
    public static ArrayList<File> sortLocalFileByButton(List<File> files, int sortBy, boolean isReverse) {
        // Unlike the other two methods, there is no directory grouping. The result is only the
        // sorted copy, with files and directories mixed, and nothing is dropped.
        List<File> sortedFiles = new ArrayList<>(files);
        Comparator<File> comparator = null;

        if (sortBy == AppResources.id.name) {
            comparator = (file1, file2) -> file1.getName().toLowerCase()
                    .compareTo(file2.getName().toLowerCase());
        } else if (sortBy == AppResources.id.size) {
            comparator = (file1, file2) -> Long.compare(file1.length(), file2.length());
        } else if (sortBy == AppResources.id.time) {
            comparator = (file1, file2) -> Long.compare(file1.lastModified(), file2.lastModified());
        } else {
            return new ArrayList<>(sortedFiles);
        }

        if (isReverse) {
            comparator = comparator.reversed();
        }

        if (comparator != null) {
            Collections.sort(sortedFiles, comparator);
        }

        return new ArrayList<>(sortedFiles);
    }
}
