package com.oracle.javafx.authoring.model;

/**
 * Looks up the binding of a property. Not yet implemented.
 */
public class BindSimulator {
    
    /**
     * Always throws UnsupportedOperationException, whatever the arguments.
     */
    public static Object bindingFor(Object writeObject, String arg) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
