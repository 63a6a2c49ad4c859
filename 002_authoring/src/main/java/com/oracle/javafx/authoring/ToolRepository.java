package com.oracle.javafx.authoring;

import com.oracle.javafx.authoring.export.ExportUtil;
import com.oracle.javafx.authoring.installer.ToolInstaller;
import com.oracle.javafx.authoring.model.transactions.TransactionManager;
import com.oracle.javafx.authoring.persist.LoadFxd;
import com.oracle.javafx.authoring.persist.SaveFxd;
import com.oracle.javafx.authoring.util.IoUtilities;
import com.oracle.javafx.authoring.util.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;

import javax.annotation.Nonnull;

/**
 * Manages project files and other resources. Prevents call sites from needing
 * to know how/where resources are stored.
 */
public class ToolRepository {

    private ToolRepository() { }

    /**
     * IoUtilities.createIfNeededDir, whose failure is reported unchecked here: the folder getters
     * below are called where no IOException can be declared.
     */
    private static File createIfNeededDir(File f) {
        try {
            return IoUtilities.createIfNeededDir(f);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Name of the file that stores the tool (state) in the tool directory. */
    public static final String TOOL_FILE_NAME = "tool1.xml";
    /** Name of the file that stores the project in each project directory. */
    public static final String PROJECT_FILE_NAME = "project.xml";
    /** Name of the file that stores the project definition in FXD format in each project directory. */
    public static final String PROJECT_FXD_FILE_NAME = "project.fxd";
    /** Name of the file that stores the project functions in each project directory's src directory. */
    public static final String FUNCTIONS_FILE_NAME = "Functions.fx";
    /** Name of the directory that stores resources for the project. */
    public static final String ASSET_DIR_NAME = "assets";
    /** Name of the directory that stores components directory for the project. 
     *  Components are located under assets directory.*/
    public static final String COMPONENTS_DIR_NAME = "components";
    /** Name of the directory that stores the trash for the project. */
    public static final String TRASH_DIR_NAME = "trash";
    /** Name of the tool tag in the tool file. */
    public static final String TOOL_FILE_XML_TAG = "tool";
    /** Name of the project tag in the project file. */
    public static final String PROJECT_FILE_XML_TAG = "project";

    /** The user's home directory. */
    private @Nonnull static final String userHome = System.getProperty("user.home");

    /** Name of the directory where we save project files */
    private static final String PROJECTS_DIR_NAME = "JavaFX Authoring Projects";

    public static final String ASSET_CHECKSUMS_FILE_NAME = "assets.chk";
    public static final String TOOL_CHECKSUM_FILE_NAME = "tool.chk";
    public static final String TOOL_CHECKSUM_KEY = "tool";
    public static final String PROJECT_CHECKSUM_KEY = "project";
    public static final String PROJECT_CHECKSUM_FILE_NAME = "project.chk";

    /** Prefix of directory names for new projects. */
    private static final String NEW_PROJECT_PREFIX = "Untitled-";

    /**
     * @return directory where the tool is installed.
     */
    public static File getToolDirectory() {
        // "tooldir-qe" takes precedence over "tooldir". Both override the installed location, and
        // each adds a fixed subdirectory.
        String toolDirQe = System.getProperty("tooldir-qe");
        if (toolDirQe != null) {
            return createIfNeededDir(new File(toolDirQe, "JavaFX Authoring Tool"));
        }
        
        String toolDir = System.getProperty("tooldir");
        if (toolDir != null) {
            return createIfNeededDir(new File(toolDir, "build" + File.separator + "test" + File.separator +
                "JavaFX Authoring Tool"));
        }

        return createIfNeededDir(ToolInstaller.getToolHomeDir());
    }
    
    /**
     * @return Handle to the projects dir - create as needed.
     */
    public static File getProjectsDirectory(boolean create) {
        File home = new File(userHome);
        File projectsHome = home;
        String projectsDir = PROJECTS_DIR_NAME;
        String toolDir = System.getProperty("tooldir");
        // When "tooldir" is set, projects live under the tool directory. That branch always
        // creates the directory, whatever the create flag says.
        if (toolDir != null) {
            return createIfNeededDir(new File(getToolDirectory(), "projects"));
        } else if (Utilities.isMac()) {
            // ~user/Documents
            projectsHome = new File(home, "Documents/" + projectsDir);
        } else if (Utilities.isWindows()) {
            projectsHome = new File(home, "Documents/");
            if (!projectsHome.exists()) {   // just in case tries "My Documents"
                projectsHome = new File(home, "My Documents/");
            }
            if (projectsHome.exists()) {
                projectsHome = new File(projectsHome, projectsDir);
            } else { // No standard Home directory - use the user home itself
                Logger.getLogger(ToolRepository.class.getName()).  // NOI18N
                        warning("No standard Home directory ");
                projectsHome = home;
            }
        } else if (Utilities.isLinux() || Utilities.isSolaris()) {
            projectsHome = new File(home, "JavaFX Authoring Tool");
        }
        // On an operating system that none of the checks recognise, projectsHome stays the user
        // home.
        if (create) {
            return createIfNeededDir(projectsHome);
        } else {
            return projectsHome;
        }
    }

    /**
     * Returns true if the given path is a valid project directory:
     * it exists, is a directory and contains a project.fxd file.
     *
     * @return True if valid project directory.
     */
    public static boolean isProject(File f) {
        return f.exists() && f.isDirectory() && getFxdFile(f).exists();
    }

    /**
     * @return All visible project directories.
     */
    public static List<File> projectDirs() {
        List<File> list = new ArrayList<File>();
        File projectsDir = getProjectsDirectory(true);
        // listFiles returns null if the directory cannot be listed, which would throw here.
        for (File f : projectsDir.listFiles()) {
            if (isProject(f)) {
                list.add(f);
            }
        }
        return list;
    }

    /**
     * Save a project file and, if the project directory changed, copy the
     * project sources into it.
     *
     * @param oldDir Handle to the previous project directory.
     * @param projectDir Handle to the project directory to save into.
     * @throws IOException
     */
    static void save(File oldDir, File projectDir, Project project) throws IOException {
        // With this flag set, save does nothing at all: no file is written and the sources are not
        // copied.
        if (TransactionManager.skipSave) {
            return;
        }

        // Save to FXD file format
        File fxdFile = getFxdFile(projectDir);
        SaveFxd saveFxd = new SaveFxd(project);
        String fxdText = saveFxd.save();
        // The new text goes to a *~ file first. If the process dies mid-write, the current project
        // file stays intact.
        File newFxdFile = new File(fxdFile + "~");
        assert(newFxdFile.getParentFile().canRead()) :
            "can't read directory " + newFxdFile.getParent();
        IoUtilities.writeFile(newFxdFile, fxdText);
        // There is no way to guarantee atomicity of the file update in Java
        // (both copyFile and renameTo are not atomic), so settle of trying to
        // reduce the chances of losing the file by first saving it to a *~
        // file, then copying what is currently the real project file to a *.bak
        // file, and then renaming the *~ file to be the new project file.
        // Then in case copying the project file is lost, we have a backup,
        // and in case the renaming fails, we have a *~ with the new project
        // and still have the original project file.
        if (fxdFile.canRead()) { // save last successfully saved file as backup
            File backupFxdFile = new File(fxdFile + ".bak");
            IoUtilities.copyFile(fxdFile, backupFxdFile);
        }
        // If the rename fails, then delete the original file and try again.
        if (!newFxdFile.renameTo(fxdFile) && (!fxdFile.canRead() ||
                !fxdFile.delete() || !newFxdFile.renameTo(fxdFile))) {
            System.err.println("[DTL-1732] Unable to rename " + newFxdFile +
                    " in " + fxdFile);
            if (!fxdFile.exists()) {
                fxdFile.createNewFile();
            }
            // Last resort: writes the new text straight over the project file. The *~ file is left
            // in place, so the new text also survives there.
            IoUtilities.writeFile(fxdFile, fxdText); // hope for the best
        }

        // The sources are copied only when the directory changed. They are read from
        // project.getSrcDir(), which at this point may still point at the old location.
        if (!oldDir.equals(projectDir)) {
            // Copy project source files from old directory to new.
            IoUtilities.copyDirectory(project.getSrcDir(), new File(projectDir, "src"));
        }
    }

    /**
     * Given the name of the asset directory, compute the name of the file that
     * will hold the asset contents. This method also creates the file.
     *
     * @param resources The asset directory
     * @param asset The handle to the asset file
     * @return The file in the resources directory
     */
    public static File getFileNameFor(File resources, File asset) throws IOException {
        File target = new File(resources, asset.getName().replace(' ', '_'));
        String base = target.getName();
        int index = base.lastIndexOf('.');
        String ext = "";
        if (index >= 0) {
            // The extension keeps its leading dot, so rebuilding a name is simply base + suffix +
            // ext. A name with no dot has an empty extension and keeps its whole name as the base.
            ext = base.substring(index, base.length());
            base = base.substring(0, index);
        }
        int count = 0;
        // createNewFile both tests and reserves the name in one step, so a name another caller
        // takes meanwhile is never reused. For "my pic.png", the names tried are my_pic.png, then
        // my_pic_0.png, my_pic_1.png and so on. The counter only grows, so the loop ends once a
        // free name is found or createNewFile throws.
        while (!target.createNewFile()) {
            target = new File(target.getParent(), base + "_" + count + ext);
            count++;
        }
        return target;
    }

    /**
     * Creates a new project directory with first unused name '[baseName][n]'.
     */
    private static File newProjectDir(String baseName) throws IOException {
        File projectsDir = getProjectsDirectory(true);
        // Numbering starts at 1, giving Untitled-1, Untitled-2 and so on. The loop ends only on
        // success or on an IOException.
        for (int n = 1; true; n++) {
            File dir = new File(projectsDir, baseName + n);
            if (!dir.exists()) {
                // Initialize the project directory.
                dir.mkdir();
                // The result of mkdir is not used. What decides is whether the directory exists
                // afterwards.
                if (dir.exists()) {
                    return dir;
                } else {
                    throw new IOException("Directory does not exist and cannot be created: " + dir);
                }
            }
        }
    }

    /**
     * Creates a new project with the given name (plus a number if needed)
     * under projects default location.
     * @return Newly created project.
     * @throws IOException 
     */
    public static Project newProject(String name) throws IOException {
        File projectsDir = getProjectsDirectory(true);
        // The first attempt uses the bare name, and later ones append 1, 2 and so on. For "Demo",
        // that gives Demo, Demo1, Demo2.
        for (int n = 0; true; n++) {
            File dir = new File(projectsDir, n == 0 ? name :
                name + n);
            if (!dir.exists()) {
                // Initialize the project directory.
                dir.mkdir();
                if (dir.exists()) {
                    return newProject(dir);
                } else {
                    throw new IOException("Directory does not exist and cannot be created: " + dir);
                }
            }
        }
    }
    
    /**
     * Creates a new project under projects default location.
     * @return Newly created project.
     * @throws IOException 
     */
    public static Project newProject() throws IOException {
        File projectDir = newProjectDir(NEW_PROJECT_PREFIX);
        return newProject(projectDir);
    }

    /**
     * Initializes a new project under the existing <code>projectDir</code>.
     */
    public static Project newProject(File projectDir) throws IOException {
        // The caller must supply an existing directory that does not yet hold a project.fxd.
        assert(projectDir.exists());
        assert !getFxdFile(projectDir).exists();
        Project project = Project.make(projectDir, true);
        project.save();
        return project;
    }

    /**
     * Import asset file into project's assets directory if it is a new asset
     * file or return the name of the file in the assets directory that contains
     * exactly the same data.
     * @return the asset name
     * @throws java.io.IOException
     */
    public static String importAssetIfNeeded(Project project, File asset)
            throws IOException  {
        File resources = getAssetsDir(project.getProjectDir());
        File checksum = getAssetsChecksumsFile(resources);
        String fileName = importAssetIfNeeded(project, resources, checksum, asset);
        return fileName;
    }
    
    private static String importAssetIfNeeded(Project project, File resources,
            File assetsChecksumsFile, File asset) throws IOException  {
        assert(resources.isDirectory());

        // Compute new asset data checksum
        long checksum = computeChecksumFor(asset);
        String checksumstr = String.valueOf(checksum);
        File cf = assetsChecksumsFile;
        if (!cf.exists()) {
            cf.createNewFile();
        }
        // Load checksum data
        Properties p = new Properties();
        FileInputStream fi = new FileInputStream(cf);
        p.load(fi);
        fi.close();
        File target = new File(resources, asset.getName().replace(' ', '_'));
        String base = target.getName();
        // get the extension (if any)
        int index = base.lastIndexOf('.');
        String extension = "";
        if (index >= 0) {
            extension = base.substring(index, base.length());
            base = base.substring(0, index);
        }
        
        String delimiter = "_";
        String startWith = base + delimiter;
        int count = 0;
        
        int computeChecksumCount = 0;   // >0 save updated checksums file
        String postfix = "";
        String fileName = target.getName();
        
        boolean isComponent = ComponentImporter.isComponent(asset);
        // Components are compared as directories under assets/components, named by base without
        // the extension, instead of as flat files in assets.
        if(isComponent) { // if it is a component, we need to see if it already exists 
            // in components directory. If it is there, see if it is the same.
            target = new File(getComponentsDir(project.getProjectDir()), base);
        }
        
        boolean alreadyImported = target.exists();
        
        try {
            // Scans the siblings of the target for files named base, base_N or base_N.ext. Two
            // things happen in the same pass: it finds the highest numeric suffix already used,
            // and it returns early if an identical file is already imported.
            if (alreadyImported) { // asset file exists ...
                // find highest file suffix or end if identical file exists
                for (File f : target.getParentFile().listFiles()) {
                    String fname = f.getName();
                    if (fname.startsWith(base)) {    // could be base,base_n,base_nn,base_n.ext
                        if (!f.isDirectory() && !fname.endsWith(extension)) {
                            continue;       // ignore base,base_n,base_nn... of different extensions
                        }
                        // A directory name has no extension to strip, so the suffix runs to the
                        // end of the name.
                        int endIndex = f.isDirectory() ? fname.length() :
                            fname.length() - extension.length();
                        // update count so that it can serve as a suffix
                        if (!fname.equals(target.getName())) {
                            if (!fname.startsWith(startWith)) {
                                continue;
                            }
                            String countStr = fname.substring(startWith.length(),
                                endIndex);
                            // Make sure we do not have another base, eg
                            // mida 1.png and mida-blue-3.png we might get here
                            // for target mida.png
                            boolean isNumSuffix = true;
                            for (int i = 0; i < countStr.length(); i++) {
                                if (!Character.isDigit(countStr.charAt(i))) {
                                    isNumSuffix = false;
                                    break;
                                }                                    
                            }
                            // Rejects names such as "mida-blue-3.png" or "mida_.png" when the
                            // target is "mida.png". Only a purely numeric, non-empty suffix
                            // counts, so Integer.valueOf never sees letters. A run of digits too
                            // long for an int would still throw.
                            if (!isNumSuffix || countStr.isEmpty()) {
                                continue;
                            }
                            int thisCount = Integer.valueOf(countStr);
                            if (thisCount > count) {
                                count = thisCount;
                            }
                        }

                        // Is file same size as added one?
                        if (f.length() == asset.length()) {
                            // get checksum of file in assets dir
                            String csm = p.getProperty(f.getName());
                            if (csm == null) {
                                csm = String.valueOf(computeChecksumFor(f));
                                p.setProperty(f.getName(), csm);
                                computeChecksumCount++;
                            }
                            // Is contained data same?
                            if (csm.equals(checksumstr) &&
                                    IoUtilities.compareData(f, asset)) {
                                return f.getName();
                            }
                        }
                    }
                }
                // none identical - name it with suffix count + 1 and continue
                postfix = "_" + String.valueOf(count + 1);
            }
            
            // this will be used as asset name
            fileName = base + postfix + extension;
            if(ComponentImporter.isComponent(asset)) {
                // if component copy asset to components directory
                File components = getComponentsDir(project.getProjectDir());
                ExportUtil.DependenciesCopier copier = new ExportUtil.DependenciesCopier(components, fileName);
                new ExportUtil.ClassPathVisitor(asset, copier).visit();
                // eg assets/components/mida-fish
                File compDir = new File(components, base + postfix);
                assert(compDir.exists());
                target = new File(compDir, fileName);  // eg assets/components/mida-fish/mida-fish.jar
                // The returned name is relative to the assets directory and uses "/" whatever the
                // platform separator is. The checksum key, by contrast, uses only the jar's own
                // name.
                fileName = components.getName() + "/" + compDir.getName() + "/" + fileName; // eg components/mida-fish/mida-fish.jar
            } else {            
                // copy new asset to assets directory & name it with postfix
                target = new File(resources, fileName);
                IoUtilities.copyFile(asset, target);
            }
            
            // add new asset with checksum to assets dir
            p.setProperty(target.getName(), checksumstr);
            computeChecksumCount++;
        } finally { // save updated checksums
            // Only writes when something changed, so a lookup that adds nothing leaves the file
            // untouched.
            if (computeChecksumCount > 0) {
                FileOutputStream fout = new FileOutputStream(cf);
                p.store(fout, null);
                fout.close();
            }
        }
        return fileName;
    }

    /**
     * Imports the given file into the assets directory under a new unique name
     * and records its checksum.
     *
     * @param resources The resources directory.
     * @param assetsChecksumsFile The file holding the asset checksums.
     * @param asset The asset file
     * @return The final name of the asset.
     */
    public static String importAsset(File resources, File assetsChecksumsFile,
            File asset) throws IOException, URISyntaxException {
        // Reserve a unique file name for the asset
        File target = getFileNameFor(resources, asset);
        String assetName = target.getName();
        
        // Compute new asset data checksum
        long checksum = computeChecksumFor(asset);
        File f = assetsChecksumsFile;
        if (!f.exists()) {
            f.createNewFile();
        }
        // copy new asset to assets directory
        IoUtilities.copyFile(asset, target);
        
        // Load checksum data and add checksum for new asset
        Properties p = new Properties();
        FileInputStream fi = new FileInputStream(f);
        p.load(fi);
        fi.close();
        // The checksum is keyed by the final, possibly suffixed name. This is the same key
        // importAssetIfNeeded looks up.
        p.setProperty(assetName, String.valueOf(checksum));
        FileOutputStream fout = new FileOutputStream(f);
        p.store(fout, null);
        fout.close();
        
        return assetName;
    }

    /**
     * Computes the file checksum.
     * 
     * @param file Source file.
     * @return file checksum.
     * @throws java.io.IOException
     */
    public static long computeChecksumFor(File file) throws IOException {
        // Get csum data
        CheckedInputStream cis =
                new CheckedInputStream(new FileInputStream(file), new Adler32());
        byte[] tempBuf = new byte[128];
        // Reading to EOF feeds every byte into the Adler32. The data itself is discarded.
        while (cis.read(tempBuf) >= 0) {
            // read to the end so the checksum covers the whole file
        }
        long checksum = cis.getChecksum().getValue();
        cis.close();
        return checksum;
    }

    /**
     * @param resources Handle to assets directory.
     * @return the handle to the file that has the checksums for the assets.
     */
    public static File getAssetsChecksumsFile(File resources) {
        File checks = new File(resources, ASSET_CHECKSUMS_FILE_NAME);
        return checks;
    }
    
    /**
     * @return the FX SDK home directory, as given by ToolInstaller.
     */
    public static File getFXSDKHomeDir() {
        return ToolInstaller.getFXSDKHomeDir();
    }

    /**
     * @param basedir the handle of the directory that stores the project.
     * @return the handle to the assets directory for the project. Create as needed.
     */
    public static File getAssetsDir(File basedir) {
        return createIfNeededDir(new File(basedir, ASSET_DIR_NAME));
    }

    /**
     * @param basedir the handle of the directory that stores the project.
     * @return the handle to the assets/components directory for the project. 
     *  Create as needed.
     */
    public static File getComponentsDir(File basedir) {
        return createIfNeededDir(new File(getAssetsDir(basedir), COMPONENTS_DIR_NAME));
    }

    /**
     * @param basedir the handle of the directory that stores the project.
     * @return the handle to the trash directory for the project. Create as needed.
     */
    public static File getTrashDir(File basedir) {
        return createIfNeededDir(new File(basedir, TRASH_DIR_NAME));
    }

    /**
     * Unlike getTrashDir, this never creates the directory and returns null when it is absent.
     */
    public static File getTrashDirIfExists(File basedir) {
        File trashDir = new File(basedir, TRASH_DIR_NAME);
        if (trashDir.exists()) {
            return trashDir;
        }
        return null;
    }

    /**
     * @param projectDir the handle of the directory that stores the project.
     * @return the handle to the project file for the project in the directory.
     */
    public static File getFxdFile(File projectDir) {
        return new File(projectDir, PROJECT_FXD_FILE_NAME);
    }

    /**
     * @param projectDir the handle of the directory that stores the project.
     * @return the Project loaded from the given file(s). Will throw if not found.
     */
    static Project load(File projectDir) throws IOException {
        // Throws IllegalArgumentException, not IOException, when project.fxd is missing.
        if (!isProject(projectDir)) {
            throw new IllegalArgumentException("Not a project directory: " + projectDir);
        }
        try {
            LoadFxd load = new LoadFxd(projectDir);
            Project project = load.loadProject();
            Logger.getLogger(ToolRepository.class.getName()).
                    log(Level.INFO, "Project loaded from: {0}", projectDir.getAbsolutePath());
            return project;
        } catch (RuntimeException x) {
            Logger.getLogger(ToolRepository.class.getName()).
                    log(Level.WARNING, "Failed to load project from: {0}", projectDir.getAbsolutePath());
            throw x;
        } catch (Error x) {
            Logger.getLogger(ToolRepository.class.getName()).
                    log(Level.WARNING, "Failed to load project from: {0}", projectDir.getAbsolutePath());
            throw x;
        }
    }
}
