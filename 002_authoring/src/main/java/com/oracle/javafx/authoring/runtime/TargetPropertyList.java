/*
 * Holds an ordered list of target property values, kept as the shared empty NONE until something
 * is added and then as a CopyOnWriteArrayList, so the loops in the lookups read a snapshot even if
 * the list changes meanwhile. Lookups return the first entry matching an owner and property, or
 * all entries for an owner by identity. clone copies each value, and mutators are package-private.
 */
package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.persist.Prop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TargetPropertyList implements Cloneable {
    /**
     * Shared empty list; the add paths replace it before writing because it cannot be modified.
     */
    public static final List<TargetPropertyValue> NONE = Collections.emptyList();

    private List<TargetPropertyValue> list;

    public TargetPropertyList() {
        list = NONE;
    }

    private List<TargetPropertyValue> modifiable() {
        if (list == NONE) {
            list = new CopyOnWriteArrayList<TargetPropertyValue>();
        }
        return list;
    }

    public List<TargetPropertyValue> getTargetProperties() {
        // The view wraps the list current at call time; a view taken while the list is NONE stays
        // empty after later additions replace the field.
        return Collections.unmodifiableList(list);
    }

    public TargetPropertyValue findTargetFor(Object propertyOwner, Prop property) {
        // List order decides which entry wins when several match.
        for (TargetPropertyValue v : list) {
            if (v.isFor(propertyOwner, property)) {
                return v;
            }
        }
        return null;
    }

    /** Same lookup for any model property, layout constraints included. */
    public TargetPropertyValue findTargetFor(Object propertyOwner, ModelProperty property) {
        for (TargetPropertyValue v : list) {
            if (v.isFor(propertyOwner, property)) {
                return v;
            }
        }
        return null;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    void setTargetProperties(final List<TargetPropertyValue> list) {
        // Null or empty input resets to NONE; otherwise the entries are copied, so the caller's
        // list is not shared.
        this.list = list == null || list.isEmpty() ? NONE
                : new CopyOnWriteArrayList<TargetPropertyValue>(list);
    }

    void addAll(Collection<TargetPropertyValue> toAdd) {
        // The first bulk add builds the backing list from a copy of toAdd.
        if (list == NONE) {
            list = new CopyOnWriteArrayList<TargetPropertyValue>(toAdd);
        } else {
            list.addAll(toAdd);
        }
    }

    /**
     * A call with one argument resolves to add(TargetPropertyValue), since Java prefers the
     * non-varargs overload.
     */
    void add(TargetPropertyValue... values) {
        addAll(Arrays.asList(values));
    }

    void add(TargetPropertyValue value) {
        modifiable().add(value);
    }

    void add(int i, TargetPropertyValue value) {
        modifiable().add(i, value);
    }

    boolean remove(TargetPropertyValue toRemove) {
        return list.remove(toRemove);
    }

    TargetPropertyValue remove(int index) {
        return list.remove(index);
    }

    @Override public TargetPropertyList clone() {
        // Each value is cloned into the copy; an empty source still yields a new, empty
        // CopyOnWriteArrayList instead of NONE.
        TargetPropertyList cloned = new TargetPropertyList();
        List<TargetPropertyValue> copied = new ArrayList<TargetPropertyValue>(list.size());

        for (TargetPropertyValue v : list) {
            TargetPropertyValue cpv = v.clone();
            copied.add(cpv);
        }
        cloned.addAll(copied);
        return cloned;
    }

    int size() {
        // A null or empty list reports size 0.
        if (list == null || list.isEmpty()) {
            return 0;
        } else {
            return list.size();
        }
    }

    TargetPropertyValue get(int i) {
        if (list == null) {
            throw new ArrayIndexOutOfBoundsException(i);
        } else {
            return list.get(i);
        }
    }

    @Override public String toString() {
        return list.toString();
    }

    /**
     * The target values among the given persistence items, in their order (the main model's reset
     * lists hold them as persistence items).
     */
    static TargetPropertyList of(PersistenceItemList items) {
        TargetPropertyList values = new TargetPropertyList();
        // Each value passes through add, which swaps out NONE on the first one and keeps the
        // items' order.
        for (TargetPropertyValue v : items.properties()) {
            values.add(v);
        }
        return values;
    }

    List<TargetPropertyValue> findTargetFor(Object propertyOwner) {
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        } else {
            List<TargetPropertyValue> res = new ArrayList<TargetPropertyValue>();
            for (TargetPropertyValue tpv : list) {
                // Matches by identity on the bean, for any property, so equal but distinct owners
                // are not included.
                if (tpv.getBean() == propertyOwner) {
                    res.add(tpv);
                }
            }
            return res;
        }
    }
}
