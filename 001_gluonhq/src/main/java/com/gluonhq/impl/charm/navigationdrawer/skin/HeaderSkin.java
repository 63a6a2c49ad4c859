/*
 * Renders a navigation drawer header as a vertical stack: an optional graphic row above a text
 * row. The text row holds the title, the subtitle and, only when an action handler is set, a
 * clickable arrow pushed to the right edge. Any change to the title, subtitle, graphic or handler
 * rebuilds the whole stack. Layout stretches the stack over the entire skin area.
 */
package com.gluonhq.impl.charm.navigationdrawer.skin;

import com.gluonhq.charm.glisten.control.NavigationDrawer;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.control.Label;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public final class HeaderSkin extends SkinBase<NavigationDrawer.Header> {
    private final VBox contentBox;

    public HeaderSkin(NavigationDrawer.Header control) {
        super(control);

        this.contentBox = new VBox();
        this.contentBox.getStyleClass().add("header-content");
        
        getChildren().add(contentBox);

        updateContent();

        getSkinnable().titleProperty().addListener(o -> updateContent());
        getSkinnable().subtitleProperty().addListener(o -> updateContent());
        getSkinnable().graphicProperty().addListener(o -> updateContent());
        getSkinnable().onActionProperty().addListener(o -> updateContent());
    }

    @Override protected final void layoutChildren(double x, double y, double w, double h) {
        contentBox.resizeRelocate(x, y, w, h);
    }

    /**
     * Rebuilds the children in the order graphic, then text. Clearing first keeps repeated
     * rebuilds from stacking duplicate rows.
     */
    private void updateContent() {
        contentBox.getChildren().clear();

        if (getSkinnable().getGraphic() != null) {
            HBox graphicBox = new HBox();
            graphicBox.getChildren().addAll(getSkinnable().getGraphic());
            contentBox.getChildren().setAll(graphicBox);
        }

        HBox textBox = new HBox();
        textBox.setAlignment(Pos.CENTER_LEFT);
        textBox.getStyleClass().add("text-box");

        VBox labelBox = new VBox();
        String title = getSkinnable().getTitle();
        String subtitle = getSkinnable().getSubtitle();
        // A null title or subtitle is left out instead of being shown as empty text, so a header
        // with neither has an empty label box.
        if (title != null) {
            Label titleLabel = new Label(title);
            titleLabel.getStyleClass().setAll("title");
            labelBox.getChildren().add(titleLabel);
        }
        if (subtitle != null) {
            Label subtitleLabel = new Label(subtitle);
            subtitleLabel.getStyleClass().setAll("subtitle");
            labelBox.getChildren().add(subtitleLabel);
        }
        // spacer that pushes the arrow to the right edge
        Region region = new Region();
        HBox.setHgrow(region, Priority.ALWAYS);
        textBox.getChildren().addAll(labelBox, region);
        final EventHandler onAction = getSkinnable().getOnAction();
        // The handler is captured when the stack is built. A change of handler triggers a rebuild,
        // so a click reaches the handler that was set most recently.
        if (onAction != null) {
            StackPane arrow = new StackPane();
            arrow.setId("arrow");
            arrow.getStyleClass().setAll("arrow");
            StackPane arrowRegion = new StackPane();
            arrowRegion.getStyleClass().add("arrow-region");
            // Wrapping the arrow in a Group keeps it at its preferred size instead of letting the
            // StackPane stretch it to fill the region.
            arrowRegion.getChildren().setAll(new Group(arrow));
            // A mouse click passes a newly created ActionEvent, with default source and target,
            // straight to the handler.
            arrowRegion.setOnMouseClicked(e -> {
                onAction.handle(new ActionEvent());
            });
            textBox.getChildren().add(arrowRegion);
        }
        contentBox.getChildren().add(textBox);
    }
}
