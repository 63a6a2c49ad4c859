package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.CoverageCritical;
import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.SelectionContext;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.ContainerComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.GridPaneComponentDefinition;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.model.transactions.events.ActionRegistered;
import com.oracle.javafx.authoring.model.transactions.events.TransactionClosed;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.AbstractElement;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ModelProperty;
import com.oracle.javafx.authoring.runtime.ModelTracker;
import com.oracle.javafx.authoring.runtime.TargetPropertyValue;
import com.oracle.javafx.authoring.stage.StageUtils;
import com.oracle.javafx.authoring.util.EffectUtils;
import com.oracle.javafx.authoring.util.PixelRounding;
import com.oracle.javafx.authoring.util.Utils;

import java.io.Closeable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.effect.Effect;
import javafx.scene.layout.GridPane;
import javafx.scene.transform.Transform;

import javax.annotation.Nonnull;

/**
 * Container for a set of actions to be done together, and are treated as one,
 * for the purposes of undo and redo and listener notification.
 * <p>
 * A transaction is initially <i>open</i>, and may accept {@link #register(AbstractAction)
 * registered} actions. A transaction can only be closed once, and closing a
 * transaction leaves it in a state where it cannot be reopened. Once a
 * transaction is closed, no further actions may be registered.
 * 
 * A transaction can be closed in one of two ways:
 * <ul>
 * <li>By calling the {@link #close()} method</li>
 * <li>By registering an action which throws an exception when it is
 * applied (this has the same effect as calling {@link #abort(Throwable)}).</li>
 * </ul>
 * If an action fails when it is registered, any changes already in the
 * transaction will be rolled back and the transaction will be closed, and any
 * exceptions thrown while rolling back will simply be logged. Type {@link Error}
 * is allowed to propagate as is. For any other type of exception
 * {@link TransactionFailed} is thrown.
 * <p>
 * Clients of Transaction can roll back to any mark in an open transaction.
 * This allows one to make some changes to the model, then undo those changes
 * and continue operating on the (unchanged) model.
 * For rolling back to a specific point, see the methods {@link #mark()}
 * and {@link #rollbackToMark(com.oracle.javafx.authoring.model.transactions.Transaction.Mark)}.
 * <p>
 * Once applied, a transaction can be {@link #reverse() reversed} and then
 * {@link #apply() applied} again, in a sort of redo-style.
 */
@CoverageCritical
public final class Transaction implements Closeable {
    /** The transaction description text */
    private final String description;
    /** List of actions to apply */
    private final List<AbstractAction> pending = new ArrayList<>();
    /** List of actions already applied */
    private final List<AbstractAction> done = new ArrayList<>();
    private SelectionContext.SelectionSnapshot selectionBefore;
    private SelectionContext.SelectionSnapshot selectionAfter;
    private final TransactionManager transactionManager;
    /** True once this transaction has been closed. */
    private boolean closed;
    /** Indicates whether this transaction has been aborted due
     * to an exception.
     * An aborted transaction is closed. */
    private boolean aborted;
    /** Whether the actions for this transaction have been applied */
    private boolean applied;

    Transaction(@Nonnull TransactionManager transactionManager, @Nonnull String description) {

        this.description = description;
        this.transactionManager = transactionManager;
        Project project = transactionManager.getProject();
        if (project != null) {
            this.selectionBefore = project.getSelection().takeSnapshot();
        }
    }

    /**
     * Take a snapshot of the current selection, to be restored as the
     * selection after this transaction when it is applied again.
     */
    public void takeSelectionSnapshot() {
        Project project = transactionManager.getProject();
        if (project != null) {
            assert project.getSelection().isConsistent() : project.getSelection().consistencyDiagnosis();
            selectionAfter = project.getSelection().takeSnapshot();
        }
    }

    /**
     * Return the Transaction description.
     * 
     * @return a non-null String
     */
    @Nonnull
    public String getDescription() {
        return description;
    }

    /*
     * Return the TransactionManager that is managing this transaction.
     *
     * @return a non-null TransactionManager
     */
    @Nonnull
    public TransactionManager getTransactionManager() {
        return transactionManager;
    }

