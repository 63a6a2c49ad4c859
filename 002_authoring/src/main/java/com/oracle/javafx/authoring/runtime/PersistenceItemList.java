/*
 * Holds an ordered collection of persistence items that is either growable or fixed when it is
 * built. The list field starts at a shared empty sentinel and is otherwise a CopyOnWriteArrayList
 * or a read-only wrapper. Readers get a read-only view through getTargetProperties, and the
 * iterator and clone go through that view. The findTargetFor lookups also prune items whose
 * getBean() is null when the instance is modifiable. Package-level methods add, reorder, remove
 * and swap the single XmlNestedInstance entry. EMPTY_LIST is a fixed instance over the sentinel.
 */
package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An object to keep modifiable (ModifiablePropertyValue) and unmodifiable (XmlNestedInstance) persistence items.  
 *
 */
public class PersistenceItemList implements Cloneable, Iterable<PersistenceItem> {

    /**
     * The sentinel is compared by identity (list == NONE) to tell "still the sentinel" from a real
     * list that merely happens to be empty.
     */
    private final static List<PersistenceItem> NONE = Collections.emptyList();
    private List<PersistenceItem> list = NONE;

    private final boolean unmodifiable;
    /**
     * Swaps the sentinel for a CopyOnWriteArrayList only while the field still holds it and the
     * instance is modifiable; otherwise the current list comes back as is, so writes to a
     * read-only instance throw UnsupportedOperationException.
     */
    private List<PersistenceItem> modifiable() {
        if (list == NONE && !unmodifiable) {
            list = new CopyOnWriteArrayList<PersistenceItem>();
        }
        return list;
    }

    public PersistenceItemList() {
        this(false, NONE);
    }

    /**
     * The flag must be assigned before setInitialTargetProperties runs, because that method
     * branches on it.
     */
    private PersistenceItemList(boolean unmodifiable, List<PersistenceItem> initial) {
        this.unmodifiable = unmodifiable;
        setInitialTargetProperties(initial);
    }

    /**
     * The returned list is unmodifiable.  Any request to change
     * it will raise UnsupportedOperationException.  
     *
     * @return the list of unmodifiable properties
     */
    public List<PersistenceItem> getTargetProperties() {
        // Any empty list yields the shared sentinel instead of a new wrapper.
        if (list.isEmpty()) return NONE;
        return Collections.unmodifiableList(list);
    }
    
    /**
     * All persistence items in this list.
     */
    public Iterator<PersistenceItem> iterator() {
        return getTargetProperties().iterator();
    }

    
    /**
     * The target property values among the persistence items.
     *
     * @return the TargetPropertyValue(s) 
     */
    public Iterable<TargetPropertyValue> properties() {
        return TargetPropertyValue.filter(this);
    }

    public TargetPropertyValue findTargetFor(Object propertyOwner, ModelProperty property) {
        // Iterating a CopyOnWriteArrayList walks a snapshot, so removing a stale entry inside the
        // loop does not disturb the iteration; the first live item whose isFor matches wins.
        for (PersistenceItem v : list) {
            if (v.getBean() == null) {
                if (!unmodifiable) {
                    list.remove(v);
                }
                continue;
            }
            if (v.isFor(propertyOwner, property)) {
                return v.getTargetPropertyValue();
            }
        }
        return null;
    }

    public TargetPropertyValue findTargetFor(Object propertyOwner, Prop property) {
        for (PersistenceItem v : list) {
            if (v.getBean() == null) {
                if (!unmodifiable) {
                    list.remove(v);
                }
                continue;
            }
            if (v.isFor(propertyOwner, property)) {
                return v.getTargetPropertyValue();
            }
        }
        return null;
    }

    public TargetPropertyValue findTargetFor(Object propertyOwner, PropUtils.LayoutConstraint<?> property) {
        for (PersistenceItem v : list) {
            if (v.getBean() == null) {
                if (!unmodifiable) {
                    list.remove(v);
                }
                continue;
            }
            if (v.isFor(propertyOwner, property)) {
                return v.getTargetPropertyValue();
            }
        }
        return null;
    }

    
    public boolean isEmpty() {
        return list.isEmpty();
    }

