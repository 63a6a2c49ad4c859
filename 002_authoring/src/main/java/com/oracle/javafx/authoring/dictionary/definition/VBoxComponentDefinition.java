/*
 * Describes VBox for the editor. createEmptyContainer builds new VBoxes with fixed spacing and
 * centered alignment. wrap copies the selected elements, orders the copy with the vertical
 * comparator and hands it to the base class's wrapInNewContainer. Unwrapping delegates to
 * unwrapThisComponent, and canUnwrap returns true unconditionally.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.definition.base.BasePaneComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.base.BaseRegionComponentDefinition;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.runtime.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.layout.VBox;
import javafx.scene.layout.VBoxBuilder;

/**
 * ComponentDefinition class for {@code VBox}.
 */
public class VBoxComponentDefinition extends BasePaneComponentDefinition {

    /**
     * Spacing given to every VBox that createEmptyContainer builds.
     */
    private static final double DEFAULT_SPACING = 5;

    public VBoxComponentDefinition() {
        // Passes CONTAINER_CONTROLLED to the base class because a VBox places its own children.
        super(VBox.class, BaseRegionComponentDefinition.ChildPositioning.CONTAINER_CONTROLLED);
    }


    @Override
    public VBox createEmptyContainer() {
        return VBoxBuilder.create().spacing(DEFAULT_SPACING).alignment(Pos.CENTER).build();
    }

    @Override
    public void wrap(Element emptyComponent, ComponentPath oldParentPath, List<Element> children, Bounds childrenBounds,
            Transaction t) {

        assert emptyComponent != null;
        assert (emptyComponent.getNode() instanceof VBox);

        // Sorts a copy so the caller's children list keeps its original order.
        List<Element> list = new ArrayList<Element>(children);
        // sort vertically
        Collections.sort(list,
                GridPaneComponentDefinition.UnidimensionalCourseElementComparator.of(Orientation.VERTICAL));

        // The base wrap receives the elements in vertical-comparator order, not in the order they
        // were selected.
        wrapInNewContainer(emptyComponent, oldParentPath, list, childrenBounds, t);
    }

    @Override
    public void unwrap(ComponentReference componentRef, Transaction t) {
        unwrapThisComponent(componentRef, t);
    }


    @Override
    protected boolean canUnwrap() {
        return true;
    }

}
