package com.oracle.javafx.authoring.controls;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Inline edition of a TextArea
 */
public class SmartTextAreaInline extends SmartTextArea {
    // When escape is pressed the text do not need to be saved in focus lost

    private boolean pressEscapeKey = false;

    public SmartTextAreaInline() {
        this("");
    }

    /**
     * Escape sets a flag and moves focus to the parent; the focus-loss callback that follows
     * restores the text instead of committing it.
     */
    public SmartTextAreaInline(String text) {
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
        // The flag is reset here, so only the focus change right after Escape skips the commit.
        // Gaining focus saves the text from before editing, which Escape restores.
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
