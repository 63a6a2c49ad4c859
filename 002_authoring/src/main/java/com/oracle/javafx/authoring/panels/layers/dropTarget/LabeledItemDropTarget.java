/*
 * Lets a tree item whose object is a JavaFX Labeled take a dragged element as its graphic, once
 * the generic item target has declined. Both accept overloads ask the superclass first. Only when
 * it returns null and the item holds no shy child do they offer a NamedDropTargetInfo for the
 * GRAPHIC slot, and only if the Labeled definition allows that child. The drop overloads re-check
 * the info and the definition, write the graphic inside one transaction, and hand any other info
 * to the superclass drop.
 */
package com.oracle.javafx.authoring.panels.layers.dropTarget;

import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.definition.base.LabeledComponentDefinition;
import com.oracle.javafx.authoring.droptargetinfo.DropTargetInfo;
import com.oracle.javafx.authoring.droptargetinfo.NamedDropTargetInfo;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.panels.layers.Helper;
import com.oracle.javafx.authoring.panels.layers.item.HierarchyItem;

import javafx.scene.control.Labeled;

public class LabeledItemDropTarget extends GenericItemDropTarget {

    private final HierarchyItem item;
    /**
     * Definition looked up once for Labeled.class, not the item's concrete class, and shared by
     * both accept and both drop overloads to test and set the GRAPHIC child.
     */
    private final LabeledComponentDefinition def;

    public LabeledItemDropTarget (HierarchyItem item) {
        super(item);
        // Checked only when assertions are enabled; otherwise a non-Labeled object reaches
        // canSetNamedChild unchecked.
        assert(item.getFxObj() instanceof Labeled);
        this.item = item;
        this.def = (LabeledComponentDefinition) ComponentDictionary.lookupDefinition(Labeled.class);
    }

    @Override
    public DropTargetInfo accept(HierarchyItem draggedItem,
            Object draggedType, int position) {
        // The superclass result wins; the graphic slot is only a fallback when it returns null.
        DropTargetInfo targetInfo = super.accept(draggedItem, draggedType, position);

        // Refuses the graphic slot when the item holds a shy child, when the item is dropped on
        // itself, or when Helper.isParent reports the dragged item as a parent of this item.
        if (targetInfo == null && !Helper.containsShy(item) && draggedItem != this.item && !Helper.isParent(draggedItem, item)) {
            if (def.canSetNamedChild(item.getFxObj(),
                    ComponentDefinition.ChildName.GRAPHIC, draggedItem.getFxObj())) {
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

        // The Object overload has no hierarchy item to compare, so only the shy-child check
        // applies before asking the definition.
        if (targetInfo == null && !Helper.containsShy(item)) {
            if (def.canSetNamedChild(item.getFxObj(),
                    ComponentDefinition.ChildName.GRAPHIC, draggedObj)) {
                targetInfo =
                        new NamedDropTargetInfo(Helper.getComponentPath(item),
                        ComponentDefinition.ChildName.GRAPHIC);
            }
        }

        return targetInfo;
    }

    @Override
    public boolean drop(HierarchyItem draggedItem, DropTargetInfo info) {
        boolean dropped = false;

        // The definition is asked again at drop time, so the graphic is written only if it can
        // still be set; otherwise the superclass handles the drop.
        if (info instanceof NamedDropTargetInfo &&
            ComponentDefinition.ChildName.GRAPHIC.equals(
                ((NamedDropTargetInfo)info).getChildName()) &&
            def.canSetNamedChild(item.getFxObj(),
                ComponentDefinition.ChildName.GRAPHIC, draggedItem.getFxObj())) {

            Transaction tran = item.getHierarchy().getFrame()
                .getProject().getTransactionManager().create("transaction.reparent.element");
            // The dragged item's reference is deleted from its current place before it is set as
            // the graphic, and both steps go into the same transaction, which is closed
            // afterwards.
            ComponentDictionary.delete(draggedItem.getRef(), tran);
            def.setNamedChild(item.getFxObj(),
                ComponentDefinition.ChildName.GRAPHIC, draggedItem.getFxObj(), tran);
            tran.close();
            dropped = true;
        }
        else {
            dropped = super.drop(draggedItem, info);
        }

        return dropped;
    }

    @Override
    public boolean drop(Object draggedObj, DropTargetInfo info) {
        boolean dropped = false;

        if (info instanceof NamedDropTargetInfo &&
            ComponentDefinition.ChildName.GRAPHIC.equals(
                ((NamedDropTargetInfo)info).getChildName()) &&
            def.canSetNamedChild(item.getFxObj(),
                ComponentDefinition.ChildName.GRAPHIC, draggedObj)) {

            Transaction tran = item.getHierarchy().getFrame()
                .getProject().getTransactionManager().create("transaction.reparent.element");
            // Unlike the HierarchyItem overload, nothing is deleted first, since the dragged
            // object has no item reference here.
            def.setNamedChild(item.getFxObj(),
                ComponentDefinition.ChildName.GRAPHIC, draggedObj, tran);
            tran.close();
            dropped = true;
        }
        else {
            dropped = super.drop(draggedObj, info);
        }

        return dropped;
    }    
}
