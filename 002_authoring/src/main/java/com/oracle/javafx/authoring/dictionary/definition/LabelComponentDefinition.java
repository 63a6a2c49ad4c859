/*
 * Registers Label as a labeled component and uses its text as presentation info; any other object
 * yields null.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.definition.base.LabeledComponentDefinition;

import javafx.scene.control.Label;

public class LabelComponentDefinition extends LabeledComponentDefinition {
    public LabelComponentDefinition() {
        super(Label.class);
    }

    @Override public String getPresentationInfo(Object instance) {
        String info = null;
        if (instance instanceof Label) {
            Label label = (Label)instance;
            info = label.getText();
        }
        return info;
    }
}
