package com.gluonhq.charm.glisten.control;

import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * A modal dialog shown centred over the application in its own layer. The root node holds the
 * content in a VBox in the centre and the buttons in a bar at the bottom. The result is whatever
 * setResult was given while the dialog showed, empty if nothing was set.
 */
public class Dialog<T> {

    protected final BorderPane rootNode;
    private final VBox contentBox;
    private final HBox buttonBar;
    private final ObservableList<ButtonBase> buttons = FXCollections.observableArrayList();
    private DialogLayer layer;
    private T result;

    private final BooleanProperty autoHide = new SimpleBooleanProperty(this, "autoHide", true);
    public final BooleanProperty autoHideProperty() { return autoHide; }

    public Dialog() {
        contentBox = new VBox();
        contentBox.getStyleClass().add("container");
        buttonBar = new HBox();
        buttonBar.getStyleClass().add("dialog-button-bar");
        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        // The bar's children mirror the buttons list, so buttons belong in that list and not in
        // the bar directly.
        Bindings.bindContent(buttonBar.getChildren(), buttons);
        rootNode = new BorderPane(contentBox, null, null, buttonBar, null);
        rootNode.getStyleClass().add("dialog");
    }

    public final void setContent(Node content) {
        // The content grows to fill any spare height in the box.
        VBox.setVgrow(content, Priority.ALWAYS);
        // setAll replaces any content set before.
        contentBox.getChildren().setAll(content);
    }

    public final ObservableList<ButtonBase> getButtons() {
        return buttons;
    }

    public final void setResult(T result) {
        this.result = result;
    }

    /**
     * Shows the dialog and returns at once. Each show starts without a result.
     */
    public final void show() {
        // The layer needs the running application, so it is made on the first show.
        if (layer == null) {
            layer = new DialogLayer(rootNode, this);
        }
        // This keeps a result from an earlier show from leaking into this one.
        result = null;
        layer.show();
    }

    /**
     * Shows the dialog and waits, in a nested event loop, until it is hidden. Must be called on
     * the FX thread, outside animation and layout.
     */
    public final Optional<T> showAndWait() {
        show();
        // If the layer did not come up, no HIDDEN event would end the loop, so waiting is skipped.
        if (layer.isShowing()) {
            // The loop key is the layer, matching the enterNestedEventLoop call below.
            EventHandler<LifecycleEvent> onHidden = e -> Platform.exitNestedEventLoop(layer, null);
            layer.addEventHandler(LifecycleEvent.HIDDEN, onHidden);
            Platform.enterNestedEventLoop(layer);
            // The handler is removed so a later hide does not exit a loop that belongs to another
            // show.
            layer.removeEventHandler(LifecycleEvent.HIDDEN, onHidden);
        }
        // Returns empty when setResult was not called during this show.
        return Optional.ofNullable(result);
    }

    public final void hide() {
        // Hiding before the first show does nothing.
        if (layer != null) {
            layer.hide();
        }
    }

}
