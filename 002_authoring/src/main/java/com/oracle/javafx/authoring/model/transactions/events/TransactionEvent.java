package com.oracle.javafx.authoring.model.transactions.events;

import com.oracle.javafx.authoring.model.transactions.Transaction;

/**
 * Base of the events a TransactionListener receives about one transaction: opened, an action
 * registered in it, closed.
 */
public abstract class TransactionEvent {

    private final Transaction transaction;

    /**
     * Protected: events are made only as instances of subclasses, one per kind of event.
     */
    protected TransactionEvent(Transaction transaction) {
        this.transaction = transaction;
    }

    public Transaction getTransaction() {
        return transaction;
    }
}
