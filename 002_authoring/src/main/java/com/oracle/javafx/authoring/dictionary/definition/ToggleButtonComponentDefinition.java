/*
 * Describes a ToggleButton as a labeled component and adds its text as the presentation info.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.definition.base.LabeledComponentDefinition;

import javafx.scene.control.ToggleButton;

/**
 * The component definition for <code>javafx.scene.control.ToggleButton</code>.
 * 
 */
public class ToggleButtonComponentDefinition extends LabeledComponentDefinition {
    /**
     * Creates a new instance.
     */
    public ToggleButtonComponentDefinition() {
        super(ToggleButton.class);
    }

    /**
     * Null is returned for any object that is not a ToggleButton; otherwise the button's text is
     * returned as it is.
     */
    @Override
    public String getPresentationInfo(Object instance) {
        String info = null;
        if (instance instanceof ToggleButton) {
            ToggleButton toggleButton = (ToggleButton) instance;
            info = toggleButton.getText();
        }
        return info;
    }
}
