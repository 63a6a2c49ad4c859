/*
 * A Pane whose displayScript method always throws UnsupportedOperationException.
 */
package com.oracle.javafx.authoring.inspector;

import javafx.scene.layout.Pane;

public class FxScriptEditor extends Pane {
    public void displayScript(String name) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
