package com.oracle.javafx.authoring.stage.v2;

import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;

/**
 * This interfaces describes a v2 stage view mouse gesture.
 */
public interface MouseGesture {

    /**
     * Handle low-level mouse events.
     */
    void handleMouseEvent(MouseEvent e);

    /**
     * Return the Cursor which reflects the nature of this mouse Gesture.
     */
    Cursor getCursor();

    /**
     * Activate this MouseGesture.
     */
    void activate();

    /**
     * Deactivate this MouseGesture.
     * 
     * @see #activate()
     */
    void deactivate();

}
