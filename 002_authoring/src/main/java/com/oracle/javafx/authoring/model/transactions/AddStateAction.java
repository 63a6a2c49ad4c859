package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.runtime.ComponentState;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ElementStates;
import com.oracle.javafx.authoring.runtime.StateData;

import java.util.Collections;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * Adds new state in the collection.
 */
public class AddStateAction extends AbstractStateAction {

    private String stateName;
    private int index;
    
    /** caches the last state name before the first apply */
    private String lastState = null;
    
    /**
     * State data removed on reverse, passed back when the state is added again
     */
    private List<StateData> removed = Collections.emptyList();

    /**
     * @param component element whose {@linkplain ComponentState state} action
     * will operate with
     * @param stateName name for new state
     */
    public AddStateAction(@Nonnull Element component, @CheckForNull String stateName) {
        // An index of -1 is passed through to ElementStates.impl_addNewState.
        this(component, stateName, -1);
    }
    
    /**
     * @param component element whose {@linkplain ComponentState state} action
     * will operate with
     * @param stateName name for new state
     * @param index which index make state
     */
    public AddStateAction(@Nonnull Element component, @CheckForNull String stateName, int index) {
        super(component);
        assert component != null;
        this.stateName = stateName;
        this.index = index;
    }

    @Override
    public void apply() throws Exception {
        // The state current before the first apply is kept for every later reverse, so redo does
        // not overwrite it.
        if (lastState == null) {
            lastState = getComponentState().getLastState();
        }
        // The name may be replaced by the one actually used, so reverse removes the right state.
        stateName = impl_addNewState(getComponentState(), stateName, removed);
    }

    @Override
    public void reverse() throws Exception {
        // Undo requires the state to exist and not be the only one left.
        assert getComponentState().hasState(stateName);
        assert getComponentState().getStateCount() > 1;
        // Data removed here is handed back on the next apply so redo restores the state's content.
        removed = ElementStates.impl_removeState(this, getComponentState(), stateName, lastState);
    }

    @Override
    public String getStateName() {
        return stateName;
    }
    
    String impl_addNewState(ComponentState componentState, String stateName, List<StateData> removed) {
        // The index fixed at construction is used on every apply, including redo.
        return ElementStates.impl_addNewState(this, componentState, stateName, removed, index);
    }
}
