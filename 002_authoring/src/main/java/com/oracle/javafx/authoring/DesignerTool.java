/*
 * Coordinates the authoring application through static methods: it starts up from command-line
 * arguments, opens FXML files into frames, drives save, close and exit, and keeps global settings
 * across runs. Startup goes through init or initFromRemote into commonInit. commonInit opens the
 * most recent project, or the files given as arguments, or else a blank project. Opening a file
 * first looks for a frame already showing it, then for a frame whose blank document can be
 * replaced, and only then makes a new frame. Exit asks every frame to close, closes their
 * projects, and writes settings through PersistenceHandler before stopping the launcher and the
 * platform. Calls share state through lastDirectory, the stored launcher and the exitRequested and
 * canExit flags.
 */
package com.oracle.javafx.authoring;

import com.oracle.javafx.authoring.files.FileChooserWrapper;
import com.oracle.javafx.authoring.persist.FXMLDocument;
import com.oracle.javafx.authoring.persist.Template;
import com.oracle.javafx.authoring.util.Utils;
import javafx.scene.control.skin.MenuBarSkin;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.stage.FileChooser;
import javafx.stage.Screen;
import javafx.stage.Stage;

public class DesignerTool {

    /*
     * Top-level application info
     */
    public static final Prefs PREFERENCES = new Prefs();

    /**
     * Application name.
     */
    public static final String NAME = "JavaFX Scene Builder";

    private static final String HG_STAMP = "Version: 1.0-b50, Changeset: 22db15834430";

    /**
     * Application version.
     */
    public static final String VERSION =
              HG_STAMP != null ? HG_STAMP : "Unknown: This build was not run with the bake-hg-tip target";

    private static final String DATE_STAMP = "2012-08-07 16:35";

    /**
     * Application build date.
     */
    public static final String DATE = DATE_STAMP != null ? DATE_STAMP
            : "Unknown: This build was not run with the bake-hg-tip target";

    /*
     * Life-cycle management
     */

    private static boolean canExit = true;

    /**
     * A cancelled popup withdraws any pending exit request, so isExitRequested reports false even
     * though exit() had set the flag.
     */
    static void popupClosed(VTPopup popup) {
        if (popup.isCanceled()) {
            exitRequested = false;
        }
        // Cover the case where the popup cancel is part of exiting an application
        // with no frame, and it should not exit because the shutdown procedure
        // has not completed.
        if (isLastFrame()) {
            exitLauncher();
            // TODO: All the smooth handling of "last window closing" should be
            // managed by the launcher.
        }
    }

    /**
     * For unit tests only: the assert requires the test context when assertions are on. canExit
     * then becomes false, so exit() still saves settings but stops neither the launcher nor the
     * platform.
     */
    @KeepUnused
    public static void checkCanExit() {
        assert Utils.isRunningUnitTests();
        canExit = !Utils.isRunningUnitTests();
    }

    /*
     * Miscellaneous
     */

    private static File lastDirectory;

    public static File getLastDirectory() {
        return lastDirectory;
    }

    /**
     * The directory precondition is checked only by the assert; with assertions off, a plain file
     * would be stored as the last directory.
     */
    public static void updateLastDirectory(File file) {
        assert file.isDirectory();
        lastDirectory = file;
    }

    /**
     * With a frame, the key and its arguments go to the frame's warning display. Without one, only
     * the raw key is printed to standard error and the arguments are dropped.
     */
    public static void showMessage(Frame frame, String key, Object... messageArguments) {
        if (frame != null) {
            frame.printWarning(key, messageArguments);
        } else {
            final PrintStream err = System.err;
            err.println(key);
        }
    }

    /**
     * Tries to replace a "blank" (newly become or created) frame with a newly loaded <code>Project</code>.
     * If no appropriate frame is found, a new frame will be created.
     * @param sourceFrame
     * @param fxmlFile
     * @return
     */
    public static boolean loadFXMLLayout(Frame sourceFrame, File fxmlFile) {
        return loadFXMLLayout(sourceFrame, fxmlFile, null);
    }

