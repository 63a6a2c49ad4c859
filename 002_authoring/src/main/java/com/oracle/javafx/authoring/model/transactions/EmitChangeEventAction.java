/*
 * Carries no state change of its own: apply and reverse do nothing. Its only effect is the change
 * notification it sends to the transaction manager, naming the given element, target and property.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.model.Handle;
import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Element;

import javax.annotation.Nonnull;

/**
 * Send an object change event.
 */
public final class EmitChangeEventAction extends AbstractAction {

    private final Handle<Element> elementH;
    private final Prop property;
    private final Handle<Object> targetH;

    /**
     * Creates a new EmitChangeEventAction with the specified core parameters.
     */
    EmitChangeEventAction(@Nonnull Element element, @Nonnull Object target, @Nonnull Prop property) {
        this.property = property;
        this.elementH = Handle.make(element);
        this.targetH = Handle.make(target);
    }

    public Prop getProperty() {
        return property;
    }

    @Override
    public Object getTarget() {
        return targetH.get();
    }

    @Override
    public Element getElement() {
        return elementH.get();
    }

    @Override
    public void apply() throws Exception {
        // Do nothing
    }

    @Override
    public void reverse() throws Exception {
        // Do nothing
    }

    /**
     * Unlike AbstractAction's empty default, this passes the stored property, so listeners learn
     * which property of the target is reported as changed.
     */
    @Override
    protected void notifyObjectChange(ObjectListener.ActionType type) {
        getTransactionManager().notifyChange(this, type, getElement(), getTarget(), property);
    }

    void postRegisteredEvenet() {}

}
