/*
 * Text field that commits its edit as an action when it loses focus while editable. After each
 * action it records the committed text and selects everything. A property listener wraps every
 * handler assigned to onAction in SelectAll, so originalText always holds the last committed text
 * for subclasses.
 */
package com.oracle.javafx.authoring.controls;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;

public class SmartTextField extends TextField {

    protected String originalText = "";

    public SmartTextField() {
        this("");
    }

    public SmartTextField(String text) {
        super(text);
        // Wrap every action handler so the text is selected after the action
        onActionProperty().addListener(new ChangeListener<EventHandler<ActionEvent>>() {
            @Override
            public void changed(ObservableValue<? extends EventHandler<ActionEvent>> observable, EventHandler<ActionEvent> oldValue, EventHandler<ActionEvent> newValue) {
                // Without this check, the setOnAction call below would trigger this listener again
                // and wrap the wrapper endlessly.
                if (!(newValue instanceof SelectAll)) {
                    setOnAction(new SelectAll(newValue));
                }
            }
        });
        focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                onFocusedPropertyChanged(newValue);
            }
        });

        setEventDispatcher(new HierarchyTraversalEventDispatcher(this));
    }

    protected void onFocusedPropertyChanged(Boolean newValue) {
        // TODO: is this check needed?
        if (!newValue && isEditable()) {
            // This event reaches the SelectAll-wrapped onAction handler, the same path as pressing
            // Enter.
            fireEvent(new ActionEvent(this, null));
        }
    }

    public void setTextAndReselect(String text) {
        String selected = getSelectedText();
        setText(text);
        // Only a non-empty previous selection causes the new text to be fully selected.
        if (selected == null || selected.length() == 0) {
        } else {
            selectAll();
        }
    }

    private class SelectAll implements EventHandler<ActionEvent> {

        private final EventHandler<ActionEvent> realHandler;

        SelectAll(EventHandler<ActionEvent> realHandler) {
            this.realHandler = realHandler;
        }

        @Override
        public void handle(ActionEvent event) {
            originalText = getText();
            if (realHandler != null) {
                realHandler.handle(event);
            }
            selectAll();
        }
    }
}
