/*
 * Collects file-dialog settings through setters, then `showAndSelect` builds a `JFileChooser`
 * subclass from them on the Swing event thread, shows it modally and hands the outcome back to the
 * JavaFX application thread through a callback. The settings are read only when `build` runs
 * inside that queued task, on the Swing thread, not when `showAndSelect` is called. The static
 * `lastDirectory` is shared by all instances: each dialog starts there, and every closed dialog
 * writes its current directory back. `swingCanShareFxThread` returns false, so Swing work always
 * reaches the Swing thread through a separate thread.
 */
package com.oracle.javafx.authoring.controls;

import com.oracle.javafx.authoring.DesignerTool;
import com.sun.javafx.tk.TKStage;
import com.sun.javafx.stage.WindowHelper;
import com.sun.javafx.tk.swing.FrameStage;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.Scene;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public final class FileChooser {

    /**
     * Written on the Swing thread by updateLastDir and read when each SwingFileChooser is
     * constructed; volatile makes those writes visible across threads.
     */
    public static volatile File lastDirectory = DesignerTool.getLastDirectory();

    /**
     * One test serves two roles: as a choosable filter, wrapped in FxChoosableFilter, and as
     * acceptFile, which decides approval and auto-selection of directories. A null description is
     * passed straight on to Swing.
     */
    public static abstract class AcceptFileFilter {

        public abstract boolean accept(File f);

        public String getDescription() {
            return null;
        }
    }

    private String dialogTitle = null;

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    public enum FileSelectionMode {
        UNSPECIFIED,
        DIRECTORIES_ONLY,
        FILES_ONLY
    }

    public static final FileSelectionMode DIRECTORIES_ONLY
            = FileSelectionMode.DIRECTORIES_ONLY;
    public static final FileSelectionMode FILES_ONLY
            = FileSelectionMode.FILES_ONLY;
    private FileSelectionMode fileSelectionMode
            = FileSelectionMode.UNSPECIFIED;

    public void setFileSelectionMode(FileSelectionMode mode) {
        this.fileSelectionMode = mode;
    }

    public enum DialogType {
        UNSPECIFIED,
        SAVE_DIALOG,
        OPEN_DIALOG
    }

    public static final DialogType SAVE_DIALOG
            = DialogType.SAVE_DIALOG;
    public static final DialogType OPEN_DIALOG
            = DialogType.OPEN_DIALOG;
    private DialogType dialogType
            = DialogType.UNSPECIFIED;

    public void setDialogType(DialogType type) {
        this.dialogType = type;
    }

    private String acceptName = null;

    public void setAcceptName(String name) {
        this.acceptName = name;
    }

    private AcceptFileFilter acceptFile = null;

    public void setAcceptFile(AcceptFileFilter acceptFile) {
        this.acceptFile = acceptFile;
    }
    private Scene scene = null;

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    private String approveButtonText = null;

    public void setApproveButtonText(String approveButtonText) {
        this.approveButtonText = approveButtonText;
    }

    /**
     * Starts as the shared immutable empty list, which would throw on add, so the first
     * addChoosableFileFilter call swaps in an ArrayList.
     */
    private List<AcceptFileFilter> choosableFilterList
            = Collections.emptyList();

    public void addChoosableFileFilter(AcceptFileFilter filter) {
        if (choosableFilterList.isEmpty()) {
            choosableFilterList = new ArrayList<>();
        }
        choosableFilterList.add(filter);
    }
    /**
     * When true, build makes Swing's accept-all filter the active one after any choosable filters
     * have been added.
     */
    private boolean acceptAlFileFilter
            = false;

    public void setAcceptAllFileFilters(boolean accept) {
        this.acceptAlFileFilter = accept;
    }

    /**
     * Maps each setting that was changed from its default onto a fresh SwingFileChooser. Anything
     * left unset keeps the JFileChooser default.
     */
    private SwingFileChooser build() {
        SwingFileChooser chooser = new SwingFileChooser();

        if (dialogTitle != null) {
            chooser.setDialogTitle(dialogTitle);
        }
        if (dialogType != DialogType.UNSPECIFIED) {
            if (dialogType == DialogType.SAVE_DIALOG) {
                chooser.setDialogType(JFileChooser.SAVE_DIALOG);
            } else if (dialogType == DialogType.OPEN_DIALOG) {
                chooser.setDialogType(JFileChooser.OPEN_DIALOG);
            } else {
                throw new UnsupportedOperationException(dialogType + " is not implemented yet");
            }
        }
        if (fileSelectionMode != FileSelectionMode.UNSPECIFIED) {
            if (fileSelectionMode == DIRECTORIES_ONLY) {
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            } else if (fileSelectionMode == FILES_ONLY) {
                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            } else {
                throw new UnsupportedOperationException(fileSelectionMode + " is not implemented yet");
            }
        }
        if (acceptName != null) {
            chooser.setAcceptName(acceptName);
        }
        if (acceptFile != null) {
            chooser.setAcceptFile(acceptFile);
        }
        if (approveButtonText != null) {
            chooser.setApproveButtonText(approveButtonText);
        }
        // JFileChooser.addChoosableFileFilter also makes the added filter current, so the last one
        // added ends up active. For example, with two filters and no accept-all flag, the second
        // is active, and select then skips installing the named accept filter.
        for (AcceptFileFilter filter : choosableFilterList) {
            chooser.addChoosableFileFilter(filter);
        }
        if (acceptAlFileFilter) {
            chooser.setAcceptAllFileFilters(acceptAlFileFilter);
        }
        if (scene != null) {
            chooser.setScene(scene);
        }

        return chooser;
    }

    /**
     * Receives the chosen file, or null when the dialog is cancelled or an open dialog's selection
     * does not exist.
     */
    public static interface FileSelectedCallback {

        void fileSelected(File file);
    }

    /**
     * Returns at once. The dialog runs later on the Swing thread, and the callback runs on the
     * JavaFX thread.
     */
    public void showAndSelect(final FileSelectedCallback callback) {
        final Runnable showAndSelect = new Runnable() {
            @Override
            public void run() {
                final SwingFileChooser chooser = build();
                // Blocks the Swing thread's task until the modal dialog closes.
                final File file = chooser.select();
                // Called from the Swing thread, so this normally goes through Platform.runLater.
                runNowIfPossible(new Runnable() {
                    @Override
                    public void run() {
                        callback.fileSelected(file);
                    }
                });
            }
        };

        invokeInSwingIfNeeded(showAndSelect);
    }

    /**
     * Runs inline when already on the JavaFX thread, which keeps the callback's ordering with the
     * caller; otherwise queues it for that thread.
     */
    private static void runNowIfPossible(final Runnable now) {
        if (Platform.isFxApplicationThread()) {
            now.run();
        } else {
            Platform.runLater(now);
        }
    }

    private static void invokeInSwingIfNeeded(final Runnable action) {
        if (swingCanShareFxThread()) {
            action.run();
        } else {
            invokeInSwing(action);
        }
    }

    /**
     * The caller only starts a thread. The posting to the Swing event queue, including any setup
     * that first use of the queue needs, happens on that new thread.
     */
    private static void invokeInSwing(final Runnable action) {
        final Thread later = new Thread() {
            @Override
            public void run() {
                SwingUtilities.invokeLater(action);
            }
        };
        later.start();
    }

    /**
     * The chooser is created and dropped. Its only effect is that JFileChooser and its
     * look-and-feel UI get loaded and set up on the Swing thread before a real dialog is needed.
     */
    private static void loadSwingInBackground() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                invokeInSwing(new Runnable() {
                    @Override
                    public void run() {
                        new SwingFileChooser();
                    }
                });
            }
        });
    }

    /**
     * Because swingCanShareFxThread returns false, every call schedules the background load.
     */
    public static void loadSwingIfNotWindows() {
        if (!swingCanShareFxThread()) {
            loadSwingInBackground();
        }
    }

    /**
     * Constant false, so invokeInSwingIfNeeded and loadSwingIfNotWindows always take their
     * separate-thread branches.
     */
    public static boolean swingCanShareFxThread() {
        return false;
    }

    private static final class SwingFileChooser extends JFileChooser {

        private static final long serialVersionUID
                = 0;
        private Scene scene = null;
        /**
         * Captured once, at construction, from the shared lastDirectory. select starts the dialog
         * here.
         */
        private File dir = FileChooser.lastDirectory;
        private AcceptFileFilter acceptFile = null;
        private String acceptName = null;

        /**
         * Adapts the JavaFX-side filter to a Swing FileFilter, which Swing then also makes
         * current.
         */
        private void addChoosableFileFilter(final AcceptFileFilter filter) {
            addChoosableFileFilter(new FxChoosableFilter(filter));
        }

        /**
         * Passing false leaves whatever filter is currently active untouched.
         */
        private void setAcceptAllFileFilters(final boolean acceptAlFileFilter) {
            if (acceptAlFileFilter) {
                setFileFilter(getAcceptAllFileFilter());
            }
        }

        static class FxChoosableFilter extends FileFilter {

            final AcceptFileFilter filter;

            FxChoosableFilter(final AcceptFileFilter filter) {
                this.filter = filter;
            }

            @Override
            public boolean accept(final File file) {
                return filter.accept(file);
            }

            @Override
            public String getDescription() {
                return filter.getDescription();
            }

            public AcceptFileFilter getFilter() {
                return filter;
            }

        }

        /**
         * Not static, so accept can ask the enclosing chooser whether directory selection is
         * enabled. Its description is the accept name, not the wrapped filter's.
         */
        class FxAcceptFilter extends FxChoosableFilter {

            private String name;

            FxAcceptFilter(final AcceptFileFilter filter) {
                super(filter);
            }

            public String getName() {
                return name;
            }

            public void setName(final String name) {
                this.name = name;
            }

            @Override
            public String getDescription() {
                return getName();
            }

            @Override
            public boolean accept(final File file) {
                // With directories selectable, every directory stays visible and selectable,
                // whatever the wrapped filter says.
                if (isDirectorySelectionEnabled() && file.isDirectory()) {
                    return true;
                }
                return filter.accept(file);
            }
        }

        public Scene getScene() {
            return scene;
        }

        public void setScene(final Scene scene) {
            this.scene = scene;
        }

        public File getDir() {
            return dir;
        }

        public void setDir(final File dir) {
            this.dir = dir;
        }

        public AcceptFileFilter getAcceptFile() {
            return acceptFile;
        }

        public void setAcceptFile(final AcceptFileFilter acceptFile) {
            this.acceptFile = acceptFile;
        }

        public String getAcceptName() {
            return acceptName;
        }

        public void setAcceptName(final String acceptName) {
            this.acceptName = acceptName;
        }

        /**
         * With no acceptFile, a save dialog that allows directories refuses to approve an existing
         * selection and stays open. With acceptFile, approval happens only for files it accepts; a
         * rejected selection also leaves the dialog open.
         */
        @Override
        public void approveSelection() {
            if (getAcceptFile() == null) {
                if (getDialogType() == JFileChooser.SAVE_DIALOG
                        && isDirectorySelectionEnabled()
                        && getSelectedFile().exists()) {
                    //save, directory, exist
                    return;
                }
                super.approveSelection();
            } else {
                if (acceptFile.accept(getSelectedFile())) {
                    super.approveSelection();
                }
            }
        }

        @Override
        public void setCurrentDirectory(final File dir) {
            // Navigating into a directory that acceptFile accepts counts as choosing it: it is
            // selected and approved, which closes the dialog. Null, or the still-null fields
            // during JFileChooser's own construction, fall through to plain navigation.
            if (dir != null && getAcceptFile() != null
                    && acceptFile.accept(dir)) {
                setSelectedFile(dir);
                approveSelection();
            } else {
                super.setCurrentDirectory(dir);
            }
        }

        public File select() {
            // Calls super directly so that an opening directory accepted by acceptFile is not
            // auto-approved before the dialog is even shown.
            super.setCurrentDirectory(getDir());
            // The named accept filter is installed only when acceptName is set and no file filter
            // other than the accept-all filter is active. It wraps acceptFile, which may still be null here.
            if (getAcceptName() != null && (getFileFilter() == null
                    || getFileFilter() == getAcceptAllFileFilter())) {
                FxAcceptFilter filter = new FxAcceptFilter(acceptFile);
                filter.setName(getAcceptName());
                setFileFilter(filter);
            }

            // Open is used for every type other than save, including an unset type, which keeps
            // JFileChooser's default.
            if (getDialogType() == JFileChooser.SAVE_DIALOG) {
                return showSave();
            } else {
                return showOpen();
            }
        }

        /**
         * Reaches the private "frame" field of the Swing-backed stage peer by reflection. It
         * yields null when there is no scene, the peer is another kind, the field holds something
         * else, or reflection fails (logged); the dialog then has no owner frame.
         */
        private static JFrame getJFrame(final Scene scene) {
            if (scene == null) {
                return null;
            }
            final TKStage stagePeer = WindowHelper.getPeer(scene.getWindow());
            if (stagePeer instanceof FrameStage) {
                try {
                    final Field frameField
                            = stagePeer.getClass().getDeclaredField("frame");
                    frameField.setAccessible(true);
                    final Object jFrame = frameField.get(stagePeer);
                    if (!(jFrame instanceof JFrame)) {
                        return null;
                    }
                    return (JFrame) jFrame;
                } catch (Exception e) {
                    Logger.getLogger(FileChooser.class.getName())
                            .log(Level.WARNING, null, e);
                }
            }
            return null;
        }

        private File showSave() {
            final int ret = showSaveDialog(getJFrame(getScene()));
            // Runs whatever the outcome, so even a cancelled dialog records the directory the user
            // browsed to.
            updateLastDir();
            // A save may name a file that does not exist yet, so existence is not checked here.
            return (ret == APPROVE_OPTION) ? getSelectedFile() : null;
        }

        private File showOpen() {
            final int ret = showOpenDialog(getJFrame(getScene()));
            updateLastDir();
            if (ret == APPROVE_OPTION) {
                final File file = getSelectedFile();
                // Names typed for files that are missing yield null instead of a File.
                if (file.exists()) {
                    return file;
                }
            }
            return null;
        }

        private void updateLastDir() {
            FileChooser.lastDirectory = getCurrentDirectory();
        }
    }

}
