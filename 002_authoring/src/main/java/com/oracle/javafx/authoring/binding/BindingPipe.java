package com.oracle.javafx.authoring.binding;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.metadata.Info;
import com.oracle.javafx.authoring.metadata.PropertyMeta;
import com.oracle.javafx.authoring.metadata.PropertySet;
import com.oracle.javafx.authoring.model.TransactionListener;
import com.oracle.javafx.authoring.model.transactions.AbstractAction;
import com.oracle.javafx.authoring.model.transactions.BindAction;
import com.oracle.javafx.authoring.model.transactions.DeleteBehaviorAction;
import com.oracle.javafx.authoring.model.transactions.DeleteBindAction;
import com.oracle.javafx.authoring.model.transactions.ReorderBehaviorAction;
import com.oracle.javafx.authoring.model.transactions.SetPropertyAction;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.model.transactions.events.ActionRegistered;
import com.oracle.javafx.authoring.model.transactions.events.TransactionEvent;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Behavior;
import com.oracle.javafx.authoring.runtime.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.ObservableList;

/**
 * Listens for registered transaction actions and rebuilds the input/output chain of an element's
 * behaviors as bind actions, so each behavior's output feeds the next one's input in list order.
 */
class BindingPipe implements TransactionListener {

    private final static String INPUT = "input";
    private final static String OUTPUT = "output";

    /**
     * The bindings to register bind actions with.
     */
    private ATBinding bindings;

    /**
     * Holds some data to bind an element.
     */
    private static class BindingStackElement {

        private Object bean;
        private Prop input;
        private Prop output;

        BindingStackElement(Object bean, Prop input, Prop output) {
            this.bean = bean;
            this.input = input;
            this.output = output;
        }

        public Object getBean() {
            return bean;
        }

        public Prop getInput() {
            return input;
        }

        public Prop getOutput() {
            return output;
        }

        @Override
        public String toString() {
            return "input: " + getInput() + "; output: " + getOutput();
        }
    }

    /**
     * An internal binding stack to hold the bindings.
     */
    private class BindingStack {

        private Element element;

        BindingStack(Element element) {
            this.element = element;
        }
        List<BindingStackElement> list = new ArrayList<BindingStackElement>();
        BindingStackElement start;
        BindingStackElement stop;

        void addElement(Object b, Prop in, Prop out) {
            list.add(new BindingStackElement(b, in, out));
        }

        /**
         * A second behavior with only an output throws here, and that aborts the whole rebinding
         * for the element.
         */
        void setStart(Object startB, Prop startP) {
            if (start != null) {
                throw new IllegalArgumentException("Already found binding start: " + start);
            }
            start = new BindingStackElement(startB, null, startP);
        }

        /**
         * Likewise, a second behavior with only an input aborts the rebinding.
         */
        void setStop(Object stopB, Prop stopP) {
            if (stop != null) {
                throw new IllegalArgumentException("Already found binding stop: " + stop);
            }
            stop = new BindingStackElement(stopB, stopP, null);
        }

        /**
         * Binds the elements of this stack.
         * This method checks for all bindings in stack if a correct binding exists in
         * {@link #bindings}.  
         * @param transaction the transaction to register the actions with, or null to apply them directly
         * @throws java.lang.Exception
         */
        void bind(Transaction transaction) throws Exception {
            // Without a start element, the first intermediate element acts as the source and the
            // loop begins at index 1; an empty list with no start binds nothing, even if a stop
            // exists.
            BindingStackElement current = null;
            int startIndex = 0;
            if (start != null) {
                current = start;
            } else {
                if (list.isEmpty()) {
                    return;
                }
                current = list.get(0);
                startIndex = 1;
            }
            // Each step binds the previous element's output to this element's input, so behaviors
            // A(out), B(in,out), C(in) give two binds, A to B and B to C.
            for (int i = startIndex; i < list.size(); i++) {
                BindingStackElement e = list.get(i);
                bindTarget(element, current.getOutput(), current.getBean(), e.getInput(), e.getBean(), transaction);
                current = e;
            }
            // When the list is empty the stop is bound straight to the start's output; if only a
            // stop exists, current is null and this call fails.
            if (stop != null) {
                bindTarget(element, current.getOutput(), current.getBean(), stop.getInput(), stop.getBean(), transaction);
            }
        }

