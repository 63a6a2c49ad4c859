/*
 * Draws a frame around a rectangle given in target coordinates, plus eight grips at its corners
 * and edge midpoints. Each grip is tagged with its role and with this handles object. Update
 * clears all children and rebuilds them, but only while the overlay and target share a scene. By
 * default the rectangle is the target's layout bounds. Subclasses can override createChildren and
 * still call addGenericHandles. The public constants set the grip size and style classes, and the
 * curve and split pane handles use them too.
 */
package com.oracle.javafx.authoring.stage.v2.handles;

import com.oracle.javafx.authoring.Deprecation;
import com.oracle.javafx.authoring.stage.ControlPointRole;

import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;

public class GenericSelectionHandles<T extends Node> extends HandlesV2<T> {

    public static final String HANDLE_PATH_CSS_SELECTOR = "stage-view-handle-path";
    public static final String GRIP_RECT_CSS_SELECTOR = "stage-view-grip-rect";
    public static final String DISABLED_GRIP_RECT_CSS_SELECTOR = "stage-view-grip-rect-disabled";
    /**
     * The curve handles and the split pane divider sizing share this size with the frame grips.
     */
    public static final double GRIP_SIZE = 6;

    public GenericSelectionHandles(T target) {
        super(target);
    }

    @Override
    protected void update() {
        getChildren().clear();
        if (getScene() == null || getTarget().getScene() == null) {
            return;
        }
        assert getScene() == getTarget().getScene();
        createChildren();
        Deprecation.processCSS(this, true);
    }

    /**
     * The split pane subclass overrides this, adds its own children first, then calls this
     * version.
     */
    protected void createChildren() {
        addGenericHandles(getTarget().getLayoutBounds(), true);
    }

    /**
     * Each corner is converted to tracker space on its own and joined by a path, not a Rectangle.
     * A rotated or skewed target therefore gets a matching quadrilateral frame.
     */
    protected Path addGenericHandles(Bounds tb, boolean enabled) {
        Path frame = new Path();
        List<PathElement> elements = frame.getElements();
        boolean snapToPixel = true;
        Point2D p0 = targetToTracker(tb.getMinX(), tb.getMinY(), snapToPixel);
        Point2D p1 = targetToTracker(tb.getMaxX(), tb.getMinY(), snapToPixel);
        Point2D p2 = targetToTracker(tb.getMaxX(), tb.getMaxY(), snapToPixel);
        Point2D p3 = targetToTracker(tb.getMinX(), tb.getMaxY(), snapToPixel);
        // An INSIDE stroke keeps the frame's line within the converted outline rather than half
        // outside it.
        frame.setStrokeType(StrokeType.INSIDE);
        frame.getStyleClass().add(HANDLE_PATH_CSS_SELECTOR);
        elements.clear();
        elements.add(new MoveTo(p0.getX(), p0.getY()));
        elements.add(new LineTo(p1.getX(), p1.getY()));
        elements.add(new LineTo(p2.getX(), p2.getY()));
        elements.add(new LineTo(p3.getX(), p3.getY()));
        elements.add(new ClosePath());
        getChildren().add(frame);

        addGripRectangle(p0, ControlPointRole.TOP_LEFT, enabled);
        addGripRectangle(p1, ControlPointRole.TOP_RIGHT, enabled);
        addGripRectangle(p2, ControlPointRole.BOTTOM_RIGHT, enabled);
        addGripRectangle(p3, ControlPointRole.BOTTOM_LEFT, enabled);

        // midpoints

        double midX = (tb.getMinX() + tb.getMaxX()) / 2;
        double midY = (tb.getMinY() + tb.getMaxY()) / 2;
        Point2D p01 = targetToTracker(midX, tb.getMinY(), snapToPixel);
        Point2D p12 = targetToTracker(tb.getMaxX(), midY, snapToPixel);
        Point2D p23 = targetToTracker(midX, tb.getMaxY(), snapToPixel);
        Point2D p30 = targetToTracker(tb.getMinX(), midY, snapToPixel);

        addGripRectangle(p01, ControlPointRole.TOP_MIDDLE, enabled);
        addGripRectangle(p12, ControlPointRole.MIDDLE_RIGHT, enabled);
        addGripRectangle(p23, ControlPointRole.BOTTOM_MIDDLE, enabled);
        addGripRectangle(p30, ControlPointRole.MIDDLE_LEFT, enabled);

        return frame;
    }

    /**
     * A disabled grip gets the disabled style class and the role OTHER instead of its positional
     * role. Code that reads roles back through getRole therefore does not see a corner or edge
     * role on it.
     */
    protected Rectangle addGripRectangle(Point2D p, ControlPointRole role, boolean enabled) {
        Point2D gp = computeGripPosition(p, role);

        Rectangle rectangle = new Rectangle(gp.getX(), gp.getY(), GRIP_SIZE, GRIP_SIZE);
        String styleClass = enabled ? GRIP_RECT_CSS_SELECTOR : DISABLED_GRIP_RECT_CSS_SELECTOR;
        rectangle.setStrokeType(StrokeType.INSIDE);
        rectangle.getStyleClass().add(styleClass);
        HandlesV2.setRole(rectangle, enabled ? role : ControlPointRole.OTHER);
        HandlesV2.setHandles(rectangle, this);
        getChildren().add(rectangle);
        return rectangle;
    }

    /**
     * This overload is the same as passing enabled = true.
     */
    protected Rectangle addGripRectangle(Point2D p, ControlPointRole role) {
        return addGripRectangle(p, role, true);
    }

    private Point2D computeGripPosition(Point2D p, ControlPointRole role) {
        // With GRIP_SIZE 6, both deltas are 3, so every role yields a grip centred on p; for
        // example, p = (10, 20) gives a top-left at (7, 17). An odd size such as 7 would give 3
        // and 4, and the two shifts would differ.
        double floorDelta = Math.floor(GRIP_SIZE / 2);
        double ceilDelta = Math.ceil(GRIP_SIZE / 2);
        double x;
        // right and bottom grips are shifted by the rounded-up half size, the others by the rounded-down half size
        switch (role) {
            case TOP_RIGHT:
            case MIDDLE_RIGHT:
            case BOTTOM_RIGHT:
                x = p.getX() - ceilDelta;
                break;
            default:
                x = p.getX() - floorDelta;
        }
        double y;
        switch (role) {
            case BOTTOM_LEFT:
            case BOTTOM_MIDDLE:
            case BOTTOM_RIGHT:
                y = p.getY() - ceilDelta;
                break;
            default:
                y = p.getY() - floorDelta;
        }
        return new Point2D(x, y);
    }

}
