package com.gluonhq.impl.charm.glisten.util;

import javafx.scene.control.Control;

/**
 * The library's setup for each of its controls. The library ships no default stylesheet, so there
 * is nothing to install and a control needs no further setup.
 */
public final class ControlInitializer {

    private ControlInitializer() {
    }

    /**
     * Does nothing for any control, including null.
     */
    public static void initialize(Control control) {
    }
}