    /**
     * Exception raised for failure to successfully execute a Transaction
     */
    public static class TransactionFailed extends RuntimeException {
        private static final long serialVersionUID = 0L;

        public TransactionFailed(Transaction transaction, Throwable t) {
            super(transaction.getDescription() + " failed: " + t, t);
        }
    }

    /**
     * Represents a mark in a transaction. Only marks returned from a given
     * transaction's {@link #mark()} method should be given to it's
     * {@link #rollbackToMark(com.oracle.javafx.authoring.model.transactions.Transaction.Mark)}
     * method.
     */
    public static final class Mark {

        private final Transaction transaction;
        private final int mark;
        private final AbstractAction marker;

        private Mark(Transaction transaction, int mark) {
            assert !transaction.isClosed();
            assert mark >= 0 && mark <= transaction.done.size();
            this.transaction = transaction;
            this.mark = mark;
            // mark of 0 means rollback to empty transaction
            this.marker = mark == 0 ? null : transaction.done.get(mark-1);
        }
    }

    /**
     * Create a "mark" in a transaction that is still open. Calling this method
     * on a closed transaction is a programmer error.
     * <p>
     * This transaction can then be rolled back to that mark. This rollback will
     * leave the transaction open for further modification via
     * {@link #register(AbstractAction)}.
     *
     * @return a mark to later be rolled back to
     */
    public final Mark mark() {
        if (closed) {
            throw new IllegalStateException("Transaction is closed");
        }

        final Mark mark = new Mark(this, done.size());
        assert mark != null;
        assert mark.transaction == this;
        assert mark.mark >= 0;
        assert mark.mark == 0 || mark.marker == done.get(mark.mark-1);
        assert mark.mark == done.size();
        return mark;
    }

    /**
     * Roll back this transaction to the given mark. Rolling back to a mark is
     * not the same as removing actions from the transaction. Rolling back keeps
     * the transaction in an open state and the transaction can be closed later.
     * <p>
     * Rolling back the transaction to a given mark will roll back and remove
     * all actions registered after the mark.
     * <p>
     * If this transaction is closed this method will throw an
     * {@link IllegalStateException}.
     * <p>
     * If the given Mark was not created from calling {@link #mark()} on this
     * transaction then this method will throw an {@link AssertionError} if
     * assertions are enabled.
     *
     * @param mark the mark to be rolled back to
     */
    public final void rollbackToMark(Mark mark) {
        if (closed) {
            throw new IllegalStateException("Transaction is closed");
        }
        assert mark != null;
        assert mark.transaction == this;
        assert mark.mark >= 0;
        assert mark.mark <= done.size();
        assert mark.mark == 0 || mark.marker == done.get(mark.mark-1);

        int i = done.size()-1;
        // Reverse and drop every action registered after the mark, newest first; a mark of 0
        // empties done while leaving the transaction open.
        while (i >= mark.mark) {
            final AbstractAction torevert = done.remove(i--);
            try {
                torevert.reverse();
            } catch (Throwable t) {
                Utils.println("Failed to revert to mark[" + mark.mark + "]: " + t, t);
                // A failed reverse leaves the model half rolled back, so the transaction is closed
                // as aborted rather than left open.
                this.aborted = true;
                this.closed = true;
                this.applied = true;
                throw new TransactionFailed(this, t);
            }
        }

        assert done.size() == mark.mark;
        assert mark.mark == 0 || mark.marker == done.get(mark.mark-1);
    }


