/*
 * Describes a Group as a freely positioned container: its children are the Group's Nodes, placed
 * at absolute coordinates, and it has no named children. Resizing is done by scaling. Adding and
 * removing children are element-level list edits on the children property, recorded through the
 * transaction, so both the group and the child must have Elements. A new empty Group can wrap
 * selected elements, and a Group can be unwrapped, which canUnwrap enables.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.definition.base.BaseContainerComponentDefinition;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.StageUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;

public class GroupComponentDefinition extends BaseContainerComponentDefinition {
    @Override
    public Class<? extends Group> getInstanceClass() {
        return Group.class;
    }

    @Override
    public Object getNamedChild(Object component, ChildName childName) {
        // A Group has no named children: the queries here answer null or false, and setNamedChild
        // throws.
        return null;
    }

    @Override
    public boolean canHaveNamedChild(Object component, ChildName childName) {
        return false;
    }

    @Override
    public boolean canSetNamedChild(Object component, ChildName childName, Object child) {
        return false;
    }

    @Override
    public void setNamedChild(Object component, ChildName childName, Object child, Transaction t) {
        throw new UnsupportedOperationException(""+component+" does not accept any named child");
    }

    @Override
    public Prop getNamedChildProp(Object component, ChildName childName) {
        return null;
    }

    @Override
    public boolean isChildPositioningSupported() {
        return true;
    }

    @Override
    public void positionChild(Object container, Object child, double x, double y, Transaction t) {
        assert container instanceof Group;
        assert child instanceof Node;
        assert listChildren(container).contains((Node) child);
        // The child must already belong to this group; its position is set through the base
        // class's absolute positioning.
        setChildAbsolutePosition(container, child, x, y, t);
    }

    @Override
    public Set<Sizing> getSizingMask(Object component) {
        // All three sizing modes are offered, including scale, which matches how resize works.
        return EnumSet.of(Sizing.HORIZONTAL, Sizing.VERTICAL, Sizing.SCALE);
    }

    @Override
    public void resize(Object component, double w, double h, Transaction t) {
        assert component instanceof Group;
        // Resizes by scaling instead of setting a width and height, since a Group is not resizable
        // on its own.
        resizeWithScale((Group)component, w, h, t);
    }

    @Override
    public List<? extends Object> listChildren(Object container) {
        assert container instanceof Group;
        // A fresh ArrayList, so callers holding the result do not see later edits to the group's
        // children.
        return new ArrayList<>(((Group) container).getChildren());
    }

    @Override
    public Class<? extends Node> getChildrenClass() {
        return Node.class;
    }

    @Override
    public boolean canAddChild(Object container, Object candidateChild, int candidateIndex) {
        assert container instanceof Group;
        // Rejects the group itself, non-Nodes, any ancestor of the group (which would create a
        // cycle), indexes past the end and nodes already present. With 2 children, index 2 appends
        // and index 3 is rejected.
        return (container != candidateChild)
                && (candidateChild instanceof Node)
                && !StageUtils.isAncestorOf((Node) candidateChild, (Group)container)
                && (candidateIndex <= ((Group)container).getChildren().size())
                && (!((Group)container).getChildren().contains((Node) candidateChild));
    }

    @Override
    public void addChild(Object container, Object child, int childIndex, Transaction t) {
        assert canAddChild(container, child, childIndex);
        Element parentE = Element.forNode((Group) container);
        Element childE = Element.forNode((Node) child);
        assert parentE != null;
        assert childE != null;
        assert childIndex <= ((Group) container).getChildren().size();
        // An element-level list edit on the children property, so the change is recorded through
        // the transaction.
        t.addElementChildToList(parentE, childE, getIndexedChildProp(container), childIndex);
    }

    @Override
    public void removeChild(Object container, Object child, Transaction t) {
        assert listChildren(container).contains(child);
        Element parentE = Element.forNode((Group) container);
        Element childE = Element.forNode((Node) child);
        assert parentE != null;
        assert childE != null;
        assert ((Group) container).getChildren().contains((Node) child);
        // Both Elements must exist, and the child must currently be in the group's children.
        t.removeElementChildFromList(parentE, childE, getIndexedChildProp(container));
    }

    @Override
    public Prop getIndexedChildProp(Object component) {
        assert getInstanceClass().isInstance(component);
        assert component instanceof Group;
        return PropUtils.Group_CHILDREN;
    }

    @Override
    public void positionResizeChild(Object container, Object child, double sceneMinX, double sceneMinY,
                                    double w, double h, Transaction t) {
        assert container instanceof Group;
        assert child instanceof Node;
        // Checks the types, then uses the base class's positioning and resizing.
        super.positionResizeChild(container, child, sceneMinX, sceneMinY, w, h, t);
    }

    @Override
    public Parent createEmptyContainer() {
        // The empty Group is the component that wrap later receives.
        return new Group();
    }

    @Override
    public void wrap(Element newEmptyGroup, ComponentPath oldParentPath, List<Element> children,
                     Bounds childrenBounds, Transaction t) {
        // Passes the children in the order given, without sorting them.
        wrapInNewContainer(newEmptyGroup, oldParentPath, children, childrenBounds, t);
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