        private void bindTarget(Element element, Prop output, Object source, Prop input, Object target, Transaction transaction) throws Exception {
            /*
             * First delete an existing binding from another source to the target.
             */
            removeBindForTarget(output, source, input, target, transaction);

            /*
             * Bind now prop to nextTarget
             */
            BindAction action = new BindAction(bindings, element, output, source, element, input, target);
            if (transaction == null) {
                action.apply();
            } else {
                transaction.register(action);
            }
        }

        /**
         * At most one existing binding into the target property is removed, because the loop
         * breaks after the first match.
         */
        private void removeBindForTarget(Prop output, Object source, Prop input, Object target, Transaction transaction) throws Exception {
            for (ATBinding.Binding b : bindings.getBindings()) {
                if (b.getTarget().getBean().equals(target) && b.getTarget().getProp().equals(input)) {
                    /*
                     * check if the source is the same, if it is the same do nothing
                     */
                    if (!b.getSource().getBean().equals(source) && !b.getTarget().getProp().equals(output)) {
                        /*
                         * Remove the existing binding. First delete then create the new bind.
                         */
                        DeleteBindAction rAction = new DeleteBindAction(bindings, b);
                        // The delete is registered before the new bind in the same transaction, so
                        // applying the transaction removes the old source first.
                        if (transaction == null) {
                            rAction.apply();
                        } else {
                            transaction.register(rAction);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Bind this element without a transaction.
     */
    public void bindElement(Element element) throws Exception {
        bindThemAll(element, null);
    }

    /**
     * The pipeline which binds the input / output properties of two behaviors.
     */
    BindingPipe(Project project, ATBinding bindings) {
        // Registers as listener so that later behavior changes on any element rebind; the
        // one-argument constructor does not listen.
        this(bindings);
        /*
         * If a behavior is added to the element, a new binding must be generated.
         */
        project.getTransactionManager().addListener(this);
    }

    BindingPipe(ATBinding bindings) {
        this.bindings = bindings;
    }

    /**
     * Method to  receive Transaction events.
     */
    @Override
    public void receive(TransactionEvent event) {
        /*
         * Update the model from the received event.
         * If the behaviors are set, deleted or reordered, the input / output
         * properties of the behaviors are bound again.
         */
        if (event instanceof ActionRegistered) {
            AbstractAction action = ((ActionRegistered) event).getAction();
            if (action instanceof SetPropertyAction) {
                SetPropertyAction sa = (SetPropertyAction) action;
                // Only changes to the property named "behaviors" trigger rebinding; other property
                // changes are ignored.
                if (sa.getProperty().name.equals("behaviors")) {
                    Element e = action.getElement();
                    /*
                     * The behaviors have changed. Now bind.
                     */
                    try {
                        // New binds go into the same transaction as the triggering action, so they
                        // are applied or undone together with it.
                        bindThemAll(e, action.getTransaction());
                    } catch (Exception ex) {
                        // Failures are only logged, so a rejected chain leaves the transaction
                        // without new binds rather than cancelling the action.
                        Logger.getLogger(BindingPipe.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            } else if (action instanceof DeleteBehaviorAction || action instanceof ReorderBehaviorAction) {
                Element e = action.getElement();
                /*
                 * A behavior was deleted or the behaviors were reordered. Now bind again.
                 */
                try {
                    bindThemAll(e, action.getTransaction());
                } catch (Exception ex) {
                    Logger.getLogger(BindingPipe.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Binds the input / output of all behaviors.
     * @param transaction the transaction to register this actions with
     *
     */
    private void bindThemAll(Element element, Transaction transaction) throws Exception {
        BindingStack stack = new BindingStack(element);
        for (int i = 0; i < element.getBehaviors().size(); i++) {
            Behavior b = element.getBehaviors().get(i);
            Info info = Info.getFor(b);
            PropertyMeta in = null;
            PropertyMeta out = null;
            // If a behavior declares several properties named input or output, the last one found
            // in category order wins.
            for (PropertySet s : info.getCategories()) {
                for (PropertyMeta p : s.getProperties()) {
                    if (p.getName().equals(INPUT)) {
                        in = p;
                    }
                    if (p.getName().equals(OUTPUT)) {
                        out = p;
                    }
                }
            }
            /*
             * If only an input is available the element must be the stop element.
             * If an output and input is set it must be an intermediate element.
             * If only output found then it must be the first element in the pipe
             */
            if (in == null && out != null) {
                stack.setStart(b, out.getProp());
            } else if (in != null && out != null) {
                stack.addElement(b, in.getProp(), out.getProp());
            } else if (in != null && out == null) {
                stack.setStop(b, in.getProp());
            }
        }
        stack.bind(transaction);
    }
}
