// Stand-in for the JavaFX 2.x com.sun.javafx.scene.control.behavior.KeyBinding, gone from JavaFX 21 (JavaFX 21's
// inputmap.KeyBinding names no action): a pressed key with its modifier keys, bound to an action name.
package com.sun.javafx.scene.control.behavior;

import com.sun.javafx.PlatformUtil;

import javafx.scene.control.Control;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class KeyBinding {

    private final KeyCode code;
    private final String action;
    private boolean shift;
    private boolean shortcut;

    public KeyBinding(KeyCode code, String action) {
        this.code = code;
        this.action = action;
    }

    public KeyBinding shift() {
        shift = true;
        return this;
    }

    /** The platform's shortcut modifier: Meta on the Mac, Control elsewhere. */
    public KeyBinding shortcut() {
        shortcut = true;
        return this;
    }

    public String getAction() {
        return action;
    }

    /**
     * 0 when the event is not a press of this key with exactly these modifiers, else 1 plus the
     * number of modifiers the binding names.
     */
    public int getSpecificity(Control control, KeyEvent event) {
        boolean mac = PlatformUtil.isMac();
        // Alt held never matches: this stub lacks the alt() that JavaFX 8's KeyBinding has.
        if (event.getEventType() != KeyEvent.KEY_PRESSED || event.getCode() != code
                || event.isShiftDown() != shift || event.isAltDown()
                || event.isControlDown() != (shortcut && !mac)
                || event.isMetaDown() != (shortcut && mac)) {
            return 0;
        }
        return 1 + (shift ? 1 : 0) + (shortcut ? 1 : 0);
    }
}
