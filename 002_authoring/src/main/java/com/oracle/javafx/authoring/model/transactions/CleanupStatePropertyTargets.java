package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.ComponentState;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ElementStates;
import com.oracle.javafx.authoring.runtime.StateValues;

/**
 * Removes the target property values a component's states hold for a bean (or for one property of
 * it), in every state or in every state but Master; undo puts them back. The state model's
 * counterpart of the FXML model's CleanupPropertyTargets.
 */
public class CleanupStatePropertyTargets extends AbstractAction {

    /** The states the targets are removed from. */
    public static enum Where {
        /**
         * EVERYWHERE_BUT_IN_MASTER leaves the Master pseudo-state's targets in place.
         */
        EVERYWHERE, EVERYWHERE_BUT_IN_MASTER
    }

    private final ComponentState componentState;
    private final Element element;
    private final Object bean;
    private final Prop property;
    private final Where where;
    /**
     * Null until apply runs. reverse does nothing while it is null.
     */
    private StateValues removed;

    /** Removes every target of the bean, in every state. */
    public CleanupStatePropertyTargets(ComponentState componentState, Element element, Object bean) {
        // A null property stands for all properties of the bean.
        this(componentState, element, bean, null, Where.EVERYWHERE);
    }

    public CleanupStatePropertyTargets(ComponentState componentState, Element element, Object bean,
            Prop property, Where where) {
        this.componentState = componentState;
        this.element = element;
        this.bean = bean;
        this.property = property;
        this.where = where;
    }

    @Override
    public void apply() throws Exception {
        // The action is passed itself, so its getters give ElementStates the state, bean, property
        // and where. The result is what reverse puts back.
        removed = ElementStates.impl_cleanupPropertyTargets(this);
    }

    @Override
    public void reverse() throws Exception {
        if (removed != null) {
            // Restores what apply removed, which is reachable through getRemoved.
            ElementStates.impl_restorePropertyTargets(this);
        }
    }

    @Override
    protected void notifyObjectChange(ObjectListener.ActionType type) {
        // property is null when all properties of the bean were cleaned.
        getTransactionManager().notifyChange(this, type, element, bean, property);
    }

    @Override
    public Element getElement() {
        return element;
    }

    @Override
    public Object getTarget() {
        return bean;
    }

    public Object getBean() {
        return bean;
    }

    /** The property whose targets are removed; null for all properties of the bean. */
    public Prop getProperty() {
        return property;
    }

    public Where getWhere() {
        return where;
    }

    public ComponentState getComponentState() {
        return componentState;
    }

    public StateValues getRemoved() {
        return removed;
    }
}
