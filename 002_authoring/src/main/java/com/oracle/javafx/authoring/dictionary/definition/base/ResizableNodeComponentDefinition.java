package com.oracle.javafx.authoring.dictionary.definition.base;

import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.StageUtils;

import java.util.EnumSet;

import javafx.scene.Node;

/**
 * This implementation is ALMOST a NodeComponentDefinition. The sole difference is the implementation of
 * {@code resize(...)}. Rather than simply changing scale to resize the component, this version changes the preferred
 * size of the component.
 */
public class ResizableNodeComponentDefinition
        extends NodeComponentDefinition {

    //--- constructors
    public ResizableNodeComponentDefinition(Class<? extends Node> instanceClass) {
        super(instanceClass);

        // Fails fast, with assertions enabled, when the class has no known layout properties,
        // since preferred-size resizing depends on them.
        PropUtils.LayoutProperties props = PropUtils.LayoutProperties.of(instanceClass);
        assert props != null;
    }

    @Override
    public Class<? extends Node> getInstanceClass() {
        return instanceClass;
    }

    //--- Resizable support

    /**
     * Resize the given {@code Node} such that its new width and height equal the given values.
     *
     * @param component the component to be sized
     * @param w the new width
     * @param h the new height
     * @param t the transaction to undo the resizing
     */
    @Override
    public void resize(Object component, double w, double h, Transaction t) {
        assert component instanceof Node;
        assert getInstanceClass().isInstance(component);
        final Node n = (Node) component;
        final Element e = StageUtils.getActorFor(n);
        assert e != null;
        // Unlike the superclass, this sets the preferred size instead of scaling, so no
        // positive-size assertion is needed here.
        resizeWithPrefSize(n, w, h,
            EnumSet.of(SizeType.PREF_SIZE),
            EnumSet.allOf(SizeConstraints.class),
            t);
    }
}
