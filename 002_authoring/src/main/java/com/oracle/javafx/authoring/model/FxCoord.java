package com.oracle.javafx.authoring.model;

import com.oracle.javafx.authoring.util.PixelRounding;

import javafx.geometry.Point2D;

/**
 * An immutable (x, y) coordinate. make always returns a new instance, so ORIGIN can be told
 * apart by identity from any other (0, 0).
 */
public final class FxCoord {

    /**
     * equals and hashCode are not overridden, so coordinates compare by identity. Compare getX and
     * getY for equal values.
     */
    public static final FxCoord ORIGIN = new FxCoord(0, 0);

    private final double x;
    private final double y;

    private FxCoord(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public static FxCoord make(double x, double y) {
        return new FxCoord(x, y);
    }

    public static FxCoord valueOf(Point2D p) {
        return new FxCoord(p.getX(), p.getY());
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public FxCoord add(FxCoord other) {
        return new FxCoord(x + other.x, y + other.y);
    }

    public FxCoord round(PixelRounding rounding) {
        // x and y are rounded separately by the same rule, into a new instance.
        return new FxCoord(rounding.round(x), rounding.round(y));
    }
}
