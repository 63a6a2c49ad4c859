package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.model.Handle;
import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Element;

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
}
