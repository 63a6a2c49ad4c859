/*
 * Adds a new state that copies an existing one. It reuses AddStateAction's apply flow but swaps in
 * ElementStates.impl_duplicateState as the creation hook. The source state defaults to the
 * component's last state. The new state's name comes from the superclass, which is built here with
 * a null name.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.runtime.ComponentState;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ElementStates;
import com.oracle.javafx.authoring.runtime.StateData;

import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public class DuplicateStateAction extends AddStateAction {

    private final String originalStateName;

    public DuplicateStateAction(@Nonnull Element component,
            @CheckForNull String sourceStateName) {
        super(component, null);
        this.originalStateName = sourceStateName == null
                ? getComponentState().getLastState() : sourceStateName;
    }

    @Override
    public void apply() throws Exception {
        final ComponentState ss = getComponentState();
        // The source state must exist before the superclass creates the copy.
        assert ss.hasState(originalStateName);
        super.apply();
    }

    @Override
    String impl_addNewState(ComponentState componentState, String sn,
            List<StateData> removed) {
        return ElementStates.impl_duplicateState(this, componentState,
                getOriginalStateName(), sn);
    }

    @Override
    public String getStateName() {
        return super.getStateName();
    }

    public String getOriginalStateName() {
        return originalStateName;
    }

    /**
     * Returns the same value as getStateName, under a name that marks it as the created copy
     * rather than the source.
     */
    public String getCreatedStateName() {
        return super.getStateName();
    }

}
