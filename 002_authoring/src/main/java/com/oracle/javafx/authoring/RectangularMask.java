/*
 * Builds a Path that fills an outer rectangle and cuts a rectangular hole where the inner box
 * overlaps it. The constructors, and each setter given a different box, rebuild the whole element
 * list from the two boxes, so the path follows the current pair.
 */
package com.oracle.javafx.authoring;

import com.oracle.javafx.authoring.util.Utils;

import javafx.collections.ObservableList;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.HLineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.VLineTo;

/**
 * Utility <code>javafx.scene.shape.Shape</code> shaped as a rectangle with a
 * rectangular hole, usable as a mask.
 */
public class RectangularMask extends Path {

    /**
     * The <code>Bounds</code> determining the entire rectangular shape.
     */
    private Bounds outerBox;
    /**
     * The <code>Bounds</code> determining the part of the shape which is cut
     * out as a hole.
     */
    private Bounds innerBox;

    public RectangularMask() {
        // The default is a 100x50 outer box with an 80x40 hole, inset 10 horizontally and 5
        // vertically.
        this(new BoundingBox(0, 0, 100, 50), new BoundingBox(10, 5, 80, 40));
    }

    public RectangularMask(final BoundingBox outerBox, final BoundingBox innerBox) {
        this.outerBox = outerBox;
        this.innerBox = innerBox;
        rebuildElements();
    }

    public Bounds getOuterBox() {
        return outerBox;
    }

    public void setOuterBox(final Bounds outerBox) {
        // Equal bounds skip the rebuild, so the path elements are not replaced needlessly.
        if (!outerBox.equals(this.outerBox)) {
            this.outerBox = outerBox;
            rebuildElements();
        }
    }

    public Bounds getInnerBox() {
        return innerBox;
    }

    public void setInnerBox(final Bounds innerBox) {
        if (!innerBox.equals(this.innerBox)) {
            this.innerBox = innerBox;
            rebuildElements();
        }
    }

    private void rebuildElements() {
        final ObservableList<PathElement> elements = getElements();
        elements.clear();
        elements.add(new MoveTo(outerBox.getMinX(), outerBox.getMinY()));
        elements.add(new HLineTo(outerBox.getMaxX()));
        elements.add(new VLineTo(outerBox.getMaxY()));
        elements.add(new HLineTo(outerBox.getMinX()));
        elements.add(new ClosePath());
        // Only the overlap of the inner box with the outer box is cut, so the hole stays within
        // the outer edges; when the intersection is null, the path is a solid rectangle.
        final Bounds holeBox = Utils.intersectionOfBounds(outerBox, innerBox);
        if (holeBox != null) {
            elements.add(new MoveTo(holeBox.getMinX(), outerBox.getMinY()));
            // The hole is traced down, right, up and left, opposite to the outer box's direction,
            // so under the path's default non-zero fill rule its inside is left unfilled.
            elements.add(new VLineTo(holeBox.getMaxY()));
            elements.add(new HLineTo(holeBox.getMaxX()));
            elements.add(new VLineTo(holeBox.getMinY()));
            elements.add(new HLineTo(holeBox.getMinX()));
        }
    }
}
