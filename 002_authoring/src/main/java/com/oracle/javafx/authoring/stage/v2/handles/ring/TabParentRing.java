/*
 * Builds the parent ring for a tab, with the tab pane as the handles' target. update clears the
 * old ring and, once both handles and pane are in a scene, createChildren gets the header and
 * content-area bounds, picks one of four path builders by the pane's side, then styles and tags
 * the path. Each builder maps eight corners of the combined outline through targetToTracker with
 * pixel snapping and joins them into one closed path.
 */
package com.oracle.javafx.authoring.stage.v2.handles.ring;

import com.oracle.javafx.authoring.preferences.SBPreferences;
import com.oracle.javafx.authoring.stage.ControlPointRole;
import com.oracle.javafx.authoring.stage.v2.handles.HandlesV2;
import com.oracle.javafx.authoring.stage.v2.handles.TabPaneDesignInfoX;

import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.StrokeType;

/*
 * The TabParentRing differs from the general parent ring in that its ring follows the content-area
 * bounds and goes around the header of the target tab. The tab and content-area bounds are computed
 * by a TabPaneDesignInfoX; the shape of the ring depends on the side of the tab pane.
 */
public class TabParentRing extends HandlesV2<TabPane> {

    /**
     * The tab whose header the ring wraps; its pane, read at construction, is the handles' target.
     */
    private final Tab targetTab;

    public TabParentRing(Tab targetTab) {
        // The pane read here is the target used for the scene checks and coordinate mapping, while
        // createChildren reads the tab's pane again for the bounds.
        super(targetTab.getTabPane());
        this.targetTab = targetTab;
    }

    public Tab getTargetTab() {
        return targetTab;
    }

    @Override
    protected void update() {
        getChildren().clear();
        if (getScene() == null) {
            return;
        }
        if (getTarget().getScene() == null) {
            return;
        }
        // Past the two null checks both nodes are in a scene; the assertion also demands it be the
        // same one.
        assert getScene() == getTarget().getScene();

        createChildren();
    }

    protected void createChildren() {
        // The builders pass these bounds straight to targetToTracker, so they are treated as
        // coordinates of the tab pane.
        TabPaneDesignInfoX di = new TabPaneDesignInfoX();
        TabPane tabPane = targetTab.getTabPane();
        final Bounds headerBounds = di.computeTabBounds(tabPane, targetTab);
        final Bounds contentBounds = di.computeContentAreaBounds(tabPane);

        final Path ringPath;
        // Every side other than BOTTOM, LEFT or RIGHT, that is TOP, takes the default top-side
        // outline.
        switch (tabPane.getSide()) {
        case BOTTOM: ringPath = makePathForBottomSide(headerBounds, contentBounds); break;
        case LEFT: ringPath =  makePathForLeftSide(headerBounds, contentBounds); break;
        case RIGHT: ringPath = makePathForRightSide(headerBounds, contentBounds); break;
        default: ringPath = makePathForTopSide(headerBounds, contentBounds); break;
        }
        // With no fill only the stroke is painted, so the content inside the outline stays
        // visible.
        ringPath.setFill(null);
        ringPath.setStroke(SBPreferences.getPreferences().getParentRing());
        // An OUTSIDE stroke of width 7 puts the ring just beyond the outline, the same width as
        // GenericParentRing.RING_SIZE.
        ringPath.setStrokeType(StrokeType.OUTSIDE);
        ringPath.setStrokeWidth(7.0);

        HandlesV2.setRole(ringPath, ControlPointRole.PARENT_RING);
        HandlesV2.setHandles(ringPath, this);

        getChildren().add(ringPath);
    }

