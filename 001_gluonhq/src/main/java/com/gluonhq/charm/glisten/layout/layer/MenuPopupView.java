/*
 * Shows a Menu, drawn by a MenuSkin, as a popup anchored to an owner node.
 */
package com.gluonhq.charm.glisten.layout.layer;

import com.gluonhq.impl.charm.listview.MenuSkin;

import javafx.beans.NamedArg;
import javafx.scene.Node;
import javafx.scene.control.Menu;

public class MenuPopupView extends PopupView {

    private final Menu menu;

    public MenuPopupView(@NamedArg("ownerNode") Node ownerNode, @NamedArg("menu") Menu menu) {
        super(ownerNode, new MenuSkin(menu));
        this.menu = menu;
        // Closing the menu by any route also hides the popup.
        menu.showingProperty().addListener(i -> {
            if (!menu.isShowing()) {
                hide();
            }
        });

    }

    @Override
    public void show() {
        super.show();
        // The popup layer is shown before the menu itself.
        menu.show();
    }
}
