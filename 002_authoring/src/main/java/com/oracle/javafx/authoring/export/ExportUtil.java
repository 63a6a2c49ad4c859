/*
 * Packages an authoring project into a runnable jar, or into a reusable component jar, by running
 * the JDK's jar, javac and java tools as external processes. export saves the project, renders a
 * 16-pixel icon and hands off to an ExportTask on a new thread, which calls packageApplication.
 * That method rebuilds the staging build and dist directories, gathers the classpath, generates
 * and compiles a component class, writes descriptor.json and a manifest, then runs jar. Static
 * state shared by every call is the JDK bin prefix, resolved once at class load, and the list of
 * jar names left out of packaging. getComponentEntry, getComponentDescriptor and ClassPathVisitor
 * read back the manifest entries the writer side produces, and console output and logging are
 * queued onto the JavaFX application thread.
 */
package com.oracle.javafx.authoring.export;

import com.oracle.javafx.authoring.ComponentImporter;
import com.oracle.javafx.authoring.NodeRenderer;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.ToolRepository;
import com.oracle.javafx.authoring.controls.FileExtensions;
import com.oracle.javafx.authoring.installer.WindowsRegistry;
import com.oracle.javafx.authoring.metadata.Info;
import com.oracle.javafx.authoring.metadata.Property;
import com.oracle.javafx.authoring.metadata.PropertySet;
import com.oracle.javafx.authoring.runtime.ATComponent;
import com.oracle.javafx.authoring.runtime.Behavior;
import com.oracle.javafx.authoring.runtime.ComponentState;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.IoUtilities;
import com.oracle.javafx.authoring.util.Utilities;
import com.oracle.javafx.authoring.util.Utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.beans.property.ObjectProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.json.JSONDocument;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import javax.imageio.ImageIO;

public final class ExportUtil
{
    /**
     * Written as the Main-Class of every exported jar, so running the jar starts ExportExecutor.
     */
    private static final String EXPORT_CLASS_NAME = ExportExecutor.class.getName();
    private static final String ASSETS_DIR_NAME = "assets";
    private static final String SRC_DIR_NAME = "src";
    private static final String BUILD_DIR_NAME = "build";
    private static final String DIST_DIR_NAME = "dist";
    public static final String LIB_DIR_NAME = "lib";
    /**
     * This jar and js.jar are unpacked into the build directory instead of being referenced from
     * lib, so their classes travel inside the project jar.
     */
    private static final String AT_JAR_FILE = "AuthoringTool.jar";
    /**
     * The SDK jar is kept across rebuilds in build/lib, and is either copied there privately or
     * referenced by its absolute URI.
     */
    public static final String SDK_JAR_FILE = "jfxrt.jar";
    private static final String JS_JAR_FILE = "js.jar";
    /**
     * Edge length in pixels of the snapshot icon; it is also part of the icon's file name,
     * icon_16.png.
     */
    private static final int ICON_SIZE = 16;
    /**
     * export refuses to start while this is true.
     */
    public static boolean isRunning = false;
    /**
     * File names matched exactly against classpath entries; a matching jar is neither copied nor
     * listed in the manifest.
     */
    private static final List<String> IGNORE_JAR = new ArrayList<String>();
    /**
     * Prefix put before jar, javac and java when commands are built; when set it ends with a
     * separator, and otherwise it stays empty so that only the bare tool name is passed to the
     * process launcher.
     */
    private static String JDKBinPath;

    /**
     * Generic type whose name wraps every generated property type, as in
     * javafx.beans.property.ObjectProperty<java.lang.Double>.
     */
    private static Class<ObjectProperty> OBSERVABLE_OBJECT;

    static {
        IGNORE_JAR.add("AppleJavaExtensions.jar");
        IGNORE_JAR.add("jsr305.jar");
        IGNORE_JAR.add("72080.jar");
        IGNORE_JAR.add("ant-launcher.jar");
        IGNORE_JAR.add("ant.jar");
        IGNORE_JAR.add("ant-junit.jar");
        IGNORE_JAR.add("ant-junit4.jar");
        IGNORE_JAR.add("junit-4.5.jar");
        IGNORE_JAR.add("org-netbeans-insane.jar");

        JDKBinPath = "";
        //If windows, use the registry key to get the path to the default JDK, otherwise, use the one from the PATH property
        if (Utilities.isWindows()) {
            String javaReg = WindowsRegistry.getCurrentJDKPath();
            if (javaReg != null) {
                JDKBinPath = javaReg + File.separator + "bin" + File.separator;
            } else {
                String javaHome = System.getenv("JAVA_HOME");
                if (javaHome != null) {
                    JDKBinPath = javaHome + File.separator + "bin" + File.separator;
                    Logger.getLogger(ExportUtil.class.getName()).log(Level.INFO, "CURRENT JDK path as seen in JAVA_HOME env variable: {0}", javaHome);
                } else {
                    // Reported through println, which queues the text with Platform.runLater
                    // instead of printing at once.
                    println(System.err, "Unable to find JDK installation directory");
                    println(System.err, "Set JAVA_HOME to a valid JDK installation directory");
                }
            }
        }
        OBSERVABLE_OBJECT = ObjectProperty.class;
    }

    /**
     * Exports with libraries copied into dist, giving a folder that holds the jar and its lib
     * directory.
     */
    public static void export(Project project, ExportLifeCycleListener listener) {
        export(project, listener, true);
    }

    /**
     * Saves and snapshots on the calling thread, then runs packaging on a fresh thread, and
     * ExportTask reports progress and the result to the listener. Only an IOException from save is
     * reported here, through failedExport.
     */
    public static void export(Project project, ExportLifeCycleListener listener, boolean copyLibs) {
        if (!isRunning) {
            listener.start("Start export...");
            try {
                project.save();
                Object platformImg = takeSnapshot(project);
                ExportTask task = new ExportTask(project, listener, platformImg, copyLibs);
                new Thread(task).start();
            } catch (IOException e) {
                failedExport(e, listener, project);
            }
        } else {
            System.err.println("Export already running");// NOI18
        }
    }