    /**
     * Add an action to this Transaction. The action is injected with this
     * transaction and applied right away; if applying it fails, the
     * transaction is aborted.
     * 
     * @param action A non-null AbstractAction to register
     */
    public synchronized void register(AbstractAction action) {
        if (aborted) {
            throw new IllegalStateException("Transaction is closed failed");
        }
        if (closed) {
            throw new IllegalStateException("Transaction is closed");
        }

        // The action is bound to this transaction before apply(), so it can register follow-up
        // actions into the same transaction.
        action.inject(this);

        try {
            action.apply();
            // Added to done only after apply() succeeds; a failing action is never in done, so
            // abort() reverses only the actions that took effect.
            done.add(action);
            ModelTracker.actionRegistered(action);
            transactionManager.fireTransactionEvent(new ActionRegistered(action));
        } catch (TransactionFailed r) {
            abort(r);
            throw r;
        } catch (Exception r) {
            abort(r);
            throw new TransactionFailed(this, r);
        } catch (Error r) {
            abort(r);
            throw r;
        }
    }

    public boolean isAborted() {
        return aborted;
    }

    /**
     * Abort this transaction. After this, we can only close the Transaction.
     *
     * @param t exception that caused the abort
     */
    public void abort(Throwable t) {
        // Set before any rollback work, so even if reversing throws, the transaction cannot be
        // reused or registered into again.
        this.aborted = true;
        this.closed = true;
        this.applied = true;
        if (t instanceof OutOfMemoryError) {
            // If we have run out of memory we will just leave all the changes in place
            // and hope the user can do something about it.
            pending.clear();
            return;
        }
        try {
            // Undo newest-first so each action is reversed against the state it left behind; an
            // action that fails to reverse is logged and skipped, so the rest still roll back.
            // Only Exception is caught here, so an Error stops the loop, but the finally still
            // empties both lists.
            for (int last; (last = done.size() - 1) >= 0;) {
                final AbstractAction action = done.remove(last);
                // if we run out of memory during this loop we will lose the new
                // transaction, but at least we tried...
                try {
                    action.reverse();
                } catch (Exception x) {
                    Utils.println("Failed to rollback transaction " + getDescription(), x);
                    // Log, but otherwise ignore.
                }
            }
        } finally {
            pending.clear();
            done.clear();            
        }
    }


    /**
     * Close this transaction, notifying the applied actions of the change.
     * After a transaction has been closed, no actions can be registered;
     * its actions will remain in {@link #done}.
     */
    @Override
    public synchronized void close() {
        try {
            // A second close() is tolerated only after an abort, since abort() already set closed;
            // any other double close trips the assertion and then returns without notifying again.
            assert !closed || aborted : "Already closed!";
            if (closed) {
                return;
            }
            final Project project = transactionManager.getProject();
            // Set before notifying, so a register() made from a listener during notification is
            // refused instead of growing done mid-iteration.
            closed = true;
            boolean projectNeedsRefresh = false;
            if (!isEmpty()) {
                transactionManager.notifyUnknownChangesStarting();
                try {
                    for (AbstractAction a : done) {
                        if (a.needsProjectRefresh()) {
                            projectNeedsRefresh = true;
                        }
                        a.notifyObjectChange(ObjectListener.ActionType.APPLIED);
                    }
                    // Only set when every notification returned; if one throws, the finally still
                    // refreshes the project and closes the change bracket, and finish(this) always
                    // runs.
                    applied = true;
                } finally {
                    if (project != null && projectNeedsRefresh) {
                        project.needsRefresh();
                    }
                    transactionManager.notifyUnknownChanges();
                }
            } else {
                applied = true;
            }
            // Keeps a snapshot set earlier through takeSelectionSnapshot(); otherwise records the
            // selection as it is when the transaction closes.
            if (project != null && selectionAfter == null) {
                selectionAfter = project.getSelection().takeSnapshot();
            }
        } finally {
            transactionManager.finish(this);
            transactionManager.fireTransactionEvent(new TransactionClosed(this));
        }
    }

    /**
     * Reverse the applied actions of this transaction, if any, and drop
     * the pending ones.
     */
    public synchronized void rollback() {
        // reverse() asserts applied, so the flag is forced true first; afterwards it is reset so
        // the transaction counts as not applied, with its actions moved to pending.
        if (done.size() > 0) {
            applied = true;
            reverse();
            applied = false;
        }
        pending.clear();
    }

