package com.oracle.javafx.authoring.controls;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class SmartTextFieldInline extends SmartTextField {

    private boolean pressEscapeKey = false;

    public SmartTextFieldInline() {
        this("");
    }

    /**
     * Escape flags a revert and hands focus to the parent, which must not be null.
     */
    public SmartTextFieldInline(String text) {
        super(text);
        setId("textInlineEditing");
        addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {

            @Override
            public void handle(KeyEvent event) {
                // press Escape no need to keep the text modification
                if (event.getCode() == KeyCode.ESCAPE) {
                    pressEscapeKey = true;
                    // Clear focus and go back to its parent
                    getParent().requestFocus();
                }
            }
        });
    }

    @Override
    protected void onFocusedPropertyChanged(Boolean newValue) {
        // Gaining focus saves the text from before editing. After Escape, the focus loss restores
        // it instead of firing an action, and the flag is reset.
        if (pressEscapeKey) {
            setText(originalText);
            pressEscapeKey = false;
        } else {
            if (newValue) {
                originalText = getText();
            }
            super.onFocusedPropertyChanged(newValue);
        }
    }
}
