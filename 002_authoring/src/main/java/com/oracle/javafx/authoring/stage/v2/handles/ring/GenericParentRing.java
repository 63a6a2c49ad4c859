/*
 * Draws the ring around a parent node: a QuadMask through the four corners of the target's layout
 * bounds, each mapped into these handles' coordinates and snapped to pixels, stroked in the
 * parent-ring colour from the preferences. The ring is rebuilt from nothing on every update, and
 * only while both the handles and the target are in a scene.
 */
package com.oracle.javafx.authoring.stage.v2.handles.ring;

import com.oracle.javafx.authoring.preferences.SBPreferences;
import com.oracle.javafx.authoring.stage.ControlPointRole;
import com.oracle.javafx.authoring.stage.utils.QuadMask;
import com.oracle.javafx.authoring.stage.v2.handles.HandlesV2;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;

public class GenericParentRing extends HandlesV2<Node> {

    public static final double RING_SIZE = 7;

    public GenericParentRing(Node target) {
        super(target);
    }

    /*
     * Make the handles represent the state of the target node.
     */
    @Override
    protected void update() {
        getChildren().clear();
        if (getScene() == null) {
            return;
        }
        if (getTarget().getScene() == null) {
            return;
        }
        assert getScene() == getTarget().getScene();
        createChildren();
    }

    /*
     * The parent ring describes a ring of width RING_SIZE that surrounds the bounds of the target.
     */
    protected void createChildren() {
        Bounds tb = getTarget().getLayoutBounds();
        final boolean snapToPixel = true;
        Point2D p0 = targetToTracker(tb.getMinX(), tb.getMinY(), snapToPixel);
        Point2D p1 = targetToTracker(tb.getMaxX(), tb.getMinY(), snapToPixel);
        Point2D p2 = targetToTracker(tb.getMaxX(), tb.getMaxY(), snapToPixel);
        Point2D p3 = targetToTracker(tb.getMinX(), tb.getMaxY(), snapToPixel);
        // The ring width is passed negated here, whereas GenericDropTargetRing passes a positive
        // width to QuadMask.
        QuadMask quadMask = new QuadMask(p0, p1, p2, p3, -RING_SIZE);
        quadMask.setFill(null);
        quadMask.setStroke(SBPreferences.getPreferences().getParentRing());
        // The mask carries its role and its owning handles, as TabParentRing's path does.
        HandlesV2.setRole(quadMask, ControlPointRole.PARENT_RING);
        HandlesV2.setHandles(quadMask, this);
        getChildren().add(quadMask);
    }

}
