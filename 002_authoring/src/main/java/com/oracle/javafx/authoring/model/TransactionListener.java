package com.oracle.javafx.authoring.model;

import com.oracle.javafx.authoring.model.transactions.events.TransactionEvent;

/**
 * The TransactionListener is notified when major Transaction lifecycle
 * methods are called.
 */
public interface TransactionListener {
    
    /**
     * The event when something interesting occurs during a transaction.
     * 
     * @param event never null.
     */
    void receive(TransactionEvent event);
    
}