    /**
     * Top side: the header sits above the content, so the outline starts at the content's
     * top-left, rises around the header between x1 and x2 up to y0, then runs clockwise around the
     * content. In pane coordinates, content 0..200 by 30..130 and a header over x 10..60, y 0..30
     * give (0,30),(10,30),(10,0),(60,0),(60,30),(200,30),(200,130),(0,130).
     */
    private Path makePathForTopSide(Bounds headerBounds, Bounds contentBounds) {
        final double x0 = contentBounds.getMinX();
        final double x1 = headerBounds.getMinX();
        final double x2 = headerBounds.getMaxX();
        final double x3 = contentBounds.getMaxX();
        final double y0 = headerBounds.getMinY();
        final double y1 = contentBounds.getMinY();
        final double y2 = contentBounds.getMaxY();
        final boolean snapToPixel = true;
        Point2D p0 = targetToTracker(x0, y1, snapToPixel);
        Point2D p1 = targetToTracker(x1, y1, snapToPixel);
        Point2D p2 = targetToTracker(x1, y0, snapToPixel);
        Point2D p3 = targetToTracker(x2, y0, snapToPixel);
        Point2D p4 = targetToTracker(x2, y1, snapToPixel);
        Point2D p5 = targetToTracker(x3, y1, snapToPixel);
        Point2D p6 = targetToTracker(x3, y2, snapToPixel);
        Point2D p7 = targetToTracker(x0, y2, snapToPixel);
        Path result = new Path();
        List<PathElement> elements = result.getElements();
        elements.add(new MoveTo(p0.getX(), p0.getY()));
        elements.add(new LineTo(p1.getX(), p1.getY()));
        elements.add(new LineTo(p2.getX(), p2.getY()));
        elements.add(new LineTo(p3.getX(), p3.getY()));
        elements.add(new LineTo(p4.getX(), p4.getY()));
        elements.add(new LineTo(p5.getX(), p5.getY()));
        elements.add(new LineTo(p6.getX(), p6.getY()));
        elements.add(new LineTo(p7.getX(), p7.getY()));
        elements.add(new ClosePath());
        return result;
    }

    /**
     * Bottom side: clockwise from the content's top-left along its top and right edges, then along
     * the bottom only back to the header's right end x2, down around the header to its bottom y2,
     * up again at x1, and on to x0.
     */
    private Path makePathForBottomSide(Bounds headerBounds, Bounds contentBounds) {
        final double x0 = contentBounds.getMinX();
        final double x1 = headerBounds.getMinX();
        final double x2 = headerBounds.getMaxX();
        final double x3 = contentBounds.getMaxX();
        final double y0 = contentBounds.getMinY();
        final double y1 = contentBounds.getMaxY();
        final double y2 = headerBounds.getMaxY();
        final boolean snapToPixel = true;
        Point2D p0 = targetToTracker(x0, y0, snapToPixel);
        Point2D p1 = targetToTracker(x3, y0, snapToPixel);
        Point2D p2 = targetToTracker(x3, y1, snapToPixel);
        Point2D p3 = targetToTracker(x2, y1, snapToPixel);
        Point2D p4 = targetToTracker(x2, y2, snapToPixel);
        Point2D p5 = targetToTracker(x1, y2, snapToPixel);
        Point2D p6 = targetToTracker(x1, y1, snapToPixel);
        Point2D p7 = targetToTracker(x0, y1, snapToPixel);
        Path result = new Path();
        List<PathElement> elements = result.getElements();
        elements.add(new MoveTo(p0.getX(), p0.getY()));
        elements.add(new LineTo(p1.getX(), p1.getY()));
        elements.add(new LineTo(p2.getX(), p2.getY()));
        elements.add(new LineTo(p3.getX(), p3.getY()));
        elements.add(new LineTo(p4.getX(), p4.getY()));
        elements.add(new LineTo(p5.getX(), p5.getY()));
        elements.add(new LineTo(p6.getX(), p6.getY()));
        elements.add(new LineTo(p7.getX(), p7.getY()));
        elements.add(new ClosePath());
        return result;
    }

