/*
 * Passes the store and cleanup targets to ChangePropertyControlAction unchanged and adds no
 * behavior of its own.
 */
package com.oracle.javafx.authoring.model.transactions;

public class MakePropertyFreeAction extends ChangePropertyControlAction {

    public MakePropertyFreeAction(StoreStatePropertyTarget store, CleanupStatePropertyTargets clean) {
        super(store, clean);
    }

}
