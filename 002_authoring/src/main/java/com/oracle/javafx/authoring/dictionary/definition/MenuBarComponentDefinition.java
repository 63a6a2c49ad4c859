/*
 * Describes a MenuBar as a container whose children are Menus held in its menus list. Each child
 * change goes through the transaction's list operations on the MENUS property of the bar's
 * Element. canAddChild is the per-child check that canAddChildren repeats for each candidate. Free
 * positioning, wrapping, unwrapping and fit checks throw, and children have no layout constraints.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.ContainerComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.base.BaseContainerComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.base.BaseControlComponentDefinition;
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
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;

public class MenuBarComponentDefinition extends BaseControlComponentDefinition implements ContainerComponentDefinition {

    public MenuBarComponentDefinition() {
        super(MenuBar.class);
    }

    @Override
    public List<? extends Menu> listChildren(Object container) {
        assert container instanceof MenuBar;
        assert getInstanceClass().isInstance(container);
        return Utils.newList(((MenuBar) container).getMenus());
    }

    @Override
    public boolean canHaveOnlyOneChild(Object component) {
        // Because getIndexedChildProp here returns MENUS whenever its assertions pass, the answer
        // depends only on whether that property is iterable.
        Prop prop = getIndexedChildProp(component);
        return prop != null && !prop.isIterable();
    }

    @Override
    public Class<? extends Menu> getChildrenClass() {
        return Menu.class;
    }

    @Override
    public Prop getIndexedChildProp(Object component) {
        assert component instanceof MenuBar;
        assert getInstanceClass().isInstance(component);
        // addChild and removeChild both use this property, so every child edit targets the bar's
        // menus.
        return PropUtils.MenuBar_MENUS;
    }

    @Override
    public boolean canAddChild(Object container, Object candidateChild, int candidateIndex) {
        assert container instanceof MenuBar;
        assert getInstanceClass().isInstance(container);
        // An index of -1 means append; otherwise any index from 0 up to the current menu count is
        // accepted, so with 3 menus index 3 passes and index 4 fails.
        return candidateChild instanceof Menu
                && getChildrenClass().isInstance(candidateChild)
                && (candidateIndex == -1 || candidateIndex <= ((MenuBar) container).getMenus().size());
    }

    @Override
    public boolean canAddChildren(Object container, Collection<? extends Object> candidateChildren) {
        assert container instanceof MenuBar;
        assert getInstanceClass().isInstance(container);
        // Each candidate is tested with index -1, so only its type matters; an empty collection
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
        assert container instanceof MenuBar;
        assert Element.forNode((Node) container) != null;
        assert child instanceof Menu;
        assert getInstanceClass().isInstance(container);
        assert getChildrenClass().isInstance(child);

        // The change is recorded on the bar's Element through the transaction instead of editing
        // the menus list directly.
        t.addItemToList(Element.forNode((Node) container), container, getIndexedChildProp(container),
                child, childIndex);
    }

    @Override
    public void removeChild(Object container, Object child, Transaction t) {
        assert container instanceof MenuBar;
        assert Element.forNode((Node) container) != null;
        assert child instanceof MenuItem;
        assert getInstanceClass().isInstance(container);
        assert getChildrenClass().isInstance(child);
        // The child must already be one of the bar's menus before it can be removed.
        assert listChildren(container).contains((Menu) child);

        t.removeItemFromList(Element.forNode((Node) container), container, getIndexedChildProp(container),
                child);
    }

    @Override
    public boolean isChildPositioningSupported() {
        // Menus are ordered only by index, which is why the two positioning methods below throw.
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
        // Unlike the wrap and unwrap operations, creating an empty bar is supported.
        return new MenuBar();
    }

    @Override
    public void wrap(Element emptyComponent, ComponentPath oldParentPath, List<Element> children, Bounds childrenBounds, Transaction t) {
        // Wrapping other elements into a menu bar is refused, as are the other structural
        // operations below.
        throw new UnsupportedOperationException("Not supported for " + getInstanceClass());
    }

    @Override
    public void wrapChildren(Element emptyComponent, ComponentPath oldParentPath, List<Element> children, Bounds childrenBounds, Transaction t) {
        throw new UnsupportedOperationException("Not supported for " + getInstanceClass());
    }

    @Override
    public void unwrap(ComponentReference componentRef, Transaction t) {
        throw new UnsupportedOperationException("Not supported for " + getInstanceClass());
    }

    @Override
    public void unwrapChild(ComponentReference componentRef, Transaction t) {
        throw new UnsupportedOperationException("Not supported for " + getInstanceClass());
    }

    @Override
    public Collection<PropUtils.LayoutConstraint<?>> getLayoutConstraints() {
        // Children of a menu bar carry no per-child layout properties.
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
