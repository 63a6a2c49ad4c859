/*
 * Keeps at most one header node and one centre node among the region's children, swapping out the
 * old node whenever a slot is set again. layoutChildren then stacks the two from top to bottom
 * inside the insets.
 */
package com.gluonhq.impl.charm.ui.layout.pane;

import javafx.scene.Node;
import javafx.scene.layout.Region;

/**
 * A header over a centre: the header takes the full width at its preferred height, and the
 * centre fills the rest. The preferred size comes from the two children.
 */
public class ContentPane extends Region {

    private Node header;
    private Node center;

    public final void setHeader(Node header) {
        replace(this.header, header);
        this.header = header;
    }

    public final void setCenter(Node center) {
        replace(this.center, center);
        this.center = center;
    }

    /**
     * Passing null just empties the slot. The old node is removed before the new one is added, so
     * setting the same node again leaves it present once.
     */
    private void replace(Node oldNode, Node newNode) {
        if (oldNode != null) {
            getChildren().remove(oldNode);
        }
        if (newNode != null) {
            getChildren().add(newNode);
        }
    }

    @Override
    protected void layoutChildren() {
        double x = snappedLeftInset();
        double y = snappedTopInset();
        double w = getWidth() - x - snappedRightInset();
        double h = getHeight() - y - snappedBottomInset();
        double headerHeight = 0;
        if (header != null) {
            // The header may not exceed the content height: with h at 100 and a header preferring
            // 120, the header gets 100 and the centre gets 0.
            headerHeight = snapSize(Math.min(h, header.prefHeight(w)));
            header.resizeRelocate(x, y, w, headerHeight);
        }
        if (center != null) {
            center.resizeRelocate(x, y + headerHeight, w, h - headerHeight);
        }
    }

    @Override
    protected double computePrefWidth(double height) {
        double headerWidth = header == null ? 0 : header.prefWidth(-1);
        double centerWidth = center == null ? 0 : center.prefWidth(-1);
        return snappedLeftInset() + Math.max(headerWidth, centerWidth) + snappedRightInset();
    }

    @Override
    protected double computePrefHeight(double width) {
        // A given outer width is narrowed to the content width before the children see it; -1
        // passes through unchanged.
        double w = width == -1 ? -1 : width - snappedLeftInset() - snappedRightInset();
        double headerHeight = header == null ? 0 : header.prefHeight(w);
        double centerHeight = center == null ? 0 : center.prefHeight(w);
        // The heights stack: insets of 5 and 5, a header of 40 and a centre of 200 give 250.
        return snappedTopInset() + headerHeight + centerHeight + snappedBottomInset();
    }
}
