/*
 * Drop target ring for an HBox whose crack is a vertical line over the box's full layout height,
 * placed at the insertion point given by the crack index.
 */
package com.oracle.javafx.authoring.stage.v2.handles.ring;

import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.shape.Line;

public class HBoxDropTargetRing extends CrackedDropTargetRing<HBox> {

    public HBoxDropTargetRing(HBox parent, String fxId) {
        super(parent, fxId);
    }

    @Override
    protected Line makeCrack() {
        List<Node> children = getTarget().getChildrenUnmodifiable();
        Bounds tb = getTarget().getLayoutBounds();

        double x0;
        double x1;

        assert children.size() >= 1;

        // Index -1, or one past the last child, puts the crack at the right edge of the last
        // child; index 0 puts it at the left edge of the first.
        if (getCrackIndex() == -1 || getCrackIndex() == children.size()) {
            Bounds cb = children.get(children.size() - 1).getBoundsInParent();
            x0 = x1 = cb.getMaxX();
        } else if (getCrackIndex() == 0) {
            Bounds cb = children.get(0).getBoundsInParent();
            x0 = x1 = cb.getMinX();
        } else {
            assert 1 <= getCrackIndex() && getCrackIndex() < children.size();
            Bounds lcb = children.get(getCrackIndex() - 1).getBoundsInParent();
            Bounds rcb = children.get(getCrackIndex()).getBoundsInParent();
            x0 = lcb.getMaxX();
            x1 = rcb.getMinX();
        }

        // Between two children the line sits midway across the gap: if the left child ends at x=40
        // and the right starts at x=50, xc is 45.
        double xc = (x0 + x1) / 2;

        boolean snapToPixel = true;
        Point2D p0 = targetToTracker(xc, tb.getMinY(), snapToPixel);
        Point2D p1 = targetToTracker(xc, tb.getMaxY(), snapToPixel);
        Line result = new Line(p0.getX(), p0.getY(), p1.getX(), p1.getY());
        result.getStyleClass().add(CrackedDropTargetRing.CSS_SELECTOR_CRACK_LINE);
        return result;
    }
}
