/*
 * Adds one item to a list-valued property by expressing the change as a whole-list set. The
 * constructor reads the list once for the old value and again to build a copy with the item
 * inserted, and SetPropertyAction carries both values. The static helpers are shared with the
 * element-child list actions.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.model.HandleOrConstant;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Add item to a list property action.
 */
public class AddItemToListAction extends SetPropertyAction {

    private final HandleOrConstant itemH;

    /**
     * Both values are computed here, so the action reflects the list as it stands when the action
     * is constructed, not when it is applied.
     */
    AddItemToListAction(@Nonnull Element element, @Nonnull Object target, @Nonnull Prop listProperty, @Nonnull Object item, int addAt) {
        super(element,
                target,
                listProperty,
                listWithAddition(element, target, listProperty, item, addAt),
                listPropertyValue(element, target, listProperty));
        itemH = HandleOrConstant.make(item);
    }

    public Object getItem() {
        return itemH.get();
    }

    @Override
    public List<Object> getMovedItems() {
        return Collections.emptyList();
    }

    @Override
    public List<Object> getAddedItems() {
        return Collections.singletonList(itemH.get());
    }

    @Override
    public List<Object> getRemovedItems() {
        return Collections.emptyList();
    }

    static <T> List<T> listWithAddition(Element element, Object target, Prop listProperty, T item, int addAt) {
        Collection<T> oldList = listPropertyValue(element, target, listProperty);
        List<T> newList = new ArrayList<>(oldList.size() + 1);
        // Out-of-range positions append. With 3 items, addAt -1 or 5 becomes 3, while addAt 0 puts
        // the item first.
        if (addAt < 0 || addAt > oldList.size()) {
            addAt = oldList.size();
        }
        newList.addAll(oldList);
        newList.add(addAt, item);
        return newList;
    }

    @SuppressWarnings("unchecked")
    static <T> Collection<T> listPropertyValue(Element element, Object target, Prop listProperty) {
        return Utils.collection((Iterable<T>) listProperty.get(target));
    }

}
