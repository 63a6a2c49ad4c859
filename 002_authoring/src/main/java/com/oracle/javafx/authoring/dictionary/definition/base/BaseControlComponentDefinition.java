/*
 * Maps a Control's tooltip and context menu onto the generic named-child operations. getNamedChild
 * reads the current value from the control, and canSetNamedChild decides whether a new value is
 * allowed. setNamedChild writes the value through the transaction, using the Prop that
 * getNamedChildProp picks for the child name.
 */
package com.oracle.javafx.authoring.dictionary.definition.base;

import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Tooltip;

/**
 * A base class that includes some of the common functionality shared by
 * control component definitions.
 *
 */
public class BaseControlComponentDefinition
        extends ResizableNodeComponentDefinition {

    /**
     * Constructor for BaseControlComponentDefinitions that takes instance class
     *
     * @param instanceClass Instance class for definition
     */
    public BaseControlComponentDefinition(Class<? extends Control> instanceClass) {
        super(instanceClass);
    }

    @Override
    public Object getNamedChild(Object component, ComponentDefinition.ChildName childName) {
        assert (component instanceof Control);

        Control control = (Control) component;
        Object result;
        // Any child name other than TOOLTIP or CONTEXT_MENU yields null.
        switch (childName) {
            case TOOLTIP:
                result = control.getTooltip();
                break;
            case CONTEXT_MENU:
                result = control.getContextMenu();
                break;
            default:
                result = null;
        }

        return result;
    }

    @Override
    public boolean canHaveNamedChild(Object component, ComponentDefinition.ChildName childName) {
        assert (component instanceof Control);
        // Because getNamedChildProp maps only TOOLTIP and CONTEXT_MENU, these are the only names
        // for which this returns true.
        return getNamedChildProp(component, childName) != null;
    }

    @Override
    public boolean canSetNamedChild(Object component, ComponentDefinition.ChildName childName,
            Object child) {
        assert (component instanceof Control);
        boolean result;
        switch (childName) {
            case TOOLTIP:
                // && binds tighter than ||, so null (clearing) is always allowed, and a Tooltip
                // only when none is set yet. For example, a control that already has a tooltip
                // gives false for a new Tooltip but true for null.
                result = child instanceof Tooltip
                        && getNamedChild(component, childName) == null
                        || child == null;
                break;
            case CONTEXT_MENU:
                result = child instanceof ContextMenu
                        && getNamedChild(component, childName) == null
                        || child == null;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void setNamedChild(Object component, ComponentDefinition.ChildName childName, Object child, Transaction t) {
        // The assertion rejects names other than TOOLTIP and CONTEXT_MENU, for which
        // getNamedChildProp would return null.
        assert (canSetNamedChild(component, childName, child));
        Control control = (Control) component;
        Element controlE = Element.forNode(control);
        Prop prop = getNamedChildProp(component, childName);
        // The change is recorded in t against the control's element rather than applied to the
        // control directly.
        t.setProperty(controlE, control, prop, child, null);
    }

    @Override
    public Prop getNamedChildProp(Object component, ComponentDefinition.ChildName childName) {
        Prop result;
        // These cases must stay in step with those in getNamedChild and canSetNamedChild.
        switch (childName) {
            case TOOLTIP:
                result = PropUtils.Control_TOOLTIP;
                break;
            case CONTEXT_MENU:
                result = PropUtils.Control_CONTEXT_MENU;
                break;
            default:
                result = null;
        }
        return result;
    }
}
