package com.oracle.javafx.authoring.controls;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * Fetch and store the list of files contained in folder given in a File object.
 * Can be run as a Runnable.
 */
public class AsyncListFiles implements Runnable {

    private final File file;
    private final FileFilter filter;
    private File[] files;

    /**
     * Constructor.
     * @param file File representing the folder
     * @param filter FileFilter to filter out files to list
     */
    public AsyncListFiles(File file, FileFilter filter) {
        this.file = file;
        this.filter = filter;
    }

    /**
     * Get the list of files gathered.
     * @return list of files
     */
    public File[] getFiles() {
        // Returns null until run has completed.
        return files;
    }

    /**
     * To list files.
     */
    @Override
    public void run() {
        // listFiles returns null when the path is not a readable directory; an empty array is
        // stored instead so callers never get null after run.
        files = file.listFiles(filter);
        if (files == null) {
            files = new File[0];
        } else {
            // Sorting gives a stable order by abstract pathname, since listFiles guarantees none.
            Arrays.sort(files);
        }
    }
}
