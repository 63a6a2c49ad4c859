package com.oracle.javafx.authoring.stage.guides;

/**
 * A size indicator: the line across a width (horizontal) or a height (vertical) that matches the
 * one being resized.
 */
public final class SizeMatch extends LineSegment {

    /**
     * Adds no state; it differs from LineSegment only in its type.
     */
    public SizeMatch(double x1, double y1, double x2, double y2) {
        super(x1, y1, x2, y2);
    }
}
