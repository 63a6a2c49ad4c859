/*
 * Serves as the default drop target for hierarchy items, turning drags into indexed children of
 * containers or into named children such as slots. Accept returns an IndexedDropTargetInfo when
 * the item's ContainerComponentDefinition allows the child at that position, or a
 * NamedDropTargetInfo when the definition allows the named child. Drop dispatches on the info's
 * type to one of four private methods; each does its model changes inside one transaction, closes
 * it, and then selects the result in the project. Children of AnchorPane or Group parents are
 * centered after being added or moved in from another parent.
 */
package com.oracle.javafx.authoring.panels.layers.dropTarget;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.ContainerComponentDefinition;
import com.oracle.javafx.authoring.dictionary.relation.ComponentIndexedReference;
import com.oracle.javafx.authoring.dictionary.relation.ComponentNamedReference;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.droptargetinfo.DropTargetInfo;
import com.oracle.javafx.authoring.droptargetinfo.IndexedDropTargetInfo;
import com.oracle.javafx.authoring.droptargetinfo.NamedDropTargetInfo;
import com.oracle.javafx.authoring.internal.AreaPanel;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.panels.layers.Helper;
import com.oracle.javafx.authoring.panels.layers.HierarchyPanel;
import com.oracle.javafx.authoring.panels.layers.item.HierarchyItem;
import com.oracle.javafx.authoring.presenters.LayoutPresenter;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.NodePosition;
import com.oracle.javafx.authoring.util.PixelRounding;
import com.oracle.javafx.authoring.util.Utils;

import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;

/**
 * GenericItemDropTarget is responsible to define drag & drop target for general
 * objects.
 */
public class GenericItemDropTarget implements ItemDropTarget {

    /**
     * Protected so subclasses can reach the tree item this target wraps.
     */
    protected final HierarchyItem item;
    private final Frame frame;
    /**
     * Looked up once, from the runtime class of the item's fx object, and reused for every accept
     * and drop.
     */
    private final ComponentDefinition def;

    /**
     * Package-private; instances come from ItemDropTargets.getDropTarget.
     */
    GenericItemDropTarget(HierarchyItem item) {
        this.item = item;
        this.frame = item.getHierarchy().getFrame();
        this.def = ComponentDictionary.lookupDefinition(item.getFxObj().getClass());
    }

    @Override
    public DropTargetInfo accept(HierarchyItem draggedItem,
            Object draggedType, int position) {
        DropTargetInfo targetInfo = null;
        if (!Helper.isParent(draggedItem, item)) {
            // rejects the current position of an object inside the same parent, e.g., dropping before 'root -> A'
            // when A is already the child of root with index 0 gives position==0, which is rejected.
            int ind = item.getChildren().indexOf(draggedItem);
            // If the dragged item sits at index 2 in this item, position 2 (before itself) and
            // position 3 (after itself) are refused while 0 or 4 go on; when ind is -1 it has
            // another parent and any position goes on.
            if (ind < 0 || (ind != position && position != (ind + 1))) {
                targetInfo = accept(draggedItem.getFxObj(), draggedType, position);
            }
        }
        return targetInfo;
    }

    @Override
    public DropTargetInfo accept(HierarchyItem draggedItem, ComponentDefinition.ChildName childName) {
        DropTargetInfo info = null;
        // An item cannot become a named child of itself or of one of its descendants.
        if (item != draggedItem && !Helper.isParent(draggedItem, item)
                && def.canSetNamedChild(item.getFxObj(), childName, draggedItem.getFxObj())) {
            // The path is the target's own path, and the requested child name is kept for drop.
            info = new NamedDropTargetInfo(Helper.getComponentPath(item), childName);
        }
        return info;
    }

    @Override
    public DropTargetInfo accept(Object draggedObj, Object draggedType, int position) {
        DropTargetInfo targetInfo = null;
        // Definitions that are not containers never accept indexed drops, so the cast in the
        // private indexed add only follows a container acceptance.
        if (def instanceof ContainerComponentDefinition) {
            if (((ContainerComponentDefinition) def).canAddChild(item.getFxObj(), draggedObj, position)) {
                targetInfo = new IndexedDropTargetInfo(Helper.getComponentPath(item), position);
            }
        }
        return targetInfo;
    }

