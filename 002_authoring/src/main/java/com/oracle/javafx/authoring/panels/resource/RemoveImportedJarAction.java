/*
 * Provides an undoable removal of an imported jar. Applying it deletes the project's copy,
 * unregisters it from the importer and refreshes the project. Reversing it re-imports the jar from
 * its original location where possible, and otherwise from the copy the parent restores.
 */
package com.oracle.javafx.authoring.panels.resource;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.importer.UserLibImporter;
import com.oracle.javafx.authoring.model.transactions.DeleteFileAction;

import java.io.File;

public class RemoveImportedJarAction extends DeleteFileAction {
    private final Project project;
    private final String originalJar;
    private final String deletedFile;

    public RemoveImportedJarAction(Project project, String originalJar, String copiedJar) {
        // The parent gets the copy's path relative to the project directory: project /p and copy
        // /p/lib/a.jar give lib/a.jar.
        super(project, copiedJar.substring(project.getProjectDir().getAbsolutePath().length() + 1), DeleteFileAction.NO_UPDATE);
        this.project = project;
        this.originalJar = originalJar;
        this.deletedFile = copiedJar;
    }

    @Override
    public void apply() throws Exception {
        super.apply();
        project.getUserLibImporter().removeImportedJar(new File(deletedFile));
        project.checkForUpdates();
    }

    @Override
    public void reverse() throws Exception {
        UserLibImporter importer = project.getUserLibImporter();
        boolean isBack = false;
        try {
            File orig = new File(originalJar);
            importer.importJar(orig);
            isBack = true;
        } catch (Exception e) {
            // Fallback: the parent restores the deleted copy, which is imported and then deleted.
            try {
                super.reverse();
                File copied = new File(deletedFile);
                importer.importJar(copied);
                isBack = true;
                copied.delete();
            } catch (Exception e1) {
                // do nothing
            }
        }

        // The project is refreshed only when one of the two imports succeeded.
        if (isBack) {
            project.checkForUpdates();
        }
        System.out.println("--- RemoveAction " + isBack + " " + originalJar);
    }
}
