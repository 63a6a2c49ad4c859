package com.oracle.javafx.authoring.stage.v2.gesture;

import com.oracle.javafx.authoring.stage.v2.EditModeController;
import com.oracle.javafx.authoring.stage.v2.MouseGesture;

import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;

/**
 * A gesture that ignores all mouse events.
 */
public class IgnorableGesture implements MouseGesture {
    
    /**
     * The enclosing mode controller.
     */
    private final EditModeController modeController;
    
    /**
     * Creates a new IgnorableGesture.
     * 
     * @param modeController The enclosing EditMode.
     */
    public IgnorableGesture(EditModeController modeController) {
        // The controller is stored but never read by this gesture; it only mirrors the constructor
        // of the other gestures.
        this.modeController = modeController;
    }

    @Override
    public void handleMouseEvent(MouseEvent e) {
        // ignore
    }

    @Override
    public Cursor getCursor() {
        // The cursor stays the default one, since this gesture offers no action to hint at.
        return Cursor.DEFAULT;
    }

    @Override
    public void activate() {
    }

    @Override
    public void deactivate() {
    }
}
