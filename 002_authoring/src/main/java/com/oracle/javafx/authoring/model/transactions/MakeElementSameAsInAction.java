/*
 * Undoable action that makes an element subtree match its setup in another state. Both directions
 * are delegated to ElementStates, which reads the states and the removed data back through this
 * object's getters. apply stores what ElementStates returns, and reverse restores only when that
 * result is non-null. Change notifications go out only when the component's current state is
 * toState, and they walk the subtree.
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
 * Make a subtree match another state.
 */
public class MakeElementSameAsInAction extends AbstractAction {

    private final ComponentState componentState;
    private final Element element;
    private final String fromState;
    private final String toState;
    /**
     * Free text that appears in toString; it is changed only through setDescription.
     */
    private String description = "";
    /**
     * Null until apply runs; while it stays null, reverse skips the restore.
     */
    private List<StateData> removed = null;

    public MakeElementSameAsInAction(ComponentState componentState,
            Element e, String f, String t) {
        this.componentState = componentState;
        this.element = e;
        this.fromState = f;
        this.toState = t;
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

    public String getToState() {
        return toState;
    }

    @Override
    public void apply() throws Exception {
        // ElementStates reads fromState, toState and the component state back through this
        // action's getters.
        removed = ElementStates.impl_makeElementSameAsIn(this);
    }

    @Override
    public void reverse() throws Exception {
        if (removed != null) {
            ElementStates.impl_restoreElementAsIn(this);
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
        return "MakeElementSameAsInAction{" + "element=" + element + ", from="
                + fromState + ", to=" + toState + ", description="
                + description + '}';
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    protected void notifyObjectChange(ObjectListener.ActionType type) {
        // Nothing is announced unless the component's current state equals toState.
        final String currentState = componentState.getLastState();
        if (currentState.equals(toState)) {
            notifyObjectChange(type, getElement());
        }
    }

    private void notifyObjectChange(ObjectListener.ActionType actionType,
            Element element) {
        // Returning here also leaves the component's contained elements unvisited.
        if (element.isComponent()) {  // don't notify for components
            return;
        }
        // Only elements present in fromState are announced with PropUtils.VISIBLE, and recursion
        // descends only through such elements. A child under an absent parent is never reached.
        if (getComponentState().isPresentIn(element, fromState)) {
            getTransactionManager().notifyChange(this, actionType,
                    element, element.getNode(), PropUtils.VISIBLE);
            for (Element c : element.getContained()) {
                notifyObjectChange(actionType, c);
            }
        }
    }
}
