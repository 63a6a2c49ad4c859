package com.oracle.javafx.authoring.model;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.model.transactions.AbstractAction;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Element;

import java.util.HashSet;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableObjectValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * Aggregating ObjectListener. Subclasses override operationStarted and/or operationEnded, and
 * may also override the change method for additional tracking.
 * The following values are collected for one operation:
 * <ul>
 * <li> elements - elements of the reported actions
 * <li> targets - the target objects of the reported actions
 * </li>
 * <li> operation type - the ActionType of the changes reported before operationEnded is called
 * <li> transaction - the transaction associated with the actions (may be null)
 * </li>
 * <li> actions - list of reported actions
 * <li> active - true between unknownChangesStarting and the end of unknownChanges
 * </li>
 * </ul>
 */
public class AggregatingObjectListener implements ObjectListener {
    private final ObservableList<AbstractAction> actions = FXCollections.observableArrayList();
    private final SimpleObjectProperty<ActionType> operationType = new SimpleObjectProperty<>();
    private final SimpleObjectProperty<Transaction> currentTransaction =
            new SimpleObjectProperty<>(null);
    private final ObservableSet<Element> elements = FXCollections.observableSet(new HashSet<>());
    private final ObservableSet<Object> targets = FXCollections.observableSet(new HashSet<>());
    private final SimpleBooleanProperty active = new SimpleBooleanProperty(false);

    /**
     * Records a change of the current operation. The first action's transaction and the first
     * change's type are kept for the operation.
     * 
     * @param action The action to aggregate, if any
     * @param type The type of the change
     * @param object The changed object
     * @param property The changed property, if any
     * @param actor The element performing the change, if any
     */
    @Override
    public void change(@CheckForNull AbstractAction action, @Nonnull ActionType type,
            @Nonnull Object object, @CheckForNull Prop property, @CheckForNull Element actor) {
        // Only valid between unknownChangesStarting and unknownChanges; all changes of one
        // operation must share a type and transaction.
        assert active.get();
        assert operationType.get() == null || operationType.get() == type;
        assert currentTransaction.get() == null || action == null
                || currentTransaction.get() == action.getTransaction();
        // The first action that carries one fixes the transaction for the whole operation.
        if (currentTransaction.get() == null && action != null) {
            currentTransaction.set(action.getTransaction());
        }
        if (operationType.get() == null) {
            operationType.set(type);
        }
        if (action != null) {
            // Changes without an action still set the operation type but add nothing to the list.
            actions.add(action);
        }
    }

    @Override
    public final void unknownChangesStarting(@Nonnull Project project) {
        // do some consistency checks
        try {
            // A new operation may start while one is still active only if its transaction was
            // aborted or never set.
            assert !active.get() || currentTransaction.get() != null
                    && currentTransaction.get().isAborted() || currentTransaction.get() == null;
        } finally {
            // clear out and reset
            actions.clear();
            targets.clear();
            elements.clear();
            currentTransaction.set(null);
            operationType.set(null);
            active.set(true);
        }
        // Called after the reset, so subclasses see empty collections and an active listener.
        operationStarted(project);
    }

    @Override
    public final void unknownChanges(@Nonnull Project project) {
        try {
            assert active.get();
            // iterate over the actions and look for usable data
            for (AbstractAction a : actions) {
                Element actor = a.getElement();
                if (actor != null) {
                    elements.add(actor);
                }
                Object object = a.getTarget();
                if (object != null) {
                    targets.add(object);
                }
            }
            // Receives null for the type and transaction when no change or no action was reported.
            operationEnded(project, currentTransaction.get(), operationType.get());
        } finally {
            // Cleanup in finally so a throwing operationEnded still leaves the listener inactive
            // and empty.
            active.set(false);
            actions.clear();
            targets.clear();
            elements.clear();
            currentTransaction.set(null);
            operationType.set(null);
        }
    }

    // Group of methods designed to be overridden:

    /**
     * Called from unknownChangesStarting after the collected data has been cleared and the
     * listener has become active.
     */
    protected void operationStarted(Project project) {
    }

    /**
     * Called at end of the unknownChanges call processing, after elements and targets have been
     * collected from the actions.
     * 
     * @param type The action type of the operation, or null if no change was reported
     * @param trans The transaction associated with the actions or null if there is no
     *            transaction
     */
    protected void operationEnded(@Nonnull Project project, @CheckForNull Transaction trans,
            @CheckForNull ActionType type) {
    }

    //
    // Access
    //

    /**
     * List of actions reported since the last unknownChangesStarting call.
     * 
     * @return The list with the actions in the order they were reported
     */
    public final ObservableList<AbstractAction> getActions() {
        return actions;
    }

    /**
     * Observable set of elements, filled at the end of an operation and cleared afterwards.
     * 
     * @return The observable set of elements
     */
    public final ObservableSet<Element> getElements() {
        return elements;
    }

    /**
     * Observable set of action targets, filled at the end of an operation and cleared afterwards.
     * 
     * @return The observable set of targets
     */
    public final ObservableSet<Object> getTargets() {
        return targets;
    }

    /**
     * Return whether in the midst of processing an operation.
     * 
     * @return true if within an operation, false if outside one
     */
    public final ObservableBooleanValue activeProperty() {
        return active;
    }

    public final ObservableObjectValue<Transaction> transactionProperty() {
        return currentTransaction;
    }

    /**
     * The action type of the current operation, taken from the first reported change.
     * 
     * @return The type, or null if not inside an operation or no change was reported yet
     */
    public final ActionType getOperationType() {
        return operationType.get();
    }
}
