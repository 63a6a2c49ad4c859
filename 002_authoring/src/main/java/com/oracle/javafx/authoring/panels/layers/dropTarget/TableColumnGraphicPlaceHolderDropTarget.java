/*
 * Fills the graphic slot of a TableColumn through its shy placeholder item, giving
 * GraphicHolderDropTarget its two hooks. acceptAsGraphic decides whether a dragged object fits,
 * and setGraphic writes it through the TableColumn definition in the caller's transaction.
 */
package com.oracle.javafx.authoring.panels.layers.dropTarget;

import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.definition.TableColumnComponentDefinition;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.panels.layers.item.ShyPlaceHolderItem;

import javafx.scene.Node;
import javafx.scene.control.TableColumn;

public class TableColumnGraphicPlaceHolderDropTarget extends GraphicHolderDropTarget {

    private final TableColumn tableColumn;

    public TableColumnGraphicPlaceHolderDropTarget(ShyPlaceHolderItem graphicHolderItem,
                                           TableColumn menuItem) {
        super(graphicHolderItem);
        this.tableColumn = menuItem;
    }

    @Override
    protected boolean acceptAsGraphic(Object obj) {
        // Accepts only a Node, and only while the column has no graphic, so at most one graphic is
        // placed.
        return tableColumn.getGraphic() == null && obj instanceof Node;
    }

    @Override
    protected void setGraphic(Object graphic, Transaction tran) {
        // Checks again before writing; if the slot is taken or the object is not a Node, nothing
        // changes and no error is raised.
        if (acceptAsGraphic(graphic)) {
            TableColumnComponentDefinition def =
                (TableColumnComponentDefinition)ComponentDictionary.
                    lookupDefinition(TableColumn.class);
            def.setNamedChild(tableColumn,
                              ComponentDefinition.ChildName.GRAPHIC, graphic,
                              tran);
        }
    }
}
