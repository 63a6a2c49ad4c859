package com.oracle.javafx.authoring.controls;

import javafx.scene.control.CheckBox;

/**
 * Check box of the inspector: TAB moves through the inspector hierarchy, as in SmartTextField.
 */
public class SmartCheckBox extends CheckBox {

    /**
     * Set on construction, so every instance joins inspector TAB traversal.
     */
    public SmartCheckBox() {
        setEventDispatcher(new HierarchyTraversalEventDispatcher(this));
    }
}
