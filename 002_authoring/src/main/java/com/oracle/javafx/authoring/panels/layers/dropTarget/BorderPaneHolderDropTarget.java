/*
 * Lets a BorderPane region slot in the hierarchy tree act as a drop target, placing a dragged Node
 * into that region. Both index-based accept overloads end in the object check, which accepts any
 * Node and returns a NamedDropTargetInfo naming the holder's parent path and region; the
 * named-child overloads always return null. Both drop overloads ignore the passed info and take
 * the region from the holder item, running the changes in one transaction that is closed before
 * returning true.
 */
package com.oracle.javafx.authoring.panels.layers.dropTarget;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.definition.BorderPaneComponentDefinition;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.droptargetinfo.DropTargetInfo;
import com.oracle.javafx.authoring.droptargetinfo.NamedDropTargetInfo;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.panels.layers.Helper;
import com.oracle.javafx.authoring.panels.layers.item.BorderPaneHolderItem;
import com.oracle.javafx.authoring.panels.layers.item.HierarchyItem;

import javafx.scene.Node;
import javafx.scene.layout.BorderPane;

public class BorderPaneHolderDropTarget implements ItemDropTarget {

    private final Frame frame;
    private final BorderPaneHolderItem item;

    public BorderPaneHolderDropTarget(BorderPaneHolderItem item) {
        // The frame is kept only to reach the project's transaction manager in the drop methods.
        this.frame = item.getHierarchy().getFrame();
        this.item = item;
    }

    @Override
    public DropTargetInfo accept(HierarchyItem draggedItem, Object draggedType,
            int position) {
        // Rejected when Helper.isParent(draggedItem, item) holds; otherwise draggedType and
        // position are passed on but ignored by the object check.
        return Helper.isParent(draggedItem, item) ? null
                : accept(draggedItem.getFxObj(), draggedType, position);
    }

    @Override
    public DropTargetInfo accept(HierarchyItem draggedItem,
            ComponentDefinition.ChildName childName) {
        // This slot only takes drops through the index-based accept, so named-child requests are
        // refused.
        return null;
    }

    @Override
    public DropTargetInfo accept(Object draggedObj, Object draggedType, int position) {
        DropTargetInfo info = null;
        if (draggedObj instanceof Node) {
            // The path is built from the holder's parent item, since the holder row itself is not
            // a component, and the child name picks the region.
            info = new NamedDropTargetInfo(Helper.getComponentPath((HierarchyItem) item.getParent()), item.getChildName());
        }
        return info;
    }

    @Override
    public DropTargetInfo accept(Object draggedObj, ComponentDefinition.ChildName childName) {
        return null;
    }

    @Override
    public boolean drop(HierarchyItem draggedItem, DropTargetInfo info) {
        Object dropObj = draggedItem.getFxObj();
        // Removal and insertion share one transaction so the move is recorded as a single change.
        Transaction tran = frame.getProject().getTransactionManager().create("transaction.reparent.element");
        //delete from parent
        BorderPaneComponentDefinition def = (BorderPaneComponentDefinition)
                ComponentDictionary.lookupDefinition(BorderPane.class);
        // The reference is found from the old parent's fx object and the dropped object, and it
        // must be deleted before the object is set into the new region.
        HierarchyItem oldParent = (HierarchyItem)draggedItem.getParent();
        ComponentReference toRemove = ComponentDictionary.lookupChildReference(oldParent.getFxObj(), dropObj);
        ComponentDictionary.delete(toRemove, tran);
        //add to new borderpane
        def.setNamedChild(item.getFxObj(), item.getChildName(), dropObj, tran);
        // Nothing is committed to the project until the transaction is closed.
        tran.close();
        return true;
    }

    @Override
    public boolean drop(Object draggedObj, DropTargetInfo info) {
        Transaction tran = frame.getProject().getTransactionManager().create("transaction.add.element");
        BorderPaneComponentDefinition def = (BorderPaneComponentDefinition)
                ComponentDictionary.lookupDefinition(BorderPane.class);
        // The info argument is not read; the target BorderPane and region both come from this
        // holder item.
        def.setNamedChild(item.getFxObj(), item.getChildName(), draggedObj, tran);
        tran.close();
        return true;
    }

}
