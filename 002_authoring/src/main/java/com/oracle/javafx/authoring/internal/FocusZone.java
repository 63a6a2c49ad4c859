package com.oracle.javafx.authoring.internal;

import java.util.List;

import javafx.scene.input.KeyEvent;

/**
 * Anything acting as a FocusZone must implement this interface.
 */
public interface FocusZone {

    // notification that this FocusZone is now active
    void inFocusZone();

    // notification that this FocusZone has ended it's time
    void outFocusZone();

    /**
     * Return a List of whatever selected set of items if any, the FocusZone
     * happens to have.
     */
    List<?> getSelected();

    // gives the FocusZone a chance to clear out any selectables
    void clearSelected();

    // tell the FocusZone to delete the selected set of items
    void deleteSelected();

    // key handler for this FocusZone
    void handleKeyEvent(KeyEvent ke);
}
