/*
 * Polls registered files every PERIOD milliseconds on one daemon thread and tells each file's
 * watchers when it is modified or deleted. add records a file with its current time and starts the
 * schedule when none is running. remove drops watchers and, once no files are left, cancels the
 * schedule and shuts the executor down. A one-permit semaphore guards the shared map and watcher
 * lists, and polls work on copies taken under it so callbacks run without the permit.
 */
package com.oracle.javafx.authoring.watch;

import com.oracle.javafx.authoring.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class FileWatcher {

    /**
     * Monitor supported file events.
     */
    public interface Watcher {

        void changed(File f);

        void removed(File f);
    }
    /**
     * Poll period in milliseconds, passed to scheduleAtFixedRate.
     */
    private static final int PERIOD = 500;

    private FileWatcher() {
        assert false;
    }

    /**
     * Per-file state: the watchers to notify and the last-modified time last seen.
     */
    static class WatchedFile {
        private List<Watcher> watchers = new ArrayList<Watcher>();
        private long modifiedTime;

        List<Watcher> getWatchers() {
            return watchers;
        }

        long getLastModifiedTime() {
            return modifiedTime;
        }
    }

    private static class FilesWatcher implements Runnable {

        @Override
        public void run() {
            // Iterating a copy lets add and remove change the map while a poll runs.
            for (Map.Entry<File, WatchedFile> entry: copyMap().entrySet()) {
                File f = entry.getKey();
                watchFileNow(f);
            }
        }
    }

    /**
     * The lookup and the removal here hold the semaphore, like add and remove; callbacks run
     * without it on a copy of the watchers.
     */
    private static void watchFileNow(File f) {
        if (f == null) {
                return ;
        }
        WatchedFile w = getWatchedFile(f);

        if (w == null) {
            return;
        }

        // File.lastModified gives 0 for a missing file, so a deletion falls through to the exists
        // check. For example, a file added while missing is stored with time 0. On the next poll 0
        // > 0 fails and exists() is false, so the file is reported removed and dropped.
        if (f.lastModified() > w.modifiedTime) {
            w.modifiedTime = f.lastModified();
            for (Watcher watcher: copyWatchers(f, w, false)) {
                watcher.changed(f);
            }
        } else if (!f.exists()) {
            for (Watcher watcher: copyWatchers(f, w, true)) {
                watcher.removed(f);
            }
        }
    }

    private static WatchedFile getWatchedFile(File f) {
        try {
            available.acquire();
        }
        catch (InterruptedException ex) {
            Utils.println(ex.toString(), ex);
            return null;
        }
        try {
            return files.get(f);
        }
        finally {
            available.release();
        }
    }

    /**
     * Copies the list under the permit so that callbacks can run without it. With drop set, the
     * two-argument remove deletes the entry only if it still maps to the same WatchedFile, so a
     * file re-added meanwhile keeps its new entry.
     */
    private static List<Watcher> copyWatchers(File f, WatchedFile w, boolean drop) {
        try {
            available.acquire();
        }
        catch (InterruptedException ex) {
            Utils.println(ex.toString(), ex);
            return Collections.emptyList();
        }
        try {
            if (drop) {
                files.remove(f, w);
            }
            return new ArrayList<Watcher>(w.getWatchers());
        }
        finally {
            available.release();
        }
    }

    /**
     * If the thread is interrupted, this returns the empty map and that poll checks nothing.
     */
    private static Map<File, WatchedFile> copyMap() {
        Map<File, WatchedFile> copy = Collections.emptyMap();

        try {
            available.acquire();
            copy = new HashMap<File, WatchedFile>(files);

        }
        catch (InterruptedException ex) {
            Utils.println(ex.toString(), ex);
            return copy;
        }
        finally {
            available.release();
        }

        return copy;
    }

    private static final Semaphore available = new Semaphore(1);

    private static ScheduledExecutorService executor;
    private static ScheduledFuture<?> futurHandle;
    private static final Map<File, WatchedFile> files =
        new HashMap<File, WatchedFile>();

    /**
     * A new entry takes the file's current time, so only later changes are reported. A watcher
     * already listed is not added twice. The first check runs with no delay.
     */
    public static void add(File f, Watcher watcher) {
        try {
            available.acquire();

            WatchedFile file = files.get(f);
            if (file == null) {
                file = new WatchedFile();
                file.modifiedTime = f.lastModified();
                files.put(f, file);
            }
            if (!file.getWatchers().contains(watcher)) {
                file.getWatchers().add(watcher);
            }

            if (futurHandle == null) {
                assert files.size() == 1;
                futurHandle = getExecutor().scheduleAtFixedRate(
                    new FilesWatcher(), 0, PERIOD, TimeUnit.MILLISECONDS);
            }
        }
        catch (InterruptedException ex) {
            Utils.println(ex.toString(), ex);
            return;
        }
        finally {
            available.release();
        }

    }

    public static void remove(File f, Watcher watcher) {
        try {
            available.acquire();

            WatchedFile wf = files.get(f);

            if (wf != null) {
                if (wf.getWatchers().contains(watcher)) {
                    wf.getWatchers().remove(watcher);
                }

                // Removing the last watcher drops the file. Dropping the last file cancels polling
                // without interrupting a poll in progress and discards the executor, so a later
                // add creates a new one.
                if (wf.getWatchers().isEmpty()) {
                    files.remove(f);

                    if (files.isEmpty()) { // stop the monitor
                        assert futurHandle != null;
                        futurHandle.cancel(false);

                        futurHandle = null;

                        executor.shutdown();
                        executor = null;
                    }
                }
            }
        }
        catch (InterruptedException ex) {
            Utils.println(ex.toString(), ex);
            return;
        }
        finally {
            available.release();
        }
    }

    private static ScheduledExecutorService getExecutor() {
        if (executor == null) {
            // A daemon thread, so a poll still scheduled (a deleted file leaves it running) does
            // not keep the program alive once its windows are closed.
            executor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "FileWatcher");
                t.setDaemon(true);
                return t;
            });
        }
        return executor;
    }


    /**
     * Checks each file at once on the calling thread. A null set is ignored, and so is any null or
     * unregistered file in it.
     */
    public static void watchFilesNow(Set<File> set) {
        if (set == null) {
            return;
        }
        for (File f: set) {
            watchFileNow(f);
        }
    }

    /**
     * Returns a read-only view of the live map, taken without the semaphore.
     */
    static Map<File, WatchedFile> getWatchedFiles() {
        return Collections.unmodifiableMap(files);
    }
}
