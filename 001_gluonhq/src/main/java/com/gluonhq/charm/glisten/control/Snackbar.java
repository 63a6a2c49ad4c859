/*
 * Timed messages with an optional action that share one static manager and one static queue, so
 * only one is handed to the manager at a time. show passes a snackbar to the manager when nothing
 * is showing and otherwise appends it to the queue. cancel drops a snackbar that is still queued
 * and otherwise asks the manager to hide it. Both constructors set the long duration.
 */
package com.gluonhq.charm.glisten.control;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 *
 * A Snackbar is a quick, timed message with an optional action.
 */
public class Snackbar extends Message {
        
    private static final SnackbarManager snackbarManager = new SnackbarManager();
    /**
     * Shared by every Snackbar and package-visible; entries stay in the order show was called.
     */
    static final List<Snackbar> queue = new LinkedList<>();

    public Snackbar(String text) {
        // Passes an empty action text and a null handler.
        this(text, "", null);
    }

    public Snackbar(String text, String actionText, EventHandler<ActionEvent> onAction) {
        setMessage(text);
        setActionText(actionText);
        setOnAction(onAction);
        // Applies to both constructors; call setDuration afterwards for a different length.
        setDuration(Message.LENGTH_LONG);
    }

    private final StringProperty actionText = new SimpleStringProperty(this, "actionText");
    public final StringProperty actionTextProperty() {
        return actionText;
    }
    public final String getActionText() {
        return actionText.get();
    }
    public final void setActionText(String actionText) {
        this.actionText.set(actionText);
    }
    
    private final ObjectProperty<EventHandler<ActionEvent>> onAction = 
        new SimpleObjectProperty<>(this, "onAction");
    public final ObjectProperty<EventHandler<ActionEvent>> onActionProperty() {
        return onAction;
    }
    public final EventHandler<ActionEvent> getOnAction() {
        return onAction.get();
    }
    public final void setOnAction(EventHandler<ActionEvent> onAction) {
        this.onAction.set(onAction);
    }

    /**
     * Show the Snackbar through the SnackbarManager.
     * If a Snackbar is already showing, this one is
     * added to the queue instead.
     */
    @Override public void show() {
        if (snackbarManager.isShowing()) {
            queue.add(this);
        } else {
            snackbarManager.show(this);
        }
    }
    
    @Override public void cancel() {
        // remove takes out only the first match, so a snackbar queued twice by repeated show calls
        // needs two cancels.
        if (queue.contains(this)) {
            queue.remove(this);
        } else {
            snackbarManager.hide(this);
        }
    }
    
}
