/*
 * Builds the selection overlay for a CubicCurve. Two guide lines join the start to the first
 * control point and the second control point to the end, and a square grip marks each of the four
 * points. The inherited update calls createChildren after clearing the old children, so each
 * rebuild reads the curve's current coordinates.
 */
package com.oracle.javafx.authoring.stage.v2.handles;

import com.oracle.javafx.authoring.stage.ControlPointRole;

import javafx.geometry.Point2D;
import javafx.scene.shape.CubicCurve;
import javafx.scene.shape.Line;
import javafx.scene.shape.StrokeType;

public class CubicCurveSelectionHandles extends CurveSelectionHandles<CubicCurve> {

    public CubicCurveSelectionHandles(CubicCurve node) {
        super(node);
    }

    @Override
    protected void createChildren() {
        CubicCurve curve = getTarget();
        double startX = curve.getStartX();
        double startY = curve.getStartY();
        double controlX1 = curve.getControlX1();
        double controlY1 = curve.getControlY1();
        double controlX2 = curve.getControlX2();
        double controlY2 = curve.getControlY2();
        double endX = curve.getEndX();
        double endY = curve.getEndY();

        // Guide lines are added before the grips, so the grips, being later children, are painted
        // over the line ends.
        addLine(startX, startY, controlX1, controlY1);
        addLine(controlX2, controlY2, endX, endY);

        addControlPoint(startX, startY, ControlPointRole.START);
        addControlPoint(endX, endY, ControlPointRole.END);
        addControlPoint(controlX1, controlY1, ControlPointRole.CONTROL2);
        addControlPoint(controlX2, controlY2, ControlPointRole.CONTROL3);
    }

    /**
     * Unlike the grips, each guide line goes through targetToCurvePoint and so gets the half-pixel
     * offset. Like the grips, it is tagged with this handles object, but its role is OTHER.
     */
    private void addLine(double x1, double y1, double x2, double y2) {

        Point2D p1 = targetToCurvePoint(x1, y1);
        Point2D p2 = targetToCurvePoint(x2, y2);

        Line line = new Line();
        line.setStartX(p1.getX());
        line.setStartY(p1.getY());
        line.setEndX(p2.getX());
        line.setEndY(p2.getY());

        line.setStrokeType(StrokeType.CENTERED);
        line.getStyleClass().add(GenericSelectionHandles.HANDLE_PATH_CSS_SELECTOR);

        getChildren().add(line);
        HandlesV2.setHandles(line, this);
        HandlesV2.setRole(line, ControlPointRole.OTHER);
    }

}
