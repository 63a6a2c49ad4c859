/*
 * Defines a plain Pane container whose children are placed by the user (USER_CONTROLLED). Moving a
 * child writes its absolute x and y through the transaction.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.definition.base.BasePaneComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.base.BaseRegionComponentDefinition;
import com.oracle.javafx.authoring.model.transactions.Transaction;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

public class PaneComponentDefinition extends BasePaneComponentDefinition {

    public PaneComponentDefinition() {
        super(Pane.class, BaseRegionComponentDefinition.ChildPositioning.USER_CONTROLLED);
    }

    @Override
    public void positionChild(final Object container, final Object child, final double x, final double y, final Transaction t) {
        assert container instanceof Pane;
        assert child instanceof Node;
        assert listChildren(container).contains((Node) child);
        // The coordinates are stored as given, and the child must already belong to this pane, as
        // the assertions above require.
        setChildAbsolutePosition(container, child, x, y, t);
    }
}
