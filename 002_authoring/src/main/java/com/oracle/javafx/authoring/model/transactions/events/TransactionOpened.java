/*
 * Event marking a transaction as opened; it carries only the transaction, and toString appends
 * "opened." to its description.
 */
package com.oracle.javafx.authoring.model.transactions.events;

import com.oracle.javafx.authoring.model.transactions.Transaction;

public class TransactionOpened extends TransactionEvent {

    public TransactionOpened(Transaction transaction) {
        super(transaction);
    }

    @Override
    public String toString() {
        return getTransaction().getDescription()+":  opened.";
    }

}
