package com.oracle.javafx.authoring.stage;

/** Listener for SelectionChanged event. */
public interface SelectionListener {

    /** This method will be called when selection changed. */
    void selectionChanged();

}
