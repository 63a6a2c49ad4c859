/*
 * Callbacks a target gets as a drag enters, moves over, leaves and drops on it; drop also receives
 * local coordinates.
 */
package com.oracle.javafx.authoring.controls;

import javafx.scene.input.MouseEvent;

public interface DropTarget {
    boolean enter(MouseEvent e, DragContext dragContext);
    void exit(MouseEvent e, DragContext dragContext);
    boolean drag(MouseEvent e, DragContext dragContext);
    void drop(MouseEvent dragEvent, double localX, double localY, DragContext dragContext);
}
