/*
 * Copies user jar files into the project's lib directory and keeps a URLClassLoader over those
 * copies plus the project's compiled classes directory. jarsMap links each source jar to its
 * numbered copy; importJar, loadImportedJars and checkForUpdates refresh copies through updateInfo
 * or IoUtilities.copyFile and then rebuild the loader with updateClassLoader, which also stamps
 * lastUpdateTime. That timestamp is what later changes to source jars or class files are compared
 * against. save writes the map and timestamp to an info file in the lib directory, and the
 * constructor reads it back through initJars, deleting it once read. Callers must fetch
 * getClassLoader again after any update, since the loader object is replaced rather than changed.
 */
package com.oracle.javafx.authoring.importer;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.controls.FileExtensions;
import com.oracle.javafx.authoring.util.IoUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserLibImporter {

    /**
     * Name of the file inside the lib directory that save writes and initJars reads: one line with
     * lastUpdateTime, then two lines per jar, the source's absolute path and the copy's file name.
     */
    private static final String IMPORTED_INFO = "ImportedJarsInfo_NOT_MODIFY";
    private final Project project;
    /**
     * Maps each source jar, as given by the caller or read from the info file, to its copy inside
     * jarsTmpDir; lookups by copy have to scan the values.
     */
    private Map<File, File> jarsMap = new HashMap<File, File>();
    /**
     * Starts with no URLs so getClassLoader never returns null before the first rebuild;
     * updateClassLoader replaces it.
     */
    private URLClassLoader importedClassLoader =
            new URLClassLoader(new URL[0]);
    private final File jarsTmpDir;
    private File eclipseClassesDir, netbeansClassesDir;
    /**
     * Set by updateClassLoader to the wall-clock time of the rebuild; a source jar or class file
     * with a later modification time counts as changed.
     */
    private long lastUpdateTime = 0; // time since last user custom lib update

    private UserLibImporter(Project project) {
        this.project = project;
        // An exception from getLibDir is rethrown unchecked; the lib directory is created if
        // missing before initJars reads from it.
        try {
            jarsTmpDir = project.getLibDir();
            if (!jarsTmpDir.exists()) {
                jarsTmpDir.mkdir();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The Eclipse and NetBeans default output directories; getClassesDir picks whichever holds
        // the newer file.
        eclipseClassesDir = new File(project.getProjectDir(), "bin");
        netbeansClassesDir = new File(project.getProjectDir(), "build" +
                File.separator + "classes");
        initJars();
    }

    public static UserLibImporter make(Project project) {
        return new UserLibImporter(project);
    }

    /**
     * Return the importedClassLoader used by this project
     * with the latest information updated.
     * 
     * @return current ClassLoader used by this project
     */
    public ClassLoader getClassLoader() {
        return importedClassLoader;
    }

    /**
     * Import Jar files to this project and add them to ClassLoader
     * 
     * @param files Jar files to be imported and added to ClassLoader
     */
    public void importJar(File... files) {
        // Each file is checked and copied before the next, so a non-jar stops the loop with
        // earlier files already in jarsMap but without a loader rebuild.
        for (File f : files) {
            if (!FileExtensions.isJarFile(f)) {
                throw new RuntimeException("Illegal Jar file: " + f);
            }
            // forced copies the jar even when it is older than lastUpdateTime, so re-importing the
            // same source replaces its copy with a new numbered file.
            updateInfo(f, true);
        }
        updateClassLoader();
    }

    /**
     * Remove imported Jar file from this project and update the ClassLoader
     * @param copied Jar file(copied) to be removed
     */
    public void removeImportedJar(File copied) {
        // delete from map and file system
        File orig = null;
        // Reverse lookup by copy; if copied is not a value in the map, nothing is deleted and the
        // loader is kept.
        for (File f : jarsMap.keySet()) {
            if (jarsMap.get(f).equals(copied)) {
                orig = f;
                break;
            }
        }
        if (orig != null) {
            jarsMap.remove(orig);
            copied.delete();
            updateClassLoader();
        }
    }

    /**
     * Returns the source's absolute path while it still exists, otherwise only the copy's file
     * name, and null when copied is not mapped.
     */
    public String getOrginalOfImpartedJar(File copied) {
        String name = null;
        for (File f : jarsMap.keySet()) {
            if (!jarsMap.get(f).equals(copied)) {
                continue;
            }
            if (f.exists()) {
                name = f.getAbsolutePath();
            } else {
                name = copied.getName();
            }
            break;
        }
        return name;
    }

    /**
     * Return last updated class files directory
     */
    public File getClassesDir() {
        // Strictly greater, so on a tie, including both directories missing or unreadable (both
        // 0), the NetBeans directory is chosen.
        if (getTimeLastModified(eclipseClassesDir) >
                getTimeLastModified(netbeansClassesDir)) {
            return eclipseClassesDir;
        } else {
            return netbeansClassesDir;
        }
    }

    /**
     * To check imported Jar and class files update, usually called
     * before loading the classes from the classloader.
     * 
     * 1) Verify last update time, update jarsMap if any modified jar
     * 2) Determined if ClassLoader needs to be updated
     *
     * Note: need to called getClassLoader() explicitly 
     * to obtain the reinitialized ClassLoader
     */
    public void checkForUpdates() {
        // check if any jar updated
        boolean jarModified = false;
        // Iterates over a snapshot because updateInfo removes and re-puts keys; updateInfo comes
        // first in the OR so every jar is checked even after one reports a change.
        for (File orig : new ArrayList<File>(jarsMap.keySet())) {
            // A deleted source counts as modified, yet its copy stays in jarsMap and so stays on
            // the rebuilt loader's path.
            jarModified = updateInfo(orig) || jarModified;
        }

        // check if classes updated
        boolean classModified = false;
        // Compares the newest file time in the currently chosen classes directory with the last
        // rebuild.
        classModified = isFileModified(getClassesDir(), lastUpdateTime);

        if (jarModified || classModified) {
            updateClassLoader();
        }
    }

    private boolean isFileModified(File dir, long sinceTime) {
        return getTimeLastModified(dir) > lastUpdateTime;
    }

    /**
     * Returns the newest lastModified of any entry under dir, descending into subdirectories; an
     * unreadable dir yields 0 and the dir's own time is not counted. Example: files stamped 100
     * and 250 plus a subfolder file at 300 give 300.
     */
    private long getTimeLastModified(File dir) {
        long lastModified = 0;
        if (!dir.canRead()) {
            return 0;
        }
        for (File file : dir.listFiles()) {
            if (file == null) {
                continue;
            }

            long modified = file.lastModified();
            if (modified > lastModified) {
                lastModified = modified;
            }
            if (file.isDirectory()) {
                modified = getTimeLastModified(file);
                if (modified > lastModified) {
                    lastModified = modified;
                }
            }
        }
        return lastModified;
    }

    /**
     * Provide all imported Jars
     * 
     * @return imported Jars
     */
    public List<File> getImportedJars() {
        // Copies the values into an array, so the returned fixed-size list does not follow later
        // map changes.
        return Arrays.asList(jarsMap.values().toArray(new File[0]));
    }

    public Map<File, File> getImportedJarMap() {
        // Read-only view that still reflects later imports and removals.
        return Collections.unmodifiableMap(jarsMap);
    }

    /**
     * load the imported Jars of this project
     * @param importedInfoMap  Jars need to be loaded
     */
    public void loadImportedJars(Map<File, File> importedInfoMap) {
        // copy jar file to temp directory and update Jars info
        boolean loaded = false;
        // Prefers the source; if it is gone or unreadable, the map's value is tried as a fallback
        // path to copy from, and the entry is skipped with a warning when neither is readable.
        for (File orig : importedInfoMap.keySet()) {
            File from;
            if (!orig.exists() || !orig.canRead()) {
                from = importedInfoMap.get(orig);
                if (!from.exists() || !from.canRead()) {
                    from = null;
                }
            } else {
                from = orig;
            }
            if (from != null) {
                // Always copies into a fresh numbered file, and the map entry for orig then points
                // at that new copy.
                File copied = newFile(orig.getName());
                try {
                    IoUtilities.copyFile(from, copied);
                    jarsMap.put(orig, copied);
                    loaded = true;
                } catch (IOException ioe) {
                    Logger.getLogger(UserLibImporter.class.getName()).
                            log(Level.WARNING, " fails to load " +
                            orig.getAbsolutePath(), ioe);
                }
            } else {
                Logger.getLogger(UserLibImporter.class.getName()).
                        log(Level.WARNING, " fails to load " +
                        orig.getAbsolutePath());
            }

        }

        // update ClassLoader
        if (loaded) {
            // Rebuilt only when at least one copy succeeded.
            updateClassLoader();
        }
    }

    public void save() {
        File saved = new File(jarsTmpDir, IMPORTED_INFO);
        // The old info file is deleted first, so an empty map leaves no info file and the next
        // initJars restores nothing.
        if (saved.exists()) {
            saved.delete();
        }
        if (jarsMap.isEmpty()) {
            return;
        }

        try {
            FileWriter writer = new FileWriter(saved);
            // Write order must match the reads in initJars: timestamp line, then source path and
            // copy name per entry; the copy is stored by name only and resolved against jarsTmpDir
            // when read back.
            writer.write(lastUpdateTime + "\n");
            for (File f : jarsMap.keySet()) {
                writer.write(f.getAbsolutePath() + "\n");
                writer.write(jarsMap.get(f).getName() + "\n");
            }
            writer.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    private void initJars() {
        File saved = new File(jarsTmpDir, IMPORTED_INFO);
        // An empty or unlistable lib directory means there is nothing to restore.
        if (jarsTmpDir.listFiles() == null ||
                jarsTmpDir.listFiles().length == 0) {
            return;
        }

        if (!saved.exists() || !saved.canRead()) {
            return;
        }

        try {
            BufferedReader reader = new BufferedReader(new FileReader(saved));
            if (!reader.ready()) {
                return;
            }
            // Restores the timestamp of the rebuild before the previous save, used below to tell
            // which sources changed since then.
            lastUpdateTime = Long.valueOf(reader.readLine());
            while (reader.ready()) {
                File orig = new File(reader.readLine());
                File copied = new File(jarsTmpDir, reader.readLine());
                jarsMap.put(orig, copied);
                // Existing readable copy: refreshed in place only if the source was modified after
                // that timestamp; a missing source has lastModified 0 and keeps its copy.
                if (copied.exists() && copied.isFile() && copied.canRead()) {
                    if (orig.lastModified() > lastUpdateTime) {
                        IoUtilities.copyFile(orig, copied);
                    }
                } else if (orig.exists() && orig.canRead() &&
                        FileExtensions.isJarFile(orig)) {
                    // Copy missing but source still a readable jar: the copy is recreated under
                    // its saved name.
                    IoUtilities.copyFile(orig, copied);
                } else {
                    // Neither copy nor source usable, so the entry is dropped.
                    jarsMap.remove(orig);
                    Logger.getLogger(UserLibImporter.class.getName()).
                            log(Level.WARNING, " Init process fails to reimport " +
                            orig.getName());
                }
            }
            reader.close();
            // The info file is consumed here; it exists again only after the next save.
            saved.delete();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        if (!jarsMap.isEmpty()) {
            // Rebuilding stamps lastUpdateTime with the current time, replacing the restored
            // value.
            updateClassLoader();
        }
    }

    private boolean updateInfo(File importedJar) {
        return updateInfo(importedJar, false);
    }

    /* update jars info
     * 1) adding new jar
     * 2) report the jar deleted in source dir as updated
     * 3) reimport the jar modified in source dir
     *
     * @param importedJar Jar file need to be updated
     * @return true if the jar need to be updated, else false
     */
    private boolean updateInfo(File importedJar, boolean forced) {
        // Returns true for a deleted source without touching the map, and true for a readable
        // source that is forced or newer than lastUpdateTime after replacing its copy; an existing
        // but unreadable source returns false.
        boolean updated = false;

        if (!importedJar.exists()) {
            // the source jar no longer exists
            updated = true;
        } else if (importedJar.canRead() &&
                (forced || importedJar.lastModified() > lastUpdateTime)) {
            try {
                // newFile runs while the old copy still exists, so the new copy gets another
                // number, e.g. 0_lib.jar is replaced by 1_lib.jar and 0_lib.jar is then deleted.
                File copiedFile = newFile(importedJar.getName());
                IoUtilities.copyFile(importedJar, copiedFile);
                File old = jarsMap.get(importedJar);
                if (old != null) {
                    old.delete();
                    jarsMap.remove(importedJar);
                }
                jarsMap.put(importedJar, copiedFile);
                updated = true;
            } catch (IOException ioe) {
                // A failed copy is rethrown unchecked before the map is touched, so the old copy
                // stays mapped.
                throw new RuntimeException(ioe);
            }
        }
        return updated;
    }

    private void updateClassLoader() {
        ArrayList<URL> urls = new ArrayList<URL>();
        try {
            // The classes directory goes first so its classes are found before same-named ones in
            // the jars, since URLClassLoader searches its URLs in order after asking its parent.
            File lastUpdatedClassesDir = getClassesDir();
            if (lastUpdatedClassesDir.exists()) {
                urls.add(lastUpdatedClassesDir.toURI().toURL());
            }
            for (File copied : jarsMap.values()) {
                urls.add(copied.toURI().toURL());
            }
            importedClassLoader = new URLClassLoader(urls.toArray(new URL[0]));
            // Stamped only after a successful rebuild; on MalformedURLException both the loader
            // and the timestamp stay as before.
            lastUpdateTime = System.currentTimeMillis();
        } catch (MalformedURLException ex) {
            Logger.getLogger(UserLibImporter.class.getName()).
                    log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Picks the lowest free numeric prefix: with 0_a.jar and 1_a.jar present, a.jar becomes
     * 2_a.jar.
     */
    private File newFile(String name) {
        int count = 0;
        File f = new File(jarsTmpDir, String.valueOf(count++) + "_" + name);
        while (f.exists()) {
            f = new File(jarsTmpDir, String.valueOf(count++) + "_" + name);
        }
        return f;
    }
}