 /*
  * TODO: Complete again the implementation (only frames decorated with the same classloader should be taken into account)
  */
    public static boolean loadFXMLLayout(Frame sourceFrame, File fxmlFile, ClassLoader classLoader) {
        // test if this file is already open
        Project existing = Project.findFor(fxmlFile);
        // A file already open in some frame is not loaded again; that frame is raised and the call
        // still reports success.
        if (existing != null) {
            final Frame existingFrame = Frame.get(existing);
            assert existingFrame != null;
            existingFrame.getStage().toFront(); // TODO want to get some indication that it already exists, like bounce it to front
            return true;
        }
        try {
            // The classLoader argument only reaches Project.forFxml; choosing a frame to reuse
            // below does not look at it.
            final Project project = Project.forFxml(fxmlFile, classLoader);
            boolean reusedFrame = false;
            // Frames are tried in the order Frame.getFrames returns them. The first one that takes
            // the project in place of a blank document wins, and the loop stops.
            for (Frame f : Frame.getFrames()) {
                reusedFrame = f.replaceBlankDocument(project);
                if (reusedFrame) {
                    f.getStage().toFront();
                    break;
                }
            }
            // No frame could take the project, so a new frame is offset from the source frame by
            // initFrameFromSource before it is shown.
            if (!reusedFrame) {
                final Frame frame = Frame.make(project);
                initFrameFromSource(frame, sourceFrame);
                frame.show();
            }
            // The load succeeded but the file names types that could not be resolved. The project
            // is flagged so its next save goes through save as, and a popup lists those types.
            if (!project.getUnknownTypes().isEmpty()) {
                project.setSaveAsNeeded(true);
                VTPopup p = VTPopup.buildUnknownTypesPopup(project);
                p.show();
                ((Stage)p.getPopup()).toFront();
            }
            return true;
        } catch (Exception ioe) {
            // A parse failure whose document has unknown types gets the unknown-types popup
            // instead of the generic open error; either way the call returns false.
            if (ioe instanceof FXMLDocument.FxmlParseException) {
                FXMLDocument doc = ((FXMLDocument.FxmlParseException)ioe).getDocument();
                if (doc != null && !doc.getUnknownTypes().isEmpty()) {
                    VTPopup p = VTPopup.buildUnknownTypesPopup(
                            (FXMLDocument.FxmlParseException)ioe, sourceFrame);
                    p.show();
                    ((Stage)p.getPopup()).toFront();
                    return false;
                }
            }
            Utils.println("Load error", ioe);
            Utils.println(ioe.toString());
            VTPopup p = VTPopup.buildFileOpenError(fxmlFile.getAbsolutePath(), ioe);
            p.show();
            ((Stage)p.getPopup()).toFront();
            return false;
        }
    }

    /*
     * Project lifecycle
     */
    
    public static void saveUnsavedProject(final Frame frame, final boolean close) {
        // Asks for a target file and refuses one already open in a frame, then saves there. When
        // close is true, the frame is closed only after a successful save.
        final Runnable save = new Runnable() {

            @Override
            public void run() {
        FileChooserWrapper fileChooser = FileChooserWrapper.create()
                .title(Utils.getI18N().getString("window.title.saveas"))
                .extensionFilters(new FileChooser.ExtensionFilter(Utils.getI18N().getString("menu.file.type.fxml"), "*.fxml"))
                .build();
        // A null result means the dialog was cancelled, and nothing is saved.
        File fxmlFile = fileChooser.showSaveDialog(frame.getStage());
        if (fxmlFile != null) {
            if (Project.findFor(fxmlFile) != null) {
                // Project already in one of the frames, blocking operation.
                DesignerTool.showMessage(frame, "messagebar.cannot.save.already.opened", fxmlFile);
                return;
            }
            try {
                updateFrame(frame, fxmlFile);
                if (close) {
                    frame.close();
                }
            } catch (Exception e) {
                // The cause's text is preferred over the wrapping exception's when a cause exists.
                final Throwable cause = e.getCause();
                final String msg = cause == null ? e.toString() : cause.toString();
                DesignerTool.showMessage(frame, "messagebar.cannot.create", msg);
            }
        }
    }
        };
        
        // When closing, the runnable is handed to a save-untitled popup instead of running at
        // once; otherwise the save dialog opens immediately.
        if (close) {
            VTPopup<?> popup = VTPopup.buildSaveUntitledPopup(frame, close, save);
            popup.show();
        } else {
            save.run();
        }
    }

    private static void keepSizeAndPosition(Frame newFrame, Frame currentFrame) {
        newFrame.getStage().setWidth(currentFrame.getStage().getWidth());
        newFrame.getStage().setHeight(currentFrame.getStage().getHeight());
        newFrame.getStage().setX(currentFrame.getStage().getX());
        newFrame.getStage().setY(currentFrame.getStage().getY());
    }

