/*
 * Runs a StoreStatePropertyTarget followed by a CleanupStatePropertyTargets as one undoable unit
 * through CompositeAction.invoke. Element, target, property and component state are all taken from
 * the store action. Notification reports a single change for that target and property.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.ComponentState;
import com.oracle.javafx.authoring.runtime.Element;

/**
 * Base class for storing a property target and cleaning up afterwards as one action
 */
public abstract class ChangePropertyControlAction extends CompositeAction {

    private final StoreStatePropertyTarget store;
    private final CleanupStatePropertyTargets cleanup;

    ChangePropertyControlAction(StoreStatePropertyTarget store, CleanupStatePropertyTargets clean) {
        this.store = store;
        this.cleanup = clean;
    }

    @Override
    public Element getElement() {
        return store.getElement();
    }

    public Object getTarget() {
        return store.getTarget();
    }

    public Prop getProperty() {
        return store.getProperty();
    }

    public ComponentState getComponentState() {
        return store.getComponentState();
    }

    @Override
    public void apply() throws Exception {
        invoke(Invoke.APPLY, store, cleanup);
    }

    @Override
    public void reverse() throws Exception {
        // Undo runs in the opposite order, cleanup first and then store. If one step fails, invoke
        // re-applies whatever it had already undone.
        invoke(Invoke.REVERSE, cleanup, store);
    }

    @Override
    protected void notifyObjectChange(ObjectListener.ActionType type) {
        getTransactionManager().notifyChange(this, type, getElement(), getTarget(), getProperty());
    }
}
