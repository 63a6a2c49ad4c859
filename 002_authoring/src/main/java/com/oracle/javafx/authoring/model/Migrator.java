/*
 * Rebuilds a project's model by saving its current scene to FXML text and loading that text into a
 * fresh document in the requested edit mode. Every live handle is held strongly during this, so
 * handles keep resolving across the reload. If a LIVE reload fails, a STATIC reload of the same
 * text is tried before the original error is rethrown.
 */
package com.oracle.javafx.authoring.model;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.persist.FXMLDocument;
import com.oracle.javafx.authoring.persist.LoadFxml;
import com.oracle.javafx.authoring.persist.SaveFxml;
import com.oracle.javafx.authoring.util.Utils;

import java.io.File;
import java.io.IOException;

import javafx.scene.Node;

public class Migrator {

    private Migrator() {
        assert false;
    }

    private static void reload(Project project, String saved, Project.EditMode mode) throws IOException {
        // Load the saved FXML text into a new document
        FXMLDocument newDoc = FXMLDocument.of(saved,
                project.getProjectFxmlFile().toURI());
        // FIXME: All of the i18n bits here need work
        newDoc.setResourceBundle(project.getResourceBundle());
        newDoc.setFxmlClassLoader(project.getClassLoader());
        File catalogFile = project.getResourceBundle().getI18nCatalogFile();

        // A catalog file that is set but unreadable is cleared on the new document; with no
        // catalog file, the new document's setting is left alone.
        if (catalogFile != null) {
            if (catalogFile.canRead()) {
                newDoc.getResourceBundle().setI18nCatalogFile(catalogFile);
            } else {
                newDoc.getResourceBundle().setI18nCatalogFile(null);
            }
        }
        LoadFxml loader = new LoadFxml(newDoc, mode);
        loader.loadElement(true);
        project.getUnknownTypes().addAll(newDoc.getUnknownTypes());
        // Adding and then retaining leaves the project's unknown types holding only those of the
        // new document.
        project.getUnknownTypes().retainAll(newDoc.getUnknownTypes());
        project.getWatcher().resyncPostMigration(newDoc.getLoadedElements());
    }

    public static void migrate(Project project, Project.EditMode mode) throws IOException {
        Node rootNode = project.getScreenData().getRootElement().getNode();
        Handle<Node> nodeHandle = Handle.make(rootNode);
        SaveFxml saver = new SaveFxml(project, true);
        // Keep all live handles strongly reachable while reloading
        Handle[] hold = HandleMap.hold();
        String text = saver.save();
        try {
            reload(project, text, mode);
        } catch (Exception x) {
            if (mode == Project.EditMode.LIVE) {
                reload(project, text, Project.EditMode.STATIC);
            }
            if (x instanceof IOException) {
                throw (IOException) x;
            } else {
                throw Utils.runtimeException(x);
            }
        } finally {
            // Whatever the outcome, the handle taken of the root node before saving must still
            // resolve to the project's current root node, or an AssertionError is thrown.
            if (nodeHandle.get() != project.getScreenData().getRootElement().getNode()) {
                throw new AssertionError("Node Handle moved! " + mode);
            } else {
                // Reading hold here keeps the array reachable until the reload has finished.
                assert hold.length >= 0;
            }
        }
    }

}