    /**
     * Saves the project and starts a separate JVM on a new thread through ExportPreviewTask; if
     * the save fails, the failure is only logged and no preview starts.
     */
    public static void previewExport(Project project) {
        Logger.getLogger(ExportUtil.class.getName()).log(Level.INFO, "Start preview...");
        try {
            project.save();
            ExportPreviewTask task = new ExportPreviewTask(project);
            new Thread(task).start();
        } catch (IOException e) {
            Logger.getLogger(ExportUtil.class.getName()).log(Level.SEVERE, "Preview failed.");
        }
    }

    /**
     * Builds a reusable component rather than an application: copyLibs and isComponent are both
     * true, so the SDK jar is referenced by absolute URI and the output lands in dist.
     */
    static void buildComponent(Project project, Object platformImg) throws Exception {
        project.save();
        packageApplication(project, platformImg, true, true);
    }

    /**
     * Renders the root node at 16x16 on a transparent background while the component shows its
     * first state, then cuts back to the state that was last active. It expects at least one
     * state, and it returns a BufferedImage, or null when rendering yields no image.
     */
    public static Object takeSnapshot(Project project) {
        // Get project screen root element
        Element rootElement = project.getScreenData().getRootElement();
        // Get current state
        ComponentState states = rootElement.getComponentState();
        String currentState = states.getLastState();
        // Get first state of the project
        String state = states.getStates().get(0);
        // Change current state to first state
        states.cutToState(state);
        // Take snapshot
        Image img = NodeRenderer.render(rootElement.getNode(), ICON_SIZE, ICON_SIZE, Color.TRANSPARENT);
        // Go back to old state
        states.cutToState(currentState);
        // Return snapshot
        return (img != null ? SwingFXUtils.fromFXImage(img, null) : null);
    }

    /**
     * Passes the exception message to the listener, zeroes the project's last update time and
     * queues an error line for stderr.
     */
    private static void failedExport(Throwable ex, ExportLifeCycleListener listener, Project project) {
        listener.failed(ex.getMessage());
        project.setLastUpdateTime(0);
        println(System.err, "Export failed: " + ex);
    }

    /**
     * Writes the image as PNG to icon_16.png in destinationDir and returns that file. Anything
     * that is not a BufferedImage, including null, yields null and no file. destinationDir must
     * already exist, or createNewFile throws.
     */
    private static File toIcon(File destinationDir, Object platformImage) throws IOException {
        File file = null;
        if (platformImage != null && platformImage instanceof BufferedImage) {
            BufferedImage bImage = (BufferedImage) platformImage;
            file = new File(destinationDir, "icon_" + ICON_SIZE + ".png");
            file.createNewFile();
            ImageIO.write(bImage, "png", file);
        }
        return file;
    }

    /**
     * Walks the element tree depth-first and copies the script of every behavior on every element;
     * a type used many times is copied each time, overwriting the same target.
     */
    private static void copyBehaviorsInUse(Element e, Project project, File targetDir)
            throws IOException {
        for (Behavior b : e.getBehaviors()) {
            String jsFile = b.getBehaviorType();
            copyBehavior(jsFile, project, targetDir);
        }
        for (Element child : e.getContained()) {
            copyBehaviorsInUse(child, project, targetDir);
        }
    }

    private static void copyBehavior(String behavior, Project proj,
                                     File targetDir) throws IOException {
        // The behavior type doubles as a path relative to the project's source directory, and the
        // same relative path is kept under targetDir.
        File f = new File(proj.getSrcDir(), behavior);
        File targetFile = new File(targetDir, behavior);
        File parentFile = targetFile.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        IoUtilities.copyFile(f, targetFile);
    }

    /**
     * Falls back to the project name when the screen gives no name or an empty one.
     */
    private static String getComponentName(Project project) {
        String componentName = project.getScreenData().getComponentName();
        if (componentName == null || componentName.equals("")) {
            componentName = project.getProjectName();
        }
        return componentName;
    }

    /**
     * Without a configured class name, one is derived from the project name: "My Game" becomes
     * My_Game through toValidFileName, giving javafx.tools.authoring.generated.my_game.My_Game.
     */
    private static String getComponentClassFullName(Project project) {
        String componentClassFullName = project.getScreenData().getComponentFullClassName();
        if (componentClassFullName == null || componentClassFullName.equals("")) {
            String name = toValidFileName(project.getProjectName());
            componentClassFullName = "javafx.tools.authoring.generated." + name.toLowerCase() + "." + name;
        }
        return componentClassFullName;
    }

    /**
     * Takes the text after the last dot: a.b.Main gives Main, and a name with no dot is returned
     * whole.
     */
    private static String getComponentClassSimpleName(String componentClassFullName) {
        String componentClass = null;
        int lastIndex = componentClassFullName.lastIndexOf(".");

        if (lastIndex == -1) { // No package
            componentClass = componentClassFullName;
        } else {
            componentClass = componentClassFullName.substring(lastIndex + 1, componentClassFullName.length());
        }
        return componentClass;
    }

    /**
     * Takes the text before the last dot: a.b.Main gives a.b, and a name with no dot gives the
     * empty string, meaning the default package.
     */
    private static String getComponentPackage(String componentClassFullName) {
        String componentPackage = null;

        int lastIndex = componentClassFullName.lastIndexOf(".");
        if (lastIndex == -1) { // No package, use default
            componentPackage = "";
        } else {
            componentPackage = componentClassFullName.substring(0, lastIndex);
        }
        return componentPackage;
    }

