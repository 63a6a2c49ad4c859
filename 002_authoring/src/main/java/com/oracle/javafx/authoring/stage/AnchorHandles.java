package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.NodeSequence;
import com.oracle.javafx.authoring.StageFactory;
import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.runtime.Element;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import javax.annotation.Nonnull;

/**
 * The AnchorHandles class implements the user interface to drive the Anchor interaction.
 */
public final class AnchorHandles extends NodeHandles {

    /** The pivot point radius. */
    private static final double PIVOT_RADIUS = 5;

    // Current pivot point, relative to the node. It is positioned manually
    // since it is not derived from the node bounds.
    private double pivotX;
    private double pivotY;

    /**
     * Creates a new AnchorHandles object for the given actor (and for the given stage view).
     *
     * @param editor the stage view to use
     * @param actor the actor element used to draw the handles for
     */
    public AnchorHandles(@Nonnull StageView editor, @Nonnull Element actor) {
        super(editor);
        // The node is fixed to the actor's node when the handles are built.
        setNode(actor.getNode());
    }

    @Override
    protected void addHandles(@Nonnull Node node, NodeSequence sequence) {
        // The bounds box is drawn first and the pivot marker after it, so the pivot sits on top.
        FxRectangle b = getNodeBounds(node);
        new Handles.Box(editor, node, b.x, b.y, b.x + b.width, b.y + b.height, sequence, false);
        addPivotPoint(sequence, pivotX, pivotY, node, false);
    }

    /**
     * Adds a pivot point handle at the given pivot coordinate.
     *
     * @param list the list in which to insert the handle
     * @param x the pivot point x
     * @param y the pivot point y
     * @param node the node to draw the handles for
     * @param activated whether the handle must be drawn activated
     */
    void addPivotPoint(NodeSequence list, double x, double y, Node node, boolean activated) {

        // The pivot is kept in node-local coordinates and mapped to the selection group's space,
        // so the marker follows the node's transforms.
        Point2D p = node.localToScene(x, y);
        p = editor.getLegacySelectionGroup().sceneToLocal(p);
        x = p.getX();
        y = p.getY();

        double radius = PIVOT_RADIUS;
        Circle outer = StageFactory.createCircle(x, y, radius, Color.TRANSPARENT, 1.0,
                DARK_STROKE_COLOR);

        assert Element.forNode(node) == StageUtils.getActorFor(node) : node;
        // Only the outer ring carries the PIVOT role. The inner circle is tagged OTHER and made
        // unselectable, so hits land on the ring.
        setHandleAttributes(outer, node, ControlPointRole.PIVOT);
        list.insert(outer);

        Color color = activated ? ACTIVATED_COLOR : Color.TRANSPARENT;
        // Drawing the inner fill one unit smaller keeps the dark outer stroke visible.
        Circle inner = StageFactory.createCircle(x, y, radius - 1, color, 1.0, STROKE_COLOR);
        NodeStorage.put(inner, "selHandle", ControlPointRole.OTHER);
        InteractionManager.setUnselectable(inner, true);
        list.insert(inner);
    }

    /**
     * Only stores the position; nothing is redrawn until the bounds are updated.
     */
    void setPivot(double x, double y) {
        pivotX = x;
        pivotY = y;
    }

    /**
     * Returns the current pivot x coordinate.
     *
     * @return the pivot x
     */
    public double getPivotX() {
        return pivotX;
    }

    /**
     * Returns the current pivot y coordinate.
     *
     * @return the pivot y
     */
    public double getPivotY() {
        return pivotY;
    }
}
