package com.oracle.javafx.authoring.ide;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.util.IoUtilities;
import com.oracle.javafx.authoring.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EclipseSupport {

    public static final String ECLIPSE_PROJECT_PKG  = "eclipseproject";
    public static final String DOT_CLASSPATH        = ".classpath";
    public static final String DOT_PROJECT          = ".project";
    public static final String PREFS                = "org.eclipse.jdt.core.prefs";
    public static final String PREFS_DIR            = ".settings";
    public static final String TEMP_PROJ_NAME       = "@@ProjectName";

    /**
     * Invokes the Eclipse IDE to open the file.
     *  
     * @param project project in which the file is located.
     * @param sourceFileName source file name relative to the project source directory.
     * @throws IOException for invalid file.
     */
    public static void openInEclipse(Project project, String sourceFileName) throws IOException {
        File sourceFile = new File(project.getSrcDir(), sourceFileName);
        // Fails early so no IDE is launched for a file that cannot be read.
        if (!sourceFile.canRead()) {
            throw new IOException("Cannot open file : " + sourceFile);
        }

        String eclipseBin = findEclipseBin();
        // No Eclipse found: the call quietly does nothing after the message from findEclipseBin.
        if (eclipseBin == null) {
            return;
        }
                
        List<String> eclipseCmd = new ArrayList<>();
        eclipseCmd.add(eclipseBin);
        eclipseCmd.add(sourceFile.getAbsolutePath());
        Utils.executeDaemon(eclipseCmd, project.getProjectDir(), true);
    }

    /**
     * Creates the necessary Eclipse IDE artifacts for the project.
     * Copies resources from the FX Authoring application jar into
     * the project folder
     * 
     * @param project to which IDE artifacts are added.
     * @throws IOException for any file creation or copying error.
     */
    public static void createEclipseProject(Project project) throws IOException {

        // Eclipse project files to be copied from the app jar
        // into the project folder.
        String[] resources = new String[] {
                DOT_CLASSPATH, 
                DOT_PROJECT, 
                PREFS
            };
        
        // Maps each target file to its resource stream; a missing resource gives a null stream,
        // which the close loop skips.
        HashMap<File,InputStream> files = new HashMap<>();
        for (String resource : resources) {
            String filePath = resource;
            if (resource.equals(PREFS)) {
                // The prefs file goes into the .settings subfolder, so that folder is created
                // before copying.
                filePath = PREFS_DIR + File.separator + PREFS;
            }
            files.put(
                    new File(project.getProjectDir(), filePath), 
                    EclipseSupport.class.getResourceAsStream(ECLIPSE_PROJECT_PKG+"/"+resource));
        }

        // Copy files to project
        try {
            File prefsDir = new File(project.getProjectDir(), PREFS_DIR);
            prefsDir.mkdir();
            // HashMap order is unspecified, so which files get written before an existing one is
            // met varies.
            for (File file : files.keySet()){
                if (!file.exists()) {
                    file.createNewFile();
                    IoUtilities.writeStream(files.get(file), file);
                } else {
                    // Returning here skips the project name substitution below as well, while the
                    // finally block still closes every stream.
                    return; // doesn't replace existing files
                }
            }
        } finally {
            for (InputStream stream : files.values()) {
                if (stream != null) {
                    stream.close();
                }
            }
        }

        File projectFile = new File (project.getProjectDir(), DOT_PROJECT);
        // Puts the real project name in place of the placeholder token in the copied .project
        // file.
        IoUtilities.replaceStringInFile(projectFile, TEMP_PROJ_NAME, project.getProjectName());
    }

    /**
     * Finds the eclipse executable on the system.
     * @return path of the eclipse executable, or null if not found.
     */
    private static String findEclipseBin() {
        // Only this fixed Windows path is checked, so on other systems this always returns null.
        String homeDir = "C:\\Program Files\\Eclipse\\eclipse";
        String eclipseCmd = homeDir + File.separator + "eclipse.exe";
        if (!new File(eclipseCmd).exists()) {
            System.err.println("Eclipse IDE not found in " + homeDir + " !");
            return null;
        }
        return eclipseCmd;
    }

}
