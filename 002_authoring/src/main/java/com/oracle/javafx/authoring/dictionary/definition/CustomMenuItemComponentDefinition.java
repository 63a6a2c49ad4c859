/*
 * Treats a CustomMenuItem as a container with a single slot, its content Node, while inheriting
 * menu-item behavior from MenuItemComponentDefinition. The content is exposed as a list of zero or
 * one element; adding a child sets the content property and removing it sets that property to
 * null, both through the transaction against the screen root element. canAddChild and
 * canAddChildren enforce the single-slot rule by requiring the slot to be empty. Positioning,
 * wrapping, unwrapping, empty-container creation and fit checks all throw
 * UnsupportedOperationException, and no layout constraints are offered.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.ContainerComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.base.BaseContainerComponentDefinition;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.Utils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CustomMenuItem;

public class CustomMenuItemComponentDefinition extends MenuItemComponentDefinition
    implements ContainerComponentDefinition {
    @Override
    public Class<? extends CustomMenuItem> getInstanceClass() {
        return CustomMenuItem.class;
    }

    @Override
    public boolean canHaveOnlyOneChild(Object component) {
        // True when the child property is single-valued, meaning not iterable; here that property
        // is the content property returned by getIndexedChildProp.
        Prop prop = getIndexedChildProp(component);
        return (prop != null && !prop.isIterable());
    }

    @Override
    public List<? extends Node> listChildren(Object container) {
        assert container instanceof CustomMenuItem;
        assert getInstanceClass().isInstance(container);
        Node content = ((CustomMenuItem) container).getContent();
        // Missing content gives an empty list rather than a list holding null, so an item without
        // content reports no children.
        return (content == null ? Collections.<Node>emptyList() : Utils.newList(content));
    }

    @Override
    public Class<? extends Node> getChildrenClass() {
        return Node.class;
    }

    @Override
    public Prop getIndexedChildProp(Object component) {
        assert component instanceof CustomMenuItem;
        assert getInstanceClass().isInstance(component);
        return PropUtils.CustomMenuItem_CONTENT;
    }

    @Override
    public boolean canAddChild(Object container, Object candidateChild, int candidateIndex) {
        assert container instanceof CustomMenuItem;
        assert getInstanceClass().isInstance(container);
        // Accepts a Node only at index -1 or 0 and only while the content slot is empty; once
        // content is set every candidate is rejected, so the existing child must be removed first.
        return candidateChild instanceof Node
                && getChildrenClass().isInstance(candidateChild)
                && ((candidateIndex == -1) || (candidateIndex == 0))
                && listChildren(container).isEmpty();
    }

    @Override
    public boolean canAddChildren(Object container, Collection<? extends Object> candidateChildren) {
        assert container instanceof CustomMenuItem;
        assert getInstanceClass().isInstance(container);
        /*
         * A CustomMenuItem can only contain one child so the candidate
         * collection cannot contain more than one child.
         */
        if (candidateChildren.size() > 1) {
            return false;
        }
        for (Object candidateChild : candidateChildren) {
            // -1 asks for no explicit position, which canAddChild accepts.
            if (!canAddChild(container, candidateChild, -1)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void addChild(Object container, Object child, int childIndex, Transaction t) {
        assert container instanceof CustomMenuItem;
        assert child instanceof Node;
        // The node must already have an Element, since the transaction works on registered
        // components.
        assert (Element.forNode((Node) child) != null);
        assert getInstanceClass().isInstance(container);
        assert getChildrenClass().isInstance(child);
        assert listChildren(container).isEmpty();
        // Sets the single-valued content property rather than inserting into a list, which is why
        // childIndex is not used.
        t.setProperty(t.getTransactionManager().getProject().getScreenData().getRootElement(),
                container, getIndexedChildProp(container), child, null);
    }

    @Override
    public void removeChild(Object container, Object child, Transaction t) {
        assert container instanceof CustomMenuItem;
        assert child instanceof Node;
        assert getInstanceClass().isInstance(container);
        assert getChildrenClass().isInstance(child);
        assert listChildren(container).contains((Node) child);
        // Clearing the content property to null is how the one child is removed.
        t.setProperty(t.getTransactionManager().getProject().getScreenData().getRootElement(),
                container, getIndexedChildProp(container), null, null);
    }

    /*
     * Positioning, wrapping and unwrapping are not supported
     * for a CustomMenuItem.
     */
    @Override
    public boolean isChildPositioningSupported() {
        return false;
    }

    @Override
    public void positionChild(Object container, Object child, double sceneMinX, double sceneMinY, Transaction t) {
        throw new UnsupportedOperationException("Not supported for "+getInstanceClass());
    }

    @Override
    public void positionResizeChild(Object container, Object child, double sceneMinX, double sceneMinY,
                                    double w, double h, Transaction t) {
        throw new UnsupportedOperationException("Not supported for "+getInstanceClass());
    }

    @Override
    public Parent createEmptyContainer() {
        throw new UnsupportedOperationException("Not supported for "+getInstanceClass());
    }

    @Override
    public void wrap(Element emptyComponent, ComponentPath oldParentPath, List<Element> children,
                     Bounds childrenBounds, Transaction t) {
        throw new UnsupportedOperationException("Not supported for "+getInstanceClass());
    }

    @Override
    public void wrapChildren(Element emptyComponent, ComponentPath oldParentPath, List<Element> children,
                             Bounds childrenBounds, Transaction t) {
        throw new UnsupportedOperationException("Not supported for "+getInstanceClass());
    }

    @Override
    public void unwrap(ComponentReference ref, Transaction t) {
        throw new UnsupportedOperationException("Not supported for "+getInstanceClass());
    }

    @Override
    public void unwrapChild(ComponentReference ref, Transaction t) {
        throw new UnsupportedOperationException("Not supported for "+getInstanceClass());
    }

    @Override
    public Collection<PropUtils.LayoutConstraint<?>> getLayoutConstraints() {
        // An empty set, so no layout constraints are offered for the content node.
        return Collections.emptySet();
    }

    @Override
    public boolean containerCanFitChild(Node component, Node child) {
        throw new UnsupportedOperationException("Not supported for "+getInstanceClass());
    }

    @Override
    public boolean canReplaceChild(Object container, Object child, int at) {
        // Uses the shared static helper because this class extends MenuItemComponentDefinition and
        // so cannot inherit it from BaseContainerComponentDefinition.
        return BaseContainerComponentDefinition.canReplaceChildInContainer(this, container, child, at);
    }
}