    @Override
    public DropTargetInfo accept(Object draggedObj, ComponentDefinition.ChildName childName) {
        DropTargetInfo info = null;
        // Unlike the item overload there is no ancestor check, since the object is not in the tree
        // yet.
        if (def.canSetNamedChild(item.getFxObj(), childName, draggedObj)) {
            info = new NamedDropTargetInfo(Helper.getComponentPath(item), childName);
        }
        return info;
    }

    @Override
    public boolean drop(HierarchyItem draggedItem, DropTargetInfo info) {
        boolean dropped;
        if (info instanceof IndexedDropTargetInfo) {
            // Index drops reparent the item; named drops delete and then set a named child.
            dropped = drop(draggedItem, ((IndexedDropTargetInfo) info).getIndex());
        } else if (info instanceof NamedDropTargetInfo) {
            dropped = drop(draggedItem, ((NamedDropTargetInfo) info).getChildName());
        } else {
            dropped = false;
            // Unknown info types throw instead of returning false.
            throw new RuntimeException("Unknown DropTargetInfo: " + info);
        }
        return dropped;
    }

    @Override
    public boolean drop(Object draggedObj, DropTargetInfo info) {
        boolean dropped = false;
        if (info instanceof IndexedDropTargetInfo) {
            dropped = drop(draggedObj, ((IndexedDropTargetInfo) info).getIndex());
        } else if (info instanceof NamedDropTargetInfo) {
            dropped = drop(draggedObj, ((NamedDropTargetInfo) info).getChildName());
        } else {
            {
                Utils.getI18N().getString("transaction.drop.on.hierarchy.error");
                // As above, any info type other than indexed or named throws.
                throw new RuntimeException("Unknown DropTargetInfo: " + info);
            }
        }
        return dropped;
    }

    /**
     * Moves a tree item to a child index of this item, possibly from another parent, and selects
     * it afterwards.
     */
    private boolean drop(HierarchyItem draggedItem, int position) {
        Transaction tran = frame.getProject().getTransactionManager().create("transaction.reparent.element");
        int ind = position;
        int origInd = item.getChildren().indexOf(draggedItem);
        // Removing the item first shifts later siblings left: with origInd 1 and position 4 the
        // final index is 3, while origInd 4 and position 1 leave it at 1.
        if (origInd >= 0 && origInd < ind) {
            ind--;
        }

        // Only moves in from another parent need anchors handled and the child re-centered; a
        // reorder among siblings keeps its placement.
        boolean needRePosition = !item.getChildren().contains(draggedItem);
        Object anchors = null;

        if (needRePosition && draggedItem.getFxObj() instanceof Node) {
            // Anchors are removed under the old path and the returned value is kept to restore
            // them on the new path after the move.
            anchors = LayoutPresenter.removeAnchors(tran, Helper.getComponentPath(draggedItem));
        }

        // The old parent is read from the tree item's parent, so the dragged item must still be
        // attached there when this runs.
        ComponentDictionary.reparentChild(((HierarchyItem) draggedItem.getParent()).getFxObj(),
                item.getFxObj(), draggedItem.getFxObj(), ind, tran);

        if (needRePosition) {
            setChildPosition(tran, draggedItem.getFxObj());

            if (draggedItem.getFxObj() instanceof Node) {
                // Nodes get a forced layout pass after they are positioned in the new parent.
                Utils.forceLayout((Node) draggedItem.getFxObj());
            }

            if (anchors != null) {
                // The new path is this item's path with the moved object appended, matching where
                // reparentChild put it.
                LayoutPresenter.restoreAnchors(tran, anchors, Helper.getComponentPath(item).append(draggedItem.getFxObj()));
            }

        }

        // Closing the transaction before touching the selection keeps the selection change out of
        // the recorded model change.
        tran.close();

        ComponentReference addedRef = new ComponentIndexedReference(item.getFxObj(), draggedItem.getFxObj());
        if (addedRef != null) {
            // The selection is cleared first so only the moved child ends up selected.
            this.frame.getProject().getSelection().clear();
            this.frame.getProject().getSelection().select(Helper.getComponentPath(item), addedRef);
        }

        return true;
    }

