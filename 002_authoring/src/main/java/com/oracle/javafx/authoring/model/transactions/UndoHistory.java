package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.util.Utils;

import java.util.Collections;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * Class that maintains the (persisted) history of all the actions performed on a project.
 * The latest changes in the source (possibly and usually by external parties) are always
 * reflected by the last transaction in the history; however not all transactions in the
 * history are still current (if the user has done undo's but no new changes additional to
 * those undo's, those transactions remain in the history but an index internal to this class
 * keeps track of the last transaction that is applied; all once-latest transactions after
 * that, created by undo operations, are not current and should not be consulted to find out
 * about the current state of the source).
 */
public final class UndoHistory {
    
    /** Maximum number of items in the history. */
    static final int MAX_ITEMS = 40;
    
    /**
     * The most recent transaction dropped from the front of the history
     * because the history grew beyond its maximum size; reported as the
     * latest transaction when nothing in the history is current.
     */
    private Transaction beforeFirst;
    
    /**
     * Returns the last applied transaction; when everything has been undone, this falls back to
     * the last one trimmed off the front, which may be null.
     */
    public Transaction getLatestTransaction() {
        if (currentIndex > 0) {
            return history.get(currentIndex - 1);
        } else {
            return beforeFirst;
        }
    }
    
    /**
     * Ordered list of transactions; by tracking the add/remove we can keep
     * this at a maximum size of MAX_ITEMS items.
     */
    private final List<Transaction> history = Utils.<Transaction>newList();
    
    /**
     * Index into the history list just past the "current" transaction.
     * Note that because we may have undone some edits, not all
     * transactions in history are current; the ones at or after this
     * index can be redone.
     */
    private int currentIndex;
    
    /* Get the complete undo history (even though the last transaction represents the latest change
     * that was done, not all changes in the list are necessarily current).
     */
    synchronized List<Transaction> getCompleteHistory() {
        // A read-only view of the live list, not a snapshot; later records show through it.
        return Collections.unmodifiableList(history);
    }
    
    /**
     * Records an edit into the undo history.
     *
     * @param transaction Transaction to be stored in the undo history.
     */
    synchronized void record(@Nonnull Transaction transaction) {
        // throw away (irretrievably) redo-able operations if they were clobbered
        // by the new edit
        if (currentIndex < history.size()) {
            // A new edit after undos discards the redo tail, e.g. size 5 with currentIndex 3 trims
            // to 3 before adding.
            while (currentIndex < history.size()) {
                // remove last item of the history
                history.remove(history.size() - 1);
            }
        }
        
        // add new transaction to history
        history.add(currentIndex++, transaction);
        
        // Keeps at most MAX_ITEMS; e.g. the 41st record drops index 0 and currentIndex goes from
        // 41 back to 40.
        while (history.size() > MAX_ITEMS) {
            // drop the oldest item
            final Transaction dropped = history.remove(0);
            beforeFirst = dropped;
            // adjust current index since the list shifted down one spot
            --currentIndex;
        }
    }
    
    /**
     * Undo previous action on the source (by reversing the previous
     * edit) if allowed. This simply moves the "current" index to the
     * previous item in the history list and tells the latest (new
     * current) transaction to reverse itself.
     */
    public synchronized void undo() {
        assert canUndo() : "Check with canUndo() first!";
        
        // Step back first, then reverse that transaction, so currentIndex always points past the
        // last applied one.
        final Transaction transaction = history.get(--currentIndex);
        transaction.reverse();
    }
    
    /**
     * Re-apply edit previously undone on the source (by re-applying
     * the latest edit to the source again) if allowed. This simply
     * moves the "current" index to the next item in the history list
     * and tells the new current transaction to re-apply itself.
     */
    public synchronized void redo() {
        assert canRedo() : "Check with canRedo() first!";
        
        // Reapply the transaction at currentIndex, then advance past it.
        final Transaction transaction = history.get(currentIndex++);
        transaction.apply();
    }
    
    /**
     * If true then undo is possible, otherwise it is not; go ahead and
     * call undo() but don't mind an assertion error because you had
     * bad timing for your UI update coding :-)
     *
     * @return True if undo is possible, false otherwise.
     */
    public synchronized boolean canUndo() {
        return currentIndex > 0;
    }
    
    /**
     * If true then redo is possible, otherwise it is not; go ahead and
     * call redo() but don't mind an assertion error because you had
     * bad timing for your UI update coding :-)
     *
     * @return True if redo is possible, false otherwise.
     */
    public synchronized boolean canRedo() {
        return currentIndex < history.size();
    }
    
    /**
     * If undo is possible, tells what undo will undo; otherwise it
     * has no meaning (no use to ask).
     *
     * @return Undo description string, if one is available; null if not.
     */
    @CheckForNull
    public synchronized String getUndoText() {
        if (canUndo()) {
            return history.get(currentIndex - 1).getDescription();
        } else {
            return null;
        }
    }
    
    /**
     * If redo is possible, tells what redo will re-do; otherwise it
     * has no meaning (no use to ask).
     *
     * @return Redo description string, if one is available; null if not.
     */
    @CheckForNull
    public synchronized String getRedoText() {
        if (canRedo()) {
            return history.get(currentIndex).getDescription();
        } else {
            return null;
        }
    }
    
    /**
     * beforeFirst is not cleared here, so getLatestTransaction can still return it after a reset.
     */
    public synchronized void reset() {
        history.clear();
        currentIndex = 0;
    }
}