    /**
     * Reverse this transaction. The transaction must have been applied.
     */
    public synchronized void reverse() {
        assert applied : "Transactions can only be reversed when they have been applied";
        applied = false;
        Project project = transactionManager.getProject();
        if (project != null && selectionAfter == null) {
            selectionAfter = project.getSelection().takeSnapshot();
        }
        // With no project there is no selection to clear, so it counts as already cleared. The
        // selection is cleared at most once, before the first action that needs it.
        boolean selectionCleared = project == null || project.getSelection().isCleared();
        boolean projectNeedsRefresh = false;
        transactionManager.notifyUnknownChangesStarting();
        if (!done.isEmpty()) {
            // Reverse all the elements that are currently applied to the document
            for (int i = done.size() - 1; i >= 0; i--) {
                final AbstractAction p = done.get(i);
                try {
                    if (p.needsProjectRefresh()) {
                        projectNeedsRefresh = true;
                    }
                    if (!selectionCleared && p.needsSelectionCleared()) {
                        project.getSelection().clear();
                        selectionCleared = true;
                    }
                    p.reverse();
                } catch (Exception x) {
                    Utils.println("Failed to reverse action " + p, x);
                    throw new TransactionFailed(this, x);
                }
                catch (Error e) {
                    Utils.println("Failed to reverse action " + p, e);
                    throw e;
                }
                // Each reversed action moves to the front of pending, so pending ends in original
                // order and a later apply() replays them first to last.
                pending.add(0, done.remove(i));
            }
        }
        for (AbstractAction p : pending) {
            p.notifyObjectChange(ObjectListener.ActionType.REVERSED);
        }
        if (project != null && projectNeedsRefresh) {
            project.needsRefresh();
        }
        transactionManager.notifyUnknownChanges();
        if (project != null) {
            // Restore after all reversals and notifications, since reversed actions may have
            // invalidated the selection taken after the change.
            project.getSelection().restoreSelection(selectionBefore);
        }
    }

    /**
     * Apply this transaction. Transactions can only be applied once.
     */
    public synchronized void apply() {
        assert !applied : "Transactions can only be applied once";
        // if we have a project, grab a selection snapshot of the uncommitted selection
        Project project = transactionManager.getProject();
        // Keeps the snapshot from the constructor if there was one; otherwise captures the
        // selection before anything is applied.
        if (project != null && selectionBefore == null) {
            selectionBefore = project.getSelection().takeSnapshot();
        }
        boolean selectionCleared = project == null || project.getSelection().isCleared();
        boolean projectNeedsRefresh = false;
        // Marked applied before any action runs, so if an action throws part way, the flag already
        // claims applied while some actions are still in pending.
        applied = true;
        transactionManager.notifyUnknownChangesStarting();
        // Apply everything that has not been previously applied
        while (!pending.isEmpty()) {
            // Always take the head of pending so actions replay in the order they were first
            // registered; the action moves to done only after its apply() succeeds.
            final AbstractAction p = pending.get(0);
            try {
                if (p.needsProjectRefresh()) {
                    projectNeedsRefresh = true;
                }
                if (!selectionCleared && p.needsSelectionCleared()) {
                    project.getSelection().clear();
                    selectionCleared = true;
                }
                p.apply();
            } catch (Exception x) {
                Utils.println("Failed to apply action " + p, x);
                throw new TransactionFailed(this, x);
            } catch (Error e) {
                Utils.println("Failed to apply action " + p, e);
                throw e;
            }

            done.add(pending.remove(0));
        }
        // Listeners hear of the change only after every pending action has applied, never partway
        // through.
        for (AbstractAction p : done) {
            p.notifyObjectChange(ObjectListener.ActionType.APPLIED);
        }
        if (project != null && projectNeedsRefresh) {
            project.needsRefresh();
        }
        transactionManager.notifyUnknownChanges();
        // Only restored when a post-change snapshot exists; otherwise the selection is left as the
        // applied actions left it.
        if (project != null && selectionAfter != null) {
            project.getSelection().restoreSelection(selectionAfter);
        }
    }

    /**
     * Return true if this Transaction has no registered actions.
     *
     * @return true if this Transaction has no registered actions
     */
    public synchronized boolean isEmpty() {
        return pending.isEmpty() && done.isEmpty();
    }

