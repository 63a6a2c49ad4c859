package com.oracle.javafx.authoring.stage.utils;

import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.StrokeType;

/**
 * A quad path. If the inset is positive, the stroke width is brushed from inside, and if inset is negative, it is outside.
 */
public class QuadMask extends Path {

    /**
     * The four corners, joined in order 0, 1, 2, 3 and then closed back to 0.
     */
    private final Point2D point0;
    private final Point2D point1;
    private final Point2D point2;
    private final Point2D point3;
    /**
     * The sign selects the stroke side and the magnitude sets the stroke width.
     */
    private double inset = 10;

    public QuadMask(Point2D point0, Point2D point1, Point2D point2, Point2D point3, double inset) {
        this.point0 = point0;
        this.point1 = point1;
        this.point2 = point2;
        this.point3 = point3;
        this.inset = inset;
        rebuildElements();
    }

    public Point2D getP0() {
        return point0;
    }

    public Point2D getP1() {
        return point1;
    }

    public Point2D getP2() {
        return point2;
    }

    public Point2D getP3() {
        return point3;
    }

    public double getInset() {
        return inset;
    }

    /**
     * Clear all path elements then add MoveTo and LineTo's to rebuild the path
     */
    private void rebuildElements() {
        ObservableList<PathElement> elements = getElements();
        elements.clear();
        elements.add(new MoveTo(point0.getX(), point0.getY()));
        elements.add(new LineTo(point1.getX(), point1.getY()));
        elements.add(new LineTo(point2.getX(), point2.getY()));
        elements.add(new LineTo(point3.getX(), point3.getY()));
        elements.add(new ClosePath());
        // An inset of -4 gives an OUTSIDE stroke 4 wide; zero counts as INSIDE with no visible
        // stroke.
        setStrokeType(inset >= 0 ? StrokeType.INSIDE : StrokeType.OUTSIDE);
        setStrokeWidth(Math.abs(inset));
    }
}
