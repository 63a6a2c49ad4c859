/*
 * Sets a Double-valued layout anchor on a node. It reuses SetConstraintAction's apply, reverse and
 * NONE handling, and only narrows the value and anchor getters to Double.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;

import javafx.scene.Node;

/**
 * Anchor assignment action.
 */
public class SetAnchorAction extends SetConstraintAction {

    protected SetAnchorAction(Element element, Node target, PropUtils.LayoutConstraint<Double> anchor, Double newValue, Double oldValue) {
        super(element, target, anchor, newValue, oldValue);
    }

    @Override
    public Double getNewValue() {
        // The constructor accepts only Double values, so this cast matches what was stored.
        return (Double)super.getNewValue();
    }

    @Override
    public Double getOldValue() {
        return (Double)super.getOldValue();
    }

    @SuppressWarnings("unchecked")
    @Override
    public PropUtils.LayoutConstraint<Double> getAnchor() {
        // Unchecked cast; it matches because the constructor accepts only a Double constraint.
        PropUtils.LayoutConstraint<Double> constraint = (PropUtils.LayoutConstraint<Double>)super.getAnchor();
        return constraint;
    }

    
    @Override
    public String toString() {
        return "SetAnchorAction(Element=" + getElement() + ", target=" + getTarget() + ", anchor=" + getAnchor() + ", value=" + getNewValue() + ")";
    }
}
