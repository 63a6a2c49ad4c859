/*
 * Lays out nine labelled rows, one each for the min corner, max corner and size of a Bounds,
 * stacked 10 pixels apart. The rows are built once in the constructor; with null bounds every
 * value reads "-".
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.util.Utils;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class BoundsViewerPane extends StackPane {

    Bounds bounds;

    public BoundsViewerPane(Bounds bounds) {
        this.bounds = bounds;

        VBox vbox = new VBox(10);

        // The names are index-aligned with the values array below, so both must keep the same
        // order.
        String[] labels = {
            "minX", "minY", "minZ", "maxX", "maxY", "maxZ", "width", "height", "depth"};
        // Stays null when bounds is null; the check inside the loop keeps it from being indexed in
        // that case.
        Double[] values = null;

        if (bounds != null) {
            Double[] val = {
                bounds.getMinX(),
                bounds.getMinY(),
                bounds.getMinZ(),
                bounds.getMaxX(),
                bounds.getMaxY(),
                bounds.getMaxZ(),
                bounds.getWidth(),
                bounds.getHeight(),
                bounds.getDepth()
            };
            values = val;
        }

        for (int ii = 0; ii < labels.length; ii++) {
            HBox hbox = new HBox(10);
            Label label = new Label(labels[ii]);
            // A fixed 50-pixel name column lines up the values across rows.
            label.setPrefWidth(50);
            Label value = new Label(Utils.valueAsString((bounds != null) ? values[ii] : "-"));

            hbox.getChildren().addAll(label, value);
            vbox.getChildren().add(hbox);
        }

        getChildren().add(vbox);
    }

    public Bounds getBounds() {
        return bounds;
    }

    public void setBounds(Bounds bounds) {
        this.bounds = bounds;
    }
}
