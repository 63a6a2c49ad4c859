/*
 * Records, as a bit mask, which modifier keys were down in the latest mouse, scroll or key event
 * passed in. Each setWithEvent overload clears the mask before setting bits, so only that event's
 * state remains.
 */
package com.oracle.javafx.authoring.stage.utils;

import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

public class KeyMask {

    private short modifierKeys;

    /**
     * Each constant is a separate bit, so flags combine with OR; all four set gives 15.
     */
    private static final short CTRL = 1;
    private static final short META = 2;
    private static final short SHIFT = 4;
    private static final short ALT = 8;

    public void setWithEvent(MouseEvent event) {
        modifierKeys = 0;
        if (event.isControlDown()) {
            modifierKeys |= CTRL;
        }
        if (event.isMetaDown()) {
            modifierKeys |= META;
        }
        if (event.isShiftDown()) {
            modifierKeys |= SHIFT;
        }
        if (event.isAltDown()) {
            modifierKeys |= ALT;
        }
    }
    
    /** Wheel scrolls (JavaFX 21 ScrollEvent) carry the same modifier state as mouse events. */
    public void setWithEvent(ScrollEvent event) {
        modifierKeys = 0;
        if (event.isControlDown()) {
            modifierKeys |= CTRL;
        }
        if (event.isMetaDown()) {
            modifierKeys |= META;
        }
        if (event.isShiftDown()) {
            modifierKeys |= SHIFT;
        }
        if (event.isAltDown()) {
            modifierKeys |= ALT;
        }
    }

    public void setWithEvent(KeyEvent event) {
        modifierKeys = 0;
        if (event.isControlDown()) {
            modifierKeys |= CTRL;
        }
        if (event.isMetaDown()) {
            modifierKeys |= META;
        }
        if (event.isShiftDown()) {
            modifierKeys |= SHIFT;
        }
        if (event.isAltDown()) {
            modifierKeys |= ALT;
        }
    }

    public boolean isShiftHeld() {
        return (modifierKeys & SHIFT) != 0;
    }

    public boolean isAltHeld() {
        return (modifierKeys & ALT) != 0;
    }

    /**
     * True if either bit is set: Meta alone gives mask 2, and 2 & 3 is 2, which is nonzero.
     */
    public boolean isCtrlOrCmdHeld() {
        return (modifierKeys & (CTRL | META)) != 0;
    }

}
