/*
 * Removes one named state from a component's state list as an undoable action. It remembers what
 * the removal returned and where the state sat, so reverse can put it back at the same position.
 * The constructor fixes which state to delete and defaults to the component's last state. apply
 * chooses which state becomes current afterwards and hands the work to ElementStates.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.runtime.ComponentState;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ElementStates;
import com.oracle.javafx.authoring.runtime.StateData;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public class DeleteStateAction extends AbstractStateAction {

    private final String stateName;
    /**
     * Chosen on the first apply and kept afterwards, so a later apply reuses the same successor
     * state.
     */
    private String nextState = null;
    /**
     * Empty until apply fills it with the data the removal hands back; reverse passes it on to
     * re-create the state.
     */
    private List<StateData> removed = Collections.emptyList();
    /**
     * Position of the deleted state in the state list, recorded by apply for reverse to reinsert
     * at.
     */
    int index;

    public DeleteStateAction(@Nonnull Element component,
            @CheckForNull String stateName) {
        super(component);
        // A null name means the state returned by getLastState, read once here at construction.
        this.stateName = stateName == null ? getComponentState().getLastState()
                : stateName;
    }

    @Override
    public void apply() throws Exception {
        final ComponentState ss = getComponentState();
        assert ss.hasState(stateName);
        // A component must keep at least one state, so with one left this throws before anything
        // changes.
        if (ss.getStateCount() == 1) {
            throw new IllegalArgumentException(
                    "Can't remove last remaining state: " + stateName);
        }
        final List<String> stateList = ss.getStates();
        index = stateList.indexOf(stateName);
        // When the deleted state is the last state, the first other state in list order becomes
        // next: deleting B from [A, B, C] while B is last gives A. Otherwise the last state stays
        // as next.
        if (nextState == null && ss.getLastState().equals(stateName)) {
            final List<String> slist = new LinkedList<>(stateList);
            slist.remove(stateName);
            nextState = slist.get(0);
        } else if (nextState == null) {
            nextState = ss.getLastState();
        }
        assert !stateName.equals(nextState);
        removed = ElementStates.impl_removeState(this, ss, stateName,
                nextState);
    }

    @Override
    public void reverse() throws Exception {
        ElementStates.impl_addNewState(this, getComponentState(), stateName,
                removed, index);
    }

    @Override
    public String getStateName() {
        return stateName;
    }
}