    private boolean drop(Object draggedObj, int position) {
        // Adds a new object at the given index; the existing selection is not cleared here, unlike
        // in the indexed move.
        Transaction tran = frame.getProject().getTransactionManager().create("transaction.add.element");
        ((ContainerComponentDefinition) def).addChild(item.getFxObj(), draggedObj, position, tran);
        // Centering runs in the same transaction as the add, so both are recorded as one change.
        setChildPosition(tran, draggedObj);
        tran.close();

        ComponentReference addedRef = new ComponentIndexedReference(item.getFxObj(), draggedObj);
        if (addedRef != null) {
            this.frame.getProject().getSelection().select(Helper.getComponentPath(item), addedRef);
        }

        //TreeView focus
        ((HierarchyPanel) this.frame.getPanel(AreaPanel.HIERARCHY_PANEL)).getTreeView().requestFocus();
        // Focus goes back to the hierarchy tree view after the new child is selected.
        return true;
    }

    private boolean drop(HierarchyItem draggedItem, ComponentDefinition.ChildName name) {
        // The old reference is deleted before the object is set in its new slot, and both steps
        // share this transaction.
        Transaction tran = frame.getProject().getTransactionManager().create("transaction.reparent.element");
        //delete from old location
        ComponentDictionary.delete(draggedItem.getRef(), tran);
        //attach to new location
        def.setNamedChild(item.getFxObj(), name, draggedItem.getFxObj(), tran);
        tran.close();

        // The selection reference names the slot on this item rather than an index.
        ComponentReference addedRef = new ComponentNamedReference(item.getFxObj(), name);
        if (addedRef != null) {
            this.frame.getProject().getSelection().select(Helper.getComponentPath(item), addedRef);
            //TreeView focus
            ((HierarchyPanel) this.frame.getPanel(AreaPanel.HIERARCHY_PANEL)).getTreeView().requestFocus();
        }

        return true;
    }

    private boolean drop(Object draggedObj, ComponentDefinition.ChildName name) {
        // New objects only need setNamedChild; there is nothing to delete first.
        Transaction tran = frame.getProject().getTransactionManager().create("transaction.add.element");
        def.setNamedChild(item.getFxObj(), name, draggedObj, tran);
        tran.close();

        ComponentReference addedRef = new ComponentNamedReference(item.getFxObj(), name);
        if (addedRef != null) {
            this.frame.getProject().getSelection().select(Helper.getComponentPath(item), addedRef);
            //TreeView focus
            ((HierarchyPanel) this.frame.getPanel(AreaPanel.HIERARCHY_PANEL)).getTreeView().requestFocus();
        }

        return true;
    }

    /*
     * Centers a node child inside an AnchorPane or Group parent.
     */
    private void setChildPosition(Transaction tran, Object child) {
        // Only AnchorPane or Group parents with a Node child are positioned; every other case
        // leaves the child as it is.
        Object parent = item.getFxObj();
        if ((parent instanceof AnchorPane || parent instanceof Group) && child instanceof Node) {
            Node parentNode = (Node) parent;
            Node childNode = (Node) child;

            Element childElement = Element.forNode(childNode);
            Bounds parentBounds = parentNode.getLayoutBounds();
            Bounds childBounds = childNode.getLayoutBounds();

            // With parent bounds 200 by 100 and child bounds 50 by 20, x is 100 - 25 = 75 and y is
            // 50 - 10 = 40.
            double x = parentBounds.getWidth() / 2 - childBounds.getWidth() / 2;
            double y = parentBounds.getHeight() / 2 - childBounds.getHeight() / 2;

            // The position is written with integer pixel rounding inside the caller's transaction,
            // so it is recorded with the add or move.
            NodePosition.setXYInTransaction(childElement, childNode, x, y, PixelRounding.INTEGER, tran);

        }
    }
}
