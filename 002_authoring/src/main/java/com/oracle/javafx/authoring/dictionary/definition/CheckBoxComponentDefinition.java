/*
 * Describes CheckBox as a labeled component; getPresentationInfo returns the check box's text, and
 * null for any other instance, including null, since instanceof then fails.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.definition.base.LabeledComponentDefinition;

import javafx.scene.control.CheckBox;

public class CheckBoxComponentDefinition extends LabeledComponentDefinition {

    public CheckBoxComponentDefinition() {
        super(CheckBox.class);
    }   

    @Override
    public String getPresentationInfo(Object instance) {
        String info = null;
        if (instance instanceof CheckBox) {
            CheckBox checkBox = (CheckBox) instance;
            info = checkBox.getText();
        }
        return info;
    }
}
