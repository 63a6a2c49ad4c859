package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.model.Handle;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Element;

import javax.annotation.Nonnull;

/**
 * Remove element from parent element action.
 */
public abstract class RemoveElementAction extends AbstractElementChildAction {

    private final Handle<Element> childH;

    RemoveElementAction(@Nonnull Element parent, @Nonnull Object target, @Nonnull Prop property, @Nonnull Element child, Object newValue,
            Object oldValue) {
        super(parent, target, property, newValue, oldValue);
        childH = Handle.make(child);
    }

    /** A removal of the child's node from the children of where (the parent's node when null): RemoveElementChildAction. */
    RemoveElementAction(@Nonnull Element parent, @Nonnull Element child, javafx.scene.Node where) {
        super(parent, child, where);
        childH = Handle.make(child);
    }

    /**
     * Returns the element being removed; newValue and oldValue hold the whole property value, not
     * just this child.
     */
    public Element getChild() {
        return childH.get();
    }
}
