package com.oracle.javafx.authoring.persist;

/**
 * Used to render a persistable value into a String to be written
 * in an FXML file.
 */
public interface Persistable {
    /**
     * Returns the String value of this Persistable.
     */
    public String save();
}
