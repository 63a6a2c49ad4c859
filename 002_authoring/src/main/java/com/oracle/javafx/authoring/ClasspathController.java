/*
 * Keeps an editable list of class path jars and folders and applies it. setProject fills the list
 * from the project's screen data, while configureWith records the frame, popup and document for
 * the case with no project. Apply reloads the project when it needs a refresh for the list;
 * otherwise it loads the document again with a class loader over the list. Apply then hides the
 * popup, or the window if there is no popup.
 */
package com.oracle.javafx.authoring;

import com.oracle.javafx.authoring.files.FileChooserWrapper;
import com.oracle.javafx.authoring.persist.FXMLDocument;
import com.oracle.javafx.authoring.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ListView;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Controller of Classpath.fxml: the jars and folders custom types are loaded from. Apply either
 * reloads the project with them, or loads again the document whose parse failed.
 */
public class ClasspathController {

    @FXML
    private ListView<File> classpathList;

    /**
     * When this is set, Apply acts on the project and ignores doc.
     */
    private Project project;
    private Frame sourceFrame;
    private VTPopup<?> popup;
    private FXMLDocument doc;

    public void setProject(Project project) {
        this.project = project;
        classpathList.getItems().setAll(project.getScreenData().getClasspath());
    }

    public void configureWith(Frame sourceFrame, VTPopup<?> popup, FXMLDocument doc, FXMLDocument.FxmlParseException ex) {
        this.sourceFrame = sourceFrame;
        this.popup = popup;
        this.doc = doc;
    }

    @FXML
    void onAddJar(ActionEvent event) {
        // A canceled chooser returns null, which add skips.
        File file = FileChooserWrapper.create()
                .extensionFilters(new FileChooser.ExtensionFilter("JAR", "*.jar"))  //NOI18N
                .build().showOpenDialog(getWindow());
        add(file);
    }

    @FXML
    void onAddFolder(ActionEvent event) {
        add(new DirectoryChooser().showDialog(getWindow()));
    }

    @FXML
    void onRemove(ActionEvent event) {
        classpathList.getItems().removeAll(classpathList.getSelectionModel().getSelectedItems());
    }

    @FXML
    void onApply(ActionEvent event) {
        // A copy, so the list passed on is not tied to the ListView's items.
        final List<File> classpath = new ArrayList<>(classpathList.getItems());
        if (project != null) {
            if (project.needsRefreshFor(classpath)) {
                project.reloadWithClasspath(classpath);
            }
        } else if (doc != null) {
            final File fxmlFile = doc.getFxmlFile();
            // The class path is recorded only after a successful load, and only if a project is
            // found for the file.
            if (DesignerTool.loadFXMLLayout(sourceFrame, fxmlFile, Utils.newClassLoader(classpath))) {
                final Project loaded = Project.findFor(fxmlFile);
                if (loaded != null) {
                    loaded.getScreenData().classpathLoaded(loaded, classpath);
                }
            }
        }
        if (popup != null) {
            popup.hide();
        } else {
            getWindow().hide();
        }
    }

    private void add(File file) {
        // Skipping files already listed keeps add from making duplicates.
        if (file != null && !classpathList.getItems().contains(file)) {
            classpathList.getItems().add(file);
        }
    }

    private Window getWindow() {
        // Requires the list to be in a scene.
        return classpathList.getScene().getWindow();
    }
}
