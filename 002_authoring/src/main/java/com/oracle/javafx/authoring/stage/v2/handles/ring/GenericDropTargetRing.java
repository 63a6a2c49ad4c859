package com.oracle.javafx.authoring.stage.v2.handles.ring;

import com.oracle.javafx.authoring.preferences.SBPreferences;
import com.oracle.javafx.authoring.stage.utils.QuadMask;
import com.oracle.javafx.authoring.stage.v2.SimpleHud;
import com.oracle.javafx.authoring.stage.v2.handles.HandlesV2;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.paint.Color;

/**
 * Shows a ring and a name label around the node that would receive a drop.
 */
public class GenericDropTargetRing<T extends Node> extends HandlesV2<T> {

    private final String fxId;

    public GenericDropTargetRing(T target, String fxId) {
        super(target);
        this.fxId = fxId;
    }

    /*
     * Make the handles representing the state of the target node.
     */
    @Override
    protected void update() {
        // Old children are cleared before the scene checks, so a detached target leaves nothing
        // drawn.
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
     * There are two aspects to the drop target ring view.
     * First, display a ring around the target, and second, display a HUD. The ring is a ring
     * of constant width that circumscribes the entire layout bounds of the target. Since
     * this can be non-rectangular, the ring is drawn using a QuadMask.
     */
    protected void createChildren() {
        // The ring is added before the HUD, so the label is painted on top of the ring.
        Node ring = makeRing(7.0, SBPreferences.getPreferences().getDropTargetRing());
        getChildren().add(ring);

        Node hud = makeHud();
        getChildren().add(hud);

    }

    /*
     * Make a drop target ring around the layout bounds of the target. A new ring is created
     * on every call.
     */
    protected Node makeRing(double ringSize, Color color) {
        Bounds tb = getTarget().getLayoutBounds();
        final boolean snapToPixel = true;
        Point2D p0 = targetToTracker(tb.getMinX(), tb.getMinY(), snapToPixel);
        Point2D p1 = targetToTracker(tb.getMaxX(), tb.getMinY(), snapToPixel);
        Point2D p2 = targetToTracker(tb.getMaxX(), tb.getMaxY(), snapToPixel);
        Point2D p3 = targetToTracker(tb.getMinX(), tb.getMaxY(), snapToPixel);
        // A positive size is passed here, whereas the parent ring passes a negative one; the sign
        // controls which side of the bounds the ring is drawn on.
        QuadMask result = new QuadMask(p0, p1, p2, p3, ringSize);
        result.setFill(null);
        result.setStroke(color);
        return result;
    }

    /*
     * Make a HUD showing the fx:id, id or class name of the target, centered on the
     * bottom right corner of the target. A new HUD is created on every call.
     */
    protected Node makeHud() {
        // The label is chosen in order: the fxId given to the constructor, then the node id, then
        // the simple class name. The last is never null, so the label always has text.
        String hudContent = fxId;
        if (hudContent == null) {
            hudContent = getTarget().getId();
        }
        if (hudContent == null) {
            hudContent = getTarget().getClass().getSimpleName();
        }
        assert hudContent != null;
        SimpleHud result = new SimpleHud(hudContent);
        Bounds targetBounds = getTarget().getLayoutBounds();
        final boolean snapToPixel = true;
        Point2D hudPos = targetToTracker(targetBounds.getMaxX(), targetBounds.getMaxY(), snapToPixel);
        result.centerTo(hudPos.getX(), hudPos.getY());
        return result;
    }
}
