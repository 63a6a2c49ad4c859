/*
 * Shows a Menu's scrollable MenuSkin content as a side popup, from the bottom by default, with
 * background fade on.
 */
package com.gluonhq.charm.glisten.layout.layer;

import com.gluonhq.impl.charm.listview.MenuSkin;

import javafx.beans.NamedArg;
import javafx.geometry.Side;
import javafx.scene.control.Menu;

public class MenuSidePopupView extends SidePopupView {
    private Menu menu;

    public MenuSidePopupView(@NamedArg("menu") Menu menu) {
        this(menu, Side.BOTTOM);
    }

    public MenuSidePopupView(@NamedArg("menu") Menu menu, @NamedArg("side") Side side) {
        super(new MenuSkin(menu).getScrollPane(), side, Boolean.TRUE);
        this.menu = menu;
        // when some menu item is clicked, we should hide the popup
        menu.setOnAction(e -> hide());
    }

    /**
     * Hides the menu before the layer, whether hide is called directly or by a menu action.
     */
    @Override
    public void hide() {
        menu.hide();
        super.hide();
    }

}