    /**
     * Return true if this Transaction has been closed.
     *
     * @return true if this Transaction has been closed
     */
    public boolean isClosed() {
        return closed;
    }

    @Override
    public String toString() {
        return "Transaction(desc=\"" + description + "\")";
    }

    /**
     * Register the setting of an Effect on a node.
     * This method will set the 'input' property of the effect to the current
     * node effect automatically.
     * 
     * @param element Element to target
     * @param effect non-null Effect to add to the target Element
     */
    public synchronized void addEffect(@Nonnull Element element, @Nonnull Effect effect) {
        final Node target = element.getNode();
        // Always add new elements at the top of the effect chain.
        if (target.getEffect() != null) {
            try {
                // Reflection, because setInput is not on the Effect base class; when the effect
                // has no such method it silently replaces the existing chain instead of wrapping
                // it.
                Method m = effect.getClass().getMethod("setInput", Effect.class);
                m.invoke(effect, target.getEffect());
            } catch (NoSuchMethodException ex) {
                // not a fatal error
            } catch (Exception ex) {
                Utils.println("Could not find setInput method", ex);
            }
        }
        // The old value is passed as null.
        setProperty(element, target, PropUtils.Node_EFFECT, effect, null);
    }

    /**
     * Called to remove a given Effect from a node.
     * 
     * @param actor The Element that uses the Effect to be removed
     * @param effect Effect to remove from the Element
     */
    public synchronized void removeEffect(@Nonnull Element actor, @Nonnull Effect effect) {
        final Effect root = actor.getNode().getEffect();
        // The chain is taken from the node's root effect by following input links; index 0 is the
        // root.
        final List<Effect> effects = StageUtils.getLinkedEffects(root);
        final int index = effects.indexOf(effect);
        boolean needsChangeEvent = true;

        // If the effect does not exist somewhere in the chain there is nothing to do
        if (index == -1) {
            return;
        }

        // Removing index i means linking effect i-1 to effect i+1. For example, in chain [A, B, C]
        // with B removed, A's input becomes C, and B's input is set to null so B no longer refers
        // to C.
        final Effect parent = index == 0 ? null : effects.get(index - 1);
        final Effect next = index + 1 < effects.size() ? effects.get(index + 1) : null;

        if (next != null) {
            Prop p = EffectUtils.getInput(effect);
            setProperty(actor, effect, p, null, next);
        }

        if (parent != null) {
            Prop p = EffectUtils.getInput(parent);
            setProperty(actor, parent, p, next, effect);
        } else {
            // Special case: The removed effect is the first effect in the chain
            setProperty(actor, actor.getNode(), PropUtils.Node_EFFECT, next, effect);
            needsChangeEvent = false;
        }

        if (needsChangeEvent) {
            // When only an inner effect's input changed, the node's Node_EFFECT is still reported
            // as changed so listeners of the node see the chain edit.
            register(new EmitChangeEventAction(actor, actor.getNode(), PropUtils.Node_EFFECT));
        }
    }

    @SuppressWarnings("unchecked")
    public void setAnchorFor(Element e, Node n, PropUtils.LayoutConstraint<Double> anchor, double value,
            PixelRounding rounding) {
        AbstractAction action = new SetAnchorAction(e, n, anchor, rounding.round(value), null);
        register(action);
    }
    
    public void removeAnchorFor(Element e, Node n, PropUtils.LayoutConstraint<Double> anchor) {
        AbstractAction action = new SetAnchorAction(e, n, anchor, null, null);
        register(action);
    }
    
    @SuppressWarnings("unchecked")
    public <T> void setLayoutConstraintFor(Element e, Node n, PropUtils.LayoutConstraint<T> anchor, T value) {
        AbstractAction action = new SetConstraintAction(e, n, anchor, value, null);
        register(action);
    }
    
    public void removeLayoutConstraintFor(Element e, Node n, PropUtils.LayoutConstraint<?> anchor) {
        AbstractAction action = new SetConstraintAction(e, n, anchor, null, null);
        register(action);
    }

