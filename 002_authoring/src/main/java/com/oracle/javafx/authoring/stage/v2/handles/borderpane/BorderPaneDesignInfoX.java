package com.oracle.javafx.authoring.stage.v2.handles.borderpane;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;

/**
 * Works out the five areas of a border pane, in its local coordinates.
 */
public class BorderPaneDesignInfoX {

    /**
     * UNDEFINED marks a point outside the pane; computeAreaBounds rejects it.
     */
    public enum Area {
        TOP, BOTTOM, LEFT, RIGHT, CENTER, UNDEFINED
    }

    /**
     * An empty side keeps this share of the pane, so that it can still be pointed at.
     */
    private static final double EMPTY_SIDE_SHARE = 0.25;

    /**
     * @return the part of the pane left to the center by the top, bottom, left and right children.
     */
    public Bounds getCenterBounds(BorderPane borderPane) {
        final Bounds lb = borderPane.getLayoutBounds();
        final Insets insets = borderPane.getInsets();
        final Node top = borderPane.getTop();
        final Node bottom = borderPane.getBottom();
        final Node left = borderPane.getLeft();
        final Node right = borderPane.getRight();

        // A shown top child ends the top area at its bottom edge plus its bottom margin. An empty
        // top takes a quarter of the height below the top inset: with a height of 400 and no
        // inset, minY is 100.
        final double minY = isShown(top) ? top.getBoundsInParent().getMaxY() + margin(top).getBottom()
                : lb.getMinY() + insets.getTop() + lb.getHeight() * EMPTY_SIDE_SHARE;
        final double maxY = isShown(bottom) ? bottom.getBoundsInParent().getMinY() - margin(bottom).getTop()
                : lb.getMaxY() - insets.getBottom() - lb.getHeight() * EMPTY_SIDE_SHARE;
        final double minX = isShown(left) ? left.getBoundsInParent().getMaxX() + margin(left).getRight()
                : lb.getMinX() + insets.getLeft() + lb.getWidth() * EMPTY_SIDE_SHARE;
        final double maxX = isShown(right) ? right.getBoundsInParent().getMinX() - margin(right).getLeft()
                : lb.getMaxX() - insets.getRight() - lb.getWidth() * EMPTY_SIDE_SHARE;
        // When opposite sides overlap, box clamps the size to zero rather than going negative.
        return box(minX, minY, maxX, maxY);
    }

    /**
     * @return the area under the scene point, UNDEFINED outside the pane.
     */
    public Area lookupBorderPane(BorderPane borderPane, double sceneX, double sceneY) {
        final Point2D p = borderPane.sceneToLocal(sceneX, sceneY);
        final Bounds lb = borderPane.getLayoutBounds();
        // p is null when the pane's transform cannot be inverted.
        if (p == null || !lb.contains(p)) {
            return Area.UNDEFINED;
        }
        final Bounds cb = getCenterBounds(borderPane);
        // Top and bottom are tested first, so the corners, which they share with left and right,
        // belong to them. A point on an edge shared by two areas goes to the first area tested.
        // Whatever remains is CENTER.
        for (Area area : new Area[] { Area.TOP, Area.BOTTOM, Area.LEFT, Area.RIGHT }) {
            if (computeAreaBounds(lb, cb, area).contains(p)) {
                return area;
            }
        }
        return Area.CENTER;
    }

    /**
     * @return the bounds of area: the top and bottom areas span the whole width, the left and
     * right ones lie beside the center.
     */
    public Bounds computeAreaBounds(Bounds layoutBounds, Bounds centerBounds, Area area) {
        final double x0 = layoutBounds.getMinX();
        final double x1 = centerBounds.getMinX();
        final double x2 = centerBounds.getMaxX();
        final double x3 = layoutBounds.getMaxX();
        final double y0 = layoutBounds.getMinY();
        final double y1 = centerBounds.getMinY();
        final double y2 = centerBounds.getMaxY();
        final double y3 = layoutBounds.getMaxY();
        switch (area) {
            // Top and bottom run from the pane's outer edge, so insets count as part of them.
            case TOP: return box(x0, y0, x3, y1);
            case BOTTOM: return box(x0, y2, x3, y3);
            case LEFT: return box(x0, y1, x1, y2);
            case RIGHT: return box(x2, y1, x3, y2);
            case CENTER: return centerBounds;
            default: throw new IllegalArgumentException(String.valueOf(area));
        }
    }

    private static Bounds box(double minX, double minY, double maxX, double maxY) {
        // Negative spans become zero, giving an empty box instead of inverted bounds.
        return new BoundingBox(minX, minY, Math.max(0, maxX - minX), Math.max(0, maxY - minY));
    }

    private static boolean isShown(Node child) {
        // Unmanaged children are treated like absent ones, since the pane's layout ignores them.
        return child != null && child.isManaged();
    }

    private static Insets margin(Node child) {
        final Insets margin = BorderPane.getMargin(child);
        // A child with no margin set counts as having zero margin.
        return margin == null ? Insets.EMPTY : margin;
    }
}
