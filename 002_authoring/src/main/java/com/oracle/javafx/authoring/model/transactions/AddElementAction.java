package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.model.Handle;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Element;

import javax.annotation.Nonnull;

/**
 * Add element to parent element action.
 */
public abstract class AddElementAction extends AbstractElementChildAction {

    private final Handle<Element> childH;

    protected AddElementAction(@Nonnull Element parent, @Nonnull Object target, @Nonnull Prop property, @Nonnull Element child, Object newValue, Object oldValue) {
        super(parent, target, property, newValue, oldValue);
        childH = Handle.make(child);
    }

    /** An add of the child's node to the children of where (the parent's node when null): AddElementChildAction. */
    AddElementAction(@Nonnull Element parent, @Nonnull Element child, javafx.scene.Node where) {
        super(parent, child, where);
        childH = Handle.make(child);
    }

    /**
     * Returns the element being added; newValue and oldValue hold the whole property value, not
     * just this child.
     */
    public Element getChild() {
        return childH.get();
    }

}
