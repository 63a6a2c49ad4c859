/*
 * Lets callers pick a directory through a chooser made by a replaceable static factory: create()
 * asks the current BuilderFactory for a Builder, and setFactory swaps that factory for every later
 * create(). By default RealBuilder configures a DirectoryChooserBuilder, build() wraps the result
 * in RealDirChooser, and each dialog is forwarded to the JavaFX chooser. DesignerTool's last
 * directory is shared both ways: it is read to seed the start directory and written after each
 * successful pick.
 */
package com.oracle.javafx.authoring.files;

import com.oracle.javafx.authoring.DesignerTool;
import com.oracle.javafx.authoring.KeepUnused;

import java.io.File;

import javafx.stage.DirectoryChooser;
import javafx.stage.DirectoryChooserBuilder;
import javafx.stage.Window;

/**
 * Wraps DirectoryChooser so that its implementation can be swapped out through setFactory.
 */
public abstract class DirChooserWrapper {

    protected DirChooserWrapper() {
    }

    public abstract File showOpenDialog(Window ownerWindow);
    public abstract void setInitialDirectory(File file);

    //
    // Builder
    //
    public static Builder create() { return factory.makeBuilder(); }

    public interface Builder {
        Builder title(String title);
        DirChooserWrapper build();
    }

    //
    // Factory
    //

    public interface BuilderFactory {
        Builder makeBuilder();
    }

    /**
     * Read on each create(), so a factory installed with setFactory affects only builders made
     * afterwards.
     */
    @SuppressWarnings("FieldMayBeFinal")
    private static BuilderFactory factory = new RealFactory();

    @KeepUnused
    public static void setFactory(BuilderFactory factory) {
        DirChooserWrapper.factory = factory;
    }

    private static class RealFactory implements BuilderFactory {
        @Override
        public Builder makeBuilder() {
            return new RealBuilder();
        }
    }

    //
    // Implementation
    //

    private static class RealBuilder implements Builder {
        private final DirectoryChooserBuilder<?> builder = DirectoryChooserBuilder.create();

        /**
         * The last directory is read once, when the builder is made rather than when the dialog
         * opens. A path that no longer exists is skipped, which leaves the initial directory
         * unset.
         */
        RealBuilder() {
            // Start in the last used directory
            File lastDirectory = DesignerTool.getLastDirectory();
            if (lastDirectory != null && lastDirectory.exists()) {
                builder.initialDirectory(lastDirectory);
            }

        }

        @Override public Builder title(String title) { builder.title(title); return this; }

        @Override public DirChooserWrapper build() { return new RealDirChooser(builder.build()); }
    }

    /**
     * This just forwards calls to the real DirectoryChooser
     */
    private static class RealDirChooser extends DirChooserWrapper {
        private final DirectoryChooser fileChooser;

        RealDirChooser(final DirectoryChooser fileChooser) {
            this.fileChooser = fileChooser;
        }

        @Override
        public void setInitialDirectory(File file) { fileChooser.setInitialDirectory(file); }

        @Override
        public File showOpenDialog(Window ownerWindow) {
            // A cancelled dialog returns null; updateGlobalFilePath ignores it, and the null is
            // handed back to the caller unchanged.
            File f = fileChooser.showDialog(ownerWindow);
            updateGlobalFilePath(f);
            return f;
        }

        /**
         * A directory is remembered as is and a plain file by its parent, so /a/b.txt stores /a. A
         * null or vanished path leaves the last directory alone.
         */
        private void updateGlobalFilePath(File f) {
            if (f != null && f.exists()) {
                if (f.isDirectory()) {
                    DesignerTool.updateLastDirectory(f);
                }
                else {
                    DesignerTool.updateLastDirectory(f.getParentFile());
                }
            }
        }
    }
}
