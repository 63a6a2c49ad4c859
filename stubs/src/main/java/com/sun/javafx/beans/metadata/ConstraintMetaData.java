// Stand-in for the JavaFX 2.x com.sun.javafx.beans.metadata.ConstraintMetaData, gone from JavaFX 21: the test a
// property value must pass.
package com.sun.javafx.beans.metadata;

public interface ConstraintMetaData {

    boolean valid(Object value);
}
