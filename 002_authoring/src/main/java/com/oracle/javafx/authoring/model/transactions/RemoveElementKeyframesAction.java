/*
 * Undoable action that removes an element's keyframes in one state. ElementStates does the removal
 * and the restore, reading the element, state and component state back through this object's
 * getters. apply keeps the removed data, and reverse restores only when that data is non-null.
 * Notifications go out only while the component's current state is fromState, and they walk the
 * whole subtree except components.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.ComponentState;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ElementStates;
import com.oracle.javafx.authoring.runtime.StateData;

import java.util.List;

/**
 * Remove the keyframes of an element in a state
 */
public class RemoveElementKeyframesAction extends AbstractAction {

    private final ComponentState componentState;
    private final Element element;
    private final String fromState;
    private String description = "";
    /**
     * Null until apply runs; while it is null, reverse skips the restore.
     */
    private List<StateData> removed = null;

    public RemoveElementKeyframesAction(ComponentState componentState,
            Element e, String f) {
        this.componentState = componentState;
        this.element = e;
        this.fromState = f;
    }

    @Override
    public Element getElement() {
        return element;
    }

    @Override
    public Object getTarget() {
        return element.getNode();
    }

    public String getFromState() {
        return fromState;
    }

    @Override
    public void apply() throws Exception {
        removed = ElementStates.impl_removeElementKeyframes(this);
    }

    @Override
    public void reverse() throws Exception {
        if (removed != null) {
            ElementStates.impl_restoreElementKeyframes(this);
        }
    }

    public String getDescription() {
        return description;
    }

    public ComponentState getComponentState() {
        return componentState;
    }

    public List<StateData> getRemoved() {
        return removed;
    }

    @Override
    public String toString() {
        return "RemoveElementKeyframesAction{" + "element=" + element
                + ", from=" + fromState + ", description=" + description + '}';
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    protected void notifyObjectChange(ObjectListener.ActionType type) {
        // When the current state differs from fromState, nothing is announced.
        final String currentState = componentState.getLastState();
        if (currentState.equals(fromState)) {
            notifyObjectChange(type, getElement());
        }
    }

    private void notifyObjectChange(ObjectListener.ActionType actionType,
            Element element) {
        // Returning here also leaves the component's contained elements unvisited.
        if (element.isComponent()) {  // don't notify for components
            return;
        }
        // Unlike MakeElementSameAsInAction, every non-component element in the subtree is
        // announced, with no per-state presence check.
        getTransactionManager().notifyChange(this, actionType,
                element, element.getNode(), PropUtils.VISIBLE);
        for (Element c : element.getContained()) {
            notifyObjectChange(actionType, c);
        }
    }
}
