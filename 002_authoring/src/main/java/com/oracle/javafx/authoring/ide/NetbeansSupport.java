/*
 * Creates NetBeans project metadata for an authoring project from bundled templates and launches
 * the NetBeans IDE on one of its source files. Opening reuses the static netbeansHome after
 * checking it again, and otherwise runs a search. The search tries a saved config property, then
 * platform install folders or the Windows registry, then the PATH, and finally a file chooser
 * whose result is saved back to the config file. validateInstall is where a candidate is accepted,
 * since it sets netbeansHome as a side effect, and getExecutable maps a home directory to the
 * binary for the current platform.
 */
package com.oracle.javafx.authoring.ide;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.controls.FileChooser;
import com.oracle.javafx.authoring.installer.ToolInstaller;
import com.oracle.javafx.authoring.installer.WindowsRegistry;
import com.oracle.javafx.authoring.util.IoUtilities;
import com.oracle.javafx.authoring.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NetbeansSupport {

    /**
     * Cached across calls and shared by every method here; null means no installation has been
     * accepted yet.
     */
    public static String netbeansHome;

    public static final String NETBEANS_PROJECT_PKG   = "netbeansproject";
    public static final String PROJECT_PROPERTIES     = "project.properties";
    public static final String PROJECT_XML            = "project.xml";
    public static final String TEMP_PROJ_NAME         = "@@ProjectName";
    public static final String NBPROJECT_DIR          = "nbproject";

    /**
     * Properties file in the tool home directory that remembers the chosen install under
     * DIR_PROPERTY.
     */
    public static final String CONFIG_FILE = "config.properties";
    public static final String DIR_PROPERTY = "ide.netbeans.dir";

    /**
     * Invokes the NetBeans IDE to open the file.
     *  
     * @param project project in which the file is located.
     * @param sourceFileName source file name relative to the project source directory.
     * @throws IOException for invalid file.
     */
    public static void openInNetbeans(Project project, String sourceFileName) throws IOException {
        File sourceFile = new File(project.getSrcDir(), sourceFileName);
        if (!sourceFile.canRead()) {
            throw new IOException("Cannot open file : " + sourceFile);
        }

        // A cached home is checked again, so a home whose executable no longer exists starts a
        // fresh search.
        if (netbeansHome == null ) {
            findNetBeans(project);
        } else {
            if (!validateInstall(netbeansHome)) {
                findNetBeans(project);
            }
        }

        // findNetBeans can leave netbeansHome null, in which case the failure is only logged and
        // nothing is launched.
        if (netbeansHome != null) {
            ArrayList<String> netbeansCmd = new ArrayList<>();
            // The command is the executable, --open, the project directory and the source file, so
            // the IDE receives both the project folder and the file; it runs with the project
            // directory as its working directory.
            netbeansCmd.add(getExecutable(new File(netbeansHome)).getPath());
            netbeansCmd.add("--open");
            netbeansCmd.add(project.getProjectDir().getAbsolutePath());
            netbeansCmd.add(sourceFile.getAbsolutePath());
            Utils.executeDaemon(netbeansCmd, project.getProjectDir(), true);
        } else {
            Logger.getLogger(NetbeansSupport.class.getName()).log(Level.SEVERE, "Cannot open file - NetBeans not located");
        }
    }

    /**
     * Creates the necessary NetBeans IDE artifacts for the project.
     * Copies resources from the FX Authoring application jar into
     * the project folder
     * 
     * @param project to which IDE artifacts are added.
     * @throws IOException for any file creation or copying error.
     */
    public static void createNetbeansProject(Project project) throws IOException {

        // NetBeans project files to be copied from the app jar
        // into the project folder.
        String[] resources = new String[] {
            PROJECT_PROPERTIES,
            PROJECT_XML};

        // Maps each target file under nbproject to its template stream from the bundled
        // netbeansproject package.
        HashMap<File,InputStream> files = new HashMap<>();
        for (String resource : resources) {
            String filePath = NBPROJECT_DIR + File.separator + resource;
            files.put(
                    new File(project.getProjectDir(), filePath),
                    NetbeansSupport.class.getResourceAsStream(NETBEANS_PROJECT_PKG+"/"+resource));
        }

        // Copy files to project
        try {
            File nbprojectDir = new File(project.getProjectDir(), NBPROJECT_DIR);
            nbprojectDir.mkdir();
            // HashMap iteration order is unspecified, and the first target that already exists
            // ends the method. Templates not yet reached are then not copied, and the project name
            // replacement below is skipped.
            for (File file : files.keySet()){
                if (!file.exists()) {
                    file.createNewFile();
                    IoUtilities.writeStream(files.get(file), file);
                } else {
                    return; // doesn't replace existing files
                }
            }
        } finally {
            // Every stream is closed here, including those never copied and those left open by the
            // early return.
            for (InputStream stream : files.values()) {
                if (stream != null) {
                    stream.close();
                }
            }
        }

        // Replaces the @@ProjectName marker in both copied files with the project's name.
        for (String resource : resources) {
            File projectFile =  new File(project.getProjectDir(), NBPROJECT_DIR + File.separator + resource);
            IoUtilities.replaceStringInFile(projectFile, TEMP_PROJ_NAME, project.getProjectName());
        }
    }

    /**
     * Locates the netbeans executable binary file from the IDE home directory.
     * @param home location of the netbeans installation.
     * @return path where the executable is expected.
     */
    private static File getExecutable(File home) {
        // Only a Mac home whose name ends in .app uses the bundle path; other homes get the bin
        // layout for their platform.
        if (Utils.IS_MAC && home.getName().endsWith(".app")) {
            return new File(home, "Contents/Resources/NetBeans/bin/netbeans");
        } else if (Utils.IS_WINDOWS) {
            return new File(home, "bin\\netbeans.exe");
        } else {
            return new File(home, "bin/netbeans");
        }
    }

    /**
     * Validate the location of an installation. Does not check the version of the
     * installation.
     * @param home installation directory.
     * @return true if the executable was found; netbeansHome is then set to home.
     */
    private static boolean validateInstall(String home) {
        // Accepts a home only if its platform executable is a readable regular file. Acceptance
        // also stores it in netbeansHome, which is how the search steps in findNetBeans detect
        // success.
        File dir = new File(home);
        if (dir.exists()) {
            File executable = getExecutable(dir);
            if (executable.exists() && executable.isFile() && executable.canRead()) {
                netbeansHome = home;
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the install home of NetBeans on the system and stores it in netbeansHome.
     */
    private static void findNetBeans(Project project) throws IOException {
        // Makes sure the tool home directory exists before the config file path is built from it.
        File toolHomeDir = IoUtilities.createIfNeededDir(ToolInstaller.getToolHomeDir());
        File configFile = new File(toolHomeDir, CONFIG_FILE);
        if (configFile.exists()) {
            FileInputStream is = null;
            try {
                Properties properties = new Properties();
                is = new FileInputStream(configFile);
                properties.load(is);

                // A saved home is used only if it still validates; otherwise the search continues.
                // A read error, by contrast, ends the search with netbeansHome unchanged.
                if (validateInstall(properties.getProperty(DIR_PROPERTY))) {
                    return;
                }
            } catch (IOException ex) {
                Logger.getLogger(NetbeansSupport.class.getName()).log(Level.SEVERE, "Unable to read configuration file {0}", configFile);
                return;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                        // do nothing
                    }
                }
            }
        }

        // Binary name looked for on the PATH and accepted by the file chooser.
        final String target = Utils.IS_WINDOWS ? "netbeans.exe" : "netbeans";
        if (Utils.IS_MAC) {
            File netbeansDir = new File("/Applications/NetBeans");
            if (netbeansDir.exists()) {
                File[] dirs = netbeansDir.listFiles();
                // Sorted newest first, so the highest installed version that validates wins.
                Arrays.sort(dirs, new NetBeansVersionComparator());
                for (File file : dirs) {
                    if (file.getName().startsWith("NetBeans")) {
                        if (validateInstall(file.getPath())) {
                            return;
                        }
                    }
                }
            }
        } else if (Utils.IS_WINDOWS) {
            // The registry result is used as is, without passing through validateInstall.
            netbeansHome = WindowsRegistry.getNetBeansLocation();
            if (netbeansHome != null) {
                return;
            }
            else {
                String [] potentialDirs = new String[] {"c:\\Program Files", "c:\\Program Files (x86)"}; 
                for (String potentialDirStr : potentialDirs) {
                    File potentialDir = new File(potentialDirStr);
                    if(potentialDir.exists()) {
                        File [] dirs = potentialDir.listFiles();
                        // Windows folder names lack the .app suffix the comparator's pattern
                        // needs, so they are ordered by reversed name: "NetBeans 8.2" comes before
                        // "NetBeans 8.0".
                        Arrays.sort(dirs, new NetBeansVersionComparator());
                        for(File file : dirs) {
                            if (file.getName().startsWith("NetBeans")) {
                                if (validateInstall(file.getPath())) {
                                    return;
                                }
                            }                        
                        }
                    }
                }
            }
        }

        // If getenv("PATH") returns null, the environment keys are scanned for the name in any
        // letter case.
        String path = System.getenv("PATH");
        if (path == null) {
            Map<String,String> env = System.getenv();
            for (String name : env.keySet()) {
                if (name.toLowerCase().equals("path")) {
                    path = env.get(name);
                    break;
                }
            }
        }

        if (path != null) {
            String[] dirs = path.split(File.pathSeparator);
            for (String dir : dirs) {
                File dirFile = new File(dir);
                if (new File(dirFile, target).exists()) {
                    // The home is the parent of the PATH entry holding the binary. For example, an
                    // entry /opt/netbeans/bin gives /opt/netbeans, from which getExecutable
                    // rebuilds /opt/netbeans/bin/netbeans.
                    netbeansHome = dirFile.getAbsoluteFile().getParent();
                    return;
                }
            }
        }

        // Prompt the user to locate the installation
        FileChooser filechooser = new FileChooser();
        // The chooser is attached to the scene of the project's Frame.
        filechooser.setScene(Frame.get(project).getScene());

        filechooser.setDialogTitle("Locate NetBeans Installation");
        filechooser.setAcceptName("NetBeans Home");
        // Accepts the binary itself, a Mac .app bundle that contains it, or a home directory whose
        // bin folder holds it.
        filechooser.setAcceptFile(new FileChooser.AcceptFileFilter() {
            @Override public boolean accept(File file) {
                if (file.isFile() && file.getName().equals(target)) {
                    return true;
                } else if (Utils.IS_MAC && file.isDirectory() && file.getName().endsWith(".app") &&
                        new File(file, "Contents/Resources/NetBeans/bin/netbeans").exists()) {
                    return true;
                } else if (file.isDirectory() && new File(file,"bin"+File.separator+target).exists()){
                    return true;
                }

                return false;
            }
        });

        FileChooser.FileSelectedCallback action = new FileChooser.FileSelectedCallback() {
            @Override public void fileSelected(File file) {
                File dirChosen = file;
                if (dirChosen != null) {
                    // A chosen binary sits in home/bin, so two parent steps give the home; a
                    // chosen directory is passed on unchanged. validateInstall sets netbeansHome
                    // only if the result checks out.
                    if (dirChosen.isFile()) {
                        dirChosen = dirChosen.getParentFile().getParentFile();
                    }
                    validateInstall(dirChosen.getPath());
                } else {
                    return;
                }
            }
        };

        filechooser.showAndSelect(action);

        // store netbeansHome in the config file of the tool home directory
        if (!toolHomeDir.exists() && !toolHomeDir.mkdirs()) {
            Logger.getLogger(NetbeansSupport.class.getName()).log(Level.SEVERE, "Unable to create {0}", toolHomeDir);
            return;
        }
        FileOutputStream os = null;

        try {
            if (!configFile.exists()) {
                configFile.createNewFile();
            }

            Properties properties = new Properties();
            // The saved value is whatever netbeansHome holds once showAndSelect returns. store
            // writes only this property, so the file's previous contents are replaced.
            properties.setProperty(DIR_PROPERTY, netbeansHome);

            os = new FileOutputStream(configFile);
            properties.store(os,null);

        } catch (IOException ex) {
            Logger.getLogger(NetbeansSupport.class.getName()).log(Level.SEVERE, "Unable to create {0}", configFile);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    // do nothing
                }
            }
        }
    }
}
