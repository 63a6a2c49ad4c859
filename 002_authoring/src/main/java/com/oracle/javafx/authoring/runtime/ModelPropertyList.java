/*
 * Holds the persistence items for one object, attached to that object through Model, and routes
 * each item to the list of the item's own bean. add, remove and findTargetFor look up the bean's
 * list with get2. They act locally only when that list is this one; otherwise they forward to it,
 * and add creates the list when the bean has none. getTargetProperties gathers this list's items
 * and, recursively, the items of non-Node values reachable from them, such as iterated members and
 * map entries. An identity-based seen set stops cycles. Nodes are not followed because they own
 * separate lists.
 */
package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.persist.FxmlNode;
import com.oracle.javafx.authoring.persist.FxmlObject;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.persist.SaveFxml;
import com.oracle.javafx.authoring.util.IdentitySet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.Node;

public final class ModelPropertyList extends PersistenceItemList {

    /**
     * Boxed numbers, strings and booleans never get a list of their own.
     */
    private static boolean skip(Object obj) {
        return (obj instanceof Number) || (obj instanceof String) || (obj instanceof Boolean);
    }

    /**
     * Returns null for skipped scalars and arrays. An FxmlObject is unwrapped first, so the
     * wrapper and the object it wraps share one list.
     */
    public static ModelPropertyList get(Object obj) {
        assert obj != null;
        if (skip(obj) || obj.getClass().isArray()) {
            return null;
        }
        if (obj instanceof FxmlObject) {
            obj = ((FxmlObject) obj).getObject();
        }
        Model model = Model.get(obj);
        return model != null ? model.list : null;
    }

    /**
     * Precondition: the object has no Model yet. Returns null when Model.create returns null.
     */
    static ModelPropertyList create(Object obj) {
        assert Model.get(obj) == null;
        ModelPropertyList list = new ModelPropertyList();
        Model model = Model.create(obj, list);
        return model == null ? null : model.list;
    }

    static ModelPropertyList createAndGet(Object obj) {
        ModelPropertyList list = get(obj);
        return list == null ? create(obj) : list;
    }
    /**
     * Each list gets a number in creation order, which toString prints so that lists can be told
     * apart.
     */
    private static int count = 0;
    private final int id = count++;

    private ModelPropertyList() {
    }

    /**
     * Unwraps nested FxmlNode wrappers down to the Node; any other object gives null.
     */
    private static Node node(Object obj) {
        return (obj instanceof Node)
                ? (Node) obj : (obj instanceof FxmlNode)
                ? (node(((FxmlNode) obj).getObject())) : null;
    }

    /**
     * The assertion states a rule: a node's list is either this one or the node has no Element, so
     * a node belonging to another element's list is never routed here.
     */
    private ModelPropertyList get2(Object obj) {
        ModelPropertyList res = get(obj);
        assert (node(obj) == null) || (res == this)
                || ((node(obj) != null)
                && Element.forNode(node(obj)) == null);
        return res;
    }

    /**
     * Returns only the items stored directly in this list, bypassing the aggregating
     * getTargetProperties override.
     */
    List<PersistenceItem> getLocalItems() {
        return super.getTargetProperties();
    }

    private boolean removeLocal(PersistenceItem tpv) {
        return super.remove(tpv);
    }

