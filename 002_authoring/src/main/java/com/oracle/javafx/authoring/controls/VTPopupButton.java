package com.oracle.javafx.authoring.controls;

import javafx.scene.control.Button;

/**
 * Button of the VTPopup dialogs. The focused button is the default one, so Enter activates the
 * button that has the focus; the builder's cancelButton(true) makes Escape activate Cancel.
 */
public class VTPopupButton extends Button {

    public VTPopupButton() {
        // Binding the default flag to focus makes Enter act on whichever button currently has
        // focus.
        defaultButtonProperty().bind(focusedProperty());
    }
}
