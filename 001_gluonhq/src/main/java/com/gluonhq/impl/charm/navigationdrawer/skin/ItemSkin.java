/*
 * Renders one navigation drawer item as a row with a graphic box and a title box. The row is
 * rebuilt whenever the title or graphic changes, and layout stretches it over the whole skin area.
 */
package com.gluonhq.impl.charm.navigationdrawer.skin;

import com.gluonhq.charm.glisten.control.NavigationDrawer;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public final class ItemSkin extends SkinBase<NavigationDrawer.Item> {
    private HBox contentBox = new HBox();

    public ItemSkin(NavigationDrawer.Item control) {
        super(control);

        contentBox.getStyleClass().add("item-content");

        getChildren().setAll(contentBox);

        updateContent();

        getSkinnable().titleProperty().addListener(o -> updateContent());
        getSkinnable().graphicProperty().addListener(o -> updateContent());
    }

    @Override protected final void layoutChildren(double x, double y, double w, double h) {
        contentBox.resizeRelocate(x, y, w, h);
    }

    /**
     * Each rebuild clears the row first. When there is no graphic, an empty, unstyled box takes
     * its place, so the title box stays second in the row.
     */
    private void updateContent() {
        contentBox.getChildren().clear();

        HBox imageBox = new HBox();
        final Node graphic = getSkinnable().getGraphic();
        if (graphic != null) {
            imageBox = new HBox();
            imageBox.getStyleClass().setAll("image-box");
            imageBox.setAlignment(Pos.CENTER_LEFT);
            imageBox.getChildren().add(graphic);
            getChildren().add(imageBox);
        }
        contentBox.getChildren().add(imageBox);

        String title = getSkinnable().getTitle();
        // A null title is shown as an empty label. The label grows horizontally to fill the spare
        // width of the text box.
        Label titleLabel = new Label(title != null ? title : "");
        HBox.setHgrow(titleLabel, Priority.ALWAYS);
        HBox textBox = new HBox(titleLabel);
        textBox.getStyleClass().setAll("text-box");
        textBox.setAlignment(Pos.CENTER_LEFT);
        getChildren().add(textBox);
        contentBox.getChildren().add(textBox);
    }
}