    public synchronized void setProperty(Element element, Object target, Prop prop, Object newValue, Object oldValue) {
        assert !prop.isStatic() : "Passing a static prop to setProperty: is it what you intended?";
        AbstractAction action = new SetPropertyAction(element, target, prop, newValue, oldValue);
        register(action);
    }
    
    /**
     * Set a property that is either a plain Prop or a layout constraint on a
     * Node. Any other kind of property aborts the transaction.
     */
    public void setProperty(Element element, Object target, ModelProperty prop, Object newValue, Object oldValue) {
        if (prop.isProp()) {
            setProperty(element, target, prop.getProp(), newValue, oldValue);
        } else if (prop.isLayoutConstraint() && target instanceof Node) {
            @SuppressWarnings("unchecked")
            PropUtils.LayoutConstraint<Object> constraint = prop.getLayoutConstraint();
            setLayoutConstraintFor(element, (Node)target, constraint, newValue);
        } else {
            UnsupportedOperationException failed =
                    new UnsupportedOperationException("Can't set " + prop + " on " + target);
            // Abort before throwing so the actions already in this transaction are rolled back
            // rather than left half-applied.
            abort(failed);
            throw failed;
        }
    }

    /**
     * Set complex property on a target that is a component's property in ComponentPath.
     * <br/>
     * There are 3 types of complex property:
     * <ul>
     * <li>{@link PropUtils#Toggle_SELECTED} </li>
     * <li>{@link PropUtils#GRID_COLUMN_INDEX} </li>
     * <li>{@link PropUtils#GRID_ROW_INDEX} </li>
     * </ul>
     * Depending of the type of property the method will change the state of other
     * Node to keep toggle group in per-expected state or trim GridPane's row or column
     * span when it exceeds the grid's size.
     */
    private void setComplexProperty(ComponentPath targetPath, ModelProperty prop, Object newValue, Object oldValue) {
        final Object target = targetPath.getTargetChild();
        Element element = Element.forNode(targetPath.getNearestParentNode());
        
        assert prop.isComplex() : "Property is not complex: " + prop;
        assert !prop.isProp() || prop.getProp().owner.isInstance(target);

        // at this level, only handle properties that also need to alter state or have a side effect.
        if (prop.isFor(PropUtils.Toggle_SELECTED)) {
            assert target instanceof javafx.scene.control.Toggle;
            ToggleGroup group = ((Toggle) target).getToggleGroup();
            // Complex property if the previous selected toggle must be unselected
            boolean isComplex = group != null && group.getToggles().size() > 1 && Boolean.TRUE.equals(newValue);
            if (isComplex) {
                Toggle previous = group.getSelectedToggle();
                if (previous != null && previous != target) {
                    Element e = null;
                    // A toggle that is not a Node, such as a menu item, is mapped to the nearest
                    // parent node of its first user-defined component path to get an Element.
                    if (!(previous instanceof Node)) {
                        Project project = getTransactionManager().getProject();
                        for (ComponentPath p : project.lookupComponentPath(previous)) {
                            // also need to make sure the node is actually in the document (i.e. it is user-defined)
                            if (!project.isComponentUserDefined(p.getTargetReference())) {
                                continue;
                            }
                            Node n = p.getNearestParentNode();
                            if (n != null) {
                                e = Element.forNode(n);
                            }
                            if (e != null) {
                                break;
                            }
                        }
                    } else {
                        e = Element.forNode((javafx.scene.Node) previous);
                    }
                    if (e != null) {
                        // The previous toggle is deselected first as its own registered action, so
                        // undo restores both toggles.
                        setProperty(e, previous, prop, false, null);
                    }
                }
            }
            setProperty(element, target, prop, newValue, oldValue);
        } else if (prop.isFor(PropUtils.GRID_COLUMN_INDEX) || prop.isFor(PropUtils.GRID_ROW_INDEX)) {
            Object container = targetPath.getTargetReference().getParentComponent();
            assert container instanceof GridPane;
            assert target instanceof javafx.scene.Node;
            assert element != null && element.getNode() == target;
            GridPane gridPane = (GridPane) container;
            GridPaneComponentDefinition definition
                    = (GridPaneComponentDefinition) ComponentDictionary.lookupContainerDefinition(GridPane.class);
            GridPaneComponentDefinition.Grid grid = definition.getGridFor(gridPane);

            // Figure out what axis is impacted
            GridPaneComponentDefinition.GridAxis axis
                    = prop.isFor(PropUtils.GRID_COLUMN_INDEX)
                            ? GridPaneComponentDefinition.GridAxis.COLUMN
                            : prop.isFor(PropUtils.GRID_ROW_INDEX) ? GridPaneComponentDefinition.GridAxis.ROW : null;
            assert axis != null;

            // Save the grid size before we change anything
            int size = axis.getSize(grid);

            // Apply the value change
            setProperty(element, target, prop, newValue, oldValue);
            // Then if needed make the span smaller
            definition.trimSpanIfNeeded(axis, gridPane, (javafx.scene.Node) target, size, this);  /* calls another action */

        } else {
            assert false : "Property is not complex: " + prop;
            setProperty(element, target, prop, newValue, oldValue);
        }
    }

