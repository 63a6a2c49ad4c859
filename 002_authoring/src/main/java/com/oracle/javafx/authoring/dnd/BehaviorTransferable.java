package com.oracle.javafx.authoring.dnd;

import com.oracle.javafx.authoring.controls.NodeModel;
import com.oracle.javafx.authoring.runtime.Behavior;
import com.oracle.javafx.authoring.runtime.Element;

/**
 * A DnD transferable to create a behavior for an element.
 */
public abstract class BehaviorTransferable extends NodeModel.Transferable {

    /**
     * The transferable itself is the payload, so a drop target calls createBehaviorFor on it.
     */
    @Override
    public Object getData() {
	return this;
    }

    public abstract Behavior createBehaviorFor(Element elt);
}
