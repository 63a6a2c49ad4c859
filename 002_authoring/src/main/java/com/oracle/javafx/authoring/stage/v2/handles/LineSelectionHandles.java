/*
 * Marks the start and end of a Line with grips tagged START and END. Unlike the cubic curve
 * handles, it draws no guide lines.
 */
package com.oracle.javafx.authoring.stage.v2.handles;

import com.oracle.javafx.authoring.stage.ControlPointRole;

import javafx.scene.shape.Line;

public class LineSelectionHandles extends CurveSelectionHandles<Line> {

    public LineSelectionHandles(Line node) {
        super(node);
    }

    @Override
    protected void createChildren() {
        Line line = getTarget();
        addControlPoint(line.getStartX(), line.getStartY(), ControlPointRole.START);
        addControlPoint(line.getEndX(), line.getEndY(), ControlPointRole.END);
    }

}
