package com.oracle.javafx.authoring.stage.utils;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;

/**
 * Pane that clips to 0x0 to layout size and allows you to set a "viewpoint" on the contained
 * node. This is similar to how ScrollPane works, but ScrollPane does not do the clipping.
 */
public class ClipPane extends Pane {

    /**
     * Clip region for this pane
     */
    private final Rectangle clipRect = new Rectangle();
    /**
     * Node displayed in this pane
     */
    private Node node;
    /**
     * Coordinate, in node's coordinate space, that is the scroll point of the node.
     */
    private Point2D scrollPoint = new Point2D(0, 0);

    /**
     * Pick on bounds so the whole viewport takes mouse events even where the node leaves gaps; the
     * clip rectangle is resized in layoutChildren.
     */
    public ClipPane() {
        setPickOnBounds(true);
        setClip(clipRect);
    }

    public Node getNode() {
        return node;
    }

    /**
     * The previous node is removed before the new one is added so the pane holds at most one
     * child.
     */
    public void setNode(Node node) {
        if (this.node != null) {
            getChildren().remove(this.node);
        }
        this.node = node;
        if (this.node != null) {
            getChildren().add(this.node);
        }
        requestLayout();
    }

    public Point2D getScrollPoint() {
        return scrollPoint;
    }
    
    public void setScrollPoint(Point2D point) {
        // An equal point returns early to avoid a needless layout pass; a null point throws here.
        if (point.equals(scrollPoint)) {
            return;
        }
        scrollPoint = point;
        requestLayout();
    }
    
    public void setScrollPoint(double x, double y) {
        setScrollPoint(new Point2D(x, y));
    }
    
    /**
     * Moves the scroll point so that the given node is centered in this pane.  The node must
     * be contained (directly or indirectly) in the node that is clipped by this pane.
     * 
     * @param targetNode node to center on
     */
    public void centerToNode(Node targetNode) {
        // node must also be non-null, since bounds are converted into its space.
        assert(targetNode != null);
        
        // Translate scrolled node bounds to scene
        Bounds targetNodeBounds = targetNode.getLayoutBounds();
        // Bounds pass through scene space so targets nested at any depth end up in the content
        // node's coordinates.
        targetNodeBounds = targetNode.localToScene(targetNodeBounds);
        targetNodeBounds = node.sceneToLocal(targetNodeBounds);
        
        // Calc center of current node (in node space)
        final double targetCenterX = (targetNodeBounds.getMinX() + targetNodeBounds.getMaxX()) / 2;
        final double targetCenterY = (targetNodeBounds.getMinY() + targetNodeBounds.getMaxY()) / 2;
        
        // calc Point in center of view port , translated to scene
        Point2D clipCenter = localToScene(getWidth()/2, getHeight()/2);
        // convert from scene to node space
        clipCenter = node.sceneToLocal(clipCenter);
        
        // determine difference between node center and "viewpoint" in node space
        final double deltaCenterX = targetCenterX - clipCenter.getX();
        final double deltaCenterY = targetCenterY - clipCenter.getY();
        
        // center node by moving the scroll point currently applied in layout by delta
        final Bounds nodeBounds = node.getLayoutBounds();
        final double newScrollX = -node.getLayoutX() - nodeBounds.getMinX() + deltaCenterX;
        final double newScrollY = -node.getLayoutY() - nodeBounds.getMinY() + deltaCenterY;
        // The new point may lie outside the scrollable range; layoutChildren clamps it without
        // changing the stored value.
        setScrollPoint(newScrollX, newScrollY);
    }
    
    /**
     * Calculates scrollBar parameters and sets them on the ScrollBar.
     */
    public void updateScrollBar(ScrollBar scrollbar) {
        double value;
        double visibleAmount;

        // The scrollbar always uses a 0..100 range; the value is the scroll point as a percentage
        // of the scrollable distance.
        if (node == null) {
            value = 0;
            visibleAmount = 0;
        } else {
            Bounds nodeBounds = node.getLayoutBounds();

            if ((scrollbar.getOrientation() == javafx.geometry.Orientation.VERTICAL)) {
                double maxScrollY = Math.max(0, nodeBounds.getHeight() - getHeight());
                // Content no taller than the viewport cannot scroll, which also avoids dividing by
                // zero.
                if (maxScrollY == 0) {
                    value = 0;
                } else {
                    // E.g. node height 500, pane height 200, scrollY 150 gives maxScrollY 300 and
                    // value 50.
                    value = 100.0 * scrollPoint.getY() / maxScrollY;
                }
                // Visible amount is the viewport's share of the content, capped at 100.
                visibleAmount = 100 * Math.min(1, getHeight() / nodeBounds.getHeight());
            } else {
                double maxScrollX = Math.max(0, nodeBounds.getWidth() - getWidth());
                if (maxScrollX == 0) {
                    value = 0;
                } else {
                    value = 100.0 * scrollPoint.getX() / maxScrollX;
                }
                visibleAmount = 100 * Math.min(1, getWidth() / nodeBounds.getWidth());
            }
        }

        scrollbar.setMin(0);
        scrollbar.setMax(100);
        scrollbar.setValue(value);
        scrollbar.setVisibleAmount(visibleAmount);
    }
    
