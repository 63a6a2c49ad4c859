/*
 * Event marking a transaction as closed; it carries only the transaction, and toString appends
 * "closed." to its description.
 */
package com.oracle.javafx.authoring.model.transactions.events;

import com.oracle.javafx.authoring.model.transactions.Transaction;

public class TransactionClosed extends TransactionEvent {

    
    public TransactionClosed(Transaction transaction) {
        super(transaction);
    }

    @Override
    public String toString() {
        return getTransaction().getDescription()+":  closed.";
    }

}
