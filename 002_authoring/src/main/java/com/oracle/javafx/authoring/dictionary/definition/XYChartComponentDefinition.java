/*
 * Exposes an XYChart's x and y axes to the editor as named children that can be read but not
 * replaced. getNamedChildProp maps XAXIS and YAXIS to persisted props and every other name to
 * null, and canHaveNamedChild is derived from that mapping. getNamedChild reads the axes straight
 * from the chart and asserts that the prop yields the same object. canSetNamedChild is false for
 * every name, so setNamedChild only throws.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.base.ResizableNodeComponentDefinition;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;

import javafx.scene.chart.XYChart;

/**
 * ComponentDefinition class for {@code XYChart} subclasses.
 */
public class XYChartComponentDefinition extends ResizableNodeComponentDefinition {

    public XYChartComponentDefinition(Class<? extends XYChart> instanceClass) {
        super(instanceClass);
    }


    @Override
    public Object getNamedChild(Object component, ComponentDefinition.ChildName childName) {
        assert component instanceof XYChart;
        // Wildcard type arguments suffice because only the axis objects are returned, never
        // inspected.
        XYChart<?, ?> chart = (XYChart) component;

        Object result;

        switch (childName) {
            case XAXIS :
                assert canHaveNamedChild(component, childName);
                result = chart.getXAxis();
                break;
            case YAXIS :
                assert canHaveNamedChild(component, childName);
                result = chart.getYAxis();
                break;
            default :
                assert !canHaveNamedChild(component, childName);
                result = null;
                break;
        }

        // Identity check: for XAXIS the value read through XYChart_X_AXIS must be the very axis
        // getXAxis returned. For other names the prop is null and the check is skipped.
        assert getNamedChildProp(component, childName) == null
                || getNamedChildProp(component, childName).get(component) == result;

        return result;
    }

    @Override
    public boolean canHaveNamedChild(Object component, ComponentDefinition.ChildName childName) {
        assert component instanceof XYChart;
        // True only for XAXIS and YAXIS, the names that getNamedChildProp maps to a prop.
        return getNamedChildProp(component, childName) != null;
    }

    @Override
    public boolean canSetNamedChild(Object component, ComponentDefinition.ChildName childName, Object child) {
        assert component instanceof XYChart;
        // No child name accepts a new value, so the axes a chart was built with remain.
        return false;
    }

    @Override
    public void setNamedChild(Object component, ComponentDefinition.ChildName childName, Object child, Transaction t) {
        assert canSetNamedChild(component, childName, child);
        // With assertions on, the assert fails first because canSetNamedChild is false. Otherwise
        // the exception names the child and the component.
        throw new UnsupportedOperationException("Can't set " + childName + " on " + component);
    }

    @Override
    public Prop getNamedChildProp(Object component, ComponentDefinition.ChildName childName) {
        Prop result;

        switch (childName) {
            case XAXIS :
                result = PropUtils.XYChart_X_AXIS;
                break;
            case YAXIS :
                result = PropUtils.XYChart_Y_AXIS;
                break;
            // The null here is what makes canHaveNamedChild false and sends getNamedChild to its
            // null result.
            default :
                result = null;
                break;
        }

        return result;
    }

}