    /**
     * Updates the x or y value of the scroll point from values of the given scrollbar.
     */
    public void updateFromScrollBar(ScrollBar scrollbar) {
       if (node != null) {
            Bounds nodeBounds = node.getLayoutBounds();
            
            // Calculate scroll point from scroll bar
            // Note that we use the existing y and x values of the scroll point rather than
            // making an assumption that we should move to top and left of the viewport
            double newScrollPointX;
            double newScrollPointY;
            if ((scrollbar.getOrientation() == javafx.geometry.Orientation.VERTICAL)) {
                // Inverse of updateScrollBar: value 50 with maxScrollY 300 gives scrollY 150; only
                // the axis of this bar changes.
                double maxScrollY = Math.max(0, nodeBounds.getHeight() - getHeight());
                newScrollPointX = scrollPoint.getX();
                newScrollPointY = maxScrollY * scrollbar.getValue() / 100;
            } else {
                double maxScrollX = Math.max(0, nodeBounds.getWidth() - getWidth());
                newScrollPointX = maxScrollX * scrollbar.getValue() / 100;
                newScrollPointY = scrollPoint.getY();
            }
            setScrollPoint(newScrollPointX, newScrollPointY);
       }
    }
    
    @Override
    protected void layoutChildren() {
        if (node != null) {

            // Resizable content is grown to at least the viewport size, so a smaller node still
            // fills the pane.
            if (node.isResizable()) {
                double childWidth = node.prefWidth(-1);
                if (childWidth < getWidth()) {
                    childWidth = getWidth();
                }
                double childHeight = node.prefHeight(-1);
                if (childHeight < getHeight()) {
                    childHeight = getHeight();
                }
                node.resize(childWidth, childHeight);
            }

            Bounds nodeBounds = node.getLayoutBounds();

            // Valid scroll points run from 0,0 to the overflow in each direction, which is zero
            // where the content fits.
            Bounds spBounds = new BoundingBox(
                    0, 0,
                    Math.max(0, nodeBounds.getWidth() - getWidth()),
                    Math.max(0, nodeBounds.getHeight() - getHeight()));

            Point2D actualScrollPoint = clampPointWithBounds(scrollPoint, spBounds);
            // Subtracting minX and minY puts the content's layout-bounds origin at the pane's
            // origin before the scroll offset is applied.
            node.setLayoutX(-nodeBounds.getMinX() - actualScrollPoint.getX());
            node.setLayoutY(-nodeBounds.getMinY() - actualScrollPoint.getY());
        }

        // Clip to area of layout
        clipRect.setWidth(getWidth());
        clipRect.setHeight(getHeight());
    }

     /**
     * Returns a constrained point offset rectangle by a bounding rectangle, if the point is
     * outside the bounding rectangle.
     *
     * @param point    the point to be translated if it lies outside the bounding rectangle
     * @param bounds the bounding rectangle within which the specified point will be translated
     * @return a point within the bounds of the specified bounding rectangle, localized with the
     *         specified point if possible, and translated if needed; returns the specified point if
     *         it is contained wholly within the bounding rectangle
     */
    private static Point2D clampPointWithBounds(Point2D point, Bounds bounds) {
        // Each coordinate is clamped separately, e.g. point -5,400 in bounds 0..300 becomes 0,300.
        if (bounds.contains(point)) {
            return point;
        } else {
            final double x = Math.max(bounds.getMinX(), Math.min(bounds.getMaxX(), point.getX()));
            final double y = Math.max(bounds.getMinY(), Math.min(bounds.getMaxY(), point.getY()));
            return new Point2D(x, y);
        }
    }

}
