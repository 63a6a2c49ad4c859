package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.runtime.ComponentState;
import com.oracle.javafx.authoring.runtime.Element;

import javax.annotation.Nonnull;

/**
 * Base class for actions which work with component {@linkplain ComponentState state}
 */
public abstract class AbstractStateAction extends AbstractAction {

    /**
     * Captured once at construction; a later replacement of the element's state object is not
     * seen.
     */
    private final ComponentState states;
    private final Element component;
    
    /**
     * @param component bearer of {@linkplain ComponentState state} the action will
     * operate with
     */
    public AbstractStateAction(@Nonnull Element component) {
        assert component != null;
        this.component = component;
        // The asserts only run with assertions enabled; otherwise a null state surfaces later at
        // first use.
        this.states = component.getComponentState();
        // component state should exist before any operation with it
        assert states != null;
    }

    @Nonnull
    @Override
    public Element getElement() {
        return component;
    }

    /** The component state this action changes. */
    @Nonnull
    @Override
    public Object getTarget() {
        return states;
    }

    /**
     * Get component state this action operates with
     * 
     * @return never null
     */
    @Nonnull
    public ComponentState getComponentState() {
        return states;
    }

    @Override
    protected void notifyObjectChange(ObjectListener.ActionType type) {
        // Listeners are told the STATES property of the component state changed, not a property of
        // the element.
        getTransactionManager().notifyChange(this, type, getElement(), getComponentState(), ComponentState.STATES);
    }
    
    /**
     * Get name of state this action affects
     * 
     * @return name of the state
     */
    public abstract String getStateName();
}
