// Stand-in for the JavaFX 2.x com.sun.javafx.beans.metadata.RangeConstraintMetaData, gone from JavaFX 21: a
// constraint to a numeric interval.
package com.sun.javafx.beans.metadata;

public interface RangeConstraintMetaData extends ConstraintMetaData {

    double getFrom();

    double getTo();

    /** True when both ends are finite. */
    boolean isFinite();
}
