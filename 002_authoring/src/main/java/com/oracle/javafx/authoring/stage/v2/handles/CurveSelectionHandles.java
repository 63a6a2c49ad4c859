/*
 * Common base for handles of stroke-like shapes. Update throws away every child. Only when both
 * this overlay and its target are in a scene does it have the subclass's createChildren rebuild
 * them, mostly through addControlPoint. CSS processing follows the rebuild.
 */
package com.oracle.javafx.authoring.stage.v2.handles;

import com.oracle.javafx.authoring.Deprecation;
import com.oracle.javafx.authoring.stage.ControlPointRole;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;

public abstract class CurveSelectionHandles<T extends Node> extends HandlesV2<T> {

    public CurveSelectionHandles(T node) {
        super(node);
    }

    // Converts a target point to tracker space, offset by half a pixel for drawing curve lines.
    public Point2D targetToCurvePoint(double x, double y) {
        Point2D tp = targetToTracker(x, y, true);
        // The 0.5 offset moves the endpoints onto pixel centres, so a thin centred stroke lines up
        // with one pixel row instead of straddling two.
        return new Point2D(tp.getX() + 0.5, tp.getY() + 0.5);
    }

    @Override
    protected void update() {
        getChildren().clear();
        if (getScene() == null || getTarget().getScene() == null) {
            return;
        }
        assert getScene() == getTarget().getScene();
        createChildren();
        // This runs after createChildren, so the style classes on the children just created are
        // included.
        Deprecation.processCSS(this, true);
    }

    protected abstract void createChildren();

    protected Node addControlPoint(double x, double y, ControlPointRole role) {
        Point2D p = targetToTracker(x, y, true);
        double cpSize = GenericSelectionHandles.GRIP_SIZE;

        Rectangle rect = new Rectangle();
        // Shifting by the rounded-down half size centres the square. With GRIP_SIZE 6, a point at
        // (10, 20) gives a grip spanning 7 to 13 horizontally and 17 to 23 vertically.
        rect.setX(p.getX() - Math.floor(cpSize / 2));
        rect.setY(p.getY() - Math.floor(cpSize / 2));
        rect.setWidth(cpSize);
        rect.setHeight(cpSize);
        rect.setStrokeType(StrokeType.INSIDE);
        rect.getStyleClass().add(GenericSelectionHandles.GRIP_RECT_CSS_SELECTOR);
        getChildren().add(rect);
        HandlesV2.setHandles(rect, this);
        HandlesV2.setRole(rect, role);
        return rect;
    }

}
