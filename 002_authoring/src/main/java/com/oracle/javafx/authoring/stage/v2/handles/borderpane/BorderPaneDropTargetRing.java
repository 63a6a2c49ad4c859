package com.oracle.javafx.authoring.stage.v2.handles.borderpane;

import com.oracle.javafx.authoring.Deprecation;
import com.oracle.javafx.authoring.preferences.SBPreferences;
import com.oracle.javafx.authoring.stage.v2.handles.GenericSelectionHandles;
import com.oracle.javafx.authoring.stage.v2.handles.borderpane.BorderPaneDesignInfoX.Area;
import com.oracle.javafx.authoring.stage.v2.handles.ring.GenericDropTargetRing;
import com.oracle.javafx.authoring.util.Quad;
import com.oracle.javafx.authoring.util.Utils;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.transform.Rotate;

/**
 * Specialized support for dropping content into a BorderPane.
 *
 */

public class BorderPaneDropTargetRing extends GenericDropTargetRing<BorderPane>
{
    // -------------------------------------------------------------------------
    //
    // Static variables.
    //
    // -------------------------------------------------------------------------

    /**
     * TOP area CSS class selector used for styling.
     */

    public static final String AREA_TOP_CSS_SELECTOR = "stage-view-borderpane-area-top";

    /**
     * BOTTOM area CSS class selector used for styling.
     */

    public static final String AREA_BOTTOM_CSS_SELECTOR = "stage-view-borderpane-area-bottom";

    /**
     * LEFT area CSS class selector used for styling.
     */

    public static final String AREA_LEFT_CSS_SELECTOR = "stage-view-borderpane-area-left";

     /**
     * RIGHT area CSS class selector used for styling.
     */

    public static final String AREA_RIGHT_CSS_SELECTOR = "stage-view-borderpane-area-right";

    /**
     * CENTER area CSS class selector used for styling.
     */

    public static final String AREA_CENTER_CSS_SELECTOR = "stage-view-borderpane-area-center";

    /**
     * Selected TOP area CSS class selector used for styling.
     */

    public static final String SELECTED_AREA_TOP_CSS_SELECTOR = "stage-view-borderpane-area-top-selected";

     /**
     * Selected BOTTOM area CSS class selector used for styling.
     */

    public static final String SELECTED_AREA_BOTTOM_CSS_SELECTOR = "stage-view-borderpane-area-bottom-selected";

    /**
     *  Selected LEFT area CSS class selector used for styling.
     */

    public static final String SELECTED_AREA_LEFT_CSS_SELECTOR = "stage-view-borderpane-area-left-selected";

    /**
     * Selected RIGHT area CSS class selector used for styling.
     */

    public static final String SELECTED_AREA_RIGHT_CSS_SELECTOR = "stage-view-borderpane-area-right-selected";

    /**
     * Selected CENTER area CSS class selector used for styling.
     */

    public static final String SELECTED_AREA_CENTER_CSS_SELECTOR = "stage-view-borderpane-area-center-selected";

    /**
     * The KEY used for storing/retrieving the Area value.
     */

    private static final String AREA_PROPERTY_KEY = "Area";

    // -------------------------------------------------------------------------
    //
    // Private state.
    //
    // -------------------------------------------------------------------------

    /**
     * Specifies the BorderPane's TOP, BOTTOM, LEFT, RIGHT, or CENTER
     * area as the target of a potential drop operation.
     */

    private Area targetArea = Area.UNDEFINED;

    /**
     * Defines the boundaries for the TOP area.
     */

    private Node topArea;

    /**
     * Defines the boundaries for the BOTTOM area.
     */

    private Node botArea;

    /**
     * Defines the boundaries for the LEFT area.
     */

    private Node leftArea;

    /**
     * Defines the boundaries for the RIGHT area.
     */

    private Node rightArea;

    /**
     * Defines the boundaries for the CENTER area.
     */

    private Node centerArea;

    // -------------------------------------------------------------------------
    //
    // Constructors.
    //
    // -------------------------------------------------------------------------

     /**
     * Creates a new <code>BorderPaneDropTargetRing</code> instance.
     *
     * @param node
     *            The target for which the resulting object acts as a drop
     *            target ring.
     *
     * @param fxId
     *            A unique identifier for this drop target ring.
     */

    public BorderPaneDropTargetRing(BorderPane node, String fxId) {
        super(node, fxId);

    }

    /**
     * Records the new drop area and repaints the area tiles. Setting the same area again does
     * nothing. Before createChildren has run, topArea is null and only the field changes; the
     * tiles pick up the stored value when createAreaBoundaries paints them. The repaint also waits
     * while the target's layout is not clean, because the tiles would be styled against stale
     * geometry.
     */
    public void setTargetArea(Area area) {
        if (targetArea != area) {
            targetArea = area;
            if ((topArea != null) && (isTargetLayoutClean())) {
                updateTargetAreaHighlight();
            }
        }
    }

     /**
     * Stores the BorderPane area (TOP, BOTTOM, LEFT, RIGHT or CENTER)
     * associated with the given node. UNDEFINED removes the association.
     *
     * @param n
     *            A non-null Node.
     */

