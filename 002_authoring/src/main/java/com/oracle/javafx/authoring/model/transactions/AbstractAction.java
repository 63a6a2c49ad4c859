package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.runtime.Element;

/**
 * An action that can be performed as part of a transaction.
 */
public abstract class AbstractAction {

    /**
     * Null until inject is called, so getTransactionManager and getProject throw a
     * NullPointerException on an action that was never registered.
     */
    private Transaction transaction;

    /**
     * Return the transaction to which this action belongs.
     */
    public Transaction getTransaction() {
        return transaction;
    }

    /**
     * Return the manager of the transaction this action belongs to.
     */
    public TransactionManager getTransactionManager() {
        return transaction.getTransactionManager();
    }

    /**
     * Return the project on which we work.
     */
    public Project getProject() {
        return getTransactionManager().getProject();
    }
    
    public abstract Element getElement();
    
    public abstract Object getTarget();

    public abstract void apply() throws Exception;

    public abstract void reverse() throws Exception;

    /**
     * Notifies any change listener which might be installed with the
     * TransactionManager about the state of our element.
     */
    protected void notifyObjectChange(ObjectListener.ActionType action) {
    }

    /**
     * @return true if this action requires the user selection model
     * to be cleared
     */
    public boolean needsSelectionCleared() {
        return false;
    }

    /**
     * @return true if this action requires a full project refresh
     * to be applied
     */
    public boolean needsProjectRefresh() {
        return false;
    }

    /**
     * Binds the action to one transaction only; a second call throws, even with the same
     * transaction.
     */
    void inject(Transaction transaction) {
        if (getTransaction() != null) {
            throw new IllegalArgumentException("Action already registered in a transaction!");
        }
        this.transaction = transaction;
    }
}
