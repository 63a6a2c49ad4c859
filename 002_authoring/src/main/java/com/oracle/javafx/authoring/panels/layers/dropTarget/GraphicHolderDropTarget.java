/*
 * Provides shared drop handling for a placeholder row that stands for its parent's graphic slot.
 * Both index-based accept overloads return a NamedDropTargetInfo with the parent item's path and
 * the GRAPHIC child name when the subclass's acceptAsGraphic agrees; the named-child overloads
 * always return null. Drops run in one transaction: a dragged tree item is first deleted from its
 * old location, then the subclass's setGraphic attaches the object.
 */
package com.oracle.javafx.authoring.panels.layers.dropTarget;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.droptargetinfo.DropTargetInfo;
import com.oracle.javafx.authoring.droptargetinfo.NamedDropTargetInfo;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.panels.layers.Helper;
import com.oracle.javafx.authoring.panels.layers.item.HierarchyItem;
import com.oracle.javafx.authoring.panels.layers.item.ShyPlaceHolderItem;

public abstract class GraphicHolderDropTarget implements ItemDropTarget {

    /**
     * Protected so subclasses can use the frame as well.
     */
    protected final Frame frame;
    private final ShyPlaceHolderItem item;

    public GraphicHolderDropTarget(ShyPlaceHolderItem graphicHolderItem) {
        this.frame = graphicHolderItem.getHierarchy().getFrame();
        this.item = graphicHolderItem;
    }

    @Override
    public DropTargetInfo accept(HierarchyItem draggedItem, Object draggedType,
            int position) {
        DropTargetInfo info = null;
        // A drop is refused for the placeholder itself, when Helper.isParent(draggedItem, item)
        // holds, or when the subclass rejects the object as a graphic.
        if ((draggedItem != item) && !Helper.isParent(draggedItem, item)
                && acceptAsGraphic(draggedItem.getFxObj())) {
            // The path is the placeholder's parent item, since that component owns the graphic
            // slot.
            info = new NamedDropTargetInfo(Helper.getComponentPath((HierarchyItem) item.getParent()), ComponentDefinition.ChildName.GRAPHIC);
        }
        return info;
    }

    @Override
    public DropTargetInfo accept(HierarchyItem draggedItem,
            ComponentDefinition.ChildName childName) {
        // Graphic placeholders ignore requests for other named slots.
        return null;
    }

    @Override
    public DropTargetInfo accept(Object draggedObj, Object draggedType, int position) {
        DropTargetInfo info = null;
        if (acceptAsGraphic(draggedObj)) {
            // New objects have no tree position to check, so only the subclass test applies.
            info = new NamedDropTargetInfo(Helper.getComponentPath((HierarchyItem) item.getParent()), ComponentDefinition.ChildName.GRAPHIC);
        }
        return info;
    }

    @Override
    public DropTargetInfo accept(Object draggedObj, ComponentDefinition.ChildName childName) {
        return null;
    }

    @Override
    public boolean drop(HierarchyItem draggedItem, DropTargetInfo info) {
        // The old reference is deleted before setGraphic runs, and both steps share this
        // transaction.
        Transaction tran = frame.getProject().getTransactionManager().create("transaction.reparent.element");
        //delete from old location
        ComponentDictionary.delete(draggedItem.getRef(), tran);
        //attach to new location
        setGraphic(draggedItem.getFxObj(), tran);
        // The info argument is not used; every drop goes to the GRAPHIC slot of this placeholder's
        // component.
        tran.close();
        return true;
    }

    @Override
    public boolean drop(Object draggedObj, DropTargetInfo info) {
        Transaction tran = frame.getProject().getTransactionManager().create("transaction.add.element");
        // No deletion is needed for an object not yet in the hierarchy.
        setGraphic(draggedObj, tran);
        tran.close();
        return true;
    }

    /**
     * Subclasses set the graphic on their own component and must record the change in the given
     * transaction.
     */
    protected abstract void setGraphic(Object graphic, Transaction tran);

    /**
     * Subclasses decide which objects may become the graphic; both accept paths call this.
     */
    protected abstract boolean acceptAsGraphic(Object obj);

}
