// Stand-in for the JavaFX 2.x com.sun.javafx.fxml.PropertyName, gone from JavaFX 21: the FXML name of a property,
// put on its getter. No JavaFX 21 getter carries it, so readers fall back to the bean property name.
package com.sun.javafx.fxml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PropertyName {
    String value();
}
