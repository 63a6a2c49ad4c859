/*
 * Draws the insertion marker for a VBox drop target: makeCrack turns the crack index held by the
 * superclass into a horizontal line across the box's full layout width, at a child's edge or in
 * the gap between two children, mapped into tracker coordinates with pixel snapping.
 */
package com.oracle.javafx.authoring.stage.v2.handles.ring;

import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Line;

public class VBoxDropTargetRing extends CrackedDropTargetRing<VBox>
{
    public VBoxDropTargetRing(VBox parent, String fxId)
    {
        super(parent, fxId);
    }

    @Override
    protected Line makeCrack()
    {
        List<Node> children = getTarget().getChildrenUnmodifiable();
        Bounds tb = getTarget().getLayoutBounds();
        assert children.size() >= 1;
        final double y0, y1;
        // Both -1 and children.size() put the line under the last child; with three children,
        // index 3 uses child 2's bottom edge.
        if (getCrackIndex() == -1 || getCrackIndex() == children.size())
        {
            // place at bottom of last child
            Bounds cb = children.get(children.size()-1).getBoundsInParent();
            y0 = y1 = cb.getMaxY();
        }
        else if (getCrackIndex() == 0)
        {
            Bounds cb = children.get(0).getBoundsInParent();
            y0 = y1 = cb.getMinY();
        }
        else
        {
            assert 1 <= getCrackIndex() && getCrackIndex() < children.size();
            // place between children[crackIndex - 1] and children[crackIndex]
            Bounds tcb = children.get(getCrackIndex()-1).getBoundsInParent();
            Bounds bcb = children.get(getCrackIndex()).getBoundsInParent();
            y0 = tcb.getMaxY();
            y1 = bcb.getMinY();
        }
        // Midpoint of the gap, so a bottom edge at 40 and a top edge at 48 give 44; at either end
        // y0 equals y1, so the line sits on that edge.
        final double yc = (y0 + y1) / 2;

        final boolean snapToPixel = true;
        Point2D p0 = targetToTracker(tb.getMinX(), yc, snapToPixel);
        Point2D p1 = targetToTracker(tb.getMaxX(), yc, snapToPixel);
        Line result = new Line(p0.getX(), p0.getY(), p1.getX(), p1.getY());
        result.getStyleClass().add("stage-view-crack-line");
        return result;
    }
}
