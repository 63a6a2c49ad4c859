/*
 * Lets the design tool treat the graphic of a JavaFX Labeled control as a named child slot and
 * marks labeled controls as editable in place. The GRAPHIC name is handled here and every other
 * name is passed to the superclass. canHaveNamedChild is derived from getNamedChildProp, so
 * whether a slot exists always matches whether a Prop backs it. Changes go through the caller's
 * Transaction so they can be undone, and in-place editing always targets the clicked component
 * itself.
 */
package com.oracle.javafx.authoring.dictionary.definition.base;

import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;

import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.input.MouseEvent;

public class LabeledComponentDefinition extends BaseControlComponentDefinition {

    /**
     * Accepts only Labeled subtypes, which is what lets the methods below cast the component to
     * Labeled.
     */
    public LabeledComponentDefinition(Class<? extends Labeled> instanceClass) {
        super(instanceClass);
    }

    @Override
    public Object getNamedChild(Object component, ChildName childName) {
        assert(component instanceof Labeled);
        Object result;
        // The graphic is read live from the control, so the result is null when no graphic is set.
        if (childName == ChildName.GRAPHIC) {
            Labeled labeled = (Labeled) component;
            result =  labeled.getGraphic();
        } else {
            result = super.getNamedChild(component, childName);
        }

        return result;
    }

    @Override
    public boolean canHaveNamedChild(Object component, ChildName childName) {
        assert(component instanceof Labeled);
        // With GRAPHIC mapped to a Prop, a new slot name needs only a Prop mapping in
        // getNamedChildProp to be reported here.
        return (getNamedChildProp(component, childName) != null);
    }

    @Override
    public boolean canSetNamedChild(Object component, ChildName childName, Object child) {
        assert(component instanceof Labeled);
        final boolean result;
        switch (childName) {
            case GRAPHIC:
                /*
                 * Node may have a new graphic as long as it does not already
                 * have one.
                 */
                result = (child instanceof Node && getNamedChild(component, childName) == null)
                    || child == null;
                break;
            default:
                result = super.canSetNamedChild(component, childName, child);
                break;
        }
        return result;
    }

    @Override
    public void setNamedChild(Object component, ChildName childName, Object child, Transaction t) {
        // The precondition is checked only when assertions are enabled; the cast below does no
        // check of its own.
        assert canSetNamedChild(component, childName, child);
        if (childName == ChildName.GRAPHIC) {
            Labeled labeled = (Labeled) component;
            Element labeledE = Element.forNode(labeled);
            // The graphic is written through the transaction on the label's element, so the change
            // can be undone.
            t.setProperty(labeledE, labeled, PropUtils.Labeled_GRAPHIC, child, null);
        } else {
            super.setNamedChild(component, childName, child, t);
        }
    }

    @Override
    public Prop getNamedChildProp(Object component, ChildName childName) {
        final Prop result;
        if (childName == ChildName.GRAPHIC) {
            result = PropUtils.Labeled_GRAPHIC;
        } else {
            result = super.getNamedChildProp(component, childName);
        }

        return result;
    }

    //--- Editing

    @Override
    public boolean isInlineEditable() {
        // Both in-place editing hooks below ignore the mouse event and return the component itself
        // as the edit target and the editor bounds.
        return true;
    }

    @Override
    public Object getInlineEditableTarget(Object component, MouseEvent mouseEvent) {
        assert(component instanceof Labeled);
        return component;
    }

    @Override
    public Node getInlineEditorBounds(Object component, MouseEvent mouseEvent) {
        assert(component instanceof Labeled);
        return (Node) component;
    }
}
