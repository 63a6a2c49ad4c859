/*
 * Removes one child node from a parent's children list as an undoable action. It remembers the
 * child's index so reverse can reinsert it at the same place. Both directions go through
 * changeChildren with APPLIED or REVERSED. The added, removed and moved item lists report the
 * change as a single removal.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.runtime.Element;

import java.util.NoSuchElementException;

import javafx.collections.ObservableList;
import javafx.scene.Node;

import javax.annotation.Nonnull;

public class RemoveElementChildAction extends RemoveElementAction {

    private int childPosition;

    RemoveElementChildAction(@Nonnull Element parent, @Nonnull Element child,
            Node where) {
        super(parent, child, where);
    }

    @Override
    public void apply() throws Exception {
        final ObservableList<Node> children = getChildrenSequence();
        final Node child = getChildNode();
        // Recorded before the removal: removing the third child stores 2, and reverse adds at
        // index 2 again.
        childPosition = children.indexOf(child);
        // A child that is not in the list fails, with the child element in the message, before any
        // change is made.
        if (childPosition == -1) {
            throw new NoSuchElementException(String.valueOf(getChild()));
        }
        changeChildren(ObjectListener.ActionType.APPLIED, () -> children.remove(child));
    }

    @Override
    public void reverse() throws Exception {
        // Reinsertion uses the index from the last apply, so apply must have run first.
        changeChildren(ObjectListener.ActionType.REVERSED, () -> getChildrenSequence().add(getChildPosition(), getChildNode()));
    }

    public int getChildPosition() {
        return childPosition;
    }

    @Override
    public java.util.List<Node> getAddedItems() {
        return java.util.Collections.emptyList();
    }

    @Override
    public java.util.List<Node> getRemovedItems() {
        return java.util.Collections.singletonList(getChildNode());
    }

    @Override
    public java.util.List<Node> getMovedItems() {
        return java.util.Collections.emptyList();
    }

}
