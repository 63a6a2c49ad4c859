package com.gluonhq.charm.glisten.visual;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;

/**
 * Icons for buttons and labels. No icon font is in the tree, so each icon's text is a plain
 * placeholder symbol in place of the missing glyph.
 */
public enum MaterialDesignIcon {
    ADD("+"),
    CHEVRON_LEFT("\u2039"),
    CHEVRON_RIGHT("\u203A"),
    CLEAR("\u2715"),
    KEYBOARD_ARROW_DOWN("\u25BE"),
    KEYBOARD_ARROW_UP("\u25B4"),
    MENU("\u2630");

    /**
     * The symbol shown as the button's text.
     */
    public final String text;

    MaterialDesignIcon(String text) {
        this.text = text;
    }

    /**
     * Each call makes a new button. The "icon" style class lets a stylesheet tell icon buttons
     * apart.
     */
    public Button button() {
        Button button = new Button(text);
        button.getStyleClass().add("icon");
        return button;
    }

    /**
     * A null onAction leaves the button without a handler.
     */
    public Button button(EventHandler<ActionEvent> onAction) {
        Button button = button();
        button.setOnAction(onAction);
        return button;
    }
}