    /**
     * Rebuilds build and dist under the staging directory, and returns dist when copyLibs is set
     * and build otherwise; either directory holds the project jar. The steps run in a fixed order:
     * clean and create the directories, walk the classpath, generate and compile the component
     * source, write the descriptor, add imported components, write the manifest, then run jar.
     * Every external tool runs in buildDir, so relative names in classpaths and jar arguments
     * resolve there.
     */
    private static File packageApplication(Project project, Object platformImage,
                                           boolean copyLibs, boolean isComponent) throws Exception {
        // The SDK jar is copied into build/lib only for applications exported off Windows; in
        // every other case it is referenced by its absolute URI.
        boolean usePrivateSdk = !Utilities.isWindows() && !isComponent;
        List<String> manifestClasspathList = new ArrayList<String>();
        String javacClasspath = "";
        String projectJarFile = getProjectJarFileName(project);
        List<String> jarCmd = null;

        // Directory strucutre exported structure
        //
        // export===============||======================
        // || build ======||==================|| dist ========
        // || ||lib ===|| |
        // src assets src / lib artifacts
        // || ||jars|
        //
        File buildDir = new File(project.getProjectStagingDir(), BUILD_DIR_NAME);
        File buildLibDir = new File(buildDir, LIB_DIR_NAME);

        // Everything in build/lib except the SDK jar is removed, so libraries from earlier exports
        // drop out while the SDK copy survives and, if unchanged, is not copied again below.
        if (buildLibDir.exists() && buildLibDir.listFiles() != null) {
            for (File f : buildLibDir.listFiles()) {
                if (!f.getName().equals(SDK_JAR_FILE)) {
                    if (f.isDirectory()) {
                        IoUtilities.deleteDir(f);
                    } else {
                        f.delete();
                    }
                }
            }
        }
        // mkdir does nothing when the directory already exists, so a build directory kept from an
        // earlier export is reused.
        buildDir.mkdir();
        buildLibDir.mkdir();

        File distDir = new File(project.getProjectStagingDir(),
                                DIST_DIR_NAME);
        // dist is always rebuilt from scratch, unlike build.
        IoUtilities.deleteDir(distDir);
        distDir.mkdir();
        File distLibDir = new File(distDir, LIB_DIR_NAME);
        distLibDir.mkdir();

        // browse application ClassPath to fill up manifest & compilation classpath
        List<File> appClasspath = getApplicationClassPath(project);
        // With copyLibs, each entry is copied into the build tree. Without it, every directory and
        // every jar not on IGNORE_JAR is only referenced by absolute URI, so the resulting jar
        // finds its classpath only where those paths exist.
        for (File file : appClasspath) {
            if (copyLibs) {
                if (file.isFile()) {
                    if (file.getName().equals(SDK_JAR_FILE)) {
                        // SDK was specified by command line
                        if (usePrivateSdk) {
                            File target = new File(buildLibDir, file.getName());
                            // An identical SDK copy left from the last export is not copied again.
                            if (target.exists() && IoUtilities.compareData(file, target)) {
                                //Skipping ...
                            } else {
                                IoUtilities.copyFile(file, target);
                            }
                            manifestClasspathList.add(LIB_DIR_NAME + "/" + SDK_JAR_FILE);
                            // javac runs in buildDir, so this relative lib path finds the copy
                            // just made, and the leading dot adds buildDir itself.
                            javacClasspath += "." + File.pathSeparator + LIB_DIR_NAME + File.separator + SDK_JAR_FILE + File.pathSeparator;
                        } else {
                            // DO NOT COPY SDK, ADD ABSOLUTE FILE URI TO THE CLASSPATH
                            manifestClasspathList.add(file.toURI().toString());
                            javacClasspath += file.getAbsolutePath() + File.pathSeparator;
                        }
                    } else {
                        if (IGNORE_JAR.contains(file.getName())) {
                            // SKIP THOSE JARS
                        } else if (file.getName().equals(AT_JAR_FILE) || file.getName().equals(JS_JAR_FILE)) {
                            // Extract AuthoringTool.jar and js.jar directly into the build directory
                            File target = new File(buildDir, file.getName());
                            // An identical copy means the jar was already unpacked into buildDir
                            // by an earlier export, so extraction is skipped as well.
                            if (target.exists() && IoUtilities.compareData(file, target)) {
                            } else {
                                File targetMeta = new File(buildDir, "META-INF");
                                IoUtilities.copyFile(file, target);

                                // Extract content of jar!
                                jarCmd = new ArrayList<String>();
                                jarCmd.add(JDKBinPath + "jar");
                                jarCmd.add("xf");
                                jarCmd.add(target.getName());
                                // jar xf unpacks into the working directory buildDir. The
                                // extracted META-INF is then removed, because the final jar
                                // command packs every directory in buildDir except lib and would
                                // otherwise include it.
                                executeProcess(jarCmd, buildDir, true);
                                IoUtilities.deleteDir(targetMeta);
                            }
                        } else {
                            // Other jars go to build/lib and are listed in the manifest relative
                            // to the exported jar, as lib/name.jar.
                            File target = new File(buildLibDir, file.getName());
                            IoUtilities.copyFile(file, target);
                            manifestClasspathList.add(LIB_DIR_NAME + "/" + file.getName());
                        }
                    }
                } else { // => folder, just copy directly the content of the folder to the build directory
                    // A directory, such as the imported classes directory, has its contents merged
                    // into buildDir, so its top-level package folders get packed into the project
                    // jar.
                    IoUtilities.copyDirectory(file, buildDir);
                }
            } else {
                if (!IGNORE_JAR.contains(file.getName()) || file.isDirectory()) {
                    manifestClasspathList.add(file.toURI().toString());
                    javacClasspath += file.getAbsolutePath() + File.pathSeparator;
                }
            }
        }

        // Generate Component interface & Compile
        File componentFile = generateComponentInterface(project, buildDir);

        // javac gets no -d option, so the class file is written next to its source inside the
        // package directory, where the later jar step picks it up.
        List<String> javacCmd = new ArrayList<String>();
        javacCmd.add(JDKBinPath + "javac");
        javacCmd.add("-classpath");
        javacCmd.add(javacClasspath);
        javacCmd.add(componentFile.getAbsolutePath());
        executeProcess(javacCmd, buildDir, true);

        // Generate Component descriptor (icon if any, descriptor.json ...)
        File componentDescriptor = generateComponentDescriptor(project, platformImage, buildDir);
        String componentClassFullName = getComponentClassFullName(project);
        String componentPackage = getComponentPackage(componentClassFullName);
        // Dotted path of the descriptor as stored in the manifest, for example
        // a.b.descriptor.json; with the default package it starts with a dot.
        String descriptorPath = componentPackage + "." + componentDescriptor.getName();

        //Deal with imported components
        Set<ComponentImporter.Component> set = new HashSet<ComponentImporter.Component>();
        // Filled into a HashSet, so components that are equal are handled once.
        project.getComponentImporter().retrieveSubComponents(set);
        for (ComponentImporter.Component c : set) {
            File componentJar = new File(project.getComponentsDir(), c.getRelativePath());
            File componentDir = componentJar.getParentFile();
            // The whole directory holding each component jar is copied, with whatever sits beside
            // the jar, while the manifest points at the jar through its relative path under lib.
            IoUtilities.copyDirectory(componentDir, new File(buildLibDir, componentDir.getName()));
            manifestClasspathList.add(LIB_DIR_NAME + "/" + c.getRelativePath());
        }

        // Generate Manifest
        String manifestFileName = generateManifestFile(project, buildDir, descriptorPath, manifestClasspathList);

        // Build the jar
        jarCmd = new ArrayList<String>();
        // The arguments after cfm follow the flag order: first the jar to create, then the
        // manifest to use.
        jarCmd.add(JDKBinPath + "jar");
        jarCmd.add("cfm");
        jarCmd.add(projectJarFile);
        jarCmd.add(manifestFileName);

        // Add only folders to the jar
        for (File file : buildDir.listFiles()) {
            // lib stays outside the jar and ships next to it; loose files in buildDir, such as the
            // copied runtime jars and the manifest, are not packed as entries.
            if (file.isDirectory() && !file.getName().equals(LIB_DIR_NAME)) {
                jarCmd.add(file.getName());
            }
        }

        executeProcess(jarCmd, buildDir, true);

        // Only the jar and build/lib are copied to dist, giving the jar plus the lib folder that
        // its relative Class-Path entries expect.
        if (copyLibs) {
            IoUtilities.copyFile(new File(buildDir, projectJarFile),
                                 new File(distDir, projectJarFile));
            IoUtilities.copyDirectory(buildLibDir, distLibDir);
            return distDir;
        }

        return buildDir;
    }

