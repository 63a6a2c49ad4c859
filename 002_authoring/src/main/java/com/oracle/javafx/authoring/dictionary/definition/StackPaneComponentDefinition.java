/*
 * Models a StackPane container whose children are positioned by the pane itself
 * (CONTAINER_CONTROLLED), and new empty containers are created centre-aligned. Wrapping hands a
 * copy of the selected element list to the inherited wrapInNewContainer, keeping the selection
 * order. Unwrapping is allowed and is handled by the inherited helper.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.definition.base.BasePaneComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.base.BaseRegionComponentDefinition;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.runtime.Element;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.StackPaneBuilder;

public class StackPaneComponentDefinition extends BasePaneComponentDefinition {

    public StackPaneComponentDefinition() {
        super(StackPane.class, BaseRegionComponentDefinition.ChildPositioning.CONTAINER_CONTROLLED);
    }

    @Override
    public StackPane createEmptyContainer() {
        // With centre alignment, wrapped children stack over the middle of the pane.
        return StackPaneBuilder.create().alignment(Pos.CENTER).build();
    }

    @Override
    public void wrap(final Element emptyComponent, final ComponentPath oldParentPath, final List<Element> children, final Bounds childrenBounds, final Transaction t) {
        assert emptyComponent != null;
        assert emptyComponent.getNode() instanceof StackPane;
        // The helper gets a copy, so the caller's list is not the one it works on.
        final List<Element> list = new ArrayList<>(children);
        wrapInNewContainer(emptyComponent, oldParentPath, list, childrenBounds, t);
    }

    @Override
    public void unwrap(final ComponentReference componentRef, final Transaction t) {
        unwrapThisComponent(componentRef, t);
    }

    @Override
    protected boolean canUnwrap() {
        return true;
    }
}
