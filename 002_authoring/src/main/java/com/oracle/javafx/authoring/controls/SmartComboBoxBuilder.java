/*
 * Builder that builds a SmartComboBox: build creates the control, then the inherited applyTo
 * copies the builder's set properties onto it.
 */
package com.oracle.javafx.authoring.controls;

import javafx.scene.control.ComboBoxBuilder;

/**
 * brief Builder class for SmartComboBox
 * @see javafx.scene.control.ComboBox
 */
public class SmartComboBoxBuilder extends ComboBoxBuilder<Object, SmartComboBoxBuilder> {

    protected SmartComboBoxBuilder() {
    }

    public static SmartComboBoxBuilder create() {
        return new SmartComboBoxBuilder();
    }

    @Override
    public SmartComboBox build() {
        SmartComboBox comboBox = new SmartComboBox();
        super.applyTo(comboBox);
        return comboBox;
    }
}
