/*
 * Base definition for Controls that hold Node children. Each control offers two named child slots,
 * a Tooltip and a ContextMenu, and each slot is backed by a Control Prop. getNamedChildProp is the
 * only mapping from ChildName to Prop, and canHaveNamedChild and setNamedChild both go through it,
 * so a new slot must be added there and in the get and set switches. Resizing changes the
 * preferred size. Children can never be positioned by the user.
 */
package com.oracle.javafx.authoring.dictionary.definition.base;

import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.StageUtils;

import java.util.EnumSet;

import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Tooltip;

/**
 * Base definition for Controls holding children; allows a Tooltip and ContextMenu as named children.
 */
public abstract class ParentControlComponentDefinition extends BaseContainerComponentDefinition {

    @Override
    public Object getNamedChild(Object component, ChildName childName) {
        assert(component instanceof Control);
        Control control = (Control)component;
        Object result;
        // Slot values are read live from the control, and every name other than TOOLTIP and
        // CONTEXT_MENU yields null.
        switch (childName) {
            case TOOLTIP:
                result =  control.getTooltip();
                break;
            case CONTEXT_MENU:
                result =  control.getContextMenu();
                break;
            default:
                result =  null;
                break;
        }

        return result;
    }

    @Override
    public boolean canHaveNamedChild(Object component, ChildName childName) {
        assert(component instanceof Control);
        // True only for TOOLTIP and CONTEXT_MENU, since those are the only names that
        // getNamedChildProp maps to a Prop.
        return (getNamedChildProp(component, childName) != null);
    }

    @Override
    public boolean canSetNamedChild(Object component, ChildName childName, Object child) {
        assert(component instanceof Control);
        boolean result = false;
        switch (childName) {
            case TOOLTIP:
                // Clearing with null is allowed. A new value must have the right type and the slot
                // must be empty. For example, a control that already has a Tooltip rejects another
                // Tooltip, and a ContextMenu offered for the TOOLTIP slot is rejected.
                result =  (child instanceof Tooltip && getNamedChild(component, childName) == null) || child == null;
                break;
            case CONTEXT_MENU:
                result =  (child instanceof ContextMenu&& getNamedChild(component, childName) == null) || child == null;
                break;
            // Unmapped names stay false, so the assertion in setNamedChild blocks them.
            default:
                break;
        }

        return result;
    }

    @Override
    public void setNamedChild(Object component, ChildName childName, Object child, Transaction t) {
        assert canSetNamedChild(component, childName, child);
        Control control = (Control)component;
        Element controlE = Element.forNode(control);
        // The Prop comes from the same mapping that canHaveNamedChild uses, so what can be set and
        // what gets written stay in step.
        Prop prop = getNamedChildProp(component, childName);

        // Written through the transaction on the control's element, so the change can be undone.
        t.setProperty(controlE, control, prop, child, null);
}

    @Override
    public Prop getNamedChildProp(Object component, ChildName childName) {
        final Prop result;
        switch (childName) {
            case TOOLTIP:
                result = PropUtils.Control_TOOLTIP;
                break;
            case CONTEXT_MENU:
                result = PropUtils.Control_CONTEXT_MENU;
                break;
            // A null result here is what makes canHaveNamedChild report no slot.
            default:
                result = null;
        }
        
        return result;
    }
    //---  Resize

    @Override
    public void resize(Object component, double w, double h, Transaction t) {
        assert component instanceof Control;
        assert getInstanceClass().isInstance(component) : "" + component + " is not an instance of " + getInstanceClass();
        final Control n = (Control)component;
        // The assertion requires the control to already have an element in the stage.
        final Element e = StageUtils.getActorFor(n);
        assert e != null;
        // Sets the preferred size under every SizeConstraints value rather than scaling the node
        // as NodeComponentDefinition does.
        resizeWithPrefSize(n, w, h,
            EnumSet.of(SizeType.PREF_SIZE),
            EnumSet.allOf(SizeConstraints.class),
            t);
    }

    //========== ContainerComponentDefinition implementation

    @Override
    public Class<? extends Node> getChildrenClass() {
        return Node.class;
    }

    //============ Child Positioning

    @Override
    public boolean isChildPositioningSupported() {
        // Because this is always false, both positioning methods below throw for every call.
        return false;
    }

    @Override
    public void positionChild(Object container, Object child, double x, double y, Transaction t) {
        throw new UnsupportedOperationException("Cannot position a component below an Control");
    }

    @Override
    public void positionResizeChild(Object container, Object child, double x, double y, double w, double h, Transaction t) {
        throw new UnsupportedOperationException("Cannot position a component below an Control");
    }
}
