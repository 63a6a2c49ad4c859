package com.oracle.javafx.authoring.internal;

import javafx.scene.Node;

/**
 * Objects implementing this interface can play in the SelectionManager.
 */
public interface Selectable {

    /**
     * Sets the selection status of the implementing object.
     * @param flag  If true, the implementing object should activate itself.
     * If false, the implementing object should deactivate itself.
     */
    public void select(boolean flag);
    
    /**
     * Tells the implementing object that it has been clicked.
     */
    public void clicked();
    
    /**
     * Returns the current selection status of the implementing object.
     * @return The current selection status of the implementing object.
     */
    public boolean isSelected();
    
    /**
     * Allows the implementing object to supply another Node for visual
     * feedback while dragging itself.
     * @return The Node used for visual feedback while dragging the 
     * implementing object, or the implementing object itself.
     */
    public Node getDraggingVisual();
    
    /**
     * Allows the implementing object to supply the {@code Element} it 
     * represents. If there is no such correspondence, the object should
     * return itself.
     * @return The {@code Element} represented by this object, or itself.
     */
    public Object getRepresented();
}
