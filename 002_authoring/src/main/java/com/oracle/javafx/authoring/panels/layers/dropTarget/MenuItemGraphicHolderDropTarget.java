/*
 * Fills the graphic slot of a MenuItem through its shy placeholder item in the tree. The
 * placeholder is handed to GraphicHolderDropTarget, and this class supplies its two hooks.
 * acceptAsGraphic tests the slot, and setGraphic writes it through the MenuItem definition in the
 * caller's transaction.
 */
package com.oracle.javafx.authoring.panels.layers.dropTarget;

import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.definition.MenuItemComponentDefinition;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.panels.layers.item.ShyPlaceHolderItem;

import javafx.scene.Node;
import javafx.scene.control.MenuItem;

public class MenuItemGraphicHolderDropTarget extends GraphicHolderDropTarget {

    private final MenuItem menuItem;

    public MenuItemGraphicHolderDropTarget(ShyPlaceHolderItem graphicHolderItem,
                                           MenuItem menuItem) {
        super(graphicHolderItem);
        this.menuItem = menuItem;
    }

    @Override
    protected boolean acceptAsGraphic(Object obj) {
        // True only for a Node while the MenuItem's graphic is empty, so a second graphic is
        // refused once one is set.
        return menuItem.getGraphic() == null && obj instanceof Node;
    }

    @Override
    protected void setGraphic(Object graphic, Transaction tran) {
        // Re-tests before writing; a non-Node or an occupied slot leaves the MenuItem unchanged
        // without any error.
        if (acceptAsGraphic(graphic)) {
            MenuItemComponentDefinition def =
                (MenuItemComponentDefinition)ComponentDictionary.
                    lookupDefinition(MenuItem.class);
            def.setNamedChild(menuItem,
                              ComponentDefinition.ChildName.GRAPHIC, graphic,
                              tran);
        }
    }
}
