/*
 * Runs a rubber-band selection drag. begin turns on delayed selection firing and reads the shift
 * state. Each update builds a rectangle from the start point and the current mouse point, resizes
 * the marquee rectangle, and selects within it. end commits the last set that update returned and
 * turns delayed firing back off. createHandles must run before the first update, because update
 * draws through the handles it stores.
 */
package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.model.FxCoord;
import com.oracle.javafx.authoring.runtime.Element;

import java.util.Collections;
import java.util.Set;

import javafx.scene.input.KeyEvent;

import javax.annotation.Nonnull;

public class Marquee extends Interaction {
    //--------------------------------------------------------------------------
    // Fields
    //--------------------------------------------------------------------------

    /**
     * Whether the shift key is pressed.
     */
    private boolean shiftPressed;
    
    /**
     * The handles which show our dims.
     */
    private MarqueeHandles handles;
    
    /**
     * Set to true if the mouse of this marquee has moved at least once,
     * since then it is a legit marquee drag.
     */
    private boolean moved;
    
    /**
     * A set of the selected Elements currently.
     */
    private Set<Element> selected;
    
    //--------------------------------------------------------------------------
    // Initialization
    //--------------------------------------------------------------------------

    /**
     * Creates a new instance.
     */
    public Marquee(@Nonnull StageView editor, @Nonnull FxCoord start) {
        super(editor, start);
    }
    
    //--------------------------------------------------------------------------
    // Interaction
    //--------------------------------------------------------------------------

    @Override
    public void begin() {
        // Delayed firing is switched on here and off again in end, so the two calls must come in
        // pairs.
        editor.getSelection().setDelayFires(true);
        updateShiftState();
    }

    @Override
    public void end(boolean cancelled) {
        // If update never ran, selected is still null and an empty set is selected instead.
        editor.getSelection().select(selected != null ? selected : Collections.<Element>emptySet());
        editor.getSelection().setDelayFires(false);
    }

    @Override
    public void update(@Nonnull final FxCoord mouse) {
        // This compares references, not coordinates, so any FxCoord object other than start counts
        // as a move, even one at the same position.
        if (mouse != start) {
            moved = true;
        }

        // Compute rectangle values
        double fx1 = Math.min(mouse.getX(), start.getX());
        // min and max put the corners in order for a drag in any direction; start (100,50) with
        // the mouse at (40,80) gives (40,50)-(100,80).
        double fy1 = Math.min(mouse.getY(), start.getY());
        double fx2 = Math.max(mouse.getX(), start.getX());
        double fy2 = Math.max(mouse.getY(), start.getY());

        handles.setDimensions(fx1, fy1, fx2, fy2);
        // The returned set is kept so that end can commit it.
        selected = editor.getSelection().select(fx1, fy1, fx2, fy2, shiftPressed);
    }
    
    public boolean getSwiped() { return moved; }
    
    @Override
    public void key(KeyEvent event, boolean pressed) {
        // Any key event reads the shift state again, so pressing or releasing shift mid-drag
        // changes the mode from the next update on.
        updateShiftState();
    }
    
    private void updateShiftState() {
        shiftPressed = editor.getInteractionManager().isShiftHeld();
    }

    @Override
    public Hud createHud() { return null; }

    /**
     * The handles are stored here because update needs them to resize the rectangle.
     */
    @Override
    public Handles createHandles() { return handles = new MarqueeHandles(editor); }

}
