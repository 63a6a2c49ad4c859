package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.model.TransactionListener;
import com.oracle.javafx.authoring.model.transactions.events.TransactionEvent;
import com.oracle.javafx.authoring.model.transactions.events.TransactionOpened;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.Utils;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.WillNotClose;

/**
 * Manages all Undo-able actions on a project; allows for the setup of
 * transactions and their creation.
 */
public final class TransactionManager {
    /**
     * Sequential list of transactions still "open" (i.e. not yet applied); the
     * last transaction in this list is the current transaction.
     */
    private final LinkedList<Transaction> transactions = new
            LinkedList<Transaction>();
    
    /** Project owned by the TransactionManager. */
    private final Project project;
    
    /** History of this project. */
    private final UndoHistory history;
    
    /**
     * Creates a new TransactionManager for the given project with the given
     * UndoHistory.
     *
     * @param project The project that is changed
     * by this TransactionManager.
     * @param history The UndoHistory. If null, a new UndoHistory is initiated.
     */
    public TransactionManager(Project project, UndoHistory history) {
        // A project is required; the history may be shared by passing one in, otherwise a fresh
        // one is started here.
        assert project != null;
        
        this.project = project;
        
        if (history == null) {
            this.history = new UndoHistory();
        } else {
            this.history = history;
        }
    }
    
    public Project getProject() {
        return project;
    }
    
    /**
     * Cancels all open transactions.
     */
    public void reset() {
        // Open transactions are discarded without being recorded, so nothing they did reaches the
        // undo history.
        synchronized(this) {
            transactions.clear();
        }
    }
    
    /**
     * Create a new transaction in this overall transaction.
     *
     * @param descriptionPattern Pattern string for description.
     * @param descriptionArguments Arguments for the pattern string.
     * @return Newly created transaction that is already opened. Do not close
     * it; it is managed by the TransactionManager and will be closed when it is
     * appropriate.
     */
    public Transaction create(String descriptionPattern,
            Object... descriptionArguments) {
        // Under unit tests the description is used as given, with no resource lookup and no
        // argument formatting.
        if (Utils.isRunningUnitTests()) {
            return buildTransaction(descriptionPattern);
        }
        
        // The pattern is first looked up as an i18n key and then formatted, so descriptionPattern
        // must be a resource key, not literal text.
        return buildTransaction(MessageFormat.format(
                Utils.getI18N().getString(descriptionPattern),
                descriptionArguments));
    }
    
    /**
     * Create a new transaction in this overall transaction.
     *
     * @param description Pattern string for description.
     * @return Newly created transaction that is already opened. Do not close
     * it; it is managed by the TransactionManager and will be closed when it is
     * appropriate.
     */
    public Transaction create(String description) {
        if (Utils.isRunningUnitTests()) {
            return buildTransaction(description);
        }
        
        // The description is used as an i18n key; no argument formatting is applied.
        return buildTransaction(Utils.getI18N().getString(description));
    }
    
    /**
     * Creates a new transaction with the indicated description in this overall
     * transaction.
     *
     * @param description description of the transaction
     * @return the newly created transaction
     */
    private Transaction buildTransaction(String description) {
        Transaction transaction = new Transaction(this, description);
        synchronized(this) {
            // The new transaction becomes the current one; it stays on the stack until finish
            // removes it.
            transactions.add(transaction);
        }
        fireTransactionEvent(new TransactionOpened(transaction));
        return transaction;
    }
    
    /**
     * Finish a transaction.
     * If the nested transaction is not empty then record it in the history.
     * If it's empty we have nothing more to do.
     * Note that transactions need to be nested only, their endpoints cannot overlap,
     * so we don't have to check all transactions on the stack, just the last one.
     * 
     * @param transaction The transaction to finish; transaction must be closed!
     * It must be the current transaction.
     */
    void finish(@WillNotClose Transaction transaction) {
        assert transaction.isClosed() :
            "Transaction should be closed before finish is called";
        
        synchronized(this) {
            assert !transactions.isEmpty();
            // Only the innermost transaction may be finished; with assertions off, the fallback
            // below still removes an out-of-order one.
            assert transactions.getLast() == transaction :
                    "Transactions need to be fully nested; their endpoints " +
                            "cannot overlap: closing " + transaction + 
                            " but the last transaction on the stack is " + 
                            transactions.getLast() + " (all=" + transactions
                            + ")";

            if (transactions.getLast() == transaction) {
                transactions.removeLast();
            } else {
                transactions.remove(transaction);
            }
            
            // Empty transactions are dropped so that undo never steps over a no-op entry.
            if (!transaction.isEmpty()) {
                history.record(transaction);
            }
        }
    }
    
