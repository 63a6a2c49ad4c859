/*
 * Removes one item from a list-valued property, expressed like the add action as a whole-list set.
 * The new value is a copy without the item, and the old value is the list read at construction.
 * The item is found either by value or by position, and both constructors keep the removed item so
 * getRemovedItems can report it.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.model.HandleOrConstant;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

/**
 * Remove item from a list property action.
 */
public class RemoveItemFromListAction extends SetPropertyAction {

    private final HandleOrConstant itemH;

    RemoveItemFromListAction(@Nonnull Element element, @Nonnull Object target, @Nonnull Prop listProperty, @Nonnull Object item) {
        super(element,
                target,
                listProperty,
                listWithRemoval(element, target, listProperty, item),
                AddItemToListAction.listPropertyValue(element, target, listProperty));
        itemH = HandleOrConstant.make(item);
    }

    /**
     * The item is taken from the current list at index. An index out of range throws from
     * ArrayList.remove before the action exists.
     */
    RemoveItemFromListAction(@Nonnull Element element, @Nonnull Object target, @Nonnull Prop listProperty, int index) {
        super(element,
                target,
                listProperty,
                listWithRemoval(element, target, listProperty, index),
                AddItemToListAction.listPropertyValue(element, target, listProperty));
        itemH = HandleOrConstant.make(AddItemToListAction.listPropertyValue(element, target, listProperty).toArray()[index]);
    }

    public Object getItem() {
        return itemH.get();
    }

    static <T> List<T> listWithRemoval(Element element, Object target, Prop listProperty, T childNode) {
        Collection<T> oldList = AddItemToListAction.listPropertyValue(element, target, listProperty);
        List<T> newList = new ArrayList<T>(oldList);
        // remove(Object) drops only the first element equal to the item, so removing a from [a, b,
        // a] yields [b, a].
        boolean removed = newList.remove(childNode);
        if (!removed) {
            throw new NoSuchElementException(String.valueOf(childNode));
        }
        return newList;
    }

    static <T> List<T> listWithRemoval(Element element, Object target, Prop listProperty, int index) {
        Collection<T> oldList = AddItemToListAction.listPropertyValue(element, target, listProperty);
        List<T> newList = new ArrayList<T>(oldList);
        T removed = newList.remove(index);
        // ArrayList.remove already throws IndexOutOfBoundsException for a bad index, so this
        // branch is reached only when the element at that index is null.
        if (removed == null) {
            throw new NoSuchElementException("no element at " + String.valueOf(index));
        }
        return newList;
    }

    @Override
    public List<Object> getMovedItems() {
        return Collections.emptyList();
    }

    @Override
    public List<Object> getAddedItems() {
        return Collections.emptyList();
    }

    @Override
    public List<Object> getRemovedItems() {
        return Collections.singletonList(getItem());
    }

}