    // Save as: saves the project of the frame in a new file and refreshes
    // the frame title.
    public static void updateFrame(Frame current, File newFile) throws IOException {
        // The name is forced to end in .fxml before saving. After the save, the title is refreshed
        // and the transaction manager gets a starting notification followed by the unknown-changes
        // notification, in that order.
        final File validFile = addExtension(newFile);
        current.getProject().saveAs(validFile);
        current.refreshTitle();
        current.getProject().getTransactionManager().notifyUnknownChangesStarting();
        current.getProject().getTransactionManager().notifyUnknownChanges();
    }

    /**
     * The frame closes only when canCloseFrame agrees; otherwise a popup may have opened and the
     * frame stays.
     */
    public static void closeProject(Frame frame) {
        if (canCloseFrame(frame)) {
            frame.close();
        }
    }

    /**
     * Example: "layout" becomes "layout.fxml" in the same parent directory, while "Main.FXML" is
     * kept as it is because the check is case-insensitive.
     */
    private static File addExtension(File fxmlFile) {
        String name = fxmlFile.getName();
        File fxmlDir = fxmlFile.getParentFile();

        // proposed name is always .fxml
        if (!name.toLowerCase().endsWith(".fxml")) {
            name += ".fxml";
        }
        return new File(fxmlDir, name);
    }

    /*
     * Menu and menu bar actions.
     */
    @KeepUnused
    public static boolean saveOnClose = false;


    /**
     * Creates and display a new frame for the specified project.
     */
    public static Frame newProject(Template type) {
        Project proj = Project.create(type);
        Frame f = Frame.make(proj);
        f.show();
        return f;
    }

    /**
     * Opens a  file.
     */
    public static boolean openExistingFxml(Frame frame) {
        final FileChooserWrapper fileChooser = FileChooserWrapper.create()
          .title(Utils.getI18N().getString("window.title.open"))
          .extensionFilters(new FileChooser.ExtensionFilter(Utils.getI18N().getString("menu.file.type.fxml"), "*.fxml"))
          .build();
        // With no frame, the dialog opens without an owner stage.
        Stage stage = frame == null ? null : frame.getStage();
        final File fxmlFile = fileChooser.showOpenDialog(stage);
        // Cancelling the dialog returns false without touching any frame.
        if (fxmlFile == null) {
            return false;
        }
        return loadFXMLLayout(frame, fxmlFile);
    }

    /**
     * Initialize the module in client mode, based on the command
     * line arguments received from the server instance.
     */
    public static void initFromRemote(String[] args) {
        // With no arguments, a blank project opens directly and commonInit is skipped, open-latest
        // option included. Otherwise the arguments are logged, parsed and handed to commonInit.
        if (args == null || args.length == 0) {
            newProject(Template.EMPTY_FXML);
        } else {
            Utils.println("Received some args "+args.length);
            for (String arg : args) {
                Utils.println(arg);
            }
            Main.Arguments arguments = new Main.Arguments();
            Main.parseArguments(args, arguments);
            commonInit(arguments, true);
        }
    }

    /**
     * Initialize the module in server mode, based on the command line
     * installed args.
     */
    static void init(Stage primaryStage) {
        // An empty argument array is parsed into fresh Arguments, which are handed to the
        // launcher.
        Main.Arguments args = new Main.Arguments();
        Main.parseArguments(new String[]{}, args);
        // The handoff to the launcher
        init(primaryStage, SceneBuilderLauncher.getLauncher(args));
    }
    
    public static void init(Stage primaryStage, SceneBuilderLauncher sblauncher) {
        // The launcher is stored first because exitLauncher reads it. Settings are loaded before
        // commonInit so the recent-project list and lastDirectory are filled when open-latest
        // consults them.
        launcher = sblauncher;
        new UiPersistence().load(new PersistenceHandler());
        commonInit(sblauncher.getArguments(), false);
    }

    // Currently saved as singleton
    private static SceneBuilderLauncher launcher;

    /**
     * True when no frame remains.
     */
    private static boolean isLastFrame() {
        return Frame.getFrames().isEmpty();
    }

