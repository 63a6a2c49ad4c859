/*
 * Renders a navigation drawer footer as one horizontal row: a box holding the control's graphic,
 * followed by a box holding its title. The row is rebuilt from scratch whenever the title or
 * graphic property changes, and layout stretches it over the whole skin area.
 */
package com.gluonhq.impl.charm.navigationdrawer.skin;

import com.gluonhq.charm.glisten.control.NavigationDrawer;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public final class FooterSkin extends SkinBase<NavigationDrawer.Footer> {
    private HBox contentBox = new HBox();

    public FooterSkin(NavigationDrawer.Footer control) {
        super(control);

        contentBox.getStyleClass().add("footer-content");

        getChildren().setAll(contentBox);

        updateContent();

        getSkinnable().titleProperty().addListener(o -> updateContent());
        getSkinnable().graphicProperty().addListener(o -> updateContent());
    }

    @Override protected final void layoutChildren(double x, double y, double w, double h) {
        contentBox.resizeRelocate(x, y, w, h);
    }

    /**
     * Clears the row and refills it. The image box is added even when there is no graphic, so the
     * title box is always the second child.
     */
    private void updateContent() {
        contentBox.getChildren().clear();

        HBox imageBox = new HBox();
        imageBox.getStyleClass().setAll("image-box");
        imageBox.setAlignment(Pos.CENTER_LEFT);
        Node graphic = getSkinnable().getGraphic();
        if (graphic != null) {
            imageBox.getChildren().add(graphic);
        }
        contentBox.getChildren().add(imageBox);

        String title = getSkinnable().getTitle();
        // A null title becomes an empty label rather than no label, so the text box always has one
        // child that can grow to the spare width.
        Label titleLabel = new Label(title != null ? title : "");
        HBox.setHgrow(titleLabel, Priority.ALWAYS);
        HBox textBox = new HBox(titleLabel);
        textBox.getStyleClass().setAll("text-box");
        textBox.setAlignment(Pos.CENTER_LEFT);
        contentBox.getChildren().add(textBox);
    }
}
