/*
 * Subclass exposing Property's package-private map write through a public method.
 */
package com.oracle.javafx.authoring.metadata;

public class MutableProperty extends Property {

    public void set(String key, Object value) {
        super.put(key, value);
    }
}