    public static void setArea(Node n, Area area) {

        assert n != null;

        if (area == Area.UNDEFINED) {
            n.getProperties().remove(AREA_PROPERTY_KEY);
        } else {
            n.getProperties().put(AREA_PROPERTY_KEY, area);
        }
    }

    /**
     * Returns the area stored on n by setArea, or UNDEFINED when none is stored. Any other kind of
     * value under the same key trips the assertion.
     */
    public static Area getArea(Node n) {
        assert n != null;
        Object result = n.getProperties().get(AREA_PROPERTY_KEY);
        assert (result == null) || (result instanceof Area);
        return ((result == null) ? Area.UNDEFINED : (Area) result);
    }

    @Override
    protected void createChildren() {
        createAreaBoundaries();

        // The ring is added after the five area tiles and the HUD after the ring. Later children
        // paint on top, so the ring and the HUD stay visible over the tiles.
        Node ring = makeRing(-7.0, SBPreferences.getPreferences().getDropTargetRing());
        getChildren().add(ring);

        Node hud = makeHud();
        getChildren().add(hud);
    }

    // -------------------------------------------------------------------------
    //
    // Private methods.
    //
    // -------------------------------------------------------------------------

    /**
     * Create a tile boundary object for each of BorderPane's TOP, BOTTOM, LEFT,
     * RIGHT and CENTER areas and highlight the current target area.
     */

    private void createAreaBoundaries() {
        topArea = makeArea(Area.TOP);
        botArea = makeArea(Area.BOTTOM);
        leftArea = makeArea(Area.LEFT);
        rightArea = makeArea(Area.RIGHT);
        centerArea = makeArea(Area.CENTER);

        getChildren().add(topArea);
        getChildren().add(botArea);
        getChildren().add(leftArea);
        getChildren().add(rightArea);
        getChildren().add(centerArea);

        // Every tile has to exist before this call, because updateTargetAreaHighlight dereferences
        // all five without a null check.
        updateTargetAreaHighlight();

    }

    /**
     * Builds one tile for the given area as a Region. It is placed at the quad's first corner,
     * sized from its edge lengths and rotated so that it follows the edge from p0 to p1. This lets
     * the tile line up with a target that has been rotated in the tracker.
     */
    public Region makeArea(final Area area) {
        Quad tileQuad = computeAreaQuad(area);

        Region result = new Region();

        result.relocate(tileQuad.getP0().getX(), tileQuad.getP0().getY());
        // Width is the length of edge p0 to p1 and height is the length of edge p0 to p3. Using
        // lengths rather than coordinate differences keeps both measurements correct after
        // rotation.
        result.setPrefWidth(distance(tileQuad.getP0(), tileQuad.getP1()));
        result.setPrefHeight(distance(tileQuad.getP0(), tileQuad.getP3()));

        // A negative infinite minimum lets the tile shrink below its computed minimum, so a thin
        // or empty area still takes its preferred size.
        result.setMinWidth(Double.NEGATIVE_INFINITY);
        result.setMinHeight(Double.NEGATIVE_INFINITY);

        double x01 = tileQuad.getP1().getX() - tileQuad.getP0().getX();
        double y01 = tileQuad.getP1().getY() - tileQuad.getP0().getY();
        // Gives the angle of edge p0 to p1 measured from the x axis. For example, p0 = (0,0) and
        // p1 = (0,5) give 90 degrees.
        double angle = angle(1.0, 0.0, x01, y01);

        // Rotates about the tile's local origin. After relocate, that origin sits on p0.
        result.getTransforms().add(Rotate.rotate(angle, 0.0, 0.0));
        GenericSelectionHandles.setHandles(result, this);
        // Tags the tile with its area so that hit testing can tell which area a node stands for by
        // calling getArea.
        setArea(result, area);
        return result;

    }

    private Quad computeAreaQuad(Area area) {

        BorderPaneDesignInfoX di = new BorderPaneDesignInfoX();
        Bounds lb = getTarget().getLayoutBounds();
        Bounds cb = di.getCenterBounds(getTarget());
        // Area bounds are worked out in the target's local layout coordinates and then mapped into
        // the tracker one corner at a time. Mapping each corner keeps any rotation or skew that
        // the tracker transform applies.
        Bounds b = di.computeAreaBounds(lb, cb, area);

        boolean snapToPixel = true;

        Point2D p0 = targetToTracker(b.getMinX(), b.getMinY(), snapToPixel);
        Point2D p1 = targetToTracker(b.getMaxX(), b.getMinY(), snapToPixel);
        Point2D p2 = targetToTracker(b.getMaxX(), b.getMaxY(), snapToPixel);
        Point2D p3 = targetToTracker(b.getMinX(), b.getMaxY(), snapToPixel);

        return new Quad(p0, p1, p2, p3);
    }