    /**
     * Writes the generated component source to build/<package path>/<Class>.java and returns that
     * file, with project.fxd and the assets beside it, so they end up in the jar inside the
     * component's package. Any failure while generating the source is logged and rethrown as an
     * IOException.
     */
    private static File generateComponentInterface(Project project, File buildDir) throws IOException {
        File projectFxdFile = ToolRepository.getFxdFile(project.getProjectDir());
        String componentClassFullName = getComponentClassFullName(project);
        String componentClass = getComponentClassSimpleName(componentClassFullName);
        String componentPackage = getComponentPackage(componentClassFullName);
        // a.b.Main becomes a/b/Main on Unix-like systems, relative to buildDir.
        String componentFileName = componentClassFullName.replace(".",
                                                                  File.separator);

        // Generate the component source code
        String componentContent = null;
        try {
            componentContent = generateComponent(project.getScreenData().getRootElement(),
                                                 componentPackage, componentClass);
        } catch (Exception ex) {
            log(Level.SEVERE, null, ex);
            if (ex instanceof IOException) {
                throw (IOException) ex;
            }
            throw new IOException(ex);
        }

        File componentFile = new File(buildDir, componentFileName + ".java");
        componentFile.getParentFile().mkdirs();
        IoUtilities.writeFile(componentFile, componentContent);

        // Copy the project.fxd file into the same folder as the
        // component source code
        IoUtilities.copyFile(projectFxdFile, new File(
                componentFile.getParentFile(), "project.fxd"));

        // Copy project assets into the component's
        // assets folder. Make sure
        // that the components folder is not copied because otherwise
        // component definitions appear as if they were used.
        File targetAssets = new File(componentFile.getParentFile(),
                                     ASSETS_DIR_NAME);
        IoUtilities.copyDirectory(project.getAssetsDir(), targetAssets);

        // Copy the behavior files in use. In principle we could convert the files
        // and output the classes but it is hard to make the engine aware of that. So just
        // export the scripts as is.
        File targetSrc = new File(buildDir, SRC_DIR_NAME);
        // Behavior scripts go to build/src, a top-level directory that the jar step therefore
        // packs.
        copyBehaviorsInUse(project.getScreenData().getRootElement(), project, targetSrc);

        // DELETE COMPONENTS SUBFOLDER
        IoUtilities.deleteDir(new File(targetAssets, "components"));

        return componentFile;
    }

    /**
     * Writes descriptor.json into the component's package directory, which
     * generateComponentInterface has already created, and returns it. The name, class, fxd file,
     * version, size and optional icon path it holds describe the component to code that finds it
     * through the manifest's JavaFXComponent entry.
     */
    private static File generateComponentDescriptor(Project project, Object platformImage, File buildDir) throws IOException {

        // project name
        String componentName = getComponentName(project);

        String componentClassFullName = getComponentClassFullName(project);
        String componentPackage = getComponentPackage(componentClassFullName);

        String componentPackageFileName = componentPackage.replace(".", File.separator);
        File componentPackageFile = new File(buildDir, componentPackageFileName);

        // contruct icon file
        File componentIcon = toIcon(componentPackageFile, platformImage);
        String iconPath = null;
        if (componentIcon != null) {
            // Dotted like the descriptor path, for example a.b.icon_16.png.
            iconPath = componentPackage + "." + componentIcon.getName();
        }

        // Use JSONDocument to create descriptor string
        JSONDocument doc = new JSONDocument(JSONDocument.Type.OBJECT);
        doc.setString("name", componentName);
        doc.setString("class", componentClassFullName);
        doc.setString("at-fxd", "project.fxd");
        doc.setString("version", "1.0");
        // The size of this component if it were a control.
        Bounds bounds = project.getScreenData().getRootElement().getNode().getLayoutBounds();
        doc.setNumber("height", bounds.getHeight());
        doc.setNumber("width", bounds.getWidth());
        doc.setString("description", componentName);
        if (iconPath != null) {
            doc.setString("iconPath", iconPath);
        }

        String descriptorName = "descriptor.json";
        File componentDescriptor = new File(componentPackageFile, descriptorName);
        componentDescriptor.createNewFile();
        IoUtilities.writeFile(componentDescriptor, doc.toJSON());

        return componentDescriptor;
    }

