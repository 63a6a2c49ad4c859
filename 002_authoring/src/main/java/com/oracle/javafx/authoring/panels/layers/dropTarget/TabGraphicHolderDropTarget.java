/*
 * Fills the graphic slot of a Tab through its shy placeholder item, supplying the two hooks
 * GraphicHolderDropTarget needs. acceptAsGraphic checks the slot, and setGraphic writes it through
 * the Tab definition using the caller's transaction.
 */
package com.oracle.javafx.authoring.panels.layers.dropTarget;

import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.definition.TabComponentDefinition;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.panels.layers.item.ShyPlaceHolderItem;

import javafx.scene.Node;
import javafx.scene.control.Tab;

public class TabGraphicHolderDropTarget extends GraphicHolderDropTarget {

    private final Tab tab;


    public TabGraphicHolderDropTarget(ShyPlaceHolderItem graphicHolderItem,
                                           Tab tab) {
        super(graphicHolderItem);
        this.tab = tab;
    }

    @Override
    protected boolean acceptAsGraphic(Object obj) {
        // A Node is accepted only while the Tab has no graphic, for example the first drop
        // succeeds and any later one is refused.
        return tab.getGraphic() == null && obj instanceof Node;
    }

    @Override
    protected void setGraphic(Object graphic, Transaction tran) {
        // Re-checked so that an occupied slot or a non-Node is silently ignored.
        if (acceptAsGraphic(graphic)) {
            TabComponentDefinition def =
                (TabComponentDefinition)ComponentDictionary.lookupDefinition(Tab.class);
            def.setNamedChild(tab,
                              ComponentDefinition.ChildName.GRAPHIC, graphic, tran);
        }
    }
}
