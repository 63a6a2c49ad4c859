/*
 * Builder that builds a SmartTextAreaInline with its Escape handling: build creates an empty area,
 * then the inherited applyTo copies the builder's set properties onto it.
 */
package com.oracle.javafx.authoring.controls;

import javafx.scene.control.TextAreaBuilder;

/**
 * brief Builder class for SmartTextAreaInline
 * @see com.oracle.javafx.authoring.controls.SmartTextAreaInline
 */
public class SmartTextAreaInlineBuilder extends TextAreaBuilder<SmartTextAreaInlineBuilder> {

    protected SmartTextAreaInlineBuilder() {
    }

    public static SmartTextAreaInlineBuilder create() {
        return new SmartTextAreaInlineBuilder();
    }

    @Override
    public SmartTextAreaInline build() {
        SmartTextAreaInline textArea = new SmartTextAreaInline();
        super.applyTo(textArea);
        return textArea;
    }
}
