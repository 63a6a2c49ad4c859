package com.oracle.javafx.authoring.dictionary.definition.base;

import javafx.scene.shape.Shape;

/**
 * A general implementation suitable for all subclasses of Shape.
 *
 */
public class ShapeComponentDefinition extends NodeComponentDefinition {

    //--- constructors

    public ShapeComponentDefinition(Class<? extends Shape> instanceClass) {
        super(instanceClass);
    }

    /**
     * Compensates a node's size to allow for the strokeType. This can be used to allocate the new size to a resizable node.
     *
     * @param shape the shape whose strokeType is considered
     * @param size the desired new size of the node
     * @param strokeWidth the strokeWidth of the node
     *
     * @return the adjusted size, never negative
     */
    protected double shapeSize(Shape shape, double size, double strokeWidth) {
        final double result;
        switch (shape.getStrokeType()) {
            // Half the stroke lies outside the border on each side, so a total of one strokeWidth
            // is removed; for size 100 and stroke 4 the result is 96.
            case CENTERED:
                // The stroke line is split into two parts, outer and inner with respect to the shape's border. Therefore, the
                // size needs to be allocated to cover half of the stroke line on each side.
                result = Math.max(0, size - strokeWidth);
                break;
            case INSIDE:
                // The whole stroke line is drawn inside the shape's border.
                result = Math.max(0, size);
                break;
            case OUTSIDE:
                // The full stroke lies outside on both sides; for size 100 and stroke 4 the result
                // is 92.
                result = Math.max(0, size - 2 * strokeWidth);
                break;
            default:
                // Unknown stroke types are treated like INSIDE; every branch clamps the result at
                // zero.
                result = Math.max(0, size);
                break;
        }
        return result;
    }

}
