package com.oracle.javafx.authoring.controls;

import com.sun.javafx.scene.control.behavior.BehaviorBase;

import javafx.scene.control.Control;
import javafx.scene.input.KeyEvent;

/**
 * Behavior base that consumes a key event when the action triggered for it
 * has called markHandled.
 * 
 * Subclasses call markHandled from their triggered methods before returning true.
 */
public abstract class EventConsumingBehavior<C extends Control> extends BehaviorBase<C> {

    /**
     * True only while one dispatch is in progress and an action has called markHandled.
     */
    private boolean eventHandled = false;

    public EventConsumingBehavior( C c) {
        super( c);
    }

    /**
     * Call the event dispatcher and report whether the event was handled.
     */
    @Override
    public boolean actionForEvent(KeyEvent evt) {
        // The previous flag is kept and restored afterwards, so a nested dispatch does not alter
        // the outer one's result.
        boolean oldVal = eventHandled;
        eventHandled = false;
        try {
            super.callActionForEvent(evt);
            return eventHandled;
        } finally {
            try {
                // The event is consumed exactly when a triggered action called markHandled, even
                // if dispatch threw afterwards.
                if( eventHandled) { // consume if handled by dispatching
                    evt.consume();
                }
            } finally {
                eventHandled = oldVal;
            }
        }
    }

    /**
     * Mark the triggered event as handled.
     * 
     * @return true
     */
    protected boolean markHandled() {
        eventHandled = true;
        return true;
    }

}
