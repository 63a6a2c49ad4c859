/*
 * Inserts a child element's node into the parent's children sequence at a requested position. Both
 * apply and reverse run inside changeChildren with the matching action type. The list-change
 * getters report one added node and no removed or moved nodes.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.runtime.Element;

import javafx.collections.ObservableList;
import javafx.scene.Node;

import javax.annotation.Nonnull;

/**
 * Action that inserts an element into children sequence of another element.
 *
 */
public class AddElementChildAction extends AddElementAction {
    private int childPosition;
    
    public int getChildPosition() {
        return childPosition;
    }
    
    AddElementChildAction(@Nonnull Element parent, @Nonnull Element child,
            Node childNode, int addAt) {
        super(parent, child, childNode);
        this.childPosition = addAt;
    }

    @Override
    public void apply() throws Exception {
        changeChildren(ObjectListener.ActionType.APPLIED, () -> {
            ObservableList<Node> children = getChildrenSequence();
            // A position in 0..size inserts there; anything else appends and records the real
            // index. Example: with 3 children, addAt 3 inserts at the end, while addAt -1 or 5
            // appends and sets childPosition to 3.
            if (childPosition >= 0 && childPosition <= children.size()) {
                children.add(childPosition, getChildNode());
            } else {
                childPosition = children.size();
                children.add(getChildNode());
            }
        });
    }

    @Override
    public void reverse() throws Exception {
        // The node is removed by value rather than at childPosition, so the stored index plays no
        // part in undo.
        changeChildren(ObjectListener.ActionType.REVERSED, () -> getChildrenSequence().remove(getChildNode()));
    }

    @Override
    public java.util.List<Node> getAddedItems() {
        return java.util.Collections.singletonList(getChildNode());
    }

    @Override
    public java.util.List<Node> getRemovedItems() {
        return java.util.Collections.emptyList();
    }

    @Override
    public java.util.List<Node> getMovedItems() {
        return java.util.Collections.emptyList();
    }
}
