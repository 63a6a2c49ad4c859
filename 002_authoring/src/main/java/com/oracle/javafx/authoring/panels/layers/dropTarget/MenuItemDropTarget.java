/*
 * Lets a tree item holding a JavaFX MenuItem take a dragged Node as its graphic when the generic
 * target declines. Both accept overloads offer a NamedDropTargetInfo for the GRAPHIC slot only if
 * the superclass returned null, the item holds no shy child and the MenuItem has no graphic yet.
 * Dropping is left entirely to the inherited drop methods.
 */
package com.oracle.javafx.authoring.panels.layers.dropTarget;

import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.droptargetinfo.DropTargetInfo;
import com.oracle.javafx.authoring.droptargetinfo.NamedDropTargetInfo;
import com.oracle.javafx.authoring.panels.layers.Helper;
import com.oracle.javafx.authoring.panels.layers.item.HierarchyItem;

import javafx.scene.Node;
import javafx.scene.control.MenuItem;

public class MenuItemDropTarget extends GenericItemDropTarget {

    public MenuItemDropTarget(HierarchyItem item) {
        super(item);
        assert item.getFxObj() instanceof MenuItem;
    }

    @Override
    public DropTargetInfo accept(HierarchyItem draggedItem,
            Object draggedType, int position) {
        DropTargetInfo targetInfo = super.accept(draggedItem, draggedType, position);

        // Also rejects dropping the item on itself, or when Helper.isParent reports the dragged
        // item as a parent of this item.
        if (targetInfo == null && !Helper.containsShy(item) && draggedItem != this.item && !Helper.isParent(draggedItem, item)) {
            // Tests Node and an empty graphic directly instead of asking a component definition;
            // once a graphic is set, the slot is no longer offered.
            if (draggedItem.getFxObj() instanceof Node &&
                ((MenuItem)item.getFxObj()).getGraphic() == null) {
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

        if (targetInfo == null && !Helper.containsShy(item)) {
            if (draggedObj instanceof Node &&
                ((MenuItem)item.getFxObj()).getGraphic() == null) {
                targetInfo =
                        new NamedDropTargetInfo(Helper.getComponentPath(item),
                        ComponentDefinition.ChildName.GRAPHIC);
            }
        }

        return targetInfo;
    }
}
