/*
 * Reorders a component's states as an undoable action by passing a complete state list to
 * ElementStates.impl_moveStates. The list read at construction is kept as the undo target, so the
 * action must be built before the order changes.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ElementStates;

import java.util.List;

import javax.annotation.Nonnull;

public class MoveStatesAction extends AbstractStateAction {

    private final List<String> oldStates;
    private final List<String> newStates;

    public MoveStatesAction(@Nonnull Element component, List<String> newStates) {
        super(component);
        // Read here at construction, not at apply time; reverse passes this list back.
        this.oldStates = component.getComponentState().getStates();
        this.newStates = newStates;
    }

    @Override
    public void apply() throws Exception {
        ElementStates.impl_moveStates(this, getComponentState(), newStates);
    }

    @Override
    public void reverse() throws Exception {
        ElementStates.impl_moveStates(this, getComponentState(), oldStates);
    }

    @Override
    public String getStateName() {
        return null;          // Uses the whole component
    }

}
