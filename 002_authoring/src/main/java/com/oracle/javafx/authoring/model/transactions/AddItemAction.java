package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.runtime.Element;

import javafx.collections.ObservableList;

import javax.annotation.Nonnull;

/**
 * Helper class for inserting items into list-like collections.
 *
 * @param <P> The parent type that owns the list.
 * @param <T> The type of an item of the list.
 */
abstract class AddItemAction<P, T> extends AbstractAction {

    private Element element;
    private final P sequenceHolder;
    private final T childItem;
    /**
     * Not final because apply() rewrites an out-of-range position to the append index.
     */
    private int childPosition;

    AddItemAction(@Nonnull Element which, @Nonnull P parent, @Nonnull T child, int addAt) {
        element = which;
        childItem = child;
        sequenceHolder = parent;
        childPosition = addAt;
    }

    public int getChildPosition() {
        return childPosition;
    }

    public T getChildItem() {
        return childItem;
    }

    /** The holder of the sequence the item is inserted into. */
    @Override
    public Object getTarget() {
        return getSequenceHolder();
    }

    public P getSequenceHolder() {
        return sequenceHolder;
    }

    @Override
    public Element getElement() {
        return element;
    }

    protected abstract ObservableList<T> getChildrenSequence(P parent);

    @Override
    public void apply() throws Exception {
        ObservableList<T> children = getChildrenSequence(getSequenceHolder());
        // Indexes 0..size insert in place; -1 or anything larger appends, e.g. addAt 7 on a 3-item
        // list becomes 3.
        if (childPosition >= 0 && childPosition <= children.size()) {
            children.add(childPosition, getChildItem());
        } else {
            childPosition = children.size();
            children.add(getChildItem());
        }
    }

    @Override
    public void reverse() throws Exception {
        // Removes the first equal item, which may not be the inserted one if the list holds
        // duplicates.
        getChildrenSequence(getSequenceHolder()).remove(getChildItem());
    }
}
