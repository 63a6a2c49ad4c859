/*
 * Builder that builds a SmartTextArea: build creates an empty area, then the inherited applyTo
 * copies the builder's set properties onto it.
 */
package com.oracle.javafx.authoring.controls;

import javafx.scene.control.TextAreaBuilder;

/**
 * brief Builder class for SmartTextArea
 * @see com.oracle.javafx.authoring.controls.SmartTextArea
 */
public class SmartTextAreaBuilder extends TextAreaBuilder<SmartTextAreaBuilder> {

    protected SmartTextAreaBuilder() {
    }

    public static SmartTextAreaBuilder create() {
        return new SmartTextAreaBuilder();
    }

    @Override
    public SmartTextArea build() {
        SmartTextArea textArea = new SmartTextArea();
        super.applyTo(textArea);
        return textArea;
    }
}
