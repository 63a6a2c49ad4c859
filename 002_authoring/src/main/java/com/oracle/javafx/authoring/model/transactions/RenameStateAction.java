/*
 * Renames a component state as an undoable action. apply and reverse both call
 * ElementStates.impl_renameState, with the two names swapped. The constructor rejects a rename to
 * the same name. Assertions check that the source name exists and the target name does not before
 * each direction runs.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ElementStates;

import javax.annotation.Nonnull;

public class RenameStateAction extends AbstractStateAction {

    private final String oldStateName;
    private final String newStateName;


    public RenameStateAction(@Nonnull Element component,
            @Nonnull String oldStateName, @Nonnull String newStateName) {
        super(component);
        assert component != null;
        assert oldStateName != null;
        assert newStateName != null;
        // Rejected up front, because apply's assertions would need the name to be both absent and
        // present.
        if (oldStateName.equals(newStateName)) {
            throw new IllegalArgumentException(newStateName+": new name must be new");
        }
        this.oldStateName = oldStateName;
        this.newStateName = newStateName;
    }

    @Override
    public void apply() throws Exception {
        assert !getComponentState().hasState(newStateName);
        assert getComponentState().hasState(oldStateName);
        ElementStates.impl_renameState(this, oldStateName, newStateName);
    }

    @Override
    public void reverse() throws Exception {
        assert getComponentState().hasState(newStateName);
        assert !getComponentState().hasState(oldStateName);
        ElementStates.impl_renameState(this, newStateName, oldStateName);
    }

    @Override
    public String getStateName() {
        // Reports the name the state had before the rename.
        return oldStateName;
    }

    public String getOldStateName() {
        return oldStateName;
    }

    public String getNewStateName() {
        return newStateName;
    }

}