    /**
     * Writes MANIFEST.MF in buildDir with Main-Class, an optional Class-Path and a JavaFXComponent
     * entry of the form "name,descriptorPath", which getComponentEntry and getComponentDescriptor
     * read back. It returns the bare file name, for the jar command run in buildDir.
     */
    private static String generateManifestFile(Project project, File buildDir, String descriptorPath, List<String> manifestClasspathList) throws IOException {
        String componentName = getComponentName(project);
        String manifestFileName = "MANIFEST.MF";

        String mainClass = "Main-Class: " + EXPORT_CLASS_NAME + "\n";

        // Class-Path entries are folded into continuation lines of at most 70 bytes
        StringBuilder manifestClasspath = new StringBuilder();
        int max = 70;
        for (String cp : manifestClasspathList) {
            // Each entry starts on a fresh continuation line, which begins with one space, and i
            // counts the bytes used on the line, starting at 1 for that space.
            manifestClasspath.append("\n ");
            // Entries are split on whole characters, counting the bytes each one takes in the
            // default charset, so a multi-byte character is never cut across two lines.
            int i = 1;
            for (int k = 0; k < cp.length(); ) {
                int next = cp.offsetByCodePoints(k, 1);
                String s = cp.substring(k, next);
                k = next;
                int len = s.getBytes().length;
                // For a plain ASCII entry of 80 characters, 69 characters fill the first line,
                // making 70 bytes with the space. The 70th character fails the test, starts a new
                // continuation line, and i is set to its byte count.
                if (i + len - 1 < max) {
                    manifestClasspath.append(s);
                    i += len;
                } else {
                    manifestClasspath.append("\n ");
                    manifestClasspath.append(s);
                    i = len;
                }
            }
            // A trailing space separates this entry from the next in the joined Class-Path value.
            manifestClasspath.append(" ");
        }

        String component = "JavaFXComponent: " + componentName + "," + descriptorPath + "\n";

        FileWriter fw = new FileWriter(new File(buildDir, manifestFileName));

        fw.write(mainClass);
        // Without any classpath entries the Class-Path header is left out.
        if (manifestClasspath.length() > 0) {
            fw.write("Class-Path: " + manifestClasspath.toString() + "\n");
        }
        fw.write(component);
        fw.close();

        return manifestFileName;
    }

