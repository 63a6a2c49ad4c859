/*
 * Decides how the editor may resize a JavaFX Line by looking at which axes the line actually
 * spans. getSizingMask is the shared rule: computeFitSize and resize both call it first and branch
 * on its result. So a horizontal line only ever gets a new width, a vertical one only a height,
 * and a diagonal one is scaled on both axes. resize keeps the start point fixed and records a new
 * end point through the transaction, keeping the line's direction.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.ComponentDefinition.Sizing;
import com.oracle.javafx.authoring.dictionary.definition.base.ShapeComponentDefinition;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;

import java.util.EnumSet;
import java.util.Set;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.shape.Line;

public class LineComponentDefinition extends ShapeComponentDefinition {

    // a delta difference of less then this value is treated as no difference
    private static final double DELTA = 0.00001;

    public LineComponentDefinition() {
        super(Line.class);
    }

    @Override
    public Set<Sizing> getSizingMask(Object component) {
        assert component instanceof Line;

        final Line line = (Line) component;
        // Starts empty, so a line whose two ends coincide within DELTA on both axes gets no sizing
        // at all.
        Set<Sizing> sizing = EnumSet.noneOf(Sizing.class);

        // For example, start (0,0) and end (10,0) give dx 10 and dy 0, so only HORIZONTAL is set;
        // end (10,5) sets both, which then becomes SCALE below.
        if (Math.abs(line.getEndX() - line.getStartX()) > DELTA) {
            sizing.add(Sizing.HORIZONTAL);
        }

        if (Math.abs(line.getEndY() - line.getStartY()) > DELTA) {
            sizing.add(Sizing.VERTICAL);
        }

        if (sizing.equals(EnumSet.of(Sizing.HORIZONTAL, Sizing.VERTICAL))) {
            // if both x and y are set to be resized, use SCALE instead
            sizing = EnumSet.of(Sizing.SCALE);
        }
        // An empty set means a line of near-zero length, which the callers below cannot size.
        return sizing;
    }

    @Override
    protected double[] computeFitSize(Bounds parentBounds, Node componentNode, double origScaleX, double origScaleY) {
        // The returned pair is {width, height} divided by the original scale; for example, a
        // horizontal line in a parent 200 wide with scale X 2 gets width 100 and height 0.
        final Set<Sizing> sizing = getSizingMask(componentNode);

        if (sizing.contains(Sizing.SCALE)) {
            return super.computeFitSize(parentBounds, componentNode, origScaleX, origScaleY);
        } else if (sizing.equals(EnumSet.of(Sizing.HORIZONTAL))) {
            final double[] newSize = {parentBounds.getWidth() / origScaleX, 0.0};
            return newSize;
        } else if (sizing.equals(EnumSet.of(Sizing.VERTICAL))) {
            final double[] newSize = {0.0, parentBounds.getHeight() / origScaleY};
            return newSize;
        }

        // Reached only when the mask is empty, that is for a line of near-zero length on both
        // axes.
        throw new UnsupportedOperationException("Line resizing");
    }

    @Override
    public void resize(Object component, double w, double h, Transaction t) {
        assert (component instanceof Line);
        assert Element.forNode((Line) component) != null;

        final Set<Sizing> sizing = getSizingMask(component);

        assert (w >= 0.0f);
        assert (h >= 0.0f);
        // A non-zero width is allowed only when the line spans X, and SCALE also requires both
        // sizes to be positive.
        assert (w < DELTA || sizing.contains(Sizing.HORIZONTAL) || sizing.contains(Sizing.SCALE));
        assert (h < DELTA || sizing.contains(Sizing.VERTICAL) || sizing.contains(Sizing.SCALE));
        assert (!sizing.equals(EnumSet.of(Sizing.SCALE)) || w > DELTA && h > DELTA);

        Line line = (Line) component;
        final Element e = Element.forNode(line);

        // The end moves away from the start on the side where it already lies, so the direction is
        // kept; for example, start 50, end 20 and w 40 give an end of 10.
        if (sizing.contains(Sizing.HORIZONTAL) || sizing.contains(Sizing.SCALE)) {
            if (line.getStartX() < line.getEndX()) {
                t.setProperty(e, line, PropUtils.Line_END_X, line.getStartX() + w, line.getEndX());
            } else if (line.getStartX() > line.getEndX()) {
                t.setProperty(e, line, PropUtils.Line_END_X, line.getStartX() - w, line.getEndX());
            } else {
                assert (w < DELTA);
            }
        }
        // Same rule for Y; for example, start 0, end 30 and h 12 give an end of 12.
        if (sizing.contains(Sizing.VERTICAL) || sizing.contains(Sizing.SCALE)) {
            if (line.getStartY() < line.getEndY()) {
                t.setProperty(e, line, PropUtils.Line_END_Y, line.getStartY() + h, line.getEndY());
            } else if (line.getStartY() > line.getEndY()) {
                t.setProperty(e, line, PropUtils.Line_END_Y, line.getStartY() - h, line.getEndY());
            } else {
                assert (h < DELTA);
            }
        }
    }

}
