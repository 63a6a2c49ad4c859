/*
 * Decides where a Node dragged onto a Tab's tree item goes: into the Tab's content while that is
 * empty, otherwise into its graphic slot. Unlike the other item targets, it never consults the
 * superclass accept or drop. The accept overloads return an IndexedDropTargetInfo for content or a
 * NamedDropTargetInfo for a child name. The drop overloads read that info type back to choose
 * between addChild at index 0 and setNamedChild, each inside one transaction created from the
 * frame's project.
 */
package com.oracle.javafx.authoring.panels.layers.dropTarget;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.definition.TabComponentDefinition;
import com.oracle.javafx.authoring.droptargetinfo.DropTargetInfo;
import com.oracle.javafx.authoring.droptargetinfo.IndexedDropTargetInfo;
import com.oracle.javafx.authoring.droptargetinfo.NamedDropTargetInfo;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.panels.layers.Helper;
import com.oracle.javafx.authoring.panels.layers.item.HierarchyItem;

import javafx.scene.Node;
import javafx.scene.control.Tab;

public class TabItemDropTarget extends GenericItemDropTarget {

    /**
     * Cached from the item's hierarchy; used to reach the project's transaction manager and
     * selection.
     */
    private final Frame frame;
    private final HierarchyItem item;
    private final Tab tab;

    public TabItemDropTarget(HierarchyItem item) {
        super(item);
        this.frame = item.getHierarchy().getFrame();
        this.item = item;
        // The cast throws ClassCastException at construction if the item's object is not a Tab.
        this.tab = (Tab) item.getFxObj();
    }

    @Override
    public DropTargetInfo accept(HierarchyItem draggedItem,
                                 Object draggedType, int position) {
        DropTargetInfo accepted = null;

        // Only Nodes are accepted, and not when Helper.isParent reports the dragged item as a
        // parent of this item. Empty content takes priority, and the graphic slot is offered only
        // once content exists.
        if (!Helper.isParent(draggedItem, item) && draggedItem.getFxObj() instanceof Node) {
            if (tab.getContent() == null) {
                accepted =
                        new IndexedDropTargetInfo(Helper.getComponentPath(item),
                                0);
            } else if (tab.getGraphic() == null && !Helper.containsShy(item)){
                accepted = new NamedDropTargetInfo(Helper.getComponentPath(item), ComponentDefinition.ChildName.GRAPHIC);
            }
        }
        return accepted;
    }

    @Override
    public DropTargetInfo accept(Object draggedObj,
                                 Object draggedType, int position) {
        DropTargetInfo accepted = null;

        if (draggedObj instanceof Node) {
            if (tab.getContent() == null) {
                // Index is 1 when the Tab already has a graphic, else 0; for example, a Tab with a
                // graphic and no content yields IndexedDropTargetInfo(path, 1).
                int ind = 0;
                if (tab.getGraphic() != null) {
                    ind = 1;
                }
                accepted =
                        new IndexedDropTargetInfo(Helper.getComponentPath(item),
                            ind);
            } else if (tab.getGraphic() == null && !Helper.containsShy(item)){
                accepted = new NamedDropTargetInfo(Helper.getComponentPath(item), ComponentDefinition.ChildName.GRAPHIC);
            }
        }
        return accepted;
    }

    @Override
    public boolean drop(HierarchyItem draggedItem, DropTargetInfo info) {
        boolean dropped = false;
        Object draggedObj = draggedItem.getFxObj();

        // The transaction is opened before any check, so it is created and closed even when
        // nothing is dropped.
        Transaction tran =
            frame.getProject().getTransactionManager().create("transaction.add.element");

        TabComponentDefinition def =
            (TabComponentDefinition)ComponentDictionary.lookupDefinition(Tab.class);

        // Content emptiness is checked again at drop time, so an indexed info is ignored if the
        // content was filled since accept.
        if (info instanceof IndexedDropTargetInfo &&
                tab.getContent() == null) {
            // The dragged item is removed from its old place in the same transaction before being
            // added as content.
            ComponentDictionary.delete(draggedItem.getRef(), tran);
            def.addChild(tab, draggedObj, 0, tran);
            dropped = true;
        } else if (info instanceof NamedDropTargetInfo) {
            ComponentDictionary.delete(draggedItem.getRef(), tran);
            // Uses the child name carried by the info rather than a fixed GRAPHIC, and performs no
            // empty-graphic check here.
            def.setNamedChild(tab,
                    ((NamedDropTargetInfo)info).getChildName(), draggedObj,
                    tran);
            dropped = true;
        }
        tran.close();

        // Runs after the transaction closes and whether or not anything was dropped: it takes the
        // first item found for the dragged object and makes it the only selection.
        HierarchyItem graphicItem =
            HierarchyItem.findAll(draggedObj).get(0);

        // Clear Selection
        frame.getProject().getSelection().clear();
        frame.getProject().getSelection().select(Helper.getComponentPath(graphicItem));
        
        return dropped;
    }

    @Override
    public boolean drop(Object draggedObj, DropTargetInfo info) {
        boolean dropped = false;

        Transaction tran =
            frame.getProject().getTransactionManager().create("transaction.add.element");

        TabComponentDefinition def =
            (TabComponentDefinition)ComponentDictionary.lookupDefinition(Tab.class);

        if (info instanceof IndexedDropTargetInfo &&
                tab.getContent() == null) {
            def.addChild(tab, draggedObj, 0, tran);
            dropped = true;
        } else if (info instanceof NamedDropTargetInfo &&
                tab.getGraphic() == null) {
            def.setNamedChild(tab, ComponentDefinition.ChildName.GRAPHIC,
                              draggedObj, tran);
            dropped = true;
        }
        // Closed on both paths, including when neither branch applied.
        tran.close();

        return dropped;
    }
}
