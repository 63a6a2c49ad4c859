/*
 * Describes a Tooltip, which supports just one named child, its GRAPHIC, stored under
 * Tooltip_GRAPHIC; every other child name has no Prop, cannot be set and reads as null.
 * canHaveNamedChild is derived from getNamedChildProp, and the assertions in getNamedChild and
 * canSetNamedChild check that these methods agree. Resizing is refused, and the tooltip's text
 * serves as its presentation info.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.definition.base.BaseComponentDefinition;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;

import javafx.scene.Node;
import javafx.scene.control.Tooltip;

/**
 * The component definition of a <code>javafx.scene.control.Tooltip</code>.
 * 
 */
public class TooltipComponentDefinition extends BaseComponentDefinition {

    @Override
    public Class<? extends Tooltip> getInstanceClass() {
        return Tooltip.class;
    }

    @Override
    public Object getNamedChild(Object component, ChildName childName) {
        assert component instanceof Tooltip;
        Tooltip tooltip = (Tooltip) component;
        Object result;
        switch (childName) {
            case GRAPHIC:
                assert canHaveNamedChild(component, childName);
                result = tooltip.getGraphic();
                break;
            default:
                assert !canHaveNamedChild(component, childName);
                result = null;
                break;
        }
        // The value read through the Prop must be the very same object that the direct getter
        // returns, keeping getNamedChildProp and getNamedChild consistent.
        assert getNamedChildProp(component, childName) == null
                || getNamedChildProp(component, childName).get(component) == result;
        return result;
    }

    @Override
    public boolean canHaveNamedChild(Object component, ChildName childName) {
        assert component instanceof Tooltip;
        return getNamedChildProp(component, childName) != null;
    }

    @Override
    public boolean canSetNamedChild(Object component, ChildName childName, Object child) {
        assert component instanceof Tooltip;
        boolean result;
        switch (childName) {
            case GRAPHIC:
                assert canHaveNamedChild(component, childName);
                // A Node graphic may be set only while none exists; null always passes and clears
                // it. With an ImageView already shown, setting another Node is refused.
                result = child instanceof Node && getNamedChild(component, childName) == null
                        || child == null;
                break;
            default:
                assert !canHaveNamedChild(component, childName);
                // return false for any other child name
                result = false;
                break;
        }
        assert !result || canHaveNamedChild(component, childName);
        return result;
    }

    @Override
    public void setNamedChild(Object component, ChildName childName, Object child, Transaction t) {
        assert canSetNamedChild(component, childName, child);
        Tooltip tooltip = (Tooltip) component;
                Prop prop = getNamedChildProp(component, childName);
                assert prop != null;
                // A Tooltip is not a Node, so the change is recorded against the root element of
                // the project's screen data rather than an element found for the tooltip.
                t.setProperty(t.getTransactionManager().getProject().getScreenData().getRootElement(),
                        tooltip, prop, child, null);
    }

    /**
     * The single source for named-child support: GRAPHIC maps to Tooltip_GRAPHIC and anything else
     * to null, which canHaveNamedChild treats as unsupported.
     */
    @Override
    public Prop getNamedChildProp(Object component, ChildName childName) {
        Prop result;
        switch (childName) {
            case GRAPHIC:
                result = PropUtils.Tooltip_GRAPHIC;
                break;
            default:
                result = null;
                break;
        }
        return result;
    }
    
    /*
     * Overridden method of BaseComponentDefinition class.
     */

    @Override
    public void resize(Object component, double w, double h, Transaction t) {
        assert component instanceof Tooltip;
        throw new UnsupportedOperationException(
                "Should not be called because a Tooltip cannot be resized");
    }
    
    /*
     * Overridden methods of ComponentDefinition interface.
     */
    
    @Override
    public boolean isInlineEditable() {
        return true;
    }
    
    @Override
    public String getPresentationInfo(Object instance) {
        assert instance instanceof Tooltip;
        // Only the assertion guards the cast, so a non-Tooltip here throws ClassCastException when
        // assertions are disabled.
        return ((Tooltip)instance).getText();
    }
    
}