    private void setInitialTargetProperties(List<PersistenceItem> list) {
        if (unmodifiable) {
            // A read-only instance wraps the given list directly rather than copying it.
            this.list = Collections.unmodifiableList(list);
        } else {
            // For the default constructor this is addAll(NONE), which already replaces the
            // sentinel with an empty CopyOnWriteArrayList.
            addAll(list);
        }
    }
    
    void addAll(Collection<? extends PersistenceItem> toAdd) {
        // Only a non-empty addition is refused on a read-only instance; null or empty input passes
        // this check.
        if (unmodifiable && toAdd != null && !toAdd.isEmpty()) {
            throw new UnsupportedOperationException("addAll: unmodifiable");
        }
        if (list == NONE) {
            list = new CopyOnWriteArrayList<PersistenceItem>(toAdd);
        } else {
            list.addAll(toAdd);
        }
    }

    void sortAll(Collection<? extends PersistenceItem> sorted) {
        if (unmodifiable) {
            throw new UnsupportedOperationException("addAll: unmodifiable");
        }
        // Reordering must keep exactly the same items, which the assert checks ignoring order, so
        // clear followed by addAll only changes positions.
        assert Utils.equalsIgnoreOrder(list,  sorted, true);
        if (list == NONE) {
            return;
        }
        list.clear();
        list.addAll(sorted);
    }

    void add(PersistenceItem... values) {
        // Unlike the single-value overload, this path goes through addAll and its read-only check.
        addAll(Arrays.asList(values));
    }

    void add(PersistenceItem value) {
        modifiable().add(value);
    }
    
    boolean remove(PersistenceItem toRemove) {
        return list.remove(toRemove);
    }
    
    /**
     * Keeps at most one XmlNestedInstance, at the index of the first one found. For [A, X, B] with
     * xni Y the result is [A, Y, B], and with null it is [A, B]. For [A, B] with Y the result is
     * [A, B, Y]. The asserts expect at most one such entry, and that the replacement has the same
     * bean.
     */
    void setContent(XmlNestedInstance xni) {
        int size = list.size();
        int index = -1;
        XmlNestedInstance previous = null;
        for (int i = 0; i < size; i++) {
            PersistenceItem p = list.get(i);
            if (p instanceof XmlNestedInstance) {
                assert index == -1;
                if (index == -1) {
                    previous = (XmlNestedInstance)p;
                    index = i;
                }
            }
        }
        assert xni == null || previous == null || previous.getBean() == xni.getBean();
        if (index == -1 && xni != null) {
            modifiable().add(xni);
        } else if (xni != null) {
            list.set(index, xni);
        } else if (index != -1) {
            list.remove(index);
        }
    }

    @Override
    public PersistenceItemList clone() { 
        // The copy is always modifiable, even when cloned from EMPTY_LIST, and it drops any item
        // whose clone() returns null.
        PersistenceItemList cloned = new PersistenceItemList();
        List<PersistenceItem> copied = new ArrayList<PersistenceItem>(list.size());
        for (PersistenceItem v : getTargetProperties()) {
            PersistenceItem cpv = v.clone();
            if (cpv == null) {
                continue;
            }
            copied.add(cpv);
        }
        cloned.addAll(copied);
        return cloned;
    }

    public int size() {
        return list != null && !list.isEmpty() ? list.size() : 0;
    }

    @Override
    public String toString() {
        return list.toString();
    }

    /**
     * Collects every item whose bean is the given owner by identity, and prunes null-bean items on
     * the way when modifiable.
     */
    List<PersistenceItem> findTargetFor(Object propertyOwner) {
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        }
        List<PersistenceItem> res = new ArrayList<PersistenceItem>();
        for (PersistenceItem tpv : list) {
            if (tpv.getBean() == propertyOwner) {
                res.add(tpv);
            } else if (tpv.getBean() == null && !unmodifiable) {
                list.remove(tpv);
            }
        }
        return res;
    }


    /**
     * The unmodifiable empty list
     */
    public static final PersistenceItemList EMPTY_LIST = new PersistenceItemList(true, NONE);

}