    /**
     * Returns the currently open transaction. Null if no transaction is open.
     *
     * @return current transaction; null if no transaction is open.
     */
    @CheckForNull
    public Transaction getCurrentTransaction() {
        // This read is not synchronized, unlike the writes to the list.
        return transactions.isEmpty() ? null : transactions.getLast();
    }
    
    
    // --------------------------------------------------------------------------
    
    /** List of listeners to changes to objects. */
    private final List<WeakReference<ObjectListener>> objectListeners = new
            CopyOnWriteArrayList<WeakReference<ObjectListener>>();
    
    /**
     * Adds specified ObjectListener to the list of listeners to object changes in the project.     
     * @param listener the listener to be notified specified actions.
     */
    public void addObjectListener(final ObjectListener listener) {
        // Listeners are held weakly, so a caller must keep its own strong reference or the
        // listener silently stops getting events.
        objectListeners.add(new WeakReference(listener));
    }
    
    /**
     * Removes specified ObjectListener from the list of listeners to object changes in the project.     
     * @param listener the listener to be removed.
     */
    public void removeObjectListener(final ObjectListener listener) {
        // Iterating a copy-on-write list is safe while removing; cleared references are pruned on
        // the way.
        for (final WeakReference<ObjectListener> ref : objectListeners) {
            final ObjectListener l = ref.get();
            if (l == null || l == listener) {
                objectListeners.remove(ref);
            }
        }
    }
    
    /**
     * Notifies all listeners that unknown changes will start. Should call notifyUnknownChanges right after 
     * all changes were done.     
     */    
    public void notifyUnknownChangesStarting() {
        for (final WeakReference<ObjectListener> ref : objectListeners) {
            try {
                final ObjectListener listener = ref.get();
                if (listener != null) {
                    listener.unknownChangesStarting(getProject());
                } else {
                    // Only this notification prunes cleared references; the other notify methods
                    // just skip them.
                    objectListeners.remove(ref);
                }
            } catch (final Exception ex) {
                Utils.println("Change listener threw exception", ex);
            }
        }
    }
    
    /**
     * Notifies all listeners that unknown changes were done. Should be called right after 
     * all changes were done.     
     */    
    public void notifyUnknownChanges() {
        for (final WeakReference<ObjectListener> ref : objectListeners) {
            try {
                final ObjectListener listener = ref.get();
                if (listener != null) {
                    listener.unknownChanges(getProject());
                }
            } catch (final Exception ex) {
                Utils.println("Change listener threw exception", ex);
            }
        }
    }
    
    /**
     * Notifies all listeners that something was changed. 
     * @param action AbstractAction which produced a changed
     * @param type ActionType describing what was done to the property
     * @param object target Object referenced by Component objects
     * @param property changed Property
     * @param actor changed Component object which changed a property
     */
    public void notifyChange(
            @Nonnull final AbstractAction action,
            @Nonnull final ObjectListener.ActionType type,
            @CheckForNull final Element actor,
            @Nonnull final Object object, @CheckForNull final Prop property) {
        for (final WeakReference<ObjectListener> ref : objectListeners) {
            try {
                final ObjectListener listener = ref.get();
                if (listener != null) {
                    listener.change(action, type, object, property, actor);
                }
            } catch (final Exception ex) {
                Utils.println("Change listener threw exception", ex);
            }
        }
    }
    
    /**
     * Drops open transactions and all listeners; the shared history is left untouched.
     */
    public void close() {
        reset();
        objectListeners.clear();
    }

    // --------------------------------------------------------------------------

    /**
     * When set, saving a project writes nothing (ToolRepository.save returns at once); for runs
     * that must leave the project files untouched.
     */
    public static volatile boolean skipSave;

    /** Listeners to the transaction events of every transaction manager. */
    private static final List<TransactionListener> staticListeners =
            new CopyOnWriteArrayList<TransactionListener>();

    /** Listeners to the transaction events of this transaction manager. */
    private final List<TransactionListener> transactionListeners =
            new CopyOnWriteArrayList<TransactionListener>();

    /**
     * Adds a listener that receives the events (opened, action registered, closed) of the
     * transactions of every transaction manager.
     */
    public static void addStaticListener(TransactionListener listener) {
        staticListeners.add(listener);
    }

    /**
     * Adds a listener that receives the events (opened, action registered, closed) of the
     * transactions of this manager.
     */
    public void addListener(TransactionListener listener) {
        transactionListeners.add(listener);
    }

    /**
     * Hands the event to the static listeners, then to this manager's listeners. A listener may
     * register further actions in the event's transaction.
     */
    void fireTransactionEvent(TransactionEvent event) {
        for (TransactionListener listener : staticListeners) {
            listener.receive(event);
        }
        for (TransactionListener listener : transactionListeners) {
            listener.receive(event);
        }
    }
}
