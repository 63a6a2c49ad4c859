/*
 * Builder that builds a SmartTextFieldInline with its Escape handling: build creates an empty
 * field, then the inherited applyTo copies the builder's set properties onto it.
 */
package com.oracle.javafx.authoring.controls;

import javafx.scene.control.TextFieldBuilder;

/**
 * brief Builder class for SmartTextFieldInline
 * @see com.oracle.javafx.authoring.controls.SmartTextFieldInline
 */
public class SmartTextFieldInlineBuilder extends TextFieldBuilder<SmartTextFieldInlineBuilder> {

    protected SmartTextFieldInlineBuilder() {
    }

    public static SmartTextFieldInlineBuilder create() {
        return new SmartTextFieldInlineBuilder();
    }

    @Override
    public SmartTextFieldInline build() {
        SmartTextFieldInline textField = new SmartTextFieldInline();
        super.applyTo(textField);
        return textField;
    }
}
