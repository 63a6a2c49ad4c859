/*
 * Carries an x and y pair; FxRectangle returns these for its corner and its center.
 */
package com.oracle.javafx.authoring.stage;

/**
 * An immutable point.
 */
public final class FxPoint {
    public final double x;
    public final double y;

    public FxPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