    /**
     * Tries, in order, the most recent project (when openLatest is set) and then each file named
     * on the command line. It falls back to a blank project only when neither path handled
     * anything.
     */
    private static void commonInit(final Main.Arguments arguments, boolean toFront) {
        // On success the method returns at once and any file arguments are ignored; a failed load
        // only logs and falls through to the file arguments.
        if (arguments.options.openLatest) {
            List<Project.RecentProject> recents = Project.getRecentProjects();
            if (!recents.isEmpty()) {
                try {
                    final Project project =Project.forFxml(recents.get(0).getFile());
                    // An existing frame for the project is reused; a new one is made only when
                    // none exists.
                    Frame frame = Frame.get(project);
                    if (frame == null) {
                        frame = Frame.make(project);
                    }
                    frame.show();
                    lastDirectory = recents.get(0).getFile().getParentFile();
                    return;
                } catch (IOException ex) {
                    Utils.println("Could not open latest", ex);
                }
            }
        }

        /* Create the blank frame unless a specified file was handled,
         * so a blank screen shows instead of nothing.
         */
        boolean createNewProject = true;
        // Each argument is opened on its own. A failing one shows an error popup but still clears
        // createNewProject, so an unreadable file leaves no blank frame behind.
        if (!arguments.orphans.isEmpty()) {
            for (String f : arguments.orphans) {
                try {
                    final File file = new File(f);
                    final Project project = Project.forFxml(file);
                    Frame frame = Frame.get(project);
                    if (frame == null) {
                        frame = Frame.make(project);
                        frame.show();
                    }
                    createNewProject = false;
                    // Bounce to front if it was opened.
                    frame.getStage().toFront();
                    // After the loop, lastDirectory holds the parent of the last file that opened.
                    lastDirectory = file.getParentFile();
                } catch (Exception ex) {
                    Utils.println(ex.toString());
                    VTPopup p = VTPopup.buildFileOpenError(f, ex);
                    p.show();
                    ((Stage)p.getPopup()).toFront();
                    createNewProject = false;
                }
            }
        }

        // Create the frame when required.
        if (createNewProject) {
            newProject(Template.EMPTY_FXML);
        }
    }

    /**
     * Displays the about box.
     */
    public static void onAbout(Frame frame) {
        AboutBox.make(Utils.getI18N().getString("window.title.about"), frame);
    }

    /**
     * Stores the user preferences.
     */
    private static void saveUi() {
        // Writes settings through the same PersistenceHandler type that init loads them with.
        new UiPersistence().save(new PersistenceHandler());
    }

    /**
     * An untitled project, or one marked as needing "save as", goes through "save as". A project
     * whose file changed on disk asks before
     * overwriting. Otherwise it saves in place. The close argument is not used here.
     */
    static void saveProject(Frame frame, boolean close) throws IOException {
        final Project project = frame.getProject();
        if (project.isUntitledProject() || project.isSaveAsNeeded()) {
            saveUnsavedProject(frame, false);
        } else if (frame.getProject().needsOverwrite()) {
            VTPopup<?> popup = VTPopup.buildOverwritePopup(frame);
            popup.show();
        } else {
            project.save();
            // The saved file's name is filled into the localized pattern through MessageFormat.
            frame.printInfo(MessageFormat.format(
                    Utils.getI18N().getString("menu.file.save.info"),
                    project.getProjectFxmlFile().getName()));
        }
    }

    /**
     * Returns true only when the frame is already closed or its project is clean. Every other case
     * returns false. In the dirty cases the frame is raised and a save popup decides what happens
     * next.
     */
    static boolean canCloseFrame(Frame frame) {
        if (frame.isClosed()) {
            return true;
        }
        // An alert already showing blocks closing without opening another popup.
        if (frame.isAlertShowing()) {
            return false;
        }
        final Project project = frame.getProject();
        // A dirty untitled or save-as project has no file to save to, so the save dialog runs with
        // close set to true.
        if ((project.isUntitledProject() || project.isSaveAsNeeded()) && project.isDirty()) {
            frame.front();
            saveUnsavedProject(frame, true);
            return false;
        } else if (!project.isDirty()) {
            return true;
        } else {
            frame.front();
            VTPopup<?> popup = VTPopup.buildSavePopup(frame);
            popup.show();
        }
        return false;
    }

    static {
        // On macOS a minimal system menu bar is installed and implicit exit is turned off, so
        // closing the last window keeps the application alive (see lastFrameClosed).
        if (Utils.IS_MAC) {
            MenuBarSkin.setDefaultSystemMenuBar(ApplicationMenu.createMiniMenu());
            Platform.setImplicitExit(false);
        }
    }

