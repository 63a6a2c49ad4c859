/*
 * Removes a child element's node from a list property of the parent's node as a whole-list set.
 * The new value is the list without the node, and the old value is the list as read at
 * construction.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Element;

import java.util.Collections;
import java.util.List;

import javafx.scene.Node;

import javax.annotation.Nonnull;

/**
 * Remove element from a list property of a parent element action.
 */
public class RemoveElementChildFromListAction extends RemoveElementAction {

    private int childPosition = -1;

    RemoveElementChildFromListAction(@Nonnull Element parent, @Nonnull Element child, @Nonnull Prop listProperty) {
        // Building the new value throws NoSuchElementException when the child's node is not in the
        // list, so the action cannot be constructed for a node that isn't a member.
        super(parent,
                parent.getNode(),
                listProperty,
                child,
                RemoveItemFromListAction.listWithRemoval(parent, parent.getNode(), listProperty, child.<Node>getNode()),
                AddItemToListAction.listPropertyValue(parent, parent.getNode(), listProperty));
    }

    @Override
    public List<Node> getMovedItems() {
        return Collections.emptyList();
    }

    @Override
    public List<Node> getAddedItems() {
        return Collections.emptyList();
    }

    @Override
    public List<Node> getRemovedItems() {
        return Collections.singletonList(getChild().<Node>getNode());
    }
}
