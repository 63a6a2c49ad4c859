/*
 * Wraps a content node in a BorderPane inside a width-fitting ScrollPane; callers set the content
 * and place getScrollPane() in their own layout. Each content change puts the new node in the
 * BorderPane's centre. The scroll pane's preferred width is held to the application's glass pane
 * width.
 */
package com.gluonhq.impl.charm.listview;

import com.gluonhq.charm.glisten.application.MobileApplication;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;

public class ScrollContainer {

    /**
     * Setting null clears the centre.
     */
    private final ObjectProperty<Node> content = new SimpleObjectProperty<Node>() {
        @Override protected final void invalidated() {
            borderPane.setCenter(get());
        }
    };

    public final void setContent(Node value) {
        content.set(value);
    }

    public final Node getContent() {
        return content.get();
    }

    public final ObjectProperty<Node> contentProperty() {
        return content;
    }

    private final ScrollPane scrollPane;
    private final BorderPane borderPane;

    public ScrollContainer() {
        borderPane = new BorderPane();
        borderPane.getStyleClass().setAll("container");
        scrollPane = new ScrollPane(borderPane) {
            // never wider than the glass pane
            @Override
            protected final double computePrefWidth(final double height) {
                double prefSuperWidth = super.computePrefWidth(height);
                double glassPaneWidth = MobileApplication.getInstance().getGlassPane().getWidth();
                // Returns the smaller width: a preferred width of 500 with a 360-wide glass pane
                // gives 360.
                return (glassPaneWidth > prefSuperWidth) ? prefSuperWidth : glassPaneWidth;
            }
        };
        scrollPane.setFitToWidth(true);
        scrollPane.getStyleClass().setAll("root-node");
    }

    /**
     * Changes only the BorderPane's preferred width, while the scroll pane still fits its content
     * to its own width.
     */
    public void setContentWidth(double size) {
        borderPane.setPrefWidth(size);
    }

    public ScrollPane getScrollPane() {
        return scrollPane;
    }
}
