/*
 * Inserts a child element's node into a list property of the parent's node. The change is a
 * whole-list set: the new value is the current list with the node added, and the old value is the
 * list as read at construction.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Element;

import java.util.Collections;
import java.util.List;

import javafx.scene.Node;

import javax.annotation.Nonnull;

/**
 * Add element to a list property of a parent element action.
 */
public class AddElementChildToListAction extends AddElementAction {

    /**
     * An addAt below zero or past the end of the list appends the node; see
     * AddItemToListAction.listWithAddition.
     */
    AddElementChildToListAction(@Nonnull Element parent, @Nonnull Element child, @Nonnull Prop listProperty, int addAt) {
        super(parent,
                parent.getNode(),
                listProperty,
                child,
                AddItemToListAction.listWithAddition(parent, parent.getNode(), listProperty, child.getNode(), addAt),
                AddItemToListAction.listPropertyValue(parent, parent.getNode(), listProperty));
    }

    @Override
    public List<Node> getMovedItems() {
        return Collections.emptyList();
    }

    @Override
    public List<Node> getAddedItems() {
        return Collections.singletonList(getChild().<Node>getNode());
    }

    @Override
    public List<Node> getRemovedItems() {
        return Collections.emptyList();
    }

}
