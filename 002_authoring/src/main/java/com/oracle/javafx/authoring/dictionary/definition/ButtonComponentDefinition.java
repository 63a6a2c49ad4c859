/*
 * Describes Button as a labeled component built on Button.class; its presentation info is the
 * button's text, or null when the instance is not a Button.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.definition.base.LabeledComponentDefinition;

import javafx.scene.control.Button;

public class ButtonComponentDefinition extends LabeledComponentDefinition {

    public ButtonComponentDefinition() {
        super(Button.class);
    }

    @Override
    public String getPresentationInfo(Object instance) {
        String info = null;
        if (instance instanceof Button) {
            Button button = (Button) instance;
            info = button.getText();
        }
        return info;
    }
}