    /**
     * Gives every tile the hover background and its plain CSS class. The tile for targetArea
     * instead gets the selected background and the selected class. UNDEFINED falls to the default
     * branch, where nothing is highlighted.
     */
    private void updateTargetAreaHighlight() {

        String hoverStyle = Utils.makeBackgroundStyle(SBPreferences
                .getPreferences().getTray());

        String selectedStyle = Utils.makeBackgroundStyle(SBPreferences
                .getPreferences().getSelectedTray());

        String topStyle = hoverStyle;
        String botStyle = hoverStyle;
        String leftStyle = hoverStyle;
        String rightStyle = hoverStyle;
        String centerStyle = hoverStyle;

        String topStyleClass;
        String botStyleClass;
        String leftStyleClass;
        String rightStyleClass;
        String centerStyleClass;

        switch (targetArea) {
            default:
                topStyleClass = AREA_TOP_CSS_SELECTOR;
                botStyleClass = AREA_BOTTOM_CSS_SELECTOR;
                leftStyleClass = AREA_LEFT_CSS_SELECTOR;
                rightStyleClass = AREA_RIGHT_CSS_SELECTOR;
                centerStyleClass = AREA_CENTER_CSS_SELECTOR;
                break;
            case TOP:
                topStyle = selectedStyle;
                topStyleClass = SELECTED_AREA_TOP_CSS_SELECTOR;
                botStyleClass = AREA_BOTTOM_CSS_SELECTOR;
                leftStyleClass = AREA_LEFT_CSS_SELECTOR;
                rightStyleClass = AREA_RIGHT_CSS_SELECTOR;
                centerStyleClass = AREA_CENTER_CSS_SELECTOR;
                break;
            case BOTTOM:
                botStyle = selectedStyle;
                topStyleClass = AREA_TOP_CSS_SELECTOR;
                botStyleClass = SELECTED_AREA_BOTTOM_CSS_SELECTOR;
                leftStyleClass = AREA_LEFT_CSS_SELECTOR;
                rightStyleClass = AREA_RIGHT_CSS_SELECTOR;
                centerStyleClass = AREA_CENTER_CSS_SELECTOR;
                break;
            case LEFT:
                leftStyle = selectedStyle;
                topStyleClass = AREA_TOP_CSS_SELECTOR;
                botStyleClass = AREA_BOTTOM_CSS_SELECTOR;
                leftStyleClass = SELECTED_AREA_LEFT_CSS_SELECTOR;
                rightStyleClass = AREA_RIGHT_CSS_SELECTOR;
                centerStyleClass = AREA_CENTER_CSS_SELECTOR;
                break;
            case RIGHT:
                rightStyle = selectedStyle;
                topStyleClass = AREA_TOP_CSS_SELECTOR;
                botStyleClass = AREA_BOTTOM_CSS_SELECTOR;
                leftStyleClass = AREA_LEFT_CSS_SELECTOR;
                rightStyleClass = SELECTED_AREA_RIGHT_CSS_SELECTOR;
                centerStyleClass = AREA_CENTER_CSS_SELECTOR;
                break;
            case CENTER:
                centerStyle = selectedStyle;
                topStyleClass = AREA_TOP_CSS_SELECTOR;
                botStyleClass = AREA_BOTTOM_CSS_SELECTOR;
                leftStyleClass = AREA_LEFT_CSS_SELECTOR;
                rightStyleClass = AREA_RIGHT_CSS_SELECTOR;
                centerStyleClass = SELECTED_AREA_CENTER_CSS_SELECTOR;
                break;
        }

        // Clearing each class list first means every tile ends up with exactly one area class. A
        // selected class left over from an earlier target is dropped.
        topArea.getStyleClass().clear();
        topArea.setStyle(topStyle);
        botArea.getStyleClass().clear();
        botArea.setStyle(botStyle);
        leftArea.getStyleClass().clear();
        leftArea.setStyle(leftStyle);
        rightArea.getStyleClass().clear();
        rightArea.setStyle(rightStyle);
        centerArea.getStyleClass().clear();
        centerArea.setStyle(centerStyle);
        topArea.getStyleClass().add(topStyleClass);
        botArea.getStyleClass().add(botStyleClass);
        leftArea.getStyleClass().add(leftStyleClass);
        rightArea.getStyleClass().add(rightStyleClass);
        centerArea.getStyleClass().add(centerStyleClass);

        // Applies the new styles and classes straight away, so the highlight is correct before the
        // next pulse.
        Deprecation.processCSS(this, true);
    }

    private static double distance(Point2D p0, Point2D p1) {

        double x01 = p1.getX() - p0.getX();
        double y01 = p1.getY() - p0.getY();

        return Math.sqrt(x01 * x01 + y01 * y01);
    }

    /**
     * Computes theta(v1) - theta(v0) in degrees, where theta is the angle
     * of a vector measured from the positive x-axis.
     */

    private static double angle(double vx0, double vy0, double vx1,
            double vy1) {

        double radians = Math.atan2(vy1, vx1) - Math.atan2(vy0, vx0);

        // Converts radians to degrees. For example, pi/2 becomes 90.
        return ((radians * 180.0) / Math.PI);
    }

}
