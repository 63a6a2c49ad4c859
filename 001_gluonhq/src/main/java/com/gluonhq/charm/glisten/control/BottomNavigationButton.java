/*
 * Extends Button with a selected flag that is mirrored into the selected CSS pseudo-class and is
 * switched on whenever the button fires.
 */
package com.gluonhq.charm.glisten.control;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;

public class BottomNavigationButton extends Button {

    public BottomNavigationButton() {
        this("", null);
    }

    public BottomNavigationButton(String text) {
        this(text, null);
    }

    public BottomNavigationButton(String text, Node graphic) {
        this(text, graphic, null);
    }

    public BottomNavigationButton(String text, Node graphic, EventHandler<ActionEvent> action) {
        super(text, graphic);
        setOnAction(action);
        // Added rather than set, so the Button's own button style class stays alongside
        // bottom-nav-button.
        getStyleClass().add("bottom-nav-button");
    }

    
    private static final PseudoClass selectedPseudoClass = PseudoClass.getPseudoClass("selected");
    private final BooleanProperty selected =new SimpleBooleanProperty(this, "selected", false) {
        @Override
        protected void invalidated() {
            // Keeps the :selected pseudo-class equal to the flag on every change, so stylesheets
            // can target selected buttons.
            pseudoClassStateChanged(selectedPseudoClass, get());
        }
    };
    public final BooleanProperty selectedProperty() { return selected; }
    public final boolean isSelected() { return selected.get(); }
    public final void setSelected(boolean value) { selected.set(value); }

    @Override
    public void fire() {
        super.fire();
        // Runs after the action handlers, so a handler reading isSelected still sees the earlier
        // value; nothing in this class sets it back to false.
        setSelected(true);
    }

}