    /**
     * Calls {@link #setProperty(Element, Object, ModelProperty, Object, Object)}
     * if the oldvalue != newValue
     */
    public void setPropertyIfDifferent(Element element, Object target, ModelProperty prop, Object newValue) {
        Object oldValue = prop.get(target);
        // Equality uses equals(), with null equal only to null, so a value equal to the current
        // one registers no action.
        boolean equal = newValue == null ? oldValue == null : newValue.equals(oldValue);
        if (!equal) {
            setProperty(element, target, prop, newValue, oldValue);
        }
    }
    
    /**
     * Sets the property, handling complex properties specially, if the
     * newvalue is different from the old value.
     */
    public void setIfDifferent(Element element, ComponentPath targetPath, Object target, ModelProperty prop, Object newValue) {
        assert targetPath != null;
        assert target != null;
        Object oldValue = prop.get(target);
        boolean equal = newValue == null ? oldValue == null : newValue.equals(oldValue);
        if (!equal) {
            if (prop.isComplex()) {
                assert target == targetPath.getTargetChild();
                setComplexProperty(targetPath, prop, newValue, oldValue);
            } else {
                setProperty(element, target, prop, newValue, oldValue);
            }
        }
    }


    /**
     * Sets a single double-valued control property of a curve by name.
     */
    public void setCurveProperty(Element actor, Object target, String xProperty, double control, double oldControl) {
        setProperty(actor, target, Prop.of(target, xProperty), control, oldControl);
    }


    public void setTextProperty(Element actor, Node node, String property, String label, String oldLabel) {
        setProperty(actor, node, Prop.of(node, property), label, oldLabel);
    }

    public void addElementChild(Element parent, AbstractElement child) {
        // An index of -1 is handed to the container definition, which decides where the child
        // goes.
        addElementChild(parent, child, -1);
    }

    public void addElementChild(Element parent, AbstractElement child, int index) {
        final ContainerComponentDefinition def =
                ComponentDictionary.lookupContainerDefinition(parent.getNode().getClass());
        def.addChild((Parent) parent.getNode(), child.bean(), index, this);
    }

    public void addElementChildToList(Element parent, Element child, Prop listProperty, int addAt) {
        AbstractAction action = new AddElementChildToListAction(parent, child, listProperty, addAt);
        register(action);
    }
    
    @SuppressWarnings("unchecked")
    public void addItemToList(Element containingElement, Object target, Prop listProperty, Object item, int addAt) {
        assert !(item instanceof Node) : "Should use addElementChildToList instead";
        AbstractAction action = new AddItemToListAction(containingElement, target, listProperty, item, addAt);
        register(action);
    }
    
    @SuppressWarnings("unchecked")
    public void removeItemFromList(Element containingElement, Object target, Prop listProperty, Object item) {
        assert !(item instanceof Node) : "Should use removeElementChildFromList instead";
        AbstractAction action = new RemoveItemFromListAction(containingElement, target, listProperty, item);
        register(action);
    }

