/*
 * MenuButton that can be handed a Popup and reports whether that popup is showing, answering false
 * while none is set.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import javafx.scene.control.MenuButton;
import javafx.stage.Popup;

public class DropDownMenuButton extends MenuButton
{

    private Popup popup;

    public void setPopup(Popup popup)
    {
        this.popup = popup;
    }

    public boolean isPopupShowing()
    {
        if (popup != null)
        {
            return popup.isShowing();
        }
        return false;
    }
}