    /**
     * Stops at null, scalars, values already seen, nodes, which keep their own lists, and literal
     * values.
     */
    private static void addTargetPropertiesForValue(
            Object bean, List<PersistenceItem> list, Set<Object> seen) {
        if (bean == null || skip(bean) || seen.contains(bean)) {
            return;
        } else if (node(bean) != null) {
            return;
        } else if (SaveFxml.isLiteralValue(bean)) {
            return;
        }
        ModelPropertyList model = ModelPropertyList.get(bean);
        Iterator<?> it = SaveFxml.iterator(bean, false);
        Map<?, ?> map = (bean instanceof Map) ? (Map<?, ?>) bean : null;
        // Returns before marking the bean as seen when there is nothing to walk: no non-empty
        // list, no iterator, and not a map.
        if ((model == null || model.isEmpty()) && it == null && map == null) {
            return;
        }
        // The bean is marked before recursing, so a value that contains itself is visited only
        // once.
        seen.add(bean);
        addModelToList(model, list, seen);
        if (it != null) {
            while (it.hasNext()) {
                addTargetPropertiesForValue(it.next(), list, seen);
            }
        }
        // Both the keys and the values of a map can carry items, so both are walked.
        if (bean instanceof Map) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                addTargetPropertiesForValue(e.getKey(), list, seen);
                addTargetPropertiesForValue(e.getValue(), list, seen);
            }
        }
    }

    /**
     * Walks nested values first and only then appends the model's own items, so items found deeper
     * come before the items that hold them. Items whose bean was collected are dropped from the
     * model along the way.
     */
    private static void addModelToList(
            ModelPropertyList model, List<PersistenceItem> list, Set<Object> seen) {
        if (model != null && !model.isEmpty()) {
            for (PersistenceItem item : model.getLocalItems()) {
                if (item.getBean() == null) {
                    // remove items whose bean has already been collected
                    model.removeLocal(item);
                    continue;
                }
                TargetPropertyValue tpv = item.getTargetPropertyValue();
                Object value = (tpv == null ? null : tpv.getValue());
                if (value == null) {
                    // nothing nested to collect; the item itself is still added below
                    continue;
                }
                addTargetPropertiesForValue(value, list, seen);
            }
            // Reads the local items again after the loop, so items removed above are not added.
            list.addAll(model.getLocalItems());
        }
    }

    /**
     * Always returns true so that it can sit inside an assert. The check itself is that no item
     * whose bean is a Node belongs to another list.
     */
    private boolean noExternalElement(List<PersistenceItem> list) {
        for (PersistenceItem tpv : list) {
            assert !(tpv.getBean() instanceof Node)
                    || ((tpv.getBean() instanceof Node)
                    && ModelPropertyList.get(tpv.getBean()) == this)
                    : "TargetPropertyValue is in wrong list: " + tpv;
        }
        return true;
    }

    @Override
    public List<PersistenceItem> getTargetProperties() {
        // An empty list needs no traversal and returns its local items directly.
        if (isEmpty()) {
            return getLocalItems();
        }
        List<PersistenceItem> list = new ArrayList<PersistenceItem>();
        Set<Object> seen = IdentitySet.make();
        addModelToList(this, list, seen);
        assert noExternalElement(list);
        return Collections.unmodifiableList(list);
    }

    @Override
    public TargetPropertyValue findTargetFor(Object propertyOwner, ModelProperty property) {
        ModelPropertyList sublist = get2(propertyOwner);
        if (sublist == this) {
            return super.findTargetFor(propertyOwner, property);
        } else if (sublist != null) {
            return sublist.findTargetFor(propertyOwner, property);
        } else {
            return null;
        }
    }

    @Override
    public TargetPropertyValue findTargetFor(Object propertyOwner, Prop property) {
        ModelPropertyList sublist = get2(propertyOwner);
        if (sublist == this) {
            return super.findTargetFor(propertyOwner, property);
        } else if (sublist != null) {
            return sublist.findTargetFor(propertyOwner, property);
        } else {
            return null;
        }
    }

    @Override
    public TargetPropertyValue findTargetFor(Object propertyOwner, PropUtils.LayoutConstraint<?> property) {
        ModelPropertyList sublist = get2(propertyOwner);
        if (sublist == this) {
            return super.findTargetFor(propertyOwner, property);
        } else if (sublist != null) {
            return sublist.findTargetFor(propertyOwner, property);
        } else {
            return null;
        }
    }

    @Override
    void addAll(Collection<? extends PersistenceItem> toAdd) {
        for (PersistenceItem v : toAdd) {
            add(v);
        }
    }

    @Override
    void add(PersistenceItem... values) {
        if (values == null) {
            return;
        }
        for (PersistenceItem v : values) {
            add(v);
        }
    }

    /**
     * Items are stored in their bean's own list, which is created on demand.
     */
    @Override
    void add(PersistenceItem value) {
        Object bean = value.getBean();
        ModelPropertyList sublist = get2(bean);
        if (sublist == this) {
            super.add(value);

            // keep a strong reference to the element
            if (value.getBean() instanceof FxmlNode) {
                Element.hold((FxmlNode) value.getBean());
            }

        } else {
            if (sublist == null) {
                sublist = ModelPropertyList.create(bean);
            }
            sublist.add(value);
        }
    }

    /**
     * Returns false when the bean has no list at all.
     */
    @Override
    boolean remove(PersistenceItem toRemove) {
        Object bean = toRemove.getBean();
        ModelPropertyList sublist = get2(bean);
        if (sublist == this) {
            return super.remove(toRemove);
        } else if (sublist != null) {
            return sublist.remove(toRemove);
        }
        return false;
    }

    @Override
    public int size() {
        return getTargetProperties().size();
    }

    @Override
    public String toString() {
        return "(" + id + ") " + getTargetProperties().toString();
    }

    @Override
    List<PersistenceItem> findTargetFor(Object propertyOwner) {
        ModelPropertyList sublist = get2(propertyOwner);
        if (sublist == this) {
            return super.findTargetFor(propertyOwner);
        } else if (sublist != null) {
            return sublist.findTargetFor(propertyOwner);
        } else {
            return Collections.emptyList();
        }
    }
}
