package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.NodeSequence;
import com.oracle.javafx.authoring.model.Handle;
import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Element;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Parent;

import javax.annotation.Nonnull;

/**
 * Some action affecting a parent element.
 */
abstract class AbstractElementChildAction extends SetPropertyAction {

    private final Handle<Element> parentH;

    AbstractElementChildAction(@Nonnull Element parent, @Nonnull Object target, @Nonnull Prop property, Object newValue, Object oldValue) {
        super(parent, target, property, newValue, oldValue);
        parentH = Handle.make(parent);
    }

    public Element getParent() {
        return parentH.get();
    }

    @Override
    @SuppressWarnings("element-type-mismatch")
    protected void notifyObjectChange(ObjectListener.ActionType type) {
        // Reports against the parent and its node rather than getTarget(), so listeners see the
        // parent even when a different target was given.
        getTransactionManager().notifyChange(this, type, getParent(), getParent().getNode(), getProperty());
    }

    @Override
    public Element getElement() {
        return getParent();
    }

    /**
     * Return true; changing the children of an element requires the selection to be cleared.
     */
    @Override
    public boolean needsSelectionCleared() {
        // Returns true because changing an element's children requires the selection to be
        // cleared.
        return true;
    }

    // Child actions that move a child element's node in or out of a children sequence
    // (AddElementChildAction, RemoveElementChildAction, ReparentElementChildAction).

    /** The child element moved, for actions made with a child; null otherwise. */
    private Handle<Element> childH;

    /** The node whose children hold the child's node; null when it is the parent's own node. */
    private Node where;

    /**
     * An action on the children sequence of {@code where} (the parent's node when null) that adds
     * or removes the node of {@code child}. The property reported to listeners is the holder's
     * children property.
     */
    AbstractElementChildAction(@Nonnull Element parent, @Nonnull Element child, Node where) {
        this(parent, getSequenceHolder(parent, where),
                Prop.of(getSequenceHolder(parent, where), "children"), null, null);
        this.childH = Handle.make(child);
        this.where = where;
    }

    /** The node whose children sequence holds the children of the parent element at where. */
    public static Parent getSequenceHolder(Element parent, Node where) {
        return (Parent) (where != null ? where : parent.getNode());
    }

    public Element getChild() {
        return (childH == null) ? null : childH.get();
    }

    public Node getChildNode() {
        return getChild().getNode();
    }

    public Node getWhere() {
        return where;
    }

    /** For a child action, the holder's children before and after its last apply (its old and new value). */
    private java.util.List<Node> childrenBefore, childrenAfter;

    @Override
    public Object getNewValue() {
        return (childH == null) ? super.getNewValue() : childrenAfter;
    }

    @Override
    public Object getOldValue() {
        return (childH == null) ? super.getOldValue() : childrenBefore;
    }

    /**
     * Makes the change of a child action on the children sequence, keeping the children before and after an apply as
     * the old and new value, and tells the sequence's collection model of it, as SetPropertyAction.apply does.
     */
    protected void changeChildren(ObjectListener.ActionType type, Runnable change) {
        java.util.List<Node> before = new java.util.ArrayList<>(getChildrenSequence());
        change.run();
        if (type == ObjectListener.ActionType.APPLIED) {
            childrenBefore = before;
            childrenAfter = new java.util.ArrayList<>(getChildrenSequence());
        }
        com.oracle.javafx.authoring.runtime.Model model =
                com.oracle.javafx.authoring.runtime.Model.createOrGetModelForProp(getTarget(), getProperty(), null);
        if (model instanceof com.oracle.javafx.authoring.runtime.CollectionModel) {
            ((com.oracle.javafx.authoring.runtime.CollectionModel) model).update(
                    com.oracle.javafx.authoring.util.Utils.ValueChange.valueOf(this, type));
        }
    }

    /** The live children sequence the child's node is added to or removed from. */
    protected ObservableList<Node> getChildrenSequence() {
        return NodeSequence.getChildren(getSequenceHolder(getParent(), where));
    }
}
