/*
 * Describes to the authoring tool how a TableView holds children. Its columns form the one indexed
 * child list, stored under TableView_COLUMNS, and its placeholder is a named child stored under
 * TableView_PLACEHOLDER; other named children are left to the base control definition. Query
 * methods such as canAddChild and canSetNamedChild decide which edits are allowed. The matching
 * mutators assert those checks and then record the change on the given Transaction rather than
 * touching the TableView directly. Free positioning, wrapping, unwrapping and empty-container
 * creation throw UnsupportedOperationException.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * A real definition for TableView.
 * 
 * TableView is a Container in the sense it accepts only TableColumns as
 * children. There is only one indexed property, TableView.COLUMNS, which
 * describes the relation between a TableView and its columns.
 * 
 */
public class TableViewComponentDefinition extends BaseControlComponentDefinition implements
        ContainerComponentDefinition {

    /**
     * Creates a new instance.
     */
    public TableViewComponentDefinition() {
        super(TableView.class);
    }

    /**
     * Only PLACEHOLDER is read here, straight from the TableView; every other name goes to the
     * base control definition.
     */
    @Override
    public Object getNamedChild(Object component, ChildName childName) {
        assert component instanceof TableView;
        Object result;
        if (childName == ChildName.PLACEHOLDER) {
            TableView tableView = (TableView) component;
            result = tableView.getPlaceholder();
        } else {
            result = super.getNamedChild(component, childName);
        }
        return result;
    }

    /**
     * The answer comes from the indexed child property: true only when that property exists and is
     * not iterable. Here it is always TableView_COLUMNS, so the result follows that Prop's
     * isIterable.
     */
    @Override
    public boolean canHaveOnlyOneChild(Object component) {
        Prop prop = getIndexedChildProp(component);
        return prop != null && !prop.isIterable();
    }

    @Override
    public boolean canHaveNamedChild(Object component, ComponentDefinition.ChildName childName) {
        assert component instanceof TableView;
        return childName == ComponentDefinition.ChildName.PLACEHOLDER
            || super.canHaveNamedChild(component, childName);
    }

    @Override
    public boolean canSetNamedChild(Object component, ChildName childName, Object child) {
        assert component instanceof TableView;
        boolean result;
        switch (childName) {
            // A Node is accepted only while no placeholder is set, so an existing one must be
            // cleared first; null, which clears it, always passes. With a Label already set, a new
            // Label is refused but null is accepted.
            case PLACEHOLDER:
                // Not currently supporting non-node placeholders
                result = child instanceof Node && getNamedChild(component, childName) == null
                        || child == null;
                break;
            default:
                result = super.canSetNamedChild(component, childName, child);
                break;
        }
        return result;
    }

    @Override
    public void setNamedChild(Object component, ChildName childName, Object child, Transaction t) {
        assert canSetNamedChild(component, childName, child);
        if (childName == ChildName.PLACEHOLDER) {
            // The placeholder is not written on the TableView here; the change is recorded on the
            // transaction against the table's element, using the same Prop that getNamedChildProp
            // reports for PLACEHOLDER.
            TableView tableView = (TableView) component;
            Element tableViewE = Element.forNode(tableView);
            t.setProperty(tableViewE, tableView, PropUtils.TableView_PLACEHOLDER, child, null);
        } else {
            super.setNamedChild(component, childName, child, t);
        }
    }

    /**
     * Must stay in step with getNamedChild and setNamedChild: PLACEHOLDER maps to
     * TableView_PLACEHOLDER, and all other names go to the base definition.
     */
    @Override
    public Prop getNamedChildProp(Object component, ChildName childName) {
        Prop result;
        switch (childName) {
            case PLACEHOLDER:
                result = PropUtils.TableView_PLACEHOLDER;
                break;
            default:
                result = super.getNamedChildProp(component, childName);
        }
        return result;
    }

    /**
     * Children are exactly the table's columns, built into a list from getColumns.
     */
    @Override
    public List<? extends TableColumn<?, ?>> listChildren(Object container) {
        assert container instanceof TableView;
        assert getInstanceClass().isInstance(container);
        return Utils.newList(((TableView<?>) container).getColumns());
    }

    @Override
    public Class<? extends TableColumn> getChildrenClass() {
        return TableColumn.class;
    }

    /**
     * The one indexed property; addChild and removeChild pass it to the transaction, and
     * canHaveOnlyOneChild reads it.
     */
    @Override
    public Prop getIndexedChildProp(Object component) {
        assert component instanceof TableView;
        assert getInstanceClass().isInstance(component);
        return PropUtils.TableView_COLUMNS;
    }

    /**
     * A candidate must be a TableColumn, and the index must be -1, which canAddChildren passes, or
     * not above the current column count. With 3 columns, index 3 appends and is accepted, while 4
     * is refused.
     */
    @Override
    public boolean canAddChild(Object container, Object candidateChild, int candidateIndex) {
        assert container instanceof TableView;
        assert getInstanceClass().isInstance(container);
        return candidateChild instanceof TableColumn
               && getChildrenClass().isInstance(candidateChild)
               && (candidateIndex == -1 || candidateIndex <= ((TableView) container).getColumns()
                       .size());
    }

    /**
     * Each candidate is checked with index -1, so only types are tested, and the loop stops at the
     * first refusal; an empty collection yields true.
     */
    @Override
    public boolean canAddChildren(Object container, Collection<? extends Object> candidateChildren) {
        assert container instanceof TableView;
        assert getInstanceClass().isInstance(container);
        boolean result = true;
        for (Object candidateChild : candidateChildren) {
            if (!canAddChild(container, candidateChild, -1)) {
                return false;
            }
        }
        return result;
    }

    /**
     * Callers are expected to pass canAddChild first; the column is inserted at childIndex into
     * the COLUMNS list through the transaction.
     */
    @Override
    public void addChild(Object container, Object child, int childIndex, Transaction t) {
        assert container instanceof TableView;
        assert child instanceof TableColumn;
        assert getInstanceClass().isInstance(container);
        assert getChildrenClass().isInstance(child);
        TableView<?> tableView = ((TableView<?>) container);
        t.addItemToList(Element.forNode(tableView), container, getIndexedChildProp(container),
                child, childIndex);
    }

    /**
     * The column must already be in the table, which the assertion checks against listChildren
     * before the removal is recorded.
     */
    @Override
    public void removeChild(Object container, Object child, Transaction t) {
        assert container instanceof TableView;
        assert child instanceof TableColumn;
        assert getInstanceClass().isInstance(container);
        assert getChildrenClass().isInstance(child);
        assert listChildren(container).contains((TableColumn) child);
        TableView<?> tableView = ((TableView<?>) container);
        t.removeItemFromList(Element.forNode(tableView), container,
                getIndexedChildProp(container), child);
    }

    /**
     * Columns cannot be placed by coordinates, matching positionChild and positionResizeChild
     * below, which throw.
     */
    @Override
    public boolean isChildPositioningSupported() {
        return false;
    }

    @Override
    public void positionChild(Object container, Object child, double sceneMinX, double sceneMinY,
            Transaction t) {
        throw new UnsupportedOperationException("Not supported for " + getInstanceClass());
    }

    @Override
    public void positionResizeChild(Object container, Object child, double sceneMinX,
            double sceneMinY, double w, double h, Transaction t) {
        throw new UnsupportedOperationException("Not supported for " + getInstanceClass());
    }

    /**
     * Creating an empty container, like wrapping and unwrapping below, is not available for tables
     * and throws, naming the instance class.
     */
    @Override
    public Parent createEmptyContainer() {
        throw new UnsupportedOperationException("Not supported for " + getInstanceClass());
    }

    @Override
    public void wrap(Element emptyComponent, ComponentPath oldParentPath, List<Element> children,
            Bounds childrenBounds, Transaction t) {
        throw new UnsupportedOperationException("Not supported for " + getInstanceClass());
    }

    @Override
    public void wrapChildren(Element emptyComponent, ComponentPath oldParentPath,
            List<Element> children, Bounds childrenBounds, Transaction t) {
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

    /**
     * Columns carry no layout constraints, so an empty set is returned.
     */
    @Override
    public Collection<PropUtils.LayoutConstraint<?>> getLayoutConstraints() {
        return Collections.emptySet();
    }

    @Override
    public boolean containerCanFitChild(Node component, Node child) {
        throw new UnsupportedOperationException("Not supported for " + getInstanceClass());
    }

    /**
     * Replacement rules are shared with other containers through BaseContainerComponentDefinition,
     * which gets this definition along with the container, child and index.
     */
    @Override
    public boolean canReplaceChild(Object container, Object child, int at) {
        return BaseContainerComponentDefinition.canReplaceChildInContainer(this, container, child, at);
    }

}
