/*
 * Configures HBox as a pane whose children are laid out by the container itself. Each new HBox
 * used for wrapping gets 5.0 spacing and centered alignment. Before wrapping, the selected
 * elements are sorted with GridPaneComponentDefinition's horizontal comparator, so their order in
 * the new HBox follows that ordering. An HBox can also be unwrapped.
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
import javafx.scene.layout.HBox;
import javafx.scene.layout.HBoxBuilder;

public class HBoxComponentDefinition extends BasePaneComponentDefinition {
    private final static double DEFAULT_SPACING = 5.0;
    
    public HBoxComponentDefinition() {
        // CONTAINER_CONTROLLED: the HBox decides where its children go, not the editor.
        super(HBox.class, BaseRegionComponentDefinition.ChildPositioning.CONTAINER_CONTROLLED);
    }

    @Override
    public HBox createEmptyContainer() {
        return HBoxBuilder.create().spacing(DEFAULT_SPACING).alignment(Pos.CENTER).build();
    }

    @Override
    public void wrap(Element emptyComponent, ComponentPath oldParentPath, List<Element> children,
                     Bounds childrenBounds, Transaction t) {
        assert emptyComponent != null;
        assert emptyComponent.getNode() instanceof HBox;
        // Sorts a copy, so the caller's list is left in its original order.
        List<Element> list = new ArrayList<>(children);
        Collections.sort(list,
                GridPaneComponentDefinition.UnidimensionalCourseElementComparator.of(Orientation.HORIZONTAL));
        // The sorted list becomes the child order inside the new HBox.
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
