/*
 * Previews a saved project directory given as the first argument. It checks that the directory
 * holds project.fxd, loads the project, and shows its root element in the first state. The stage
 * is sized from the project's screen data and titled with the project name.
 */
package com.oracle.javafx.authoring.export;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.ScreenData;
import com.oracle.javafx.authoring.persist.LoadFxd;
import com.oracle.javafx.authoring.runtime.ComponentState;
import com.oracle.javafx.authoring.runtime.Element;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.scene.SceneBuilder;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class ExportPreviewExecutor extends Application {

    private static final String PROJECT_FXD_FILE_NAME = "project.fxd";
    /**
     * Set by main before launch. The value is read from the instance the JavaFX runtime creates,
     * so it has to be static.
     */
    private static File projectDir;

    public static void main(String[] args) {
        // args[0] is required; an empty argument array throws before launch.
        ExportPreviewExecutor.projectDir = new File(args[0]);
        Application.launch(ExportPreviewExecutor.class, args);
    }

    @Override
    public void start(Stage stage) {
        try {
            load(stage, ExportPreviewExecutor.projectDir);
        } catch (Exception e) {
            // Failures are rethrown wrapped, unlike ExportExecutor, which only prints them.
            throw new RuntimeException(e);
        }
    }

    private void load(Stage stage, File projectDir) throws Exception {
        final File dir = projectDir;
        if (!isProject(dir)) {
            throw new IllegalArgumentException("Not a project directory: " + dir);
        }

        try {
            LoadFxd load = new LoadFxd(projectDir);
            Project project = load.loadProject();
            ScreenData screenData = project.getScreenData();
            Element rootElement = screenData.getRootElement();
            Node content = rootElement.getNode();

            Scene scene = SceneBuilder.create().root(new ExportExecutor.SingletonRootPane(content)).fill(screenData.getBackgroundColor()).build();
            ComponentState states = rootElement.getComponentState();
            
            ExportExecutor.activeFocusReset(states);
            // The first listed state is shown. An empty state list makes get(0) throw.
            String state = states.getStates().get(0);
            states.cutToState(state);
            stage.setScene(scene);
            stage.setHeight(screenData.getStageHeight());
            stage.setWidth(screenData.getStageWidth());
            stage.setTitle(project.getProjectName());
            stage.show();

            Logger.getLogger(ExportPreviewExecutor.class.getName()).log(Level.INFO, "Project loaded from: {0}", dir.getAbsolutePath());
        } catch (RuntimeException x) {
            Logger.getLogger(ExportPreviewExecutor.class.getName()).log(Level.WARNING, "Failed to load project from: {0}", dir.getAbsolutePath());
            throw x;
        } catch (Error x) {
            Logger.getLogger(ExportPreviewExecutor.class.getName()).log(Level.WARNING, "Failed to load project from: {0}", dir.getAbsolutePath());
            throw x;
        }
    }

    /**
     * Returns true only for an existing directory that contains project.fxd.
     */
    private static boolean isProject(File f) {
        return f.exists() && f.isDirectory() && getFxdFile(f).exists();
    }

    private static File getFxdFile(File projectDir) {
        return new File(projectDir, PROJECT_FXD_FILE_NAME);
    }

}
