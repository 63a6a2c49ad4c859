package com.oracle.javafx.authoring.runtime;

import javafx.scene.Node;

/**
 * A JavaFX application that can be used as a component.
 */
public interface JavaFXComponent {
    /** 
     * Returns the root node of this component's user interface.
     * @return The root node for this application.
     */
    Node getUI();
}
