/*
 * Shows a preview window for each designer frame by saving the project's root element as FXML text
 * and loading that text back into a fresh scene graph. PREVIEWED maps each frame to its preview
 * stage. preview creates a stage only for an unmapped frame, refresh rebuilds a mapped one, and
 * close, hidePreview and the stage's hiding handler end the mapping. The rebuild runs later in a
 * Platform.runLater task, and failures become a warning on the frame.
 */
package com.oracle.javafx.authoring;

import com.oracle.javafx.authoring.persist.LoadFxml;
import com.oracle.javafx.authoring.persist.SaveFxml;
import com.oracle.javafx.authoring.runtime.SampleData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class Previewer {
 
    /**
     * Does nothing for a frame with no preview; toFront runs at once, while the rebuild is only
     * queued.
     */
    static void refresh(final Frame frame) {
        Stage previewStage = PREVIEWED.get(frame);
        if (previewStage != null) {
            doPreview(frame, previewStage);
            previewStage.toFront();
        }
    }
    
    /**
     * Leaves the map entry alone here; closing the stage fires its hiding handler, which removes
     * it.
     */
    static void close(Frame frame) {
        Stage previewStage = PREVIEWED.get(frame);
        if (previewStage != null) {
            previewStage.close();
        }
    }
    
    private Previewer() {
        assert false;
    }
            
    private static Map<Frame, Stage> PREVIEWED 
        = new HashMap<Frame, Stage>();
    
    /**
     * A frame that is already previewed is left as it is; this call neither rebuilds it nor brings
     * it forward.
     */
    public static void preview(final Frame frame) {
        if (PREVIEWED.containsKey(frame)) {
            return;
        }     
        Stage stage = new Stage();
        doPreview(frame, stage);
    }

    private static void doPreview(final Frame frame, final Stage previewStage) {
        
        Platform.runLater(new Runnable() {
            public void run() {
                try {
                SaveFxml saver = new SaveFxml(
                                      null,
                                      frame.getProject().getScreenData().getRootElement());
                String content = saver.save();
                // Class loader and location are set only when the project provides them; the
                // location is the base for relative references in the FXML.
                FXMLLoader loader = new FXMLLoader(LoadFxml.UTF8_CHARSET);
                if (frame.getProject().getClassLoader() != null) {
                    loader.setClassLoader(frame.getProject().getClassLoader());
                }
                if (frame.getProject().getProjectFxmlFile() != null) {
                    loader.setLocation(frame.getProject().getProjectFxmlFile().toURI().toURL());
                }
                Deprecation.setStaticLoad(loader, true);
                loader.setBuilderFactory(Deprecation.getJavaFXBuilderFactory(false));
                loader.setResources(frame.getProject().getResourceBundle());
                // Encodes the text with the same charset the loader was built with, so the FXML
                // round-trips unchanged.
                ByteArrayInputStream is = new ByteArrayInputStream(content.getBytes(LoadFxml.UTF8_CHARSET));
                Object loaded = loader.load(is);
                assert loaded instanceof Node || loaded instanceof Tab;
                
                // A Tab root is unwrapped to its content; the assert above admits only a Node or a
                // Tab.
                if (loaded instanceof Tab) {
                    Tab tab = (Tab) loaded;
                    loaded = tab.getContent();
                }
                Parent parent;
                if (loaded instanceof Parent) {
                    parent = (Parent) loaded;
                } else {
                    // A root that is not a Parent, such as a lone shape, is wrapped in a 600 by
                    // 400 AnchorPane because a Scene needs a Parent root.
                    Node node = (Node) loaded;
                    AnchorPane ap = new AnchorPane();
                    ap.setPrefWidth(600);
                    ap.setPrefHeight(400);
                    ap.getChildren().add(node);
                    parent = ap;
                }

                // The JavaFX 8+ theme paints a background on the scene root, which would hide the
                // scene fill (the preview background colour): a root that sets none keeps none.
                if (parent instanceof Region && ((Region) parent).getBackground() == null) {
                    ((Region) parent).setBackground(null);
                }
                Project project = frame.getProject();
                // The scene fill is the project's background colour.
                final javafx.scene.Scene scene
                        = new Scene(parent, project.getScreenData().getBackgroundColor());
                
                // Stylesheets are added as file URIs, in the project's order.
                for (File file : project.getStylesheets()) {
                    scene.getStylesheets().add(file.toURI().toString());
                }
                
                previewStage.setTitle(project.getProjectName());                
                previewStage.setScene(scene);
                // Removing the entry on hiding lets a later preview call build a new stage.
                previewStage.setOnHiding(new EventHandler<WindowEvent>() {

                    @Override
                    public void handle(WindowEvent event) {
                        PREVIEWED.remove(frame);
                    }
                });
                // On refresh the same stage is stored again, so the entry is replaced by an
                // identical value.
                PREVIEWED.put(frame, previewStage);
                previewStage.show();
                                    
                if (project.isShowSampleData()) {
                    SampleData.showHideSampleDataRecursively(parent, true);
                }

                } catch (Exception ex) {
                    // Any failure while saving, loading or showing is reported under a message key
                    // instead of propagating.
                    frame.printWarning("messagebar.preview.failed", ex);                    
                }
            }
        });
    }
    
    public static boolean isPreviewing(Frame frame) {
        return PREVIEWED.containsKey(frame);
    }
        
    public static void hidePreview(Frame frame) {
        // Removes the entry before hiding, so the hiding handler then finds nothing left to
        // remove.
        Stage stage = PREVIEWED.remove(frame);
        if (stage != null) {
            stage.hide();
        }
    }
}