    /**
     * Left side: starts at the header's top-left (x0,y1), goes right to the content edge x1, up to
     * the content top y0, around the content's right side and bottom, back to x1, left into the
     * header along its bottom y2, and ClosePath draws the header's left edge.
     */
    private Path makePathForLeftSide(Bounds headerBounds, Bounds contentBounds) {
        final double x0 = headerBounds.getMinX();
        final double x1 = contentBounds.getMinX();
        final double x2 = contentBounds.getMaxX();
        final double y0 = contentBounds.getMinY();
        final double y1 = headerBounds.getMinY();
        final double y2 = headerBounds.getMaxY();
        final double y3 = contentBounds.getMaxY();
        final boolean snapToPixel = true;
        Point2D p0 = targetToTracker(x0, y1, snapToPixel);
        Point2D p1 = targetToTracker(x1, y1, snapToPixel);
        Point2D p2 = targetToTracker(x1, y0, snapToPixel);
        Point2D p3 = targetToTracker(x2, y0, snapToPixel);
        Point2D p4 = targetToTracker(x2, y3, snapToPixel);
        Point2D p5 = targetToTracker(x1, y3, snapToPixel);
        Point2D p6 = targetToTracker(x1, y2, snapToPixel);
        Point2D p7 = targetToTracker(x0, y2, snapToPixel);
        Path result = new Path();
        List<PathElement> elements = result.getElements();
        elements.add(new MoveTo(p0.getX(), p0.getY()));
        elements.add(new LineTo(p1.getX(), p1.getY()));
        elements.add(new LineTo(p2.getX(), p2.getY()));
        elements.add(new LineTo(p3.getX(), p3.getY()));
        elements.add(new LineTo(p4.getX(), p4.getY()));
        elements.add(new LineTo(p5.getX(), p5.getY()));
        elements.add(new LineTo(p6.getX(), p6.getY()));
        elements.add(new LineTo(p7.getX(), p7.getY()));
        elements.add(new ClosePath());
        return result;
    }

    /**
     * Right side mirrors the left: along the content's top to x1, down to the header top y1, out
     * to the header's right edge x2, down to its bottom y2, back to x1, on down to the content
     * bottom y3, and ClosePath returns up the content's left edge.
     */
    private Path makePathForRightSide(Bounds headerBounds, Bounds contentBounds) {
        final double x0 = contentBounds.getMinX();
        final double x1 = contentBounds.getMaxX();
        final double x2 = headerBounds.getMaxX();
        final double y0 = contentBounds.getMinY();
        final double y1 = headerBounds.getMinY();
        final double y2 = headerBounds.getMaxY();
        final double y3 = contentBounds.getMaxY();
        final boolean snapToPixel = true;
        Point2D p0 = targetToTracker(x0, y0, snapToPixel);
        Point2D p1 = targetToTracker(x1, y0, snapToPixel);
        Point2D p2 = targetToTracker(x1, y1, snapToPixel);
        Point2D p3 = targetToTracker(x2, y1, snapToPixel);
        Point2D p4 = targetToTracker(x2, y2, snapToPixel);
        Point2D p5 = targetToTracker(x1, y2, snapToPixel);
        Point2D p6 = targetToTracker(x1, y3, snapToPixel);
        Point2D p7 = targetToTracker(x0, y3, snapToPixel);
        Path result = new Path();
        List<PathElement> elements = result.getElements();
        elements.add(new MoveTo(p0.getX(), p0.getY()));
        elements.add(new LineTo(p1.getX(), p1.getY()));
        elements.add(new LineTo(p2.getX(), p2.getY()));
        elements.add(new LineTo(p3.getX(), p3.getY()));
        elements.add(new LineTo(p4.getX(), p4.getY()));
        elements.add(new LineTo(p5.getX(), p5.getY()));
        elements.add(new LineTo(p6.getX(), p6.getY()));
        elements.add(new LineTo(p7.getX(), p7.getY()));
        elements.add(new ClosePath());
        return result;
    }
}
