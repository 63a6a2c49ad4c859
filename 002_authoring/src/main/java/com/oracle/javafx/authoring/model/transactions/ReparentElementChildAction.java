/*
 * Moves a child element from one parent's children to another's, as a composite of a remove action
 * and an add action. apply runs the removal first and then the add. reverse undoes the add before
 * undoing the removal. Getters expose both halves and their indices. The element, target and
 * change notice all follow the new parent.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Element;

import javafx.scene.Node;

import javax.annotation.Nonnull;

public class ReparentElementChildAction extends CompositeAction {

    private final RemoveElementChildAction removeFrom;
    private final AddElementChildAction addTo;

    ReparentElementChildAction(@Nonnull Element fromParent,
            @Nonnull Element toParent, @Nonnull Element child,
            Node whereFrom, Node whereTo, int whereAt) {
        // Both halves get the same child: the remove side records the old index, and the add side
        // inserts at whereAt.
        removeFrom = new RemoveElementChildAction(fromParent, child, whereFrom);
        addTo = new AddElementChildAction(toParent, child, whereTo, whereAt);
    }

    public Element getChild() {
        return removeFrom.getChild();
    }

    public Element getNewParent() {
        return addTo.getParent();
    }

    public Element getOldParent() {
        return removeFrom.getParent();
    }

    public Node getWhereFrom() {
        return removeFrom.getWhere();
    }

    public Node getWhereTo() {
        return addTo.getWhere();
    }

    public int getAddedAtIndex() {
        return addTo.getChildPosition();
    }

    public int getRemovedFromIndex() {
        return removeFrom.getChildPosition();
    }

    public RemoveElementChildAction getRemoveFromAction() {
        return removeFrom;
    }

    public AddElementChildAction getAddToAction() {
        return addTo;
    }

    @Override
    public Element getElement() {
        return addTo.getElement();
    }

    @Override
    public Object getTarget() {
        return addTo.getTarget();
    }

    @Override
    public void apply() throws Exception {
        // The child is taken out of its old list before it is added to the new one.
        invoke(Invoke.APPLY, removeFrom, addTo);
        // The document model is told of both steps as of registered actions, once: the actions it
        // registers in this transaction redo themselves.
        if (!tracked) {
            // Set before the two calls, so any later apply skips the registration.
            tracked = true;
            com.oracle.javafx.authoring.runtime.ModelTracker.actionRegistered(removeFrom);
            com.oracle.javafx.authoring.runtime.ModelTracker.actionRegistered(addTo);
        }
    }

    /** Whether the document model was told of the remove and the add. */
    private boolean tracked;

    @Override
    public void reverse() throws Exception {
        // Mirror of apply: take the child out of the new parent, then put it back at its recorded
        // old index.
        invoke(Invoke.REVERSE, addTo, removeFrom);
    }

    @Override
    protected void notifyObjectChange(ObjectListener.ActionType type) {
        // Sends one notice, keyed to the new parent and the node holding its children, with no
        // property.
        getTransactionManager().notifyChange(this, type,
                addTo.getParent(),
                AbstractElementChildAction.getSequenceHolder(addTo.getParent(),
                        addTo.getWhere()), (Prop)null);
    }
}
