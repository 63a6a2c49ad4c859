package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Element;

import javafx.scene.Node;

import javax.annotation.Nonnull;

/**
 * Set an element as the child property value of a parent element action.
 */
public class SetElementChildAction extends AddElementAction {

    /**
     * newValue is the child's node. oldValue is the parent's current value for the property, read
     * at construction.
     */
    SetElementChildAction(@Nonnull Element parent, @Nonnull Object target, @Nonnull Element child, @Nonnull Prop property) {
        super(parent,
                target,
                property,
                child,
                child.<Node> getNode(),
                parent.getPropertyValue(target, property, null));
    }

}
