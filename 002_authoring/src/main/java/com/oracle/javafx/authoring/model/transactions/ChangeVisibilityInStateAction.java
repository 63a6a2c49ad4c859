package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.ComponentState;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ElementStates;

/**
 * Changes visibility of node in certain state.
 */
public class ChangeVisibilityInStateAction extends StoreStatePropertyTarget {

    private boolean changed = false;
    RefreshPolicy policy;

    public enum RefreshPolicy {
        /**
         * Says when the shown state is refreshed after the change: never, on apply, on reverse, or
         * both.
         */
        NEVER, ON_APPLY, ON_REVERSE, ON_BOTH;
        
        public boolean refreshOnApply() {
            switch(this) {
                case NEVER: case ON_REVERSE:
                    return false;
                default:
                    return true;
            }
        }
        
        public boolean refreshOnReverse() {
            switch(this) {
                case NEVER: case ON_APPLY:
                    return false;
                default:
                    return true;
            }
        }
        
        /**
         * A change at the start needs a refresh when reversed, a change at the end when applied;
         * e.g. (true, false) gives ON_REVERSE.
         */
        public static RefreshPolicy valueOf(boolean atStart, boolean atEnd) {
            if (atStart && atEnd) {
                return ON_BOTH;
            }
            if (atStart) {
                return ON_REVERSE;
            }
            if (atEnd) {
                return ON_APPLY;
            }
            return NEVER;
        }
        
        /**
         * Combines refresh moments; ON_APPLY with ON_REVERSE gives ON_BOTH.
         */
        public static RefreshPolicy union(RefreshPolicy p0, RefreshPolicy p1) {
            if (p0 == p1) {
                return p0;
            }
            if (p0 == ON_BOTH || p1 == ON_BOTH) {
                return ON_BOTH;
            }
            if (p0 == NEVER) {
                return p1;
            }
            if (p1 == NEVER) {
                return p0;
            }
            
            // any other combination yields ON_BOTH
            return ON_BOTH;
        }
        
        /**
         * Keeps only shared moments; ON_BOTH with ON_APPLY gives ON_APPLY.
         */
        public static RefreshPolicy intersection(RefreshPolicy p0, RefreshPolicy p1) {
            if (p0 == p1) {
                return p0;
            }
            if (p0 == NEVER || p1 == NEVER) {
                return NEVER;
            }
            
            if (p0 == ON_BOTH) {
                return p1;
            }
            
            if (p1 == ON_BOTH) {
                return p0;
            }
            
            // ON_APPLY and ON_REVERSE have nothing in common
            return NEVER;
        }
    }
    
    /**
     * Creates new action which refreshes the current state both when applied
     * and when reversed.
     * 
     * @param componentState which owns state to change
     * @param element which visibility will change
     * @param presence which will be set for state
     * @param stateName name of the state to change
     */
    public ChangeVisibilityInStateAction(ComponentState componentState, Element element, boolean presence, String stateName) {
        this(componentState, element, presence, stateName, RefreshPolicy.ON_BOTH);
    }
    
    /**
     * Creates new action.
     * @param componentState which owns state to change
     * @param element which visibility will change
     * @param presence which will be set for state
     * @param stateName name of the state to change
     * @param policy policy to refresh states to which belongs this action
     * 
     * @see com.oracle.javafx.authoring.model.transactions.ChangeVisibilityInStateAction.RefreshPolicy
     */
    public ChangeVisibilityInStateAction(ComponentState componentState, Element element, boolean presence, String stateName, RefreshPolicy policy) {
        // Visibility is stored per state and the property is made state driven.
        super(componentState, element, element.getNode(), PropUtils.VISIBLE, presence, stateName, StoreType.ADD_OR_MODIFY, ChangeControlType.MAKE_STATE_DRIVEN);
        this.policy = policy;

    }

    public boolean getPresence() {
        // The value was boxed from a boolean in the constructor, so the cast holds.
        return (Boolean) getNewValue();
    }

    @Override
    public void apply() throws Exception {
        // Visibility is compared before and after to decide whether listeners are notified.
        boolean oldv = getElement().getNode().isVisible();
        super.apply();
        // A refresh happens only when the edited state is the one currently shown.
        if(policy.refreshOnApply() && getComponentState().getLastState().equals(getStateName())) {
            ElementStates.refreshState(getComponentState());
        }
        boolean newv = getElement().getNode().isVisible();
        changed = newv != oldv;
    }

    @Override
    public void reverse() throws Exception {
        boolean oldv = getElement().getNode().isVisible();
        super.reverse();
        if(policy.refreshOnReverse() && getComponentState().getLastState().equals(getStateName())) {
            ElementStates.refreshState(getComponentState());
        }
        boolean newv = getElement().getNode().isVisible();
        changed = newv != oldv;
    }

    @Override
    protected void notifyObjectChange(ObjectListener.ActionType type) {
        // Listeners hear nothing when the node's visibility did not actually change.
        if(changed) {
            getTransactionManager().notifyChange(this, type, getElement(), getTarget(), getProperty());
        }
    }

    @Override
    public String toString() {
        return "ChangePresenceIn{"
                + "element=" + getElement()
                + ", state=" + getStateName()
                + ", presence=" + getPresence()
                + '}';
    }
}
