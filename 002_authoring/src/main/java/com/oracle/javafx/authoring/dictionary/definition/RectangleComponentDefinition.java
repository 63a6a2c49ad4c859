/*
 * Resizes a Rectangle by writing its width and height properties in one transaction. Each
 * dimension comes from the inherited shapeSize, using the requested size and the current stroke
 * width.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.definition.base.ShapeComponentDefinition;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;

import javafx.scene.shape.Rectangle;

/**
 * A ComponentDefinition for Rectangle.
 */
public class RectangleComponentDefinition extends ShapeComponentDefinition {

    public RectangleComponentDefinition() {
        super(Rectangle.class);
    }

    @Override
    public void resize(final Object component, final double w, final double h, final Transaction t) {
        assert component instanceof Rectangle;
        assert Element.forNode((Rectangle) component) != null;
        final Rectangle rectangle = (Rectangle) component;
        final Element element = Element.forNode(rectangle);
        // The stroke width is read once and used for both dimensions, so width and height are
        // adjusted by the same rule. The Rectangle must already have an Element, as asserted
        // above.
        final double strokeWidth = rectangle.getStrokeWidth();
        t.setProperty(element, rectangle, PropUtils.Rectangle_WIDTH, shapeSize(rectangle, w, strokeWidth), null);
        t.setProperty(element, rectangle, PropUtils.Rectangle_HEIGHT, shapeSize(rectangle, h, strokeWidth), null);
    }
}
