/*
 * Removes one binding through ATBinding and records removeBind's result, which applied() returns.
 * reverse re-registers the same Binding object. There is no owning element, and the target is the
 * bean of the binding's target operand.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.binding.ATBinding;
import com.oracle.javafx.authoring.runtime.Element;

import javax.annotation.Nonnull;

/**
 * Delete the specified Binding
 */
public class DeleteBindAction extends AbstractAction {

    private ATBinding.Binding binding;
    private ATBinding atbinding;
    private boolean ret;

    public DeleteBindAction(@Nonnull ATBinding atbinding, @Nonnull ATBinding.Binding binding) {
        this.binding = binding;
        this.atbinding = atbinding;
    }

    @Override
    public void apply() throws Exception {
        ret = atbinding.removeBind(binding);
    }

    public boolean applied() {
        return ret;
    }

    @Override
    public void reverse() throws Exception {
        atbinding.bind(binding);
    }

    @Override
    public Element getElement() {
        return null;
    }

    @Override
    public Object getTarget() {
        return binding.getTarget().getBean();
    }

}
