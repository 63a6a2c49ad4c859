/*
 * Builder that builds a SmartTextField: build creates an empty field, then the inherited applyTo
 * copies the builder's set properties onto it.
 */
package com.oracle.javafx.authoring.controls;

import javafx.scene.control.TextFieldBuilder;

/**
 * brief Builder class for SmartTextField
 * @see com.oracle.javafx.authoring.controls.SmartTextField
 */
public class SmartTextFieldBuilder extends TextFieldBuilder<SmartTextFieldBuilder> {

    protected SmartTextFieldBuilder() {
    }

    public static SmartTextFieldBuilder create() {
        return new SmartTextFieldBuilder();
    }

    @Override
    public SmartTextField build() {
        SmartTextField textField = new SmartTextField();
        super.applyTo(textField);
        return textField;
    }
}
