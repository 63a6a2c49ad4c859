// Stand-in for the JavaFX 2.x com.sun.javafx.beans.annotations.NonNull, gone from JavaFX 21: marks a parameter that
// must not be null (documentation only).
package com.sun.javafx.beans.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.PARAMETER)
public @interface NonNull {
}
