/*
 * Builder that builds a SmartCheckBox: build creates the control, then the inherited applyTo
 * copies the builder's set properties onto it.
 */
package com.oracle.javafx.authoring.controls;

import javafx.scene.control.CheckBoxBuilder;

/**
 * brief Builder class for SmartCheckBox
 * @see javafx.scene.control.CheckBox
 */
public class SmartCheckBoxBuilder extends CheckBoxBuilder<SmartCheckBoxBuilder> {

    protected SmartCheckBoxBuilder() {
    }

    public static SmartCheckBoxBuilder create() {
        return new SmartCheckBoxBuilder();
    }

    @Override
    public SmartCheckBox build() {
        SmartCheckBox checkBox = new SmartCheckBox();
        super.applyTo(checkBox);
        return checkBox;
    }
}
