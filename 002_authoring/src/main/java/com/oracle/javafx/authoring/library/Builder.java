package com.oracle.javafx.authoring.library;

/**
 * Object that builds runtime object from library item.
 *
 */
public interface Builder {
    /**
     * Build the object using runtime object from library item.
     *
     * @return The new runtime object.
     */
    Object build();
}
