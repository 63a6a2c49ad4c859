/*
 * Lets a tree item whose fx object is a BorderPane take dropped Nodes while the item is collapsed.
 * The object accept scans the item's children for the first BorderPaneHolderItem and uses its
 * region name in a NamedDropTargetInfo. An expanded item returns null, so drops must go to the
 * visible region rows instead. Both drop overloads read the region from that info and call
 * setNamedChild on the BorderPane inside a transaction.
 */
package com.oracle.javafx.authoring.panels.layers.dropTarget;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.definition.BorderPaneComponentDefinition;
import com.oracle.javafx.authoring.droptargetinfo.DropTargetInfo;
import com.oracle.javafx.authoring.droptargetinfo.NamedDropTargetInfo;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.panels.layers.Helper;
import com.oracle.javafx.authoring.panels.layers.item.BorderPaneHolderItem;
import com.oracle.javafx.authoring.panels.layers.item.HierarchyItem;

import javafx.scene.Node;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.BorderPane;

public class BorderPaneItemDropTarget implements ItemDropTarget {

    private final Frame frame;
    private final HierarchyItem item;
    private final BorderPane borderPane;

    public BorderPaneItemDropTarget(HierarchyItem item) {
        // The assert runs only with assertions enabled; without it, a non-BorderPane object fails
        // at the cast below with ClassCastException.
        assert item.getFxObj() instanceof BorderPane;
        this.frame = item.getHierarchy().getFrame();
        this.item = item;
        this.borderPane = (BorderPane) item.getFxObj();
    }

    @Override
    public DropTargetInfo accept(HierarchyItem draggedItem, Object draggedType,
            int position) {
        // A drop is refused when Helper.isParent(draggedItem, item) holds; otherwise the object
        // check decides.
        return Helper.isParent(draggedItem, item) ? null
                : accept(draggedItem.getFxObj(), draggedType, position);
    }

    @Override
    public DropTargetInfo accept(HierarchyItem draggedItem,
            ComponentDefinition.ChildName childName) {
        // Named-child requests are never accepted here; the region comes from the holder children
        // instead.
        return null;
    }

    @Override
    public DropTargetInfo accept(Object draggedObj, Object draggedType, int position) {
        DropTargetInfo info = null;
        if (draggedObj instanceof Node) {
            //take the child name from the first holder child of the collapsed item
            if (!item.isExpanded()) {
                // The first BorderPaneHolderItem child in list order wins; if there is none, info
                // stays null and the drop is refused.
                for (TreeItem child : item.getChildren()) {
                    if (child instanceof BorderPaneHolderItem) {
                        info = new NamedDropTargetInfo(Helper.getComponentPath(item), ((BorderPaneHolderItem)child).getChildName());
                        break;
                    }
                }
            } else {
                //keep null,not allow to drop in expanded BorderPane
            }
        }
        return info;
    }

    @Override
    public DropTargetInfo accept(Object draggedObj, ComponentDefinition.ChildName childName) {
        return null;
    }

    @Override
    public boolean drop(HierarchyItem draggedItem, DropTargetInfo info) {
        // Drop requires the NamedDropTargetInfo built by accept; any other info type fails at the
        // cast below.
        assert info instanceof NamedDropTargetInfo;
        // The old reference is deleted before the new named child is set, and both steps share
        // this transaction.
        Transaction tran = frame.getProject().getTransactionManager().create("transaction.add.element");
        //delete from parent
        ComponentDictionary.delete(draggedItem.getRef(), tran);
        //add to new borderpane
        BorderPaneComponentDefinition def = (BorderPaneComponentDefinition)ComponentDictionary.lookupDefinition(BorderPane.class);
        // The region name comes from the accept-time info, so the object lands in the first holder
        // child's region found then.
        def.setNamedChild(borderPane, ((NamedDropTargetInfo) info).getChildName(), draggedItem.getFxObj(), tran);
        tran.close();
        return true;
    }

    @Override
    public boolean drop(Object draggedObj, DropTargetInfo info) {
        assert info instanceof NamedDropTargetInfo;
        Transaction tran = frame.getProject().getTransactionManager().create("transaction.add.element");
        BorderPaneComponentDefinition def = (BorderPaneComponentDefinition)ComponentDictionary.lookupDefinition(BorderPane.class);
        // The BorderPane captured in the constructor receives the new object in the region named
        // by info.
        def.setNamedChild(borderPane, ((NamedDropTargetInfo) info).getChildName(), draggedObj, tran);
        tran.close();
        return true;
    }

}