    // Reads the JavaFXComponent entry from the manifest of a component jar
    public static Object getComponentEntry(File componentRef) {
        // Stays null when the file is not a jar or lacks the attribute; a missing manifest or a
        // read error is caught, logged, and also leaves null.
        Object entryValue = null;
        try {
            if (FileExtensions.isJarFile(componentRef)) {
                JarFile jf = new JarFile(componentRef);
                try {
                    Manifest manifest = jf.getManifest();
                    Attributes attr = manifest.getMainAttributes();
                    entryValue = attr.get(new Attributes.Name("JavaFXComponent"));
                } finally {
                    jf.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            log(Level.SEVERE, "Exception reading manifest {0}", ex.toString());
        }
        return entryValue;
    }

    // Create a new classloader to find the descriptor file from the path specified
    // otherwise the descriptor may not be found.
    private static Map<String, Object> getDescriptorContent(File f, String descriptorPath) {
        // The jar is the loader's only URL, and a file whose path can't become a URL throws
        // IllegalArgumentException.
        URL url = null;
        try {
            url = f.toURI().toURL();
        } catch (Exception ex) {
            throw new IllegalArgumentException("Invalid URL for file: " + f);
        }
        URL[] urls = new URL[]{url};
        URLClassLoader cl = new URLClassLoader(urls);
        return ATComponent.getDescriptorContent(cl, descriptorPath);
    }

    /**
     * Loads a descriptor only for file: URIs that name an existing jar whose manifest has a
     * JavaFXComponent entry. A missing file or a missing entry returns null after a console
     * message, while any other scheme or a file that is not a jar throws
     * UnsupportedOperationException.
     */
    public static Map<String, Object> getComponentDescriptor(String name, URI codebase) {
        if (codebase == null) {
            throw new IllegalArgumentException("codebase can't be null");
        }

        String componentDescriptorPath = null;
        File f = null;
        if (codebase.getScheme().equalsIgnoreCase("file")) {
            f = new File(codebase);
            if (!f.exists()) {
                System.err.println("Trying to load Component " + name + " that doesn't exists at path: " + codebase);

                return null;
            }
            if (FileExtensions.isJarFile(f)) {
                String value = (String) getComponentEntry(f);
                if (value == null) {
                    System.out.println("Not a component.");
                    return null;
                }

                // The entry reads "name,descriptorPath" as written by generateManifestFile, so the
                // second comma-separated piece is the descriptor's dotted path.
                String[] splet = value.split(",");
                String compName = splet[0];
                componentDescriptorPath = splet[1];

                if (componentDescriptorPath == null) {
                    throw new IllegalArgumentException("Descriptor not found");
                }

                return getDescriptorContent(f, componentDescriptorPath);
            }
            throw new UnsupportedOperationException("UNSUPPORTED URI" + codebase);
        }
        throw new UnsupportedOperationException("UNSUPPORTED URI" + codebase);
    }

    /**
     * Copy dependencies of all embedded components found in Component jar
     */
    public static class DependenciesCopier implements ClassPathVisitor.VisitTask {

        /**
         * Directory where the next start call creates its folder; found moves it to the lib folder
         * beside the most recently copied jar.
         */
        private File currentDir;
        /**
         * Null until the first start, which is how start tells the root jar apart from its
         * dependencies.
         */
        private File latestCopiedParent = null;
        /**
         * Name given to the root jar's copy; dependencies keep their own file names.
         */
        private String copyName;

        public DependenciesCopier(File currentDir, String copyName) {
            this.currentDir = currentDir;
            this.copyName = copyName;
        }

        @Override
        public void start(File file) throws IOException {
            // Trace with currentDir /out and copyName Foo.jar: the root jar goes to
            // /out/Foo/Foo.jar, found then sets currentDir to /out/Foo/lib, and the next start,
            // for b.jar, writes /out/Foo/lib/b/b.jar. A name without a dot throws IOException.
            String name = (latestCopiedParent == null ? copyName : file.getName());
            int dotIndex = name.lastIndexOf(".");
            String dirName = null;
            if (dotIndex != -1) {
                dirName = name.substring(0, dotIndex);
                File compDir = new File(currentDir, dirName);
                compDir.mkdir();
                latestCopiedParent = new File(compDir, name);

                IoUtilities.copyFile(file, latestCopiedParent);
            } else {
                throw new IOException("Name is not a valid file name " + name);
            }
        }

        @Override
        public void found(File parent, File dependency) throws IOException {
            // parent and dependency are not read: the method only creates and selects the lib
            // folder beside the latest copy, and every later start lands there until found runs
            // again.
            File compSubLibDir = new File(latestCopiedParent.getParent(), LIB_DIR_NAME);
            compSubLibDir.mkdir();
            currentDir = compSubLibDir;
        }
    }

    /**
     * Walks a jar's manifest Class-Path depth-first and tells a VisitTask about each jar it
     * reaches.
     */
    public static class ClassPathVisitor {

        private File jarFile;
        private VisitTask task;

        public ClassPathVisitor(File jarFile, ClassPathVisitor.VisitTask task) {
            this.jarFile = jarFile;
            this.task = task;
        }

        public void visit() throws IOException {
            visit(jarFile);
        }

        /**
         * Reads Class-Path and closes the jar before task.start. Every usable item is then
         * reported through found before recursion into any of them, so all found calls for one jar
         * come before the start of its first dependency.
         */
        private void visit(File jarFile) throws IOException {
            JarFile jar = new JarFile(jarFile);
            String cp;
            try {
                Manifest manifest = jar.getManifest();
                Attributes attr = manifest.getMainAttributes();
                cp = attr.getValue(Attributes.Name.CLASS_PATH);
            } finally {
                jar.close();
            }
            // start runs for every visited jar, and it runs before any found call for that jar.
            task.start(jarFile);
            if (cp != null) {

                // Items are separated by single spaces, as in the manifest Class-Path format.
                String[] items = cp.split(" ");

                List<File> comps = new ArrayList<File>();
                for (String item : items) {
                    // The SDK jar and absolute paths are skipped, and the remaining items resolve
                    // against the directory of the jar being visited, so lib/x.jar in /c/a.jar
                    // means /c/lib/x.jar.
                    if (!item.endsWith("jfxrt.jar") && !item.startsWith("/")) {
                        File subComp = new File(jarFile.getParentFile(), item);
                        // Items that resolve to the jar's own directory, or to nothing on disk,
                        // are only logged and never visited.
                        if (subComp.equals(jarFile.getParentFile()) || !subComp.exists()) {
                            java.util.logging.Logger.getLogger(ComponentImporter.class.getName()).log(Level.SEVERE, "Dependency {0} doesn't exist or is not a valid dependency.", subComp);
                        } else {
                            task.found(jarFile, subComp);
                            comps.add(subComp);
                        }
                    }
                }

                for (File comp : comps) {
                    visit(comp);
                }
            }
        }

        /**
         * start receives each visited jar, and found receives each parent and dependency pair.
         */
        public interface VisitTask {

            void found(File parent, File dependency) throws IOException;

            void start(File file) throws IOException;
        }
    }

    /**
     * "My Game" gives My_Game.jar; dots are not replaced, so the extension survives.
     */
    public static String getProjectJarFileName(Project project) {
        return toValidFileName(project.getProjectName() + ".jar");
    }

    /**
     * Replaces every space and each listed punctuation character with an underscore, keeping every
     * other character, including dots.
     */
    public static String toValidFileName(String name) {
        return name.replaceAll("[ \\$\\+\\-\\&\\*\\#@=\\?,/:;<>%\\{\\}\\|\\\\^~]", "_");
    }

    /**
     * Returns the runtime classpath followed by the imported user jars and the imported classes directory.
     */
    private static List<File> getApplicationClassPath(Project project) {
        // Starts from a new list built by getRuntimeClasspath, so appending here leaves no shared
        // list changed.
        List<File> cp = getRuntimeClasspath();

        // append imported jar
        for (File file : project.getUserLibImporter().getImportedJars()) {
            cp.add(file);
        }
        // append imported classes
        cp.add(project.getUserLibImporter().getClassesDir());

        return cp;
    }

    private static List<File> getRuntimeClasspath() {
        // Splits the tool's own java.class.path on the platform separator into File objects,
        // keeping their order.
        StringTokenizer st = new StringTokenizer(System.getProperty("java.class.path"),
                                                 File.pathSeparator);
        ArrayList<File> list = new ArrayList<File>();
        while (st.hasMoreTokens()) {
            list.add(new File(st.nextToken()));
        }
        return list;
    }

    /**
     * Each argument is followed by one space and none is quoted, so the text serves for display.
     */
    public static String createCommandLine(List<String> lst) {
        StringBuilder builder = new StringBuilder();
        for (String arg : lst) {
            builder.append(arg).append(" ");
        }
        return builder.toString();
    }

    /**
     * Runs cmd in wDir with stderr merged into stdout, echoes output as it arrives and returns all
     * of it as one string; a nonzero exit raises an IOException carrying that output. The calling
     * thread blocks until the process ends.
     */
    public static String executeProcess(List<String> cmd, File wDir, boolean displayCmd) throws IOException {       
        if (displayCmd) {
            println(System.out, "Executing command line: " + createCommandLine(cmd));
        }
        try {
            ProcessBuilder builder = new ProcessBuilder(cmd);
            builder = builder.directory(wDir);
            // With the streams merged, one reader thread drains everything the process writes.
            builder.redirectErrorStream(true); 

            Process process = builder.start();
            
            final InputStream processOut = process.getInputStream();
            final ByteArrayOutputStream oStream = new ByteArrayOutputStream();
            Thread readThread = new Thread("Tool Read Output Thread") {

                @Override
                public void run() {
                    try {
                        byte[] bytes = new byte[4096];
                        int n;
                        // read returns -1 at end of stream, which ends the loop. Each chunk is
                        // decoded on its own with the default charset for the echo, while the raw
                        // bytes are kept for the result.
                        while ((n = processOut.read(bytes)) > 0) {
                            println(System.out, new String(bytes, 0, n));
                            oStream.write(bytes, 0, n);
                        }
                        processOut.close();
                    } catch (IOException ex) {
                        log(Level.SEVERE, null, ex);
                    }
                }
            };
            // Daemon, so a reader still blocked on the pipe does not keep the JVM alive.
            readThread.setDaemon(true);
            readThread.start();                      
            // The process is waited for, then the reader thread, so all output still buffered in
            // the pipe is in the returned string and in the error message.
            process.waitFor();
            readThread.join();
            process.destroy();            
            if (process.exitValue() != 0) {
                throw new IOException("Process execution failed:\n" + oStream.toString());
            }
            return oStream.toString();
        } catch (Exception ex) {
            if (displayCmd) {
                println(System.err, "Process execution Error " + ex);
            }
            // Avoid nesting several IOException
            if (ex instanceof IOException) {
                throw (IOException) ex;
            }
            // Other failures, such as an interrupted wait, are wrapped in an IOException.
            throw new IOException(ex);
        }
    }

    /**
     * Re-indents generated source by counting braces and parentheses.
     */
    private static class Indenter {

        private static final char lbrace = "{".charAt(0);
        private static final char lparen = "(".charAt(0);
        private static final char rbrace = "}".charAt(0);
        private static final char rparen = ")".charAt(0);
        private static final char backslash = "\\".charAt(0);

        /**
         * Each line is trimmed and prefixed with four spaces per open level, and leading closers
         * lower the level for that line only. For "} else {" at level 2, the line prints at level
         * 1 and the level stays 2, since its } and { cancel; a negative level prints no spaces.
         */
        public static String indentString(String s) {
            String[] lines = s.split("\n");
            int indent = 0; // actual indentation level (one ident = 4 spaces)
            StringBuilder result = new StringBuilder();

            for (String line : lines) {
                // if begins withe a '}' then we must output less spaces
                int thisIndent = indent;
                for (int i = 0; i < line.length(); i++) {
                    char c = line.charAt(i);
                    if (c == rbrace || c == rparen) {
                        thisIndent--; // skip one ident level if begins with a }
                    } else {
                        break;
                    }
                }

                // insert spaces
                for (int i = 1; i <= thisIndent; i++) {
                    result.append("    ");
                }

                result.append(line.trim()).append("\n");

                // now, update the indentation level from braces and parentheses
                int backslashes = 0;
                // Only backslash runs are considered: a brace or parenthesis after an odd number
                // of backslashes is not counted.
                for (int i = 0; i < line.length(); i++) {
                    char c = line.charAt(i);
                    if (c == backslash) {
                        backslashes++;
                    } else {
                        // if the number of backslashes is odd then the parenthesis
                        // is quoted and should not be counted
                        if (backslashes % 2 == 0) {
                            if ((c == lbrace) || (c == lparen)) {
                                indent++;
                            } else if ((c == rbrace) || (c == rparen)) {
                                indent--;
                            }
                        }

                        backslashes = 0;
                    }
                }
            }

            return result.toString();
        }
    }

    /**
     * Generated getter body that reads through the lazily built property object.
     */
    private static String genericGetContent(String modelName) {
        return "return " + modelName + "Property().getValue();\n";
    }

    /**
     * Generated setter body; the property argument is not read.
     */
    private static String genericSetContent(String modelPropertyName, Property property) {
        return modelPropertyName + "Property().setValue(value);\n";
    }
    
    /**
     * Returns the body of the generated xxxProperty() method. On the first call it creates an
     * anonymous subclass of modelType whose getValue casts getPropertyValue(name) to type and, for
     * writable properties, whose store passes the value to setPropertyValue(name, value); later
     * calls return the same object.
     */
    private static String generateModel(Property property, String modelType, Class<?> type, String modelPropertyName) {
        StringBuilder builder = new StringBuilder();
        builder.append("if(").append(modelPropertyName).append("== null) {\n")
                .append(modelPropertyName).append(" = new ").append(modelType).append("(){\n");
                
        if (!property.isReadOnly()) {
            builder.append("@Override\n")
                    .append("protected void store(").append(type.getName()).append(" value) {\n")
                    .append(" setPropertyValue(\"")
                    .append(property.getName())
                    .append("\", value);\n")
                    .append("}\n");
        }

        builder.append("@Override\n")
                .append("public ").append(type.getName()).append(" getValue() {\n")
                .append("return (").append(type.getName()).append(")")
                .append(" getPropertyValue(\"")
                .append(property.getName())
                .append("\");\n")
                .append("}\n");
        builder.append("};\n")
                .append("}\n");
        builder.append("return ").append(modelPropertyName).append(";\n");

        return builder.toString();
    }

    /**
     * Emits, for one property, a private field holding the property object, a getter, the
     * xxxProperty() accessor and, unless the property is read-only, a setter. For a property speed
     * whose current value is a java.lang.Double, the field is
     * javafx.beans.property.ObjectProperty<java.lang.Double> speed, and the getter returns
     * speedProperty().getValue().
     */
    private static String generateProperty(Property property, Behavior b) {
        StringBuilder builder = new StringBuilder();
        String name = Utils.capitalize(property.getName());
        Class<?> type = (Class<?>) property.getType();
        // When the behavior currently holds a non-null value, that value's runtime class becomes
        // the generated type; otherwise the declared type is used.
        Object val = property.getProp().get(b);
        if (val != null) {
            type = val.getClass();
        }
        String modelType = propertyModel(type);
        
        builder.append("private ").append(modelType).append(" ").append(property.getName()).append(";\n");
        
        builder.append("public ").append(type.getName()).append(" get").append(name).append("() {\n")
                .append(genericGetContent(property.getName()))
                .append("}\n");
        
        builder.append("public ").append(modelType).append(" ").append(property.getName()).append("Property").
                append("() {\n")
                .append(generateModel(property, modelType, type, property.getName()))
                .append("}\n");
        
        if (!property.isReadOnly()) {
            builder.append("public void set").append(name).append("(").append(type.getName()).append(" value) {\n")
                    .append(genericSetContent(property.getName(), property))
                    .append("}\n");
        }

        return builder.toString();
    }
    
    private static String propertyModel(Class<?> type) {
        return OBSERVABLE_OBJECT.getName() + "<" + type.getName() + ">";
    }

    /*
     ** Generate the source for the component
     */
    private static String generateComponent(Element rootElement,
                                            String packageName, String className) throws Exception {
        // Only the root element's first behavior supplies properties and messages, so the root
        // must have at least one behavior; otherwise get(0) throws, and generateComponentInterface
        // rethrows that as an IOException.
        Behavior b = rootElement.getBehaviors().get(0);
        Info info = Info.getFor(b);

        StringBuilder allProperties = new StringBuilder();
        for (PropertySet ps : info.getCategories()) {
            // Every property of every category becomes generated members, in category order.
            for (Property p : (List<Property>) (List<?>) ps.getProperties()) {
                allProperties.append(generateProperty(p, b));
            }
        }

        StringBuilder allMessages = new StringBuilder();
        Set<String> messages = b.messages();
        // Each message becomes a varargs method that forwards its name and arguments to invoke.
        for (String msg : messages) {
            allMessages.append("public void ").append(msg).
                    append("(Object... args)").
                    append(" { invoke(\"").append(msg).
                    append("\", args);}\n");
        }

        // The whole class is built as one string and then re-indented; the constructor passes the
        // class itself to the ATComponent super constructor.
        return Indenter.indentString("package " + packageName + ";\n"
                + "import com.oracle.javafx.authoring.runtime.*;\n"
                + "public class " + className
                + " extends ATComponent" + " {\n"
                + "public " + className + "() throws Exception {" + "super("
                + className + ".class);}\n"
                + allProperties.toString()
                + allMessages.toString() + "}");
    }

    /**
     * Background export job that export runs on a plain Thread; it reports to the listener itself
     * and returns null.
     */
    static class ExportTask extends Task<Object> {
    
        private Project project;
        private ExportLifeCycleListener listener;
        private Object platformImage;// specify here the alternative icon if any
        private boolean copyLibs = true;

        ExportTask(Project project, ExportLifeCycleListener listener, Object platformImage, boolean copyLibs) {
            this.project = project;
            this.listener = listener;
            this.platformImage = platformImage;
            this.copyLibs = copyLibs;
        }

        @Override
        protected Object call() throws Exception {
            try {
                // isComponent is false, so exports off Windows carry a private SDK copy.
                File distDir = packageApplication(project, platformImage, copyLibs, false);
                
                // The jar exists in both directories that packageApplication can return, so the
                // suggested command points at a real file either way.
                String jarFilePath = distDir.getCanonicalPath() + File.separator + ExportUtil.getProjectJarFileName(project);
                
                listener.done("Publishing OK.\nTo run this application use the following command line:"
                                                                                      + "\n\n\tjava -jar \"" + jarFilePath + "\"\n");
            } catch (Exception e) {
                e.printStackTrace();
                // Errors never leave call; they reach the listener through failedExport.
                failedExport(e, listener, project);
            }
            return null;

        }
    }

    /**
     * Runs ExportPreviewExecutor in a separate JVM with the application classpath and the project
     * directory as its single argument, working in that directory. Failures are logged and
     * printed, not rethrown.
     */
    static class ExportPreviewTask extends Task<Object> {

        private Project project;

        ExportPreviewTask(Project project) {
            this.project = project;
        }

        @Override
        protected Object call() throws Exception {
            try {
                String javaClasspath = "";

                List<File> cp = getApplicationClassPath(project);

                for (File file : cp) {
                    javaClasspath += file.getAbsolutePath()
                            + File.pathSeparator;
                }

                List<String> javaCmd = new ArrayList<String>();
                javaCmd.add(JDKBinPath + "java");
                javaCmd.add("-cp");
                javaCmd.add(javaClasspath);
                javaCmd.add(ExportPreviewExecutor.class.getName());
                javaCmd.add(project.getProjectDir().toString());

                executeProcess(javaCmd, project.getProjectDir(), true);

            } catch (Exception e) {
                java.util.logging.Logger.getLogger(ExportPreviewTask.class.getName()).log(Level.SEVERE, "Preview failed.");
                e.printStackTrace();
            }
            return null;

        }
    }

    /**
     * Queues the print on the JavaFX application thread with Platform.runLater, so messages from
     * worker threads print in the order they were posted.
     */
    private static void println(final PrintStream stream, final String message) {
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                stream.println(message);
            }
        });
    }

    /**
     * Logs on the JavaFX thread; getClass() inside the anonymous Runnable names the logger after
     * that anonymous class, not after ExportUtil.
     */
    private static void log(final Level level, final String string, 
                            final Throwable throwable) {
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                Logger.getLogger(getClass().getName()).
                        log(level, string, throwable);
            }
        });
    }
    
    /**
     * Variant whose single object fills the {0} placeholder of the message.
     */
    private static void log(final Level level, final String string, 
                            final Object object) {
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                Logger.getLogger(getClass().getName()).
                        log(level, string, object);
            }
        });
    }
}
