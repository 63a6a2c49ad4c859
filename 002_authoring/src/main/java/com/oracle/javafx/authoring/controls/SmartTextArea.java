package com.oracle.javafx.authoring.controls;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.TextArea;

/**
 * Text area that fires its action handler when editing ends by losing focus.
 */
public class SmartTextArea extends TextArea {

    protected EventHandler<ActionEvent> actionHandler;
    /**
     * The text saved at the last commit; inline subclasses also save it on gaining focus and
     * restore it when Escape is pressed.
     */
    protected String originalText = "";

    public SmartTextArea() {
        this("");
    }

    public SmartTextArea(String text) {
        super(text);
        focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                onFocusedPropertyChanged(newValue);
            }
        });
    }

    protected void onFocusedPropertyChanged(Boolean newValue) {
        // TODO: is this check needed?
        if (!newValue && isEditable()) {
            // The text is saved before the handler runs, so a later Escape reverts to this
            // committed value.
            originalText = getText();
            if (actionHandler != null) {
                actionHandler.handle(new ActionEvent(this, null));
            }
        }
    }

    // TextArea has no onAction property; the handler is kept here instead
    public EventHandler<ActionEvent> getOnAction() {
        return actionHandler;
    }

    // Sets the handler called when the area loses focus
    public void setOnAction(EventHandler<ActionEvent> handler) {
        this.actionHandler = handler;
    }

    public void setTextAndReselect(String text) {
        String selected = getSelectedText();
        setText(text);
        if (selected == null || selected.length() == 0) {
        } else {
            selectAll();
        }
    }
}
