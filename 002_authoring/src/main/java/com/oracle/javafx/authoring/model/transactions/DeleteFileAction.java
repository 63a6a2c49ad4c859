/*
 * Deletes a project file by renaming it into the project's trash directory under the same relative
 * path. If that trash path is already taken, apply picks a suffixed name. reverse renames the file
 * back to where it was. The update callback runs after each successful rename, and the action
 * reports the screen's root element as its element.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.runtime.Element;

import java.io.File;

/**
 * Action that removes a file from the project file system.
 */
public class DeleteFileAction extends AbstractAction {

    /**
     * A no-op callback, used when the constructor is given a null update.
     */
    public static final Runnable NO_UPDATE = new Runnable() {

        @Override
        public void run() {
        }
    };
    
    private final Element element;
    private final File originalFile, trashFile;
    private final Runnable update;

    /**
     * Chosen by apply, so reverse relies on apply having run first.
     */
    private File actualTrashFile;
    private final String relativePath;

    /**
     * Constructs new action.
     *
     * @param project which this action happen in
     * @param relativePath which must be deleted
     * @param update which will be invoked after a successful apply or reverse
     */
    protected DeleteFileAction(Project project, String relativePath, Runnable update) {
        File projectDir = project.getProjectDir();
        originalFile = new File(projectDir, relativePath);
        assert originalFile.exists();

        File trashDir = project.getTrashDir();
        trashFile = new File(trashDir, relativePath);

        // A null update is replaced with NO_UPDATE so that apply and reverse can call run without
        // a null check.
        this.update = update == null ? NO_UPDATE : update;
        this.element = project.getScreenData().getRootElement();
        
        this.relativePath = relativePath;
    }

    @Override
    public Element getElement() {
        return element;
    }

    @Override
    public Object getTarget() {
        return originalFile;
    }

    @Override
    public void apply() throws Exception {
        File trashParent = trashFile.getParentFile();
        if (trashFile.exists()) {
            // Example: if trash/a.png exists, a.png.0, a.png.1 and so on are tried, stopping at
            // the first one that does not exist. At most 10000 names are tried.
            for (int i = 0; i < 10000; ++i) {
                actualTrashFile = new File(trashParent, trashFile.getName() + '.' + i);
                if (!actualTrashFile.exists()) {
                    break;
                }
            }
        } else {
            actualTrashFile = trashFile;
        }
        // mkdirs returns false when the directory already exists, so the isDirectory check is what
        // decides failure.
        trashParent.mkdirs();
        if (!trashParent.isDirectory()) {
            throw new RuntimeException("Could not create " + trashParent + " to delete " + originalFile);
        }

        // File.renameTo reports failure by returning false rather than throwing. Here that becomes
        // a RuntimeException, and update is not run.
        boolean renamed = originalFile.renameTo(actualTrashFile);
        if (!renamed) {
            throw new RuntimeException("Could not delete " + originalFile + " by renaming it to " + actualTrashFile);
        }

        update.run();
    }

    @Override
    public void reverse() throws Exception {
        // A failed rename back is silent: no exception is thrown and update is skipped.
        boolean renamed = actualTrashFile.renameTo(originalFile);
        if (renamed) {
            update.run();
        }
    }

    public String getRelativePath() {
        return relativePath;
    }

    public Runnable update() {
        return update;
    }

    @Override
    public String toString() {
        return "DeleteFileAction('" + getRelativePath() + ")";
    }
}
