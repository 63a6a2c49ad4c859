/*
 * Undoable action that gives an element subtree the same values in every state of its component.
 * Both directions call ElementStates.impl_makeElementSameEverywhere, and the action type tells it
 * whether to apply or undo. The StateValues returned on apply are exposed through getRemoved. A
 * single VISIBLE change is announced for the element itself, whatever state is current.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.ComponentState;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ElementStates;
import com.oracle.javafx.authoring.runtime.StateValues;

/**
 * Make a subtree have the same values for all the states
 */
public class MakeElementSameEverywhereAction extends AbstractAction {

    private final ComponentState componentState;
    private final Element element;
    private String description = "";
    /**
     * Null until apply runs; while it is null, reverse does nothing.
     */
    private StateValues removed = null;

    public MakeElementSameEverywhereAction(ComponentState componentState,
            Element e) {
        this.componentState = componentState;
        this.element = e;
    }

    @Override
    public Element getElement() {
        return element;
    }

    @Override
    public Object getTarget() {
        return element.getNode();
    }

    @Override
    public void apply() throws Exception {
        removed = ElementStates.impl_makeElementSameEverywhere(this,
                ObjectListener.ActionType.APPLIED);
    }

    @Override
    public void reverse() throws Exception {
        if (removed != null) {
            // Undo goes through the same routine as apply, told apart only by the REVERSED type.
            ElementStates.impl_makeElementSameEverywhere(this,
                    ObjectListener.ActionType.REVERSED);
        }
    }

    public String getDescription() {
        return description;
    }

    public ComponentState getComponentState() {
        return componentState;
    }

    public StateValues getRemoved() {
        return removed;
    }

    @Override
    public String toString() {
        return "MakeElementSameEverywhereAction{" + "element=" + element
                + ", description=" + description + '}';
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    protected void notifyObjectChange(ObjectListener.ActionType type) {
        // Unlike MakeElementSameAsInAction, this neither checks the current state nor visits
        // contained elements.
        getTransactionManager().notifyChange(this, type, element,
                element.getNode(), PropUtils.VISIBLE);
    }
}
