package com.oracle.javafx.authoring.controls;

import javafx.scene.control.ChoiceBox;

/**
 * Choice box of the inspector: TAB moves through the inspector hierarchy, as in SmartTextField.
 */
public class SmartChoiceBox<T> extends ChoiceBox<T> {

    /**
     * Set on construction, so every instance joins inspector TAB traversal.
     */
    public SmartChoiceBox() {
        setEventDispatcher(new HierarchyTraversalEventDispatcher(this));
    }
}
