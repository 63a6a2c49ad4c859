/*
 * Stores a property value in one state of a component as a target, in the way undo needs it. apply
 * looks up the state's current target: when there is none it adds one and keeps it in created;
 * when there is one and the store type allows changes it changes it and keeps the old value and
 * control type. With ADD_ONLY and an existing target, apply changes nothing. reverse reads created
 * and modified to undo whichever case happened, so it is only meaningful after apply has run.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.ComponentState;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ElementStates;
import com.oracle.javafx.authoring.runtime.TargetPropertyValue;

/**
 * Stores the value a property takes in one state of a component (the Master pseudo-state
 * included), as a target property value of the component's states; the property itself is not
 * set. The state model's counterpart of the FXML model's StorePropertyTarget.
 */
public class StoreStatePropertyTarget extends AbstractAction {

    /** Whether an existing target of the state is changed or only a missing one added. */
    public static enum StoreType {
        ADD_ONLY, ADD_OR_MODIFY
    }

    /** How the control type of the stored target changes. */
    public static enum ChangeControlType {
        NO_CHANGE, MAKE_FREE, MAKE_STATE_DRIVEN;

        public TargetPropertyValue.ControlType change(TargetPropertyValue.ControlType type) {
            // NO_CHANGE passes the given type through unchanged, even null; the other two
            // constants ignore it and force FREE or STATE_DRIVEN.
            switch (this) {
                case MAKE_FREE:
                    return TargetPropertyValue.ControlType.FREE;
                case MAKE_STATE_DRIVEN:
                    return TargetPropertyValue.ControlType.STATE_DRIVEN;
                default:
                    return type;
            }
        }

        /** The change that gives the control type. */
        public static ChangeControlType valueOf(TargetPropertyValue.ControlType type) {
            // Lets reverse turn a recorded control type back into a change that restores it: FREE
            // gives MAKE_FREE, whose change returns FREE. Any other type, null included, gives
            // MAKE_STATE_DRIVEN.
            return (type == TargetPropertyValue.ControlType.FREE) ? MAKE_FREE : MAKE_STATE_DRIVEN;
        }
    }

    private final ComponentState componentState;
    private final Element element;
    private final Object bean;
    private final Prop property;
    private final Object newValue;
    private final String stateName;
    private final StoreType storeType;
    private final ChangeControlType changeControl;

    /**
     * Undo state written by apply and read by reverse: the target apply added, or the flag, value
     * and control type from a modification.
     */
    private TargetPropertyValue created;
    private boolean modified;
    private Object oldValue;
    private TargetPropertyValue.ControlType oldControlType;

    public StoreStatePropertyTarget(ComponentState componentState, Element element, Object bean,
            Prop property, Object newValue, String stateName, StoreType storeType) {
        // Leaves the control type of the stored target as it is.
        this(componentState, element, bean, property, newValue, stateName, storeType,
                ChangeControlType.NO_CHANGE);
    }

    public StoreStatePropertyTarget(ComponentState componentState, Element element, Object bean,
            Prop property, Object newValue, String stateName, StoreType storeType,
            ChangeControlType changeControl) {
        this.componentState = componentState;
        this.element = element;
        this.bean = bean;
        this.property = property;
        this.newValue = newValue;
        this.stateName = stateName;
        this.storeType = storeType;
        this.changeControl = changeControl;
    }

    @Override
    public void apply() throws Exception {
        TargetPropertyValue existing =
                componentState.findPropertyTarget(stateName, element, bean, property);
        // Cleared on each apply, so state left by an earlier apply cannot make reverse undo the
        // wrong case.
        created = null;
        modified = false;
        if (existing == null) {
            // The added target is kept so that reverse removes exactly this target.
            created = ElementStates.impl_addTargetPropertyFor(this, componentState, stateName, changeControl);
        } else if (storeType == StoreType.ADD_OR_MODIFY) {
            oldControlType = existing.getControlType();
            oldValue = ElementStates.impl_changeTargetPropertyFor(this, componentState, stateName,
                    existing, newValue, changeControl);
            modified = true;
        }
    }

    @Override
    public void reverse() throws Exception {
        if (created != null) {
            ElementStates.impl_removeTargetPropertyFor(this, componentState, stateName, created);
        } else if (modified) {
            // The target is looked up again rather than held from apply; when it is no longer
            // found, nothing is restored.
            TargetPropertyValue existing =
                    componentState.findPropertyTarget(stateName, element, bean, property);
            if (existing != null) {
                // Puts back both the old value and the old control type in one change.
                ElementStates.impl_changeTargetPropertyFor(this, componentState, stateName,
                        existing, oldValue, ChangeControlType.valueOf(oldControlType));
            }
        }
    }

    @Override
    protected void notifyObjectChange(ObjectListener.ActionType type) {
        // Listeners learn the element, bean and property; the state name is not passed.
        getTransactionManager().notifyChange(this, type, element, bean, property);
    }

    @Override
    public Element getElement() {
        return element;
    }

    /** The bean whose property value is stored. */
    @Override
    public Object getTarget() {
        return bean;
    }

    public Prop getProperty() {
        return property;
    }

    public Object getNewValue() {
        return newValue;
    }

    public ComponentState getComponentState() {
        return componentState;
    }

    public String getStateName() {
        return stateName;
    }

    public StoreType getStoreType() {
        return storeType;
    }

    public ChangeControlType getChangeControl() {
        return changeControl;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " {element=" + element + ", bean=" + bean
                + ", property=" + property + ", state=" + stateName + ", value=" + newValue + '}';
    }
}
