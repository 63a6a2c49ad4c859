package com.oracle.javafx.authoring.controls;

import javafx.scene.control.ComboBox;

/**
 * Combo box of the inspector: TAB moves through the inspector hierarchy, as in SmartTextField.
 * An editable one commits its editor text on focus loss (ComboBox does that itself).
 */
public class SmartComboBox extends ComboBox<Object> {

    /**
     * Set on construction, so every instance, editable or not, joins inspector TAB traversal.
     */
    public SmartComboBox() {
        setEventDispatcher(new HierarchyTraversalEventDispatcher(this));
    }
}
