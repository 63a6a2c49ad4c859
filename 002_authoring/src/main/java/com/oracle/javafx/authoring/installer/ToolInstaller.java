/*
 * Locates and prepares a per-user Authoring Tool home directory, the JavaFX SDK directory and
 * ATRuntime.jar, and reports whether the SDK, the tool and a suitable JDK are present. State lives
 * in static fields: getToolHomeDir fills toolInstallDir lazily, while several methods read
 * toolInstallDir directly, so getToolHomeDir has to run before them. A tool.properties file in
 * that directory records the tool version and SDK metadata, and it is read and rewritten whole.
 * While ENABLED is false, the presence checks report true, setupInstallation returns at once and
 * getFXSDKHomeDir searches relative to the jar holding this class.
 */
package com.oracle.javafx.authoring.installer;

import com.oracle.javafx.authoring.deploy.DeployUtil;
import com.oracle.javafx.authoring.util.IoUtilities;
import com.oracle.javafx.authoring.util.Utilities;
import com.oracle.javafx.authoring.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class ToolInstaller {

    private static File installer = null;
    private static String SDK_URL;
    private static File toolInstallDir;
    // switches the SDK/tool installation logic on or off
    private static final Boolean ENABLED = Boolean.FALSE;
    /**
     * Jar paths relative to the SDK home, resolved by getMobileDependenciesJarFile.
     */
    private static final List<String> mobileMonitoringDependencies = new ArrayList<String>();

    private static final String atRuntimejarName = "ATRuntime.jar";
    /**
     * Classpath prefix under which at-version.properties and ATRuntime.jar are looked up as
     * resources.
     */
    private static final String resourcePath = "com/sun/javafx/designer/installer/";

    /**
     * Version thresholds: minJDK and bestJDK feed isJDKInstalled, and SDK_RELEASE is compared in
     * isFXUpgradeRequired.
     */
    private static String minJDK;
    private static String bestJDK;
    private static String SDK_RELEASE;
    /**
     * Filled on the first isValidFXImport call and reused afterwards, so later changes to the
     * profile file are not seen.
     */
    private static List<String> blackListedImportRadicals;

    /**
     * Computes the directory once and caches it; an unsupported OS throws and leaves the cache
     * null, so the next call tries again.
     */
    public static File getToolHomeDir() {
        if (toolInstallDir == null) {
            String userHome = System.getProperty("user.home");
            String toolVersion = "dev";
            File installDir = null;

            // On Linux and Solaris, APPDATA is used when set, otherwise a folder under user.home;
            // Windows falls back to user.home only for the base directory.
            if (Utilities.isLinux() || Utilities.isSolaris()) {
                String dir = System.getenv("APPDATA");
                if (dir == null) {
                    installDir = new File(userHome, "JavaFX Authoring Tool/private/dev/");
                } else {
                    installDir = new File(dir, "javafx-authoringtool/dev/");
                }
            } else if (Utilities.isMac()) {
                installDir = new File(new File(userHome),
                        "Library/Application Support/JavaFX Authoring Tool/dev/");

            } else if (Utilities.isWindows()) {
                String dir = System.getenv("APPDATA");
                if (dir == null) {
                    dir = userHome;
                }
                installDir = new File(new File(dir), "JavaFX Authoring Tool/dev/");
            } else {
                throw new RuntimeException("Unsupported platform: \"" + System.getProperty("os.name") + "\"");
            }
            // Taking the absolute path pins a relative APPDATA or user.home to the working
            // directory at first call.
            toolInstallDir = new File(installDir.getAbsolutePath());
        }

        return toolInstallDir;
    }

    /**
     * isFXUpgradeRequired swallows its own errors, so only isFXInstalled can raise the IOException
     * here.
     */
    public static boolean needFXSDKDownload() throws IOException {
        return !isFXInstalled() || isFXUpgradeRequired();
    }

    /**
     * A missing tool.properties surfaces as a FileNotFoundException to the caller; the stream is
     * closed even when load fails.
     */
    private static Properties getToolProperties() throws IOException {
        FileInputStream fi = null;
        Properties p = new Properties();
        try {
            File properties = new File(toolInstallDir, "tool.properties");
            fi = new FileInputStream(properties);
            p.load(fi);
        } finally {
            if (fi != null) {
                fi.close();
            }
        }
        return p;
    }

    /**
     * Replaces the file with exactly the given set, so callers pass the set they loaded earlier to
     * keep the other keys.
     */
    private static void storeToolProperties(Properties properties) throws IOException {
        FileOutputStream fo = null;
        try {
            File pFile = new File(toolInstallDir, "tool.properties");
            fo = new FileOutputStream(pFile);
            properties.store(fo, null);
        } finally {
            if (fo != null) {
                fo.close();
            }
        }
    }

    /**
     * Counts as installed only when the sdk subdirectory exists and tool.properties has the
     * fxsdk.install.url key; its value is not checked.
     */
    private static boolean isFXInstalled() throws IOException {
        if (!ENABLED) {
            return true;
        }

        File fxsdkRootDir = new File(toolInstallDir, "sdk");
        if (!fxsdkRootDir.exists()) {
            return false;
        }

        Properties p = getToolProperties();
        boolean installed = p.containsKey("fxsdk.install.url");
        return installed;
    }

    /**
     * Any error, and an SDK that is not installed, both yield false, so needFXSDKDownload is what
     * tells the two cases apart.
     */
    public static boolean isFXUpgradeRequired() {
        try {
            if (!isFXInstalled()) {
                return false;
            }

            Properties p = getToolProperties();
            String release = p.getProperty("fxsdk.install.release");

            return !SDK_RELEASE.equals(release);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Checks that the string has the form of a JDK version,
     * such as 1.6.0_15 or 1.6.0_15-b03.
     */
    static boolean isValidJDKVersion(String vers){
        if (vers == null){
            return false;
        }
        // "1.6.0" and "1.6.0_15-b03" match, while "1.6.0_5" does not, because the part after the
        // underscore needs exactly two digits.
        return vers.matches("^[\\d+]\\.[\\d+]\\.[\\d+](_(\\d{2})(-.+)?)?");
    }

    /**
     * Tries the javac on the PATH first; on Windows it then takes the highest valid version name
     * among the registry's JDK subkeys and compares it with the requirement; other platforms fall
     * through to false.
     */
    private static boolean isJDKInstalled(String version) {
        try {
            if (checkJDKVersion(null, version)) {
                return true;
            }
        } catch (Exception ex) {}

        if (Utilities.isWindows()) {
            List<String> jdks = WindowsRegistry.getAllInstalledJDK();
            String max = "";
            for (String v : jdks) {
                // Example: registry names "1.5.0" and "1.6.0_15" leave max at "1.6.0_15"; invalid
                // names are printed but never chosen.
                if (isValidJDKVersion(v) && (Utils.compareJdkVersions(max, v) < 0)) {
                    max = v;
                }
                System.out.println("Found installed JDK "+v);
            }

            System.out.println("Max JDK is " + max);

            // Plain string order: "1.6.0_15" against "1.6.0" gives a positive result, so true;
            // with no valid names max stays "" and the result is false for any non-empty
            // requirement.
            return max.compareTo(version) >= 0;
        }

        return false;
    }

    /**
     * Runs javac -version, from jdkHome/bin when given, and treats the text after the first space
     * as the version. For "javac 1.6.0_15" against "1.6.0" the comparison is positive, so true; a
     * missing javac or any other exception gives false.
     */
    private static boolean checkJDKVersion(String jdkHome, String minimal) {
        try {
            String path = jdkHome == null ? "" : jdkHome + File.separator + "bin" + File.separator;
            final List<String> cmd = new ArrayList<String>();
            cmd.add(path + "javac");
            cmd.add("-version");
            String output = DeployUtil.executeProcess(cmd, null, false);
            int i = output.indexOf(" ");
            String currentVersion = output.substring(i + 1, output.length());
            return (currentVersion.compareTo(minimal) >= 0);
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean isMinimumJDKInstalled() {
        if (!ENABLED) {
            return true;
        }

        return isJDKInstalled(minJDK);
    }

    public static boolean isBestJDKInstalled() {
        if (!ENABLED) {
            return true;
        }

        return isJDKInstalled(bestJDK);
    }

    public static String getBestJDKRelease(){
        return bestJDK;
    }

    public static String  getMinimumJDKRelease(){
        return minJDK;
    }

    /**
     * Reads Build-Number from the timestamp file in the SDK home; an unreadable file, a failed
     * load or a missing key all give null.
     */
    public static String getSDKBuildNumber() {
        File sdk = getFXSDKHomeDir();
        File timestamp = new File(sdk, "timestamp");
        if (!timestamp.canRead()) {
            return null;
        }

        Properties props = new Properties();
        try {
            InputStream str = null;
            try {
                str = new FileInputStream(timestamp);
                props.load(str);
            } catch (Exception x) {
                return null;
            } finally {
                str.close();
            }
        } catch (Exception x) {
        }

        return props.getProperty("Build-Number");
    }

    /**
     * The tool counts as installed when tool.properties exists, and the check may then rewrite the
     * runtime jar and that file.
     */
    public static boolean isToolInstalled() throws Exception {
        if (!ENABLED) {
            return true;
        }

        File properties = new File(toolInstallDir, "tool.properties");
        Boolean installed = properties.exists();
        if (!installed) {
            return false;
        }

        extractATRuntimeJarIfRequired();

        return true;
    }

    /**
     * Nothing happens when the bundled version is "unknown". On a mismatch the jar is extracted
     * before the new version is stored, so a failed extraction keeps the old version recorded and
     * is retried on the next check.
     */
    private static void extractATRuntimeJarIfRequired() throws Exception {
        String jarVers = getToolVersion();
        if (!jarVers.equals("unknown")) {
            Properties localProperties = getToolProperties();
            String localVers = localProperties.getProperty("tool.version");
            if (!localVers.equals(jarVers)) {
                System.out.println("Updating to new Authoring Tool runtime.");
                extractATRuntimeJar();
                localProperties.put("tool.version", jarVers);
                storeToolProperties(localProperties);
                System.out.println("Updated " + localVers + " Authoring Tool runtime to " + jarVers);
            }
        }
    }

    /**
     * Returns "unknown" when the resource or its tool.version key is absent.
     */
    private static String getToolVersion() throws IOException {
        ClassLoader cl = ToolInstaller.class.getClassLoader();
        InputStream stream = cl.getResourceAsStream(resourcePath + "at-version.properties");
        if (stream != null) {
            Properties p = new Properties();
            p.load(stream);
            String jarVers = p.getProperty("tool.version");
            stream.close();
            if (jarVers != null) {
                return jarVers;
            }
        }
        return "unknown";
    }

    /**
     * Returns quietly when the jar is not bundled. An existing copy must be deleted first, else an
     * exception stops the update; mkdir creates only the lib level, so the tool home must already
     * exist.
     */
    private static void extractATRuntimeJar() throws Exception {
        InputStream jarStream = ToolInstaller.class.getClassLoader().getResourceAsStream(resourcePath + atRuntimejarName);
        if (jarStream == null) {
            return;
        }
        File sdkJarDir = getATRuntimeDir();

        if (!sdkJarDir.exists()) {
            sdkJarDir.mkdir();
        }
        File sdkJar = getATRuntimeFile();
        if (sdkJar.exists()) {
            boolean deleted = sdkJar.delete();
            if (!deleted) {
                throw new Exception("Can't delete " + atRuntimejarName + ". Can't update runtime.");
            }
        }
        sdkJar.createNewFile();
        FileOutputStream fos = new FileOutputStream(sdkJar);
        byte[] buf = new byte[1024];
        int len = 0;
        // read returns -1 at end of stream, which ends the 1024-byte chunk copy.
        while ((len = jarStream.read(buf)) > 0) {
            fos.write(buf, 0, len);
        }
        System.out.println("Runtime extracted to " + sdkJar);
        fos.close();
    }

    private static File getATRuntimeFile() {
        return new File(getATRuntimeDir(), atRuntimejarName);
    }

    /**
     * Goes through getToolHomeDir, so this path also fills the cached home directory.
     */
    private static File getATRuntimeDir() {
        File homeDir = getToolHomeDir();
        return new File(homeDir, "lib");
    }

    public static void setupInstallation() throws Exception {
        // Nothing to set up while the installer is disabled
        if (!ENABLED) {
            return;
        }

        // The old tree is removed first so that createNewFile below can succeed; it returns false
        // when the file already exists.
        if (toolInstallDir.exists()) {
            System.out.println("Tool installation already exists. Deleting " + toolInstallDir + " directory");
            DeployUtil.deleteDirectory(toolInstallDir);
        }
        // mkdirs returns false for a directory that already exists, so the exists check separates
        // that case from a real failure.
        if (!toolInstallDir.mkdirs() && !toolInstallDir.exists()) {
            throw new Exception("Can't create " + toolInstallDir.getAbsolutePath());
        }

        File properties = new File(toolInstallDir, "tool.properties");
        if (!properties.createNewFile()) {
            throw new Exception("Can't create " + properties.getAbsolutePath());
        }

        extractATRuntimeJar();

        String toolVersion = getToolVersion();
        System.out.println("Java FX Authoring Tool version " + toolVersion);

        Properties p = new Properties();
        p.setProperty("tool.version", toolVersion);
        // The empty tool.properties is replaced by one holding only tool.version.
        storeToolProperties(p);

        installer.getParentFile().mkdir();
    }

    /**
     * Accepts packages under javafx. unless they start with a blacklisted prefix. The list comes
     * from the first quoted -XDwarnOnUse= token in swing_compile_opts; a missing or unreadable
     * profile leaves the cached list empty, and then every javafx. package passes.
     */
    public static boolean isValidFXImport(String pkg) {
        if (!pkg.startsWith("javafx.")) {
            return false;
        }

        if (blackListedImportRadicals == null) {
            blackListedImportRadicals = new ArrayList<String>();
            File infoFile = new File(getFXSDKHomeDir(), "profiles/desktop.properties");
            if (infoFile.exists()) {
                Properties p = new Properties();
                FileInputStream fi = null;
                try {
                    fi = new FileInputStream(infoFile);
                    p.load(fi);
                    String prop, value;
                    value = p.getProperty("swing_compile_opts");
                    if (value != null) {
                        StringTokenizer tokens = new StringTokenizer(value, " ");
                        while (tokens.hasMoreTokens()) {
                            prop = tokens.nextToken();
                            if (prop.startsWith("\"-XDwarnOnUse=")) {
                                int i = prop.indexOf("=");
                                // drop the key and the closing quote
                                String listOfRadicals = prop.substring(i + 1, prop.length() - 1);
                                StringTokenizer radicals = new StringTokenizer(listOfRadicals, ",");
                                while (radicals.hasMoreTokens()) {
                                    blackListedImportRadicals.add(radicals.nextToken());
                                }
                                break;
                            }
                        }
                    }
                } catch (IOException ex) {
                    System.err.println("Error accessing properties file " + ex);
                } finally {
                    if (fi != null) {
                        try {
                            fi.close();
                        } catch (Exception ex) {
                            System.err.println("Error closing properties file " + ex);
                        }
                    }
                }
            }
        }

        for (String radical : blackListedImportRadicals) {
            if (pkg.startsWith(radical)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Built once by setJavafxcClasspath and returned unchanged on later calls.
     */
    static String compilerClasspath = null;
    /**
     * Captured at class initialization, before setJavafxcClasspath overwrites java.class.path, so
     * the prefix is not appended twice.
     */
    static String applicationClasspath = System.getProperty("java.class.path");

    /**
     * Appends every entry of lib/desktop, lib/shared and the runtime lib directory, skipping
     * missing directories. Example: "app.jar" plus /sdk/lib/desktop/a.jar gives
     * "app.jar:/sdk/lib/desktop/a.jar:" on Unix, with a trailing separator; each call sets the
     * system property again.
     */
    public static String setJavafxcClasspath() {
        if (compilerClasspath == null) {
            File rootDir = getFXSDKHomeDir();
            StringBuilder builder = new StringBuilder();

            File[] rootDirs = new File[] {
                new File(rootDir, "lib/desktop"), new File(rootDir, "lib/shared"), getATRuntimeDir()
            };
            
            for (File dir : rootDirs) {
                if (dir.exists()) {
                    for (File f : dir.listFiles()) {
                        builder.append(f.getAbsolutePath()).append(File.pathSeparator);
                    }
                }
            }

            compilerClasspath = applicationClasspath + File.pathSeparator + builder.toString();
        }

        System.setProperty("java.class.path", compilerClasspath);
        return compilerClasspath;
    }

    /**
     * While disabled, the SDK is sought from the code location of this class. A javafx launcher in
     * the jar's grandparent directory makes that directory's parent the root; otherwise
     * binaries/sdk under the fourth ancestor is tried, then under the third.
     */
    public static File getFXSDKHomeDir() {
        if(!ENABLED) {
            try {
                URL url = ToolInstaller.class.getProtectionDomain().getCodeSource().getLocation();
                File jar = new File(url.toURI());
                File sdkDir = null;
                String execName = "javafx" + (Utilities.isWindows() ? ".exe" : "");
                File javafx = new File(jar.getParentFile().getParentFile(), execName);
                if (!javafx.exists()) {
                    sdkDir = new File(jar.getParentFile().getParentFile().getParentFile().getParentFile(),
                            "binaries" + File.separator + "sdk");
                    javafx = new File(sdkDir, "bin" + File.separator + execName);
                    if (!javafx.exists()) {
                        sdkDir = new File(jar.getParentFile().getParentFile().getParentFile(),
                                "binaries" + File.separator + "sdk");
                    }
                } else {
                    sdkDir = javafx.getParentFile().getParentFile();
                }
                // The final candidate is only checked so that the lookup can be logged, and it is
                // returned even when the launcher is absent.
                javafx = new File(sdkDir, "bin" + File.separator + execName);
                if(!javafx.exists()) {
                    System.err.println("Can't find proper FX SDK dir. File" + javafx.getAbsolutePath()  + " doesn't exist.");
                }
                return sdkDir;
            } catch (URISyntaxException ex) {
                System.err.println("Error accessing SDK path " + ex);
            }
        }

        try {
            // Also reached after a URI error while disabled, giving sdk under the tool home.
            return new File(toolInstallDir, "sdk");
        } catch (Exception ex) {
            System.err.println("Error accessing SDK path " + ex);
        }

        return null;
    }

    /**
     * Prefers the extracted copy in the tool's lib directory, then an ATRuntime.jar beside the
     * code holding IoUtilities, then dist/ATRuntime.jar in the nearest ancestor named FxFactories.
     */
    public static File getATRuntimeJar() throws IOException, URISyntaxException {
        File rtJar = getATRuntimeFile();
        if (rtJar.exists()) {
            return rtJar;
        }

        URI ioUtilitiesUri = IoUtilities.class.getProtectionDomain().getCodeSource().getLocation().toURI();
        if (!ioUtilitiesUri.getScheme().equals("file")) {
            throw new IOException("Cannot find " + atRuntimejarName + " at " + rtJar + " and code jar is not local at " + ioUtilitiesUri);
        }
        File ioUtilitiesJar = new File(ioUtilitiesUri);
        File localJar = new File(ioUtilitiesJar.getParentFile(), "ATRuntime.jar");
        if (!localJar.exists()) {
            File fxFactoriesDir = null;
            // When no ancestor has an FxFactories directory, the last candidate lies at the
            // filesystem root, the jar check below fails and the IOException names both paths.
            for (File f = ioUtilitiesJar.getParentFile(); f != null; f = f.getParentFile()) {
                fxFactoriesDir = new File(f, "FxFactories");
                if (fxFactoriesDir.exists()) {
                    break;
                }
            }
            localJar = new File(fxFactoriesDir, "dist" + File.separator + atRuntimejarName);
            if (!localJar.exists()) {
                throw new IOException("ATRuntime.jar found neither at " + rtJar + " nor at " + localJar + " (started from " + ioUtilitiesJar + ")");
            }
            return localJar;
        }

        return localJar;
    }

    /**
     * Each entry is resolved against the SDK home without checking that the file exists.
     */
    public static List<File> getMobileDependenciesJarFile() {
        List<File> files = new ArrayList<File>();
        File rootDir = getFXSDKHomeDir();
        for (String jar : mobileMonitoringDependencies) {
            files.add(new File(rootDir, jar));
        }

        return files;
    }
}
