/*
 * Keeps UI state in an XML settings file inside a directory tied to where the tool is installed.
 * getToolHomeDir picks that directory from the platform and a hash of the code location, and
 * caches it in a static field. save has a StateHandler fill a root "settings" element, writes it
 * to a temp file, then rotates it into place while keeping the previous file as a backup. load
 * parses the current file and hands the tree to the handler. I/O failures in both are printed, not
 * thrown.
 */
package com.oracle.javafx.authoring;

import com.oracle.javafx.authoring.persist.DomLoadElement;
import com.oracle.javafx.authoring.persist.SaveElement;
import com.oracle.javafx.authoring.util.IoUtilities;
import com.oracle.javafx.authoring.util.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProtectionDomain;

/**
 * Manages saving/loading of UI persistence data
 */
public class UiPersistence {

    private final static int VERSION = 2;
    /**
     * These names rotate on save: new content goes to TEMPNAME, the current FILENAME becomes
     * OLDNAME, then TEMPNAME becomes FILENAME.
     */
    private final static String FILENAME = "settings.xml";
    private final static String TEMPNAME = "settings-saving.xml";
    private final static String OLDNAME = "old-settings.xml";
    File persistenceDir;

    /** location of tool */
    private static File toolInstallDir;

    /**
     * Hex of the MD5 digest of the code source location, so each install location gets its own
     * settings folder. Each byte is masked to 0..255 and written without zero padding, so 0x0a
     * adds "a" and 0xff adds "ff", giving a key of 16 to 32 characters. Without MD5 the key is
     * "dev".
     */
    private static String computeLocationKey() {
        StringBuilder dirName = new StringBuilder();
        final ProtectionDomain domain = DesignerTool.class.getProtectionDomain();
        
        URL url = domain.getCodeSource().getLocation();
        try {
            // TODO: This can cause us to reuse data from different
            // versions of the same app. Is that a problem?
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            byte[] digest = md5.digest(url.toExternalForm().getBytes());
            for (int d : digest) {
                dirName.append(Integer.toHexString(0xff&d));
            }
        } catch (NoSuchAlgorithmException ex) {
            Utils.println("Can't compute MD5 signature, no such algorithm");
            dirName.append("dev");
        }

        return dirName.toString();
    }

    /**
     * Returns persistenceDir if set, otherwise the tool home directory, which is created only when
     * create is true. A null result makes callers skip the operation.
     */
    private File getPersistenceDir(boolean create) throws IOException {
        if (persistenceDir != null) {
            return persistenceDir;
        }

        File jfx = IoUtilities.createIfNeededDir(getToolHomeDir());
        if (!jfx.exists()) {
            if (!create) {
                return null;
            }
            boolean ok = jfx.mkdirs();
            if (!ok) {
                return null;
            }
        }

        return jfx;
    }

    @SuppressWarnings("deprecation")
    public static synchronized File getToolHomeDir() {
        if (toolInstallDir == null) {
            // The settings.dir property overrides everything and is returned without being cached
            // or created.
            String testDir = System.getProperty("settings.dir");
            if (testDir != null) {
                return new File(testDir);
            }
            File installDir;
            final String userHome = System.getProperty("user.home");
            String locationPathKey = computeLocationKey();
            // Linux and Solaris use APPDATA when set, else a folder under the home directory.
            // Windows uses APPDATA or the home directory. Every branch ends in the location key,
            // and any other OS throws.
            if (Utils.IS_LINUX || Utils.IS_SOLARIS) {
                String dir = System.getenv("APPDATA");
                if (dir != null) {
                    installDir = new File(dir, "javafx-authoringtool/" + locationPathKey + "/");
                } else {
                    installDir = new File(userHome, "JavaFX Scene Builder/private/" + locationPathKey + "/");
                }
            } else if (Utils.IS_MAC) {
                installDir = new File(new File(userHome), "Library/Application Support/JavaFX Scene Builder/" + locationPathKey + "/");
            } else if (Utils.IS_WINDOWS) {
                String dir = System.getenv("APPDATA");
                if (dir == null) {
                    dir = userHome;
                }
                installDir = new File(new File(dir), "JavaFX Scene Builder/" + locationPathKey + "/");
            } else {
                throw new RuntimeException("Unsupported platform: \"" + System.getProperty("os.name") + "\"");
            }
            toolInstallDir = new File(installDir.getAbsolutePath());
            toolInstallDir.mkdirs();
        }

        return toolInstallDir;
    }

    public void save(StateHandler handler) {
        try {
            File dir = persistenceDir != null ? persistenceDir : getPersistenceDir(true);
            if (dir == null) {
                return;
            }
             // A leftover temp file is removed first; if that fails, FileOutputStream still
             // truncates it.
             File temp = new File(dir, TEMPNAME);
             if (temp.exists()) {
                 boolean ok = temp.delete();
                 if (!ok) {
                     Utils.println("Warning: Couldn't delete temp file " + temp);
                 }
             }

             OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
             BufferedWriter writer = new BufferedWriter(out);
             try {
                 // Write the XML
                 SaveElement root = new SaveElement();
                 root.setTagName("settings");
                 handler.save(root);
                 // write the XMl, which recursively writes all children.
                 root.writeXml(writer, 0); 
             } finally {
                 // Closing before the renames flushes the buffered XML, so the file moved into
                 // place is complete.
                 writer.close();
             }

             // Move in place
             File old = new File(dir, OLDNAME);
             // An IOException while writing skips this rotation and leaves the current settings
             // untouched. The old backup is deleted first because renameTo may fail when the
             // target already exists.
             if (old.exists()) {
                 boolean ok = old.delete();
                 if (!ok) {
                     Utils.println("Warning: Couldn't delete old layout file " + old);
                 }
             }
            File saved = new File(dir, FILENAME);
             if (saved.exists()) {
                 boolean ok = saved.renameTo(old);
                 if (!ok) {
                     Utils.println("Warning: Couldn't rename " + saved + " to " + old);
                 }
             }
             boolean renameOk = temp.renameTo(saved);
             if (!renameOk) {
                Utils.println("Warning: Couldn't rename " + temp + " to " + saved);
             }
         } catch (IOException ioe) {
             Utils.println("Exception saving UI state", ioe);
         }
    }

    public void load(StateHandler handler) {
        try {
            // Passing false means loading never creates the directory. Only FILENAME is read,
            // never the backup, and if it is missing the handler is not called.
            File dir = getPersistenceDir(false);
            if (dir == null) {
                return;
            }
            File file = new File(dir, FILENAME);
            if (file.exists()) {
                // Read the XML
                 BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                 try {
                    DomLoadElement root = new DomLoadElement(in);
                
                    handler.load(root);
                } finally {
                    in.close();
                }
            }
        } catch (IOException ioe) {
            Utils.println("Exception loading UI state", ioe);
        }
    }
}
