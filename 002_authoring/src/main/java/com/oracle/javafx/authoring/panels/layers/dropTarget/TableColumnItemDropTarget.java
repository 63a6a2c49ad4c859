/*
 * Lets a tree item holding a JavaFX TableColumn take a dragged Node as its graphic when the
 * generic target declines. Both accept overloads offer a NamedDropTargetInfo for the GRAPHIC slot
 * only after the superclass returned null, with no shy child present and the column's graphic
 * still empty. Drops use the inherited drop methods.
 */
package com.oracle.javafx.authoring.panels.layers.dropTarget;

import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.droptargetinfo.DropTargetInfo;
import com.oracle.javafx.authoring.droptargetinfo.NamedDropTargetInfo;
import com.oracle.javafx.authoring.panels.layers.Helper;
import com.oracle.javafx.authoring.panels.layers.item.HierarchyItem;

import javafx.scene.Node;
import javafx.scene.control.TableColumn;

public class TableColumnItemDropTarget extends GenericItemDropTarget {

    public TableColumnItemDropTarget(HierarchyItem item) {
        super(item);
        assert item.getFxObj() instanceof TableColumn;
    }

    @Override
    public DropTargetInfo accept(HierarchyItem draggedItem,
            Object draggedType, int position) {
        DropTargetInfo targetInfo = super.accept(draggedItem, draggedType, position);

        // Additionally refuses a drop of the item on itself, or when Helper.isParent reports the
        // dragged item as a parent of this item.
        if (targetInfo == null && !Helper.containsShy(item) && draggedItem != this.item && !Helper.isParent(draggedItem, item)) {
            // The Node type and the empty graphic are tested directly on the TableColumn, with no
            // component definition involved.
            if (draggedItem.getFxObj() instanceof Node &&
                ((TableColumn)item.getFxObj()).getGraphic() == null) {
                targetInfo =
                        new NamedDropTargetInfo(Helper.getComponentPath(item),
                        ComponentDefinition.ChildName.GRAPHIC);
            }
        }

        return targetInfo;
    }

    @Override
    public DropTargetInfo accept(Object draggedObj, Object draggedType, int position) {
        DropTargetInfo targetInfo = super.accept(draggedObj, draggedType, position);

        // With a plain object there is no hierarchy item to compare, so only the shy-child check
        // guards the graphic offer.
        if (targetInfo == null && !Helper.containsShy(item)) {
            if (draggedObj instanceof Node &&
                    ((TableColumn)item.getFxObj()).getGraphic() == null) {
                targetInfo =
                        new NamedDropTargetInfo(Helper.getComponentPath(item),
                        ComponentDefinition.ChildName.GRAPHIC);
            }
        }

        return targetInfo;
    }
}
