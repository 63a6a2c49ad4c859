package com.oracle.javafx.authoring;

import com.sun.javafx.scene.control.behavior.KeyBinding;

import java.util.List;

/**
 * TextInputControlBindings.  An extension of {@link com.sun.javafx.scene.control.behavior.TextInputControlBindings}
 * that exposes static binding list.
 */
public class TextInputControlBindings extends com.sun.javafx.scene.control.behavior.TextInputControlBindings {

    /** UNUSED */
    private TextInputControlBindings() {
        // The class exists only for the static getBindings; this constructor is never called.
        assert false;
    }

    /**
     * Returns the bindings.
     * @return the key bindings
     */
    public static List<KeyBinding> getBindings() {
        // Returns the inherited BINDINGS list itself, so any change a caller makes to it is seen
        // by every user of that list.
        return BINDINGS;
    }
}
