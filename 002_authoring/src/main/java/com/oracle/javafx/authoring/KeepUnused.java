/*
 * Runtime-retained marker annotation for types, methods and fields; it is annotated with itself
 * and has no elements.
 */
package com.oracle.javafx.authoring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@KeepUnused
public @interface KeepUnused {
}
