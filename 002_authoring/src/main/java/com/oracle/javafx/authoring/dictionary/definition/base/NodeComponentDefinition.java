/*
 * Defines plain Node components: it keeps the Node class it was built with, offers no named
 * children, and resizes by scaling. Named-child queries return null or false, and setNamedChild
 * always throws. Callers are expected to check canSetNamedChild first, and here it never allows a
 * set.
 */
package com.oracle.javafx.authoring.dictionary.definition.base;

import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;

import javafx.scene.Node;

public class NodeComponentDefinition extends BaseComponentDefinition {
    //--- instance variables

    final Class<? extends Node> instanceClass;

    //--- constructors

    public NodeComponentDefinition(Class<? extends Node> nodeClass) {
        // The field has package access, so subclasses in this package read it directly.
        this.instanceClass = nodeClass;
    }

    @Override
    public Class<? extends Node> getInstanceClass() {
        return instanceClass;
    }

    /*
     * No Named Children
     */
    @Override
    public Object getNamedChild(Object component, ChildName childName) {
        return null;
    }

    @Override
    public boolean canHaveNamedChild(Object component, ChildName childName) {
        return false;
    }

    @Override
    public boolean canSetNamedChild(Object component, ChildName childName, Object child) {
        return false;
    }

    @Override
    public void setNamedChild(Object component, ChildName childName, Object child, Transaction t) {
        // canSetNamedChild is false for every input, so any call that reaches this method fails.
        throw new UnsupportedOperationException("" + component + " does not accept any named child");
    }

    @Override
    public Prop getNamedChildProp(Object component, ChildName childName) {
        return null;
    }

    //---  Resize

    @Override
    public void resize(Object component, double w, double h, Transaction t) {
        assert component instanceof Node;
        assert getInstanceClass().isInstance(component);
        // When assertions are enabled, a zero or negative width or height stops here, before any
        // scale is applied.
        assert w > 0;
        assert h > 0;
        // The size is reached by scaling the node rather than by changing its layout size.
        resizeWithScale((Node) component, w, h, t);
    }
}
