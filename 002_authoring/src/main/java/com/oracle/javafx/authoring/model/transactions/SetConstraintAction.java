/*
 * Sets one layout constraint on a node and undoes it. The constructor stores the new and old
 * values with NONE mapped to null. The first apply fills in a missing old value from the node.
 * When the constraint was unset and is being given a value, apply also snapshots the properties
 * the constraint affects, and reverse writes them back after restoring the old constraint value.
 * Notifications go out once per affected property, plus one call without a property.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.KeepUnused;
import com.oracle.javafx.authoring.model.Handle;
import com.oracle.javafx.authoring.model.HandleOrConstant;
import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.Utils;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javafx.scene.Node;

/**
 * Layout constraint assignment action.
 */
public class SetConstraintAction extends AbstractAction {

    /**
     * Compares by reference, so only the NONE object itself becomes null; any other NaN Double
     * passes through unchanged.
     */
    static Object value(Object val) {
        if (val == NONE) {
            return null;
        }
        return val;
    }

    @KeepUnused public final static Double NONE = Double.NaN;

    private final Handle<Element> elementH;
    private final PropUtils.LayoutConstraint<?> anchor;
    private final Handle<Node> targetH;
    private final HandleOrConstant newValue;
    private HandleOrConstant oldValue;
    private boolean hasOldValue;
    /**
     * Null until an apply records a snapshot; an empty map when the constraint affects no
     * properties.
     */
    private Map<Prop, HandleOrConstant> oldPropertyValue = null;

    protected <T> SetConstraintAction(Element element, Node target, PropUtils.LayoutConstraint<T> anchor, T newValue, T oldValue) {
        this.elementH = Handle.make(element);
        this.targetH = Handle.make(target);
        this.anchor = anchor;
        this.newValue = HandleOrConstant.make(value(newValue));
        this.oldValue = HandleOrConstant.make(value(oldValue));
        // Tested on the raw argument, so passing NONE counts as having an old value even though
        // null is what gets stored.
        this.hasOldValue = (oldValue != null);
    }

    @SuppressWarnings("element-type-mismatch")
    @Override
    protected void notifyObjectChange(ObjectListener.ActionType type) {
        for (Prop prop : getAnchor().getImpactedProperties()) {
            getTransactionManager().notifyChange(this, type, getElement(), getTarget(), prop);
        }
        getTransactionManager().notifyChange(this, type, getElement(), getTarget(), null);
    }

    @Override
    public Element getElement() {
        return elementH.get();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void apply() throws Exception {
        // The old value is read from the node at most once. Once hasOldValue is true, later
        // applies after a reverse keep the first reading.
        if (!hasOldValue && getOldValue() == null) {
            oldValue = HandleOrConstant.make(getAnchor().getFor(getTarget()));
            hasOldValue = true;
        }
        Object val = value(getNewValue());
        // For example, setting an anchor on a node that has none snapshots every impacted
        // property, and reverse restores them. Clearing the constraint (val null) or changing one
        // already set takes no snapshot.
        if ((oldPropertyValue == null) && (val != null) && (!getAnchor().isSetFor(getTarget()))) {
            Collection<Prop> impactedProperties = getAnchor().getImpactedProperties();
            if (impactedProperties.isEmpty()) {
                oldPropertyValue = Collections.emptyMap();
            } else {
                oldPropertyValue = Utils.newMap();
                for (Prop prop : impactedProperties) {
                    oldPropertyValue.put(prop, HandleOrConstant.make(prop.get(getTarget())));
                }
            }
        }
        set((PropUtils.LayoutConstraint<Object> )getAnchor(), getTarget(), val);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void reverse() throws Exception {
        Object val = value(getOldValue());
        set((PropUtils.LayoutConstraint<Object> )getAnchor(), getTarget(), val);
        // Runs after the constraint is reset, so these saved values are the last writes to the
        // impacted properties.
        if (oldPropertyValue != null) {
            for (Prop prop : oldPropertyValue.keySet()) {
                prop.set(getTarget(), oldPropertyValue.get(prop).get());
            }
        }
    }

    private static void set(PropUtils.LayoutConstraint<Object> anchor, Node target, Object value) {
        anchor.setFor(target, value);
    }

    public Object getNewValue() {
        return newValue.get();
    }

    public Object getOldValue() {
        return oldValue.get();
    }

    public PropUtils.LayoutConstraint<?> getAnchor() {
        return anchor;
    }
    
    @Override
    public Node getTarget() {
        return targetH.get();
    }

    
    @Override
    public String toString() {
        return "SetConstraintAction(Element=" + getElement() + ", target=" + getTarget() + ", anchor=" + getAnchor() + ", value=" + getNewValue() + ")";
    }
}
