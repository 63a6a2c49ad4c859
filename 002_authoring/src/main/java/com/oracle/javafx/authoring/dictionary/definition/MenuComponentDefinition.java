/*
 * Describes a Menu as a menu item that also contains MenuItems in its items list. A Menu is not a
 * scene-graph Node, so child edits are recorded against the project's screen root Element rather
 * than an Element of the menu itself. They still go through the transaction's list operations on
 * the ITEMS property. Positioning, wrapping, unwrapping, fit checks and even creating an empty
 * container throw, and children have no layout constraints.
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
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

public class MenuComponentDefinition extends MenuItemComponentDefinition implements ContainerComponentDefinition {

    @Override
    public Class<? extends Menu> getInstanceClass() {
        // Narrows the instance class to Menu, so every isInstance assertion in this class checks
        // against Menu.
        return Menu.class;
    }

    @Override
    public String getPresentationInfo(Object instance) {
        // Unlike the MenuButton version, this asserts the type instead of returning null for other
        // instances.
        assert instance instanceof Menu;
        assert getInstanceClass().isInstance(instance);
        return ((Menu) instance).getText();
    }

    @Override
    public List<? extends MenuItem> listChildren(Object container) {
        assert container instanceof Menu;
        assert getInstanceClass().isInstance(container);
        return Utils.newList(((Menu) container).getItems());
    }

    @Override
    public boolean canHaveOnlyOneChild(Object component) {
        // getIndexedChildProp here returns ITEMS whenever its assertions pass, so the result
        // depends only on whether that property is iterable.
        Prop prop = getIndexedChildProp(component);
        return prop != null && !prop.isIterable();
    }

    @Override
    public Class<? extends MenuItem> getChildrenClass() {
        return MenuItem.class;
    }

    @Override
    public Prop getIndexedChildProp(Object component) {
        assert component instanceof Menu;
        assert getInstanceClass().isInstance(component);
        return PropUtils.Menu_ITEMS;
    }

    @Override
    public boolean canAddChild(Object container, Object candidateChild, int candidateIndex) {
        assert container instanceof Menu;
        assert getInstanceClass().isInstance(container);
        // An index of -1 means append; otherwise 0 up to the current item count is valid, so with
        // 4 items index 4 passes and index 5 fails.
        return candidateChild instanceof MenuItem
                && getChildrenClass().isInstance(candidateChild)
                && (candidateIndex == -1 || candidateIndex <= ((Menu) container).getItems().size());
    }

    @Override
    public boolean canAddChildren(Object container, Collection<? extends Object> candidateChildren) {
        assert container instanceof Menu;
        assert getInstanceClass().isInstance(container);
        // Each candidate is checked with index -1, so only its type decides; an empty collection
        // yields true.
        for (Object candidateChild : candidateChildren) {
            if (!canAddChild(container, candidateChild, -1)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void addChild(Object container, Object child, int childIndex, Transaction t) {
        assert container instanceof Menu;
        assert child instanceof MenuItem;
        assert getInstanceClass().isInstance(container);
        assert getChildrenClass().isInstance(child);

        // A Menu has no Element of its own, so the change is recorded against the root element of
        // the project's screen, reached through the transaction's manager.
        t.addItemToList(t.getTransactionManager().getProject().getScreenData().getRootElement(), container,
                getIndexedChildProp(container),
                child, childIndex);
    }

    @Override
    public void removeChild(Object container, Object child, Transaction t) {
        assert container instanceof Menu;
        assert child instanceof MenuItem;
        assert getInstanceClass().isInstance(container);
        assert getChildrenClass().isInstance(child);
        // The item must already be in the menu before it can be removed; the removal is then
        // recorded against the same root element as addChild.
        assert listChildren(container).contains((MenuItem) child);

        t.removeItemFromList(t.getTransactionManager().getProject().getScreenData().getRootElement(), container,
                getIndexedChildProp(container),
                child);
    }

    @Override
    public boolean isChildPositioningSupported() {
        // Items are ordered only by index, so the positioning methods below throw.
        return false;
    }

    @Override
    public void positionChild(Object container, Object child, double sceneMinX, double sceneMinY, Transaction t) {
        throw new UnsupportedOperationException("Not supported for " + getInstanceClass());
    }

    @Override
    public void positionResizeChild(Object container, Object child, double sceneMinX, double sceneMinY, double w,
                                    double h, Transaction t) {
        throw new UnsupportedOperationException("Not supported for " + getInstanceClass());
    }

    @Override
    public Parent createEmptyContainer() {
        // Menu is not a Parent, so there is no empty container to return.
        throw new UnsupportedOperationException("Not supported for " + getInstanceClass());
    }

    @Override
    public void wrap(Element emptyComponent, ComponentPath oldParentPath, List<Element> children, Bounds childrenBounds, Transaction t) {
        // Wrapping other elements into a menu is refused, as are the other structural operations
        // below.
        throw new UnsupportedOperationException("Not supported for " + getInstanceClass());
    }

    @Override
    public void unwrap(ComponentReference componentRef, Transaction t) {
        throw new UnsupportedOperationException("Not supported for " + getInstanceClass());
    }

    @Override
    public void wrapChildren(Element emptyComponent, ComponentPath oldParentPath, List<Element> children, Bounds childrenBounds, Transaction t) {
        throw new UnsupportedOperationException("Not supported for " + getInstanceClass());
    }

    @Override
    public void unwrapChild(ComponentReference componentRef, Transaction t) {
        throw new UnsupportedOperationException("Not supported for " + getInstanceClass());
    }

    @Override
    public Collection<PropUtils.LayoutConstraint<?>> getLayoutConstraints() {
        // Items of a menu carry no per-child layout properties.
        return Collections.emptySet();
    }

    @Override
    public boolean containerCanFitChild(Node component, Node child) {
        throw new UnsupportedOperationException("Not supported for " + getInstanceClass());
    }

    @Override
    public boolean canReplaceChild(Object container, Object child, int at) {
        // Replacement rules come from the shared container helper, which receives this definition
        // to look up the child class and property.
        return BaseContainerComponentDefinition.canReplaceChildInContainer(this, container, child, at);
    }
}
