package com.gluonhq.charm.glisten.application;

import com.gluonhq.charm.glisten.layout.Layer;
import com.gluonhq.impl.charm.layers.ViewRegistry;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.layout.Background;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

/**
 * The root of the application's scene: the content (app bar and view) with the shown layers above
 * it, each over the whole pane, the last shown in front. Below the topmost showing
 * layer lies a black scrim as opaque as that layer's background fade; a click on it, or on an empty
 * part of the layer, hides the layer if it hides automatically.
 */
public class GlassPane extends StackPane {

    /**
     * The list is static, so every GlassPane listens to it, and adding a layer to it is what
     * places the layer on the pane.
     */
    private static final ObservableList<Layer> layers = FXCollections.observableArrayList();

    static {
        ViewRegistry.setAccessor(() -> layers);
    }

    private final Region scrim = new Region();
    private Layer top;

    GlassPane(Node content) {
        getStyleClass().add("glass-pane");
        scrim.setBackground(Background.fill(Color.BLACK));
        scrim.setOpacity(0);
        // The scrim takes no clicks until a layer that takes clicks is showing.
        scrim.setMouseTransparent(true);
        scrim.setOnMouseClicked(e -> {
            if (top != null && top.isAutoHide()) {
                top.hide();
            }
        });
        getChildren().addAll(content, scrim);
        // a hidden layer leaves the pane; showing again puts it back, in front
        InvalidationListener showing = o -> {
            // This listener is only added to showing properties, and their bean is the layer.
            Layer layer = (Layer) ((ReadOnlyProperty<?>) o).getBean();
            if (layer.isShowing()) {
                update();
            } else {
                // Removing the layer from the list lets the list listener drop its child and this
                // listener.
                layers.remove(layer);
            }
        };
        layers.addListener((ListChangeListener<Layer>) c -> {
            while (c.next()) {
                for (Layer layer : c.getRemoved()) {
                    layer.showingProperty().removeListener(showing);
                    getChildren().remove(layer);
                }
                for (Layer layer : c.getAddedSubList()) {
                    layer.showingProperty().addListener(showing);
                    // Appending a layer makes it the last child, which puts it in front.
                    getChildren().add(layer);
                }
            }
            // The scrim is placed once, after all changes have been handled.
            update();
        });
    }

    /** The showing layers, front to back. */
    List<Layer> getLayersInFront() {
        List<Layer> front = new ArrayList<>();
        for (Node node : getChildren()) {
            if (node instanceof Layer && ((Layer) node).isShowing()) {
                // Inserting at 0 reverses the child order, so the front-most layer comes first.
                front.add(0, (Layer) node);
            }
        }
        return front;
    }

    /** Puts the scrim under the topmost showing layer that takes clicks (a toast takes none). */
    private void update() {
        top = null;
        for (Layer layer : getLayersInFront()) {
            if (!layer.isMouseTransparent()) {
                top = layer;
                break;
            }
        }
        // The property is unbound first, because setting a bound property throws.
        scrim.opacityProperty().unbind();
        if (top == null) {
            scrim.setOpacity(0);
            scrim.setMouseTransparent(true);
            return;
        }
        scrim.opacityProperty().bind(top.backgroundFadeProperty());
        // a layer that neither hides on a click nor shades the view leaves the view usable
        scrim.setMouseTransparent(!top.isAutoHide() && top.getBackgroundFade() == 0);
        // The scrim is taken out before the index is looked up, since removing it shifts the
        // indices of the layers above.
        getChildren().remove(scrim);
        getChildren().add(getChildren().indexOf(top), scrim);
    }
}
