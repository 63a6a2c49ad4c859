/*
 * Lets callers open or save files through a chooser made by a replaceable static factory: create()
 * asks the current BuilderFactory for a Builder, and setFactory changes that factory for every
 * later create(). By default RealBuilder fills a FileChooserBuilder with a title and extension
 * filters, and build() wraps the chooser in RealFileChooser, which forwards both dialogs to
 * JavaFX. DesignerTool's last directory is read to seed the start directory and updated after each
 * dialog that returns an existing path.
 */
package com.oracle.javafx.authoring.files;

import com.oracle.javafx.authoring.DesignerTool;
import com.oracle.javafx.authoring.KeepUnused;

import java.io.File;
import java.util.Collection;

import javafx.stage.FileChooser;
import javafx.stage.FileChooserBuilder;
import javafx.stage.Window;

/**
 * Wraps FileChooser so that its implementation can be swapped out through setFactory.
 */
public abstract class FileChooserWrapper {

    protected FileChooserWrapper() {
    }

    public abstract File showOpenDialog(Window ownerWindow);
    public abstract File showSaveDialog( Window ownerWindow);
    public abstract void setInitialDirectory(File file);

    //
    // Builder
    //
    public static Builder create() { return factory.makeBuilder(); }

    public interface Builder {
        Builder title(String title);
        /**
         * Two forms of the same setting, varargs and collection; each passes the filters straight
         * to the JavaFX builder and returns this builder for chaining.
         */
        Builder extensionFilters(FileChooser.ExtensionFilter... extensionFilters);
        Builder extensionFilters(Collection<FileChooser.ExtensionFilter> extensionFilters);
        FileChooserWrapper build();
    }

    //
    // Factory
    //

    public interface BuilderFactory {
        Builder makeBuilder();
    }

    /**
     * Read on each create(), so setFactory affects only builders made afterwards.
     */
    @SuppressWarnings({"FieldCanBeLocal", "FieldMayBeFinal"})
    private static BuilderFactory factory = new RealFactory();

    @KeepUnused
    public static void setFactory(BuilderFactory factory) {
        FileChooserWrapper.factory = factory;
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
        private final FileChooserBuilder builder = FileChooserBuilder.create();

        /**
         * Seeded when the builder is made, not when a dialog opens, and only with a directory that
         * still exists.
         */
        RealBuilder() {
            // Start in the last used directory
            File lastDirectory = DesignerTool.getLastDirectory();
            if (lastDirectory != null && lastDirectory.exists()) {
                builder.initialDirectory(lastDirectory);
            }

        }

        @Override public Builder title(String title) { builder.title(title); return this; }

        @Override public Builder extensionFilters(FileChooser.ExtensionFilter... extensionFilters) {
            builder.extensionFilters(extensionFilters);
            return this;
        }

        @Override
        public Builder extensionFilters(Collection<FileChooser.ExtensionFilter> extensionFilters) {
            builder.extensionFilters(extensionFilters);
            return this;
        }

        @Override public FileChooserWrapper build() { return new RealFileChooser(builder.build()); }
    }

    /**
     * This just forwards calls to the real FileChooser
     */
    private static class RealFileChooser extends FileChooserWrapper {
        private final FileChooser fileChooser;

        RealFileChooser(final FileChooser fileChooser) {
            this.fileChooser = fileChooser;
        }

        @Override
        public void setInitialDirectory(File file) { fileChooser.setInitialDirectory(file); }

        @Override
        public File showOpenDialog(Window ownerWindow) {
            // Null on cancel; it is passed through untouched after updateGlobalFilePath skips it.
            File f = fileChooser.showOpenDialog(ownerWindow);
            updateGlobalFilePath(f);
            return f;
        }

        @Override
        public File showSaveDialog(Window ownerWindow) {
            // A new file named in the save dialog does not exist yet, so it fails the exists()
            // check and leaves the last directory unchanged; overwriting an existing file does
            // update it.
            File f = fileChooser.showSaveDialog(ownerWindow);
            updateGlobalFilePath(f);
            return f;
        }

        /**
         * A directory is stored as is and a file by its parent, so opening /a/b.fx stores /a.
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