    private static boolean exitRequested = false;

    /**
     * An exit counts as requested only while canExit is also true, so under unit tests this always
     * reports false.
     */
    static boolean isExitRequested() {
        return exitRequested && canExit;
    }

    static void exit() {
        // exitRequested is set before any frame is asked to close; popupClosed resets it if a
        // popup is cancelled.
        exitRequested = true;

        // Closing the frames and showing popups (if required) to save documents.
        for (Frame frame : Frame.getFrames()) {
            if (frame.getStage().isFocused()) {
                // Commits any in-place edition of the hierarchy or library.
                frame.getApplicationMenu().commitCurrentEdition();
            }
            // If one frame cannot be closed (popup with cancel opened), it should stop everything
            // (not shutting down the VM).
            if (!canCloseFrame(frame)) {
                return;
            }
        }

        // Releasing the projects (when all the frames are removed).
        for (Frame frame : Frame.getFrames()) {
            // Reached only when every frame agreed to close; each project is then closed with its
            // frame's UI settings.
            final Project project = frame.getProject();
            project.close(frame.getUISettings());
        }
        // Settings are saved whether or not canExit lets the process stop.
        saveUi();
        if (canExit) {
            // If we are not in the test context.
            exitLauncher();
            // macOS ends the VM outright with System.exit; other platforms use Platform.exit.
            if (Utils.IS_MAC) {
                System.exit(0);
            } else {
                Platform.exit();
            }
        }
    }

    private static void exitLauncher() {
        // Does nothing when init has not stored a launcher.
        if (launcher != null) {
            launcher.exit();
        }
    }

    // Places the new frame at an offset from the source frame, moving it back
    // to the screen origin when it would not fit on the primary screen.
    private static void initFrameFromSource(Frame newFrame, Frame sourceFrame) {
        if (newFrame != null && sourceFrame != null) {
            final double WINDOW_OFFSET = 30.0;
            double newX = sourceFrame.getStage().getX() + WINDOW_OFFSET;
            double newY = sourceFrame.getStage().getY() + WINDOW_OFFSET;
            final Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
            final double newWidth = sourceFrame.getStage().getWidth();
            final double newHeight = sourceFrame.getStage().getHeight();
            // Only the source size is used, for this fit test; it is not copied. Example: source
            // at x=1500, width 800, screen width 1920 gives 1530+800=2330 > 1920, so x resets to
            // 0. y is tested the same way on its own.
            if (newX + newWidth > bounds.getWidth()) {
                newX = 0.0;
            }
            if (newY + newHeight > bounds.getHeight()) {
                newY = 0.0;
            }
            newFrame.getStage().setX(newX);
            newFrame.getStage().setY(newY);
        }
    }

    public static void revertToSave(Frame frame) {
        frame.revertToSave();
    }

    /******************************************************************************
     *
     * PREFERENCES
     *
     *****************************************************************************/

    /**
     * This class contains user preferences and their setter/getter methods.
     */
    public static class Prefs {

        /**
         * Keys for the three external editor command lines; each value is stored as a list of
         * arguments.
         */
        private static final String CSS_EDITOR_KEY = "vt.css.editor";
        private static final String JAVA_EDITOR_KEY = "vt.java.editor";
        private static final String FXML_EDITOR_KEY = "vt.fxml.editor";

        /**
         * One map backs every preference, and when saved each key becomes the tag name of a child
         * element.
         */
        private final Map<String, List<String>> preferences = new HashMap<>();

        public Prefs() {
        }

        public void setPreference(String key, List<String> value) {
            preferences.put(key, value);
        }

        /**
         * Returns null for a key that was never set.
         */
        public List<String> getPreference(String key) {
            return preferences.get(key);
        }

        /**
         * Returns the live map itself, not a copy; PersistenceHandler.save iterates it directly.
         */
        public Map<String, List<String>> getPreferences() {
            return preferences;
        }

        public void setCssEditor(List<String> arguments) {
            setPreference(CSS_EDITOR_KEY, arguments);
        }

        public void setJavaEditor(List<String> arguments) {
            setPreference(JAVA_EDITOR_KEY, arguments);
        }

        public void setFxmlEditor(List<String> arguments) {
            setPreference(FXML_EDITOR_KEY, arguments);
        }

