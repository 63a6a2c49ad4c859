/*
 * Lets the authoring tool treat a TableColumn as a container of nested columns, stored in the
 * TableColumn_COLUMNS property. It also exposes a context menu and a graphic as named children.
 * Property and list edits are recorded through the Transaction against the Element of the column's
 * TableView. When adding a child, it falls back to the project's root element if that TableView
 * Element is missing. Positioning, container creation, wrapping, unwrapping and fit checks throw
 * UnsupportedOperationException, and no layout constraints are offered. Inline editing targets the
 * column itself.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.ContainerComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.base.BaseComponentDefinition;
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
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableColumn;
import javafx.scene.input.MouseEvent;

public class TableColumnComponentDefinition extends BaseComponentDefinition
        implements ContainerComponentDefinition {

    @Override
    public Class<? extends TableColumn> getInstanceClass() {
        return TableColumn.class;
    }

    /**
     * Reads the column's own context menu or graphic property; any other child name gives null.
     */
    @Override
    public Object getNamedChild(final Object component, final ChildName childName) {
        assert component instanceof TableColumn;

        Object result;
        TableColumn column = (TableColumn) component;

        switch (childName) {
        case CONTEXT_MENU:
            result = column.getContextMenu();
            break;

        case GRAPHIC:
            result = column.getGraphic();
            break;

        default:
            result = null;
}

        // Cross-checks the switch against the Prop returned by getNamedChildProp, so the two
        // mappings cannot drift apart unnoticed while assertions are on.
        assert (getNamedChildProp(component, childName) == null)
                || (getNamedChildProp(component, childName).get(component) == result);

        return result;
    }

    @Override
    public boolean canHaveNamedChild(Object component, ChildName childName) {
        assert component instanceof TableColumn;
        assert getInstanceClass().isInstance(component);

        // A name is supported exactly when getNamedChildProp maps it, which here means
        // CONTEXT_MENU and GRAPHIC.
        return getNamedChildProp(component, childName) != null;
    }

    @Override
    public boolean canSetNamedChild(Object component, ChildName childName, Object child) {
        assert component instanceof TableColumn;
        assert getInstanceClass().isInstance(component);

        boolean result;

        switch (childName) {
            case CONTEXT_MENU:
                // A typed child is accepted only into an empty slot, and null is always accepted
                // so an occupied slot can be cleared.
                result = ((child instanceof ContextMenu) && getNamedChild(component, childName) == null) || child == null;
                break;

            case GRAPHIC:
                result = ((child instanceof Node) && getNamedChild(component, childName) == null) || child == null;
                break;

            default:
                result = false;
                break;
        }

        // Anything this method allows must also be reported as supported by canHaveNamedChild.
        assert (!result) || canHaveNamedChild(component, childName);

        return result;
    }

    @Override
    public void setNamedChild(final Object component, final ChildName childName, final Object child, Transaction t) {
        assert component instanceof TableColumn;
        assert getInstanceClass().isInstance(component);
        assert canSetNamedChild(component, childName, child);

        TableColumn column = (TableColumn) component;

        // The column must belong to a TableView that already has an Element, because the property
        // change is recorded against that Element.
        assert (Element.forNode(column.getTableView()) != null);

        Prop prop = getNamedChildProp(component, childName);

        // Writes the named-child Prop on the column itself through the transaction.
        t.setProperty(Element.forNode(column.getTableView()), column, prop, child, null);
    }

    @Override
    public Prop getNamedChildProp(Object component, ChildName childName) {
        assert component instanceof TableColumn;
        assert getInstanceClass().isInstance(component);

        Prop result;

        switch (childName) {
        case CONTEXT_MENU:
            // The constants mirror the two getters used in getNamedChild, which the assert there
            // depends on.
            result = PropUtils.TableColumn_CONTEXT_MENU;
            break;

        case GRAPHIC:
            result = PropUtils.TableColumn_GRAPHIC;
            break;

        default:
            result = null;
            break;
        }

        return result;
}

    @Override
    public void resize(Object component, double w, double h, Transaction t) {
        assert component instanceof TableColumn;
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public String getPresentationInfo(Object instance) {
        assert instance instanceof TableColumn;
        assert getInstanceClass().isInstance(instance);

        // The column header text serves as the summary shown for this column.
        return ((TableColumn) instance).getText();
    }

    @Override
    public boolean isInlineEditable() {
        return true;
    }

    @Override
    public Object getInlineEditableTarget(Object component, MouseEvent mouseEvent) {
        assert component instanceof TableColumn;
        // The whole column is the edit target, wherever the click landed.
        return component;
    }

    @Override
    public Node getInlineEditorBounds(final Object component, final MouseEvent mouseEvent) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<? extends TableColumn<?, ?>> listChildren(Object container) {
        assert container instanceof TableColumn;
        assert getInstanceClass().isInstance(container);

        // Returns the nested columns in their current order, taken from the column's getColumns().
        return Utils.newList(((TableColumn) container).getColumns());
    }

    @Override
    public boolean canHaveOnlyOneChild(Object component) {
       // True only when an indexed child property exists and holds a single value rather than a
       // collection.
       Prop prop = getIndexedChildProp(component);
       return prop != null && !prop.isIterable();
    }

    @Override
    public Class<? extends TableColumn> getChildrenClass() {
        // Both canAddChild and the addChild asserts test children against this class.
        return TableColumn.class;
    }

    @Override
    public Prop getIndexedChildProp(Object component) {
        assert component instanceof TableColumn;
        assert getInstanceClass().isInstance(component);

        return PropUtils.TableColumn_COLUMNS;
    }

    @Override
    public boolean canAddChild(Object container, Object candidateChild, int candidateIndex) {
        assert (container instanceof TableColumn);
        assert getInstanceClass().isInstance(container);

        // An index of -1 passes the first test, and any index not above the current child count
        // passes the second. With two nested columns, index 2 (the end) is accepted and 3 is
        // refused.
        return (candidateChild instanceof TableColumn)
                && getChildrenClass().isInstance(candidateChild)
                && (candidateIndex == -1 || candidateIndex <= ((TableColumn) container).getColumns().size());
    }

    @Override
    public boolean canAddChildren(Object container, Collection<? extends Object> candidateChildren) {
        assert (container instanceof TableColumn);
        assert getInstanceClass().isInstance(container);

        for (Object candidateChild : candidateChildren) {
            // Each candidate is checked as an append at -1, and the first failure rejects the
            // whole batch. An empty collection passes.
            if (!canAddChild(container, candidateChild, -1)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void addChild(final Object container, final Object child, final int childIndex, Transaction t) {
        assert container instanceof TableColumn;
        assert child instanceof TableColumn;
        assert getInstanceClass().isInstance(container);
        assert getChildrenClass().isInstance(child);

        TableColumn<?, ?> column = (TableColumn<?, ?>) container;
        // A nested column's TableView may have no Element, so e can be null here and is handled
        // below.
        Element e = Element.forNode(column.getTableView());

        // CHECKSTYLE:OFF
        // RT-20380: fall back to the root element when the column has no table view element
        if (e == null) {
            // The warning is printed every time the fallback is taken.
            Utils.println("[DEV] Warning: working around RT-20380");
            e = t.getTransactionManager().getProject().getScreenData().getRootElement();
        }
        // CHECKSTYLE:ON

        t.addItemToList(e, container, getIndexedChildProp(container), child, childIndex);
    }

    @Override
    public void removeChild(Object container, Object child, Transaction t) {
        assert container instanceof TableColumn;
        assert child instanceof TableColumn;
        assert getInstanceClass().isInstance(container);
        assert getChildrenClass().isInstance(child);
        assert listChildren(container).contains((TableColumn<?, ?>) child);

        TableColumn<?, ?> column = (TableColumn<?, ?>) container;

        // Removal is recorded against the TableView's Element, with the column's COLUMNS list as
        // the target.
        t.removeItemFromList(Element.forNode(column.getTableView()), container, getIndexedChildProp(container), child);
    }

    @Override
    public boolean isChildPositioningSupported() {
        // All the positioning and wrapping operations below throw, matching this false.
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

    /**
     * A column cannot serve as a newly created wrapper, so wrap and unwrap requests throw as well.
     */
    @Override
    public Parent createEmptyContainer() {
        throw new UnsupportedOperationException("Not supported for " + getInstanceClass());
    }

    @Override
    public void wrap(Element emptyComponent, ComponentPath oldParentPath, List<Element> children, Bounds childrenBounds,
            Transaction t) {
        throw new UnsupportedOperationException("Not supported for " + getInstanceClass());
    }

    @Override
    public void wrapChildren(Element emptyComponent, ComponentPath oldParentPath, List<Element> children, Bounds childrenBounds,
            Transaction t) {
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
        // No layout constraints apply to children of a column.
        return Collections.<PropUtils.LayoutConstraint<?>>emptySet();
    }

    @Override
    public boolean containerCanFitChild(Node component, Node child) {
        throw new UnsupportedOperationException("Not supported for " + getInstanceClass());
    }

	@Override
    public boolean canReplaceChild(Object container, Object child, int at) {
        // This class extends BaseComponentDefinition rather than the container base, so it borrows
        // the shared static replacement check from BaseContainerComponentDefinition.
        return BaseContainerComponentDefinition.canReplaceChildInContainer(this, container, child, at);
    }

}
