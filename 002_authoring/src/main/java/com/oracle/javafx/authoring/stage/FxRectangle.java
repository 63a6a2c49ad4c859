/*
 * Stores a rectangle as its origin and size in final fields, and gives its corner and its midpoint
 * as new FxPoint objects.
 */
package com.oracle.javafx.authoring.stage;

/**
 * An immutable axis-aligned rectangle.
 */
public final class FxRectangle {
    public final double x;
    public final double y;
    public final double width;
    public final double height;

    public FxRectangle(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public FxPoint topLeft() {
        return new FxPoint(x, y);
    }

    /**
     * The center is the origin plus half the size on each axis, e.g. x 10 with width 4 gives 12.
     */
    public FxPoint center() {
        return new FxPoint(x + width / 2, y + height / 2);
    }
}
