// Stand-in for the JavaFX 2.x com.sun.javafx.beans.metadata.ConstrainedPropertyMetaData, gone from JavaFX 21: a
// property's metadata together with the constraint its values must meet (null for none).
package com.sun.javafx.beans.metadata;

public class ConstrainedPropertyMetaData extends PropertyMetaData {

    private final ConstraintMetaData constraint;

    public ConstrainedPropertyMetaData(Class<?> beanClass, PropertyMetaData property, ConstraintMetaData constraint) {
        super(property);
        this.constraint = constraint;
    }

    public ConstraintMetaData getConstraint() {
        return constraint;
    }
}
