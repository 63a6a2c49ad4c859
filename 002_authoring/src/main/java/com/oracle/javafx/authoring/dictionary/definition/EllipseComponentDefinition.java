/*
 * Lets the editor resize an Ellipse by turning a requested width and height into radii, adjusted
 * by the base class for the stroke width. Because the ellipse grows around its center, the
 * position is shifted by the change in each radius, which keeps the left and top of its extent
 * where they were. Radii and position are all written through the transaction.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.definition.base.ShapeComponentDefinition;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.NodePosition;

import javafx.scene.shape.Ellipse;

public class EllipseComponentDefinition extends ShapeComponentDefinition {
    public EllipseComponentDefinition() {
        super(Ellipse.class);
    }

    @Override
    public void resize(Object component, double w, double h, Transaction transaction) {
        assert component instanceof Ellipse;
        assert Element.forNode((Ellipse) component) != null;
        assert w >= 0;
        assert h >= 0;

        Ellipse ellipse = (Ellipse) component;
        Element element = Element.forNode(ellipse);
        double oldRadiusX = ellipse.getRadiusX();
        double oldRadiusY = ellipse.getRadiusY();
        double origTranslateX = NodePosition.getX(ellipse);
        double origTranslateY = NodePosition.getY(ellipse);
        double strokeWidth = ellipse.getStrokeWidth();
        // shapeSize, from the base class, adjusts the requested outer size for the stroke width;
        // halving that gives the radius.
        double radiusX = shapeSize(ellipse, w, strokeWidth) / 2;
        double radiusY = shapeSize(ellipse, h, strokeWidth) / 2;

        // Update translateX and translateY based on diff between origWidth/height and newWidth/height.
        // translateX += (change in radiusX)
        // translateY += (change in radiusY)
        // change in radius == diff between newRadius and origRadius.
        double newTranslateX = origTranslateX + radiusX - oldRadiusX;
        // Example: radiusX going from 10 to 15 moves X from 100 to 105; the center shifts right by
        // 5 as the radius grows by 5, so the left edge stays put.
        double newTranslateY = origTranslateY + radiusY - oldRadiusY;

        transaction.setProperty(element, ellipse, PropUtils.Ellipse_RADIUS_X, radiusX, null);
        transaction.setProperty(element, ellipse, PropUtils.Ellipse_RADIUS_Y, radiusY, null);

        // The move is recorded after the new radii, through the same transaction.
        NodePosition.moveElementTo(element, newTranslateX, newTranslateY, transaction);
    }
}
