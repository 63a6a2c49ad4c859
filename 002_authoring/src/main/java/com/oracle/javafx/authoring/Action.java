package com.oracle.javafx.authoring;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * A menu action offered by a value editor (see SlotValueEditor.contentActions).
 */
public class Action {

    /** The name the menu shows for this action. */
    private String displayName;
    /** Identifies the action, e.g. "delete", "copy" or "cut", so keys can run it. */
    private String id;
    /** What the action does; null makes the menu item disabled. */
    private EventHandler<ActionEvent> onAction;

    /**
     * A plain bean: every property is null until set, and no value is checked.
     */
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public EventHandler<ActionEvent> getOnAction() {
        return onAction;
    }

    public void setOnAction(EventHandler<ActionEvent> onAction) {
        this.onAction = onAction;
    }
}
