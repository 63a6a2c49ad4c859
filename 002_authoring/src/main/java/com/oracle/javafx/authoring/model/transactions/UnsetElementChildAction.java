/*
 * Action that removes a child element from a property of its parent element, built on the
 * element-removal base action.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Element;

public class UnsetElementChildAction extends RemoveElementAction {

    public UnsetElementChildAction(Element parent,
                                   Object target,
                                   Element child,
                                   Prop childProperty) {
        // The property's current value is read when the action is constructed; null is passed
        // between the child and that value.
        super(parent, target, childProperty, child, null, parent.getPropertyValue(target, childProperty, null));
    }
}
