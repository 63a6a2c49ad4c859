package com.gluonhq.impl.charm.listview;

import com.gluonhq.charm.glisten.control.TextInput;

import javafx.scene.control.SkinBase;
import javafx.scene.control.TextField;

/**
 * Skin base for the text input controls: a TextField filling the control, its text bound both
 * ways to the control's text and its prompt text following the control's.
 */
public abstract class FieldSkinBase extends SkinBase<TextInput> {

    protected final TextInput control;
    protected final TextField textField;

    protected FieldSkinBase(TextInput control) {
        super(control);
        this.control = control;
        // Focus goes to the inner field, never to the wrapping control.
        control.setFocusTraversable(false);
        textField = new TextField();
        // Bound both ways, so typing updates the control and setText on the control shows in the
        // field.
        textField.textProperty().bindBidirectional(control.textProperty());
        // One-way: the field's prompt always follows the control's.
        textField.promptTextProperty().bind(control.promptTextProperty());
        getChildren().add(textField);
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        // The field takes the whole content area.
        textField.resizeRelocate(x, y, w, h);
    }

    @Override
    protected double computePrefHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        // Height follows the field. Width keeps SkinBase's default.
        return topInset + textField.prefHeight(width) + bottomInset;
    }
}