    public void setElementChild(Element parent, Object container, Element child, Prop childProperty) {
        AbstractAction action = new SetElementChildAction(parent, container, child, childProperty);
        register(action);
    }


    /**
     * Register a child removal action. At present this can be called only for
     * a Node-based parent and containing element.
     *
     * @param parent containing parent element
     * @param child child element to remove
     */
    public void removeElementChild(Element parent, AbstractElement child) {
        final ContainerComponentDefinition def =
                ComponentDictionary.lookupContainerDefinition(parent.getNode().getClass());
        def.removeChild((Parent) parent.getNode(), child.bean(), this);
    }

    public void removeElementChildFromList(Element parent, Element child, Prop listProperty) {
        AbstractAction action = new RemoveElementChildFromListAction(parent, child, listProperty);
        register(action);
    }

    public void unsetElementChild(Element parent, Object container, Element child, Prop childProperty) {
        AbstractAction action = new UnsetElementChildAction(parent, container, child, childProperty);
        register(action);
    }

    /*
     *  Moves a child from one parent to another at the given index.
     */
    public void reparentElementChild(Element oldParent, Element newParent, int newIndex, Element child) {
        // Removal is registered before insertion so the child is detached before it is added to
        // its new parent; both are actions in this one transaction.
        removeElementChild(oldParent, child);
        addElementChild(newParent, child, newIndex);
    }

    public void setTransforms(Element actor, List<Transform> newTransforms, List<Transform> oldTransforms) {
        setProperty(actor, actor.getNode(), PropUtils.Node_TRANSFORMS, newTransforms, oldTransforms);
    }

    public void setFxmlPropertyString(Element actor, Object owner, ModelProperty prop, 
                                        ModelProperty.ModelPropertyType type, String fxmlString) {
        // A PLAIN type carries no FXML string; the value is re-read from the element and set as an
        // ordinary property.
        assert type != ModelProperty.ModelPropertyType.PLAIN || fxmlString == null;
        assert ModelTracker.validate(owner, prop, type, fxmlString);
        if (ModelProperty.ModelPropertyType.PLAIN == type) {
            Object newValue = actor.getPropertyValue(owner, prop, prop.get(owner));
            setProperty(actor, owner, prop, newValue, null);
        } else if (ModelProperty.ModelPropertyType.I18N == type) {
            register(new StoreI18NKey(actor, owner, prop, fxmlString));
        } else {
            // Any type other than PLAIN or I18N is stored as the FXML input type of the same name.
            register(new StoreFxmlPropertyType(actor, owner, prop, TargetPropertyValue.FxmlInputType.valueOf(type), fxmlString));
        }
    }

    // Members of the state model (runtime/ElementStates, ElementPaste).

    /**
     * Registers the paste of a child element into the children of the parent's node; the child's
     * node goes at the end.
     */
    public void pasteElementChild(Element parent, Element child,
            com.oracle.javafx.authoring.runtime.ElementPaste.PasteMethod method) {
        register(new PasteElementChildAction(parent, child, null, method));
    }

    /**
     * Where a component stood in its transitions at one moment: its last and next state and the
     * time into the transition, in milliseconds.
     */
    public static final class PointInTime {
        public final String lastState;
        public final String nextState;
        public final long time;

        public PointInTime(String lastState, String nextState, long time) {
            this.lastState = lastState;
            this.nextState = nextState;
            this.time = time;
        }
    }

    /** Adds the behavior to the element, undoably (layers panel drops, StageView.addElementBehaviors). */
    public void addBehavior(Element element, com.oracle.javafx.authoring.runtime.Behavior behavior) {
        register(new AddBehaviorAction(element, behavior));
    }

    /** Removes the behavior from its element, undoably (behaviors panel delete). */
    public void deleteBehavior(com.oracle.javafx.authoring.runtime.Behavior behavior) {
        register(new DeleteBehaviorAction(behavior));
    }
}
