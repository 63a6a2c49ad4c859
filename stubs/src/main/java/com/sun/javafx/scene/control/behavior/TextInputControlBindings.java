// Stand-in for the JavaFX 2.x com.sun.javafx.scene.control.behavior.TextInputControlBindings, gone from JavaFX 21
// (JavaFX 21 keeps these keys in TextInputControlBehavior's InputMap): the standard text-editing key bindings.
package com.sun.javafx.scene.control.behavior;

import com.sun.javafx.PlatformUtil;

import java.util.ArrayList;
import java.util.List;

import static javafx.scene.input.KeyCode.*;

public class TextInputControlBindings {

    protected static final List<KeyBinding> BINDINGS = new ArrayList<KeyBinding>();

    static {
        // This stub binds only these keys, so keypad arrows, word moves and typed characters give
        // no action here, unlike the JavaFX 2.x class, which also bound those.
        BINDINGS.add(new KeyBinding(RIGHT, "Forward"));
        BINDINGS.add(new KeyBinding(LEFT, "Backward"));
        BINDINGS.add(new KeyBinding(HOME, "Home"));
        BINDINGS.add(new KeyBinding(END, "End"));
        BINDINGS.add(new KeyBinding(RIGHT, "SelectForward").shift());
        BINDINGS.add(new KeyBinding(LEFT, "SelectBackward").shift());
        BINDINGS.add(new KeyBinding(HOME, "SelectHome").shift());
        BINDINGS.add(new KeyBinding(END, "SelectEnd").shift());
        BINDINGS.add(new KeyBinding(BACK_SPACE, "DeletePreviousChar"));
        BINDINGS.add(new KeyBinding(DELETE, "DeleteNextChar"));
        BINDINGS.add(new KeyBinding(C, "Copy").shortcut());
        BINDINGS.add(new KeyBinding(X, "Cut").shortcut());
        BINDINGS.add(new KeyBinding(V, "Paste").shortcut());
        BINDINGS.add(new KeyBinding(COPY, "Copy"));
        BINDINGS.add(new KeyBinding(CUT, "Cut"));
        BINDINGS.add(new KeyBinding(PASTE, "Paste"));
        BINDINGS.add(new KeyBinding(A, "SelectAll").shortcut());
        BINDINGS.add(new KeyBinding(Z, "Undo").shortcut());
        BINDINGS.add(new KeyBinding(Z, "Redo").shortcut().shift());
        if (!PlatformUtil.isMac()) {
            BINDINGS.add(new KeyBinding(Y, "Redo").shortcut());
        }
        BINDINGS.add(new KeyBinding(TAB, "TraverseNext"));
        BINDINGS.add(new KeyBinding(TAB, "TraversePrevious").shift());
    }

    protected TextInputControlBindings() {
    }
}
