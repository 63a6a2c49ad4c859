/*
 * Describes a ToolBar whose items form one ordered child list under ToolBar_ITEMS. listChildren
 * reads getItems, while additions and removals are recorded on the Transaction against the
 * toolbar's element rather than applied to getItems directly.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.definition.base.ParentControlComponentDefinition;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.Utils;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ToolBar;

/**
 * The component definition for <code>javafx.scene.control.ToolBar</code>.
 * 
 */
public class ToolBarComponentDefinition extends ParentControlComponentDefinition {
    @Override
    public Class<? extends ToolBar> getInstanceClass() {
        return ToolBar.class;
    }

    @Override
    public List<? extends Object> listChildren(Object container) {
        assert container instanceof ToolBar;
        ToolBar toolBar = (ToolBar) container;
        return Utils.newList(toolBar.getItems());
    }

    /**
     * Any Node is accepted, and the index is not checked here.
     */
    @Override
    public boolean canAddChild(Object container, Object candidateChild, int candidateIndex) {
        assert container instanceof ToolBar;
        return candidateChild instanceof Node;
    }

    @Override
    public void addChild(Object container, Object child, int childIndex, Transaction t) {
        assert canAddChild(container, child, childIndex);
        Element parentE = Element.forNode((ToolBar) container);
        Element childE = Element.forNode((Node) child);
        assert parentE != null;
        assert childE != null;
        // The child's element is inserted into ITEMS at childIndex; elements must exist for both
        // the toolbar and the child, as the assertions require.
        t.addElementChildToList(parentE, childE, getIndexedChildProp(container), childIndex);
    }

    @Override
    public void removeChild(Object container, Object child, Transaction t) {
        assert listChildren(container).contains(child);
        Element parentE = Element.forNode((ToolBar) container);
        Element childE = Element.forNode((Node) child);
        assert parentE != null;
        assert childE != null;
        // The child must be one of the current items, which is asserted through listChildren
        // above.
        t.removeElementChildFromList(parentE, childE, getIndexedChildProp(container));
    }

    /**
     * ITEMS is the only indexed property; addChild and removeChild both pass it.
     */
    @Override
    public Prop getIndexedChildProp(Object component) {
        assert getInstanceClass().isInstance(component);
        assert component instanceof ToolBar;
        return PropUtils.ToolBar_ITEMS;
    }
}
