/*
 * Describes Circle as a shape that is only scaled, never stretched on one axis. It is resized by
 * recording a new radius and then shifting its position by the change in radius on both axes,
 * within one transaction.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.base.ShapeComponentDefinition;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.NodePosition;

import java.util.EnumSet;
import java.util.Set;

import javafx.scene.shape.Circle;

public class CircleComponentDefinition extends ShapeComponentDefinition {
    
    public CircleComponentDefinition() {
        super(Circle.class);
    }
   
    /**
     * @treatAsPrivate
     */
    @Override
    public Set<ComponentDefinition.Sizing> getSizingMask(Object component) {
        // Only SCALE is offered, so no horizontal or vertical sizing is reported; resize expects
        // equal width and height to match.
        return EnumSet.of(ComponentDefinition.Sizing.SCALE);
    }
    
    /**
     * @treatAsPrivate
     */
    @Override
    public void resize(Object component, double w, double h,
            Transaction transaction) {
        assert component instanceof Circle;
        assert Element.forNode((Circle) component) != null;
        // Equal sides are asserted; with assertions off, the smaller of w and h is used below.
        assert w == h;
        Circle circle = (Circle) component;
        Element element = Element.forNode(circle);
        double oldRadius = circle.getRadius();
        double origTranslateX = NodePosition.getX(circle);
        double origTranslateY = NodePosition.getY(circle);
        double strokeWidth = circle.getStrokeWidth();
        // The smaller side and the stroke width go to shapeSize, whose result is treated as a
        // diameter and halved.
        double radius = shapeSize(circle, Math.min(w,h), strokeWidth)/2;
        double radiusDelta = radius - oldRadius;
        // Both axes shift by the radius change: if shapeSize returns 40 for an old radius of 10,
        // the new radius is 20 and the position moves by 10 on each axis.
        double newTranslateX = origTranslateX + radiusDelta;
        double newTranslateY = origTranslateY + radiusDelta;
        transaction.setProperty(
                element, circle, 
                PropUtils.Circle_RADIUS, radius, null);
        NodePosition.moveElementTo(element, newTranslateX, newTranslateY, transaction);
    }
}
