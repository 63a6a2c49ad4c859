/*
 * Reads the Windows registry by calling private native methods of the platform Preferences system
 * root through reflection. The static initializer looks those methods up, and any failure turns
 * SUPPORTED off, so the public queries return null or an empty list. Two helpers, listSubKeys and
 * getKeyValue, open a key for reading, query it and close it, turning every failure into an empty
 * list or null. The public methods use them to find the JavaFX SDK home for a version, the
 * installed JDK version names, the current JDK home and the newest NetBeans location.
 */
package com.oracle.javafx.authoring.installer;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

public class WindowsRegistry {

    private static final String FX_SDK_KEY = "SOFTWARE\\JavaSoft\\JavaFX SDK\\";
    private static final String JDK_KEY = "SOFTWARE\\JavaSoft\\Java Development Kit\\";
    private static final String FX_SDK_HOME_VALUE = "JavaFXHome";
    private static final String JDK_HOME_VALUE = "JavaHome";

    private static final String NETBEANS_KEY = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
    private static final String NETBEANS_NBI_BASE = "nbi-nb-base-";
    private static final String NETBEANS_LOCATION = "InstallLocation";
    private static final String NETBEANS_VERSION = "DisplayVersion";

    // Windows access mask for reading registry keys
    private static final int KEY_READ = 0x20019;

    /**
     * Its runtime class must declare the private methods looked up below; where it does not,
     * SUPPORTED becomes false.
     */
    private static final Preferences systemRoot;

    private static boolean SUPPORTED = true;

    private static Method openKey;
    private static Method closeKey;
    private static Method winRegQueryValue;
    private static Method winRegEnumKeyEx;
    private static Method winRegQueryInfoKey;

    static {
        // Any lookup or setAccessible failure, such as a missing method or denied access, disables
        // every public query.
        systemRoot = Preferences.systemRoot();
        Class<?> clz = systemRoot.getClass();
        try {
            openKey = clz.getDeclaredMethod("openKey", new Class[]{byte[].class, int.class, int.class});
            openKey.setAccessible(true);
            closeKey = clz.getDeclaredMethod("closeKey", new Class[]{int.class});
            closeKey.setAccessible(true);
            winRegQueryValue = clz.getDeclaredMethod("WindowsRegQueryValueEx", new Class[]{int.class, byte[].class});
            winRegQueryValue.setAccessible(true);
            winRegEnumKeyEx = clz.getDeclaredMethod("WindowsRegEnumKeyEx1", new Class[]{int.class, int.class, int.class});
            winRegEnumKeyEx.setAccessible(true);
            winRegQueryInfoKey = clz.getDeclaredMethod("WindowsRegQueryInfoKey1", new Class[]{int.class});
            winRegQueryInfoKey.setAccessible(true);
        } catch (Exception ex) {
            SUPPORTED = false;
        }
    }

    /**
     * Reads the subkey count and longest name length from the key info, then asks for each name
     * with one extra byte for the terminator; trim removes that NUL. Any exception returns the
     * names gathered so far.
     */
    private static List<String> listSubKeys(String key) {
        List<String> results = new ArrayList<String>();

        try {
            Integer handle = (Integer) openKey.invoke(systemRoot, new Object[]{toCstr(key), KEY_READ, KEY_READ});
            int[] info = (int[]) winRegQueryInfoKey.invoke(systemRoot, new Object[]{handle.intValue()});
            // count index int [0]
            int count = info[0];
            // max len +1 index int[3]
            int maxlen = info[3];

            for (int index = 0; index < count; index++) {
                byte[] name = (byte[]) winRegEnumKeyEx.invoke(systemRoot, new Object[]{handle.intValue(), index, maxlen + 1});
                // Decoded with the platform default charset.
                results.add(new String(name).trim());
            }
            closeKey.invoke(systemRoot, new Object[]{handle.intValue()});
        } catch (Exception ex) {
        }
        return results;
    }

    /**
     * Yields the trimmed value data, or null when the key or value is missing or any reflective
     * call fails.
     */
    private static String getKeyValue(String key, String value) {
        String ret = null;

        try {
            Integer handle = -1;
            byte[] valb = null;

            handle = (Integer) openKey.invoke(systemRoot, new Object[]{toCstr(key), KEY_READ, KEY_READ});
            valb = (byte[]) winRegQueryValue.invoke(systemRoot, new Object[]{handle.intValue(), toCstr(value)});
            ret = (valb != null ? new String(valb).trim() : null);
            closeKey.invoke(systemRoot, new Object[]{handle.intValue()});
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * Example: minVersion "1.2" reads JavaFXHome under the JavaFX SDK\1.2 key.
     */
    public static String getFXSDKPath(String minVersion) {
        if (!SUPPORTED) {
            return null;
        }
        String path = getKeyValue(FX_SDK_KEY + minVersion, FX_SDK_HOME_VALUE);
        return path;
    }

    /**
     * Returns subkey names, not paths; ToolInstaller.isJDKInstalled treats them as version
     * strings.
     */
    public static List<String> getAllInstalledJDK() {
        if (!SUPPORTED) {
            return Collections.emptyList();
        }
        List<String> paths = listSubKeys(JDK_KEY);
        
        return paths;
    }

    public static String getCurrentJDKPath() {
        if (!SUPPORTED) {
            return null;
        }
        // The CurrentVersion value names the subkey whose JavaHome is read; if it is missing, the
        // second lookup uses a key ending in "null" and yields null.
        String currentVersion = getKeyValue(JDK_KEY, "CurrentVersion");

        String path = getKeyValue(JDK_KEY + currentVersion, JDK_HOME_VALUE);

        Logger.getLogger(WindowsRegistry.class.getName()).log(Level.INFO, "CURRENT JDK path as seen in Registry : {0}", path);

        return path;
    }

    /**
     * One byte per char plus a terminating zero; the cast keeps only the low 8 bits. Example: "AB"
     * becomes {65, 66, 0}.
     */
    private static byte[] toCstr(String str) {
        byte[] result = new byte[str.length() + 1];
        for (int i = 0; i < str.length(); i++) {
            result[i] = (byte) str.charAt(i);
        }
        result[str.length()] = 0;
        return result;
    }

    /**
     * Maps DisplayVersion to InstallLocation for subkeys starting with nbi-nb-base-, with a later
     * duplicate version overwriting an earlier one. It returns the first location in descending
     * string order that has bin\netbeans.exe; in that order "6.9" comes before "6.10".
     */
    public static String getNetBeansLocation() {
        if (!SUPPORTED) {
            return null;
        }
        Map<String, String> versionLocation = new HashMap<String, String>();
        List<String> subKeys = listSubKeys(NETBEANS_KEY);
        for (String key : subKeys) {
            String version;
            String location;
            if (key.startsWith(NETBEANS_NBI_BASE)) {
                // NETBEANS_KEY has no trailing backslash, unlike FX_SDK_KEY and JDK_KEY, so one is
                // added here.
                version = getKeyValue(NETBEANS_KEY + "\\" + key, NETBEANS_VERSION);
                if (version != null) {
                    location = getKeyValue(NETBEANS_KEY + "\\" + key, NETBEANS_LOCATION);
                    if (location != null) {
                        versionLocation.put(version, location);
                    }
                }
            }
        }
        if (!versionLocation.isEmpty()) {
            List<String> versions = new ArrayList<String>(versionLocation.keySet());
            Collections.sort(versions, Collections.reverseOrder());
            for (String version : versions) {
                String location = versionLocation.get(version);
                if (new File(location, "bin\\netbeans.exe").exists()) {
                    return location;
                }
            }
        }
        return null;
    }
}
