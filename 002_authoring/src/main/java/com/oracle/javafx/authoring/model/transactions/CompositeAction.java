/*
 * Groups several actions so they apply or reverse together. On failure, the steps already run are
 * rolled back in reverse order before the error is rethrown. Invoke maps each direction to its
 * opposite, so one rollback loop serves both apply and reverse. The last fully successful group is
 * kept for change notifications.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.model.ObjectListener;

/**
 * An action which is composite of several actions.
 */
abstract class CompositeAction extends AbstractAction {

    /**
     * Helper for statement like this: <code>
     *  inner.apply() or inner.reverse()
     * </code>
     */
    protected static enum Invoke {

        /**
         * APPLY runs apply, and its reverse undoes the step with reverse.
         */
        APPLY {

                    @Override
                    public void apply(AbstractAction action) throws Exception {
                        action.apply();
                    }

                    @Override
                    public void reverse(AbstractAction action) throws Exception {
                        action.reverse();
                    }
                },

        /**
         * REVERSE runs reverse, and its reverse re-applies the step with apply.
         */
        REVERSE {

                    @Override
                    public void apply(AbstractAction action) throws Exception {
                        action.reverse();
                    }

                    @Override
                    public void reverse(AbstractAction action) throws Exception {
                        action.apply();
                    }
                };

        public abstract void apply(AbstractAction action) throws Exception;

        public abstract void reverse(AbstractAction action) throws Exception;
    }

    /**
     * Starts empty so that a notification before any successful invoke does nothing.
     */
    private AbstractAction[] done = new AbstractAction[0];

    protected void invoke(Invoke type, AbstractAction... actions) throws Exception {
        
        Throwable error = null;
        
        // keep index of an action that was invoked. Same index in reverse
        // order when applying the reverse type
        int i = 0;
        // Example: for actions [a, b, c] where b fails, i is 1. The rollback undoes only a, and c
        // never runs.
        while (i < actions.length) {
            try {
                AbstractAction action = actions[i];
                // A sub-action without a transaction is given the composite's transaction before
                // it runs.
                if (action.getTransaction() == null) {
                    action.inject(getTransaction());
                }
                type.apply(action);
                i++;
            } catch (Throwable t) {
                error = t;
                // rollback in reverse order starting before the failure index
                while (i > 0) {
                    --i;
                    AbstractAction action = actions[i];
                    type.reverse(action);
                }

                // The caught Throwable is rethrown with its own type after the rollback finishes.
                if (error instanceof Exception) {
                    throw (Exception) error;
                } else if (error instanceof Error) {
                    throw (Error) error;
                }
            }
        }

        // Set only after every action has succeeded, so a failed call leaves the earlier list in
        // place for notifications.
        done = actions;
    }

    @Override
    protected void notifyObjectChange(ObjectListener.ActionType type) {
        // Each recorded sub-action sends its own notification; null entries are skipped.
        for (AbstractAction action : done) {
            if(action != null) {
                action.notifyObjectChange(type);
            }
        }
    }
}
