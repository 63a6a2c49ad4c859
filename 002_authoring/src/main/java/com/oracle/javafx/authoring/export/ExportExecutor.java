/*
 * Standalone launcher for an exported component jar. It reads a manifest attribute from the jar on
 * the class path and takes the descriptor path from the attribute's second comma-separated field.
 * It then instantiates the class the descriptor names and shows its UI in a stage sized from the
 * component's screen data. It also supplies the focus-reset hook and the anchoring root pane that
 * ExportPreviewExecutor reuses.
 */
package com.oracle.javafx.authoring.export;

import com.oracle.javafx.authoring.ScreenData;
import com.oracle.javafx.authoring.runtime.ATComponent;
import com.oracle.javafx.authoring.runtime.ComponentState;
import com.sun.javafx.scene.traversal.SceneTraversalEngine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.scene.SceneBuilder;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class ExportExecutor extends Application {

    private static final String MANIFEST_COMPONENT_KEY = "JavaFXComponent";

    public static void main(String[] args) {
        Application.launch(ExportExecutor.class, args);
    }

    @Override
    public void start(Stage stage) {
        // Load failures are only printed here, so the application keeps running with no stage
        // shown.
        try {
            load(stage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each time the last state changes, focus moves to the first focusable node in the scene that
     * holds the component's node. The scene is looked up at that moment, not at registration.
     */
    public static void activeFocusReset(ComponentState state) {
        final Node node = state.getComponent().getNode();
        state.lastStateProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable valueModel) {
                //Look up the top-left focusable node of the scene.
                new SceneTraversalEngine(node.getScene()).selectFirst();
            }
        });
    }

    /**
     * Wraps one node, copies its id, and pins it to all four edges so it fills the pane as the
     * stage resizes.
     */
    public static class SingletonRootPane extends AnchorPane {

        private final Node root;
        private boolean anchored;

        public SingletonRootPane(Node child) {
            root = child;
            getChildren().add(root);
            setId(root.getId());
        }

        @Override
        protected void layoutChildren() {
            // Anchors are set once, on the first layout pass, and the flag stops them being set
            // again on later passes.
            if (!anchored) {
                AnchorPane.setBottomAnchor(root, 0.0);
                AnchorPane.setTopAnchor(root, 0.0);
                AnchorPane.setLeftAnchor(root, 0.0);
                AnchorPane.setRightAnchor(root, 0.0);
                anchored = true;
            }
            super.layoutChildren();
        }
    }

    private void load(Stage stage) throws Exception {
        // The class path is used as a single jar path, here for log messages and in
        // getManifestValue to build the manifest URL.
        String jarPath = System.getProperty("java.class.path");
        try {
            String manifestValue = getManifestValue(MANIFEST_COMPONENT_KEY);
            // The second field is the descriptor path, so a value "a,b" gives "b". A value with no
            // comma throws ArrayIndexOutOfBoundsException.
            String descriptorPath = manifestValue.split(",")[1];
            Map<String, Object> descriptorContent = ATComponent.getDescriptorContent(getClass().getClassLoader(), descriptorPath);

            String componentClassName = (String) descriptorContent.get("class");
            Class<?> componentClass = Class.forName(componentClassName);
            // The component class must have an accessible no-argument constructor.
            ATComponent component = (ATComponent) componentClass.newInstance();
            ScreenData screenData = component.getScreenData();
            SingletonRootPane workAround = new SingletonRootPane(component.getUI());

            Scene scene = SceneBuilder.create().root(workAround).fill(screenData.getBackgroundColor()).build();

            activeFocusReset(component.getComponentState());
            
            stage.setScene(scene);
            stage.setHeight(screenData.getStageHeight());
            stage.setWidth(screenData.getStageWidth());
            stage.show();
            stage.setTitle(componentClass.getSimpleName());

            Logger.getLogger(ExportExecutor.class.getName()).log(Level.INFO, "Project loaded from: {0}", jarPath);
        } catch (Exception x) {
            Logger.getLogger(ExportExecutor.class.getName()).log(Level.WARNING, "Failed to load project from: {0}", jarPath);
            throw x;
        } catch (Error x) {
            Logger.getLogger(ExportExecutor.class.getName()).log(Level.WARNING, "Failed to load project from: {0}", jarPath);
            throw x;
        }

    }

    private String getManifestValue(String key) throws IOException {
        String classPath = System.getProperty("java.class.path");
        // This builds a URL of the form jar:file:/path/app.jar!/META-INF/MANIFEST.MF. getValue
        // returns null when the key is absent.
        String manifestPath = "jar:" + new File(classPath).toURI().toString() + "!/META-INF/MANIFEST.MF";

        InputStream stream = null;
        try {
            stream = new URL(manifestPath).openStream();
            Manifest manifest = new Manifest(stream);
            Attributes attr = manifest.getMainAttributes();
            return attr.getValue(new Attributes.Name(key));

        } finally {
            // The stream is closed in finally, whether the read succeeded or failed.
            if (stream != null) {
                stream.close();
            }
        }
    }

}
