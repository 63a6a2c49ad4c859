/*
 * Runs ToolRepository.importAssetIfNeeded for one source file and keeps either the returned asset
 * name or the thrown error in volatile fields, so that another thread can read them after run
 * ends. Every Throwable is caught, so run never throws and exactly one of copy and error ends up
 * set.
 */
package com.oracle.javafx.authoring.files;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.ToolRepository;

import java.io.File;

public class AsyncCacheRefresh implements Runnable {

    private final File source;
    private final Project handle;
    private volatile String copy;
    private volatile Throwable error;

    public AsyncCacheRefresh(Project handle, File source) {
        this.source = source;
        this.handle = handle;
    }

    /**
     * @return the copy
     */
    public String getCopy() {
        return copy;
    }

    /**
     * @return the error
     */
    public Throwable getError() {
        return error;
    }

    public void run() {
        try {
            copy = ToolRepository.importAssetIfNeeded(handle, source);
        } catch (Throwable e) {
            error = e;
            error.printStackTrace();
        }
    }
}