        public List<String> getCssEditor() {
            return getPreference(CSS_EDITOR_KEY);
        }

        public List<String> getJavaEditor() {
            return getPreference(JAVA_EDITOR_KEY);
        }

        public List<String> getFxmlEditor() {
            return getPreference(FXML_EDITOR_KEY);
        }

        // Only called by the Persistence Handler.
        private boolean isEmpty() {
            // Lets save omit the preferences element when nothing is stored.
            return preferences.isEmpty();
        }

        void clear() {
            preferences.clear();
        }
    }

    // Loads and saves the global settings: preferences, last directory,
    // latest template and recent projects.
    private  static class PersistenceHandler extends StateHandler {

        @Override
        public void load(XmlElement root) {
            // A null root leaves all settings at their current values.
            if (root == null) {
                return;
            }
            for(XmlElement element : root) {
                final String tag = element.getTagName();
                // Only children tagged global are read; other tags are ignored.
                if (tag.equals("global")) {
                    final XmlElement preferences = element.findChild("preferences");
                    if (preferences != null) {
                        for (XmlElement pref : preferences) {
                            // Each preference becomes the value attributes of its children in
                            // document order, replacing any earlier list for that tag.
                            List<String> lst = new ArrayList<String>();
                            for (XmlElement arg : pref) {
                                lst.add(arg.getAttribute("value"));
                            }
                            PREFERENCES.setPreference(pref.getTagName(), lst);
                        }
                    }
                    // A blank pwd attribute, or one naming a path that no longer exists, leaves
                    // lastDirectory unchanged.
                    final String pwd = element.getAttribute("pwd");
                    if (pwd.length() > 0) {
                        File dir = new File(pwd);
                        if (dir.exists()) {
                            lastDirectory = dir;
                        }
                    }
                    final String latestTemplate = element.getAttribute("latest-template");
                    try {
                        // An attribute that names no Template constant makes valueOf throw. The
                        // exception is swallowed, so the previous latest template stays.
                        final Template type = Template.valueOf(latestTemplate);
                        Template.setLatestTemplate(type);
                    } catch (IllegalArgumentException ex) {
                    }
                    final XmlElement recent = element.findChild("recent");
                    if (recent != null) {
                        for (XmlElement project : recent) {
                            final String file = project.getAttribute("file");
                            // Entries without a file attribute are skipped; the ui child is passed
                            // along as found.
                            if (file.length() > 0) {
                                final XmlElement ui = project.findChild("ui");
                                Project.loadRecentProject(new File(file), ui);
                            }
                        }
                    }
                }
            }
        }
        
        @Override
        public void save(XmlElement element) {
            // Mirrors load: one global element holding the preferences, the pwd and
            // latest-template attributes when set, and a recent list with a ui child for each
            // project.
            final XmlElement settings = element.addChild("global");
            if (!PREFERENCES.isEmpty()) {
                final XmlElement preferences = settings.addChild("preferences");
                for (Map.Entry<String, List<String>> pref : PREFERENCES.getPreferences().entrySet()) {
                    final XmlElement p = preferences.addChild(pref.getKey());
                    for (String arg : pref.getValue()) {
                        // Each argument goes into the value attribute of an arg child, which is
                        // the attribute load reads back.
                        final XmlElement a = p.addChild("arg");
                        a.setAttribute("value", arg);
                    }
                }
            }
            if (lastDirectory != null) {
                settings.setAttribute("pwd", lastDirectory.getPath());
            }
            final Template latestTemplate = Template.getLatestTemplate();
            if (latestTemplate != null) {
                settings.setAttribute("latest-template", latestTemplate.name());
            }
            final XmlElement recent = settings.addChild("recent");
            for (Project.RecentProject p : Project.getRecentProjects()) {
                final XmlElement project = recent.addChild("project");
                project.setAttribute("file", p.getFile().getPath());
                final XmlElement ui = project.addChild("ui");
                Frame.saveUISettings(ui, p);
            }
        }
    }

    /*
     * Making the application exit when last window is closed.
     */

    static void lastFrameClosed() {
        // Off macOS, closing the last frame starts a full exit; on macOS the application keeps
        // running.
        if (!Utils.IS_MAC) {
            exit();
        }
    }

    /**
     * The class only has static members; the assert fails if it is ever instantiated with
     * assertions enabled.
     */
    private DesignerTool() {
        // Never called.
        assert false;
    }
}
