/*
 * Event raised when an action joins a transaction: the constructor takes the transaction from the
 * action itself, and toString pairs the transaction's description with the action.
 */
package com.oracle.javafx.authoring.model.transactions.events;

import com.oracle.javafx.authoring.model.transactions.AbstractAction;

public class ActionRegistered extends TransactionEvent {

    private final AbstractAction action;

    public ActionRegistered(AbstractAction action) {
        super(action.getTransaction());
        this.action = action;
    }

    public AbstractAction getAction() {
        return action;
    }

    @Override
    public String toString() {
        return getTransaction().getDescription()+
                ":  new action registered ["+action+"]";
    }
}
