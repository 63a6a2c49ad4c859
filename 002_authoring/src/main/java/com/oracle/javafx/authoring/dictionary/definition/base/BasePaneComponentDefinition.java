package com.oracle.javafx.authoring.dictionary.definition.base;

import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.StageUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

/**
 * Base class for basic definitions of panes that support abstract
 * container operations, such as listChildren, addChild, removeChild, etc.
 * Default implementations are provided for the following APIs, which may
 * be overridden if necessary:
 * <ul>
 * <li>{@link #getIndexedChildProp(Object)}</li>
 * <li>{@link #getLayoutConstraints()} returns all the applicable
 * constraints for this container.</li>
 * </ul>
 *
 */
public class BasePaneComponentDefinition extends BaseRegionComponentDefinition {

    /**
     * This field shadows the instance class, so each pane definition reports the exact Pane
     * subclass it was given.
     */
    private final Class<? extends Pane> instanceClass;

    /**
     * Constructor for a BasePaneComponentDefinition, which takes the instance
     * class and whether it supports child positioning
     *
     * @param instanceClass Instance class of a pane
     * @param childPositioning whether this pane supports child positioning
     */
    public BasePaneComponentDefinition(Class<? extends Pane> instanceClass,
            ChildPositioning childPositioning) {
        super(childPositioning);
        this.instanceClass = instanceClass;
    }

    @Override
    public Class<? extends Pane> getInstanceClass() {
        return instanceClass;
    }

    @Override
    public List<? extends Object> listChildren(Object container) {
        assert (container instanceof Pane);
        Pane pane = (Pane) container;
        // A copy is returned, so callers can iterate it while children are added or removed
        // through transactions.
        return new ArrayList<Object>(pane.getChildren());
    }

    @Override
    public boolean canAddChild(Object container, Object candidateChild, int candidateIndex) {
        assert (container instanceof Pane);
        // Any Node is accepted at any index; the index is not checked here.
        return (candidateChild instanceof Node);
    }

    @Override
    public void addChild(Object container, Object child, int childIndex,
            Transaction t) {
        assert (canAddChild(container, child, childIndex));
        Pane containerPane = (Pane) container;
        Node childNode = (Node) child;
        Element parentE = Element.forNode(containerPane);
        Element childE = Element.forNode(childNode);

        Prop childProp = getIndexedChildProp(container);
        assert (parentE != null);
        assert (childE != null);
        assert (childProp != null);

        // Constraints from a previous container type, such as anchors, are cleared after the
        // insert. Only the constraints that apply to this pane class are kept.
        t.addElementChildToList(parentE, childE, childProp, childIndex);
        // clear constraints that don't apply to this container
        Set<PropUtils.LayoutConstraint<?>> applicable =
                PropUtils.LayoutConstraint.getApplicableConstraints(Collections.singleton(getInstanceClass()));
        for (PropUtils.LayoutConstraint<?> c : PropUtils.LayoutConstraint.getConstraints(childNode)) {
            if (!applicable.contains(c)) {
                // Setting the constraint to null removes it from the child through the
                // transaction.
                t.setLayoutConstraintFor(childE, childNode, c, null);
            }
        }
    }

    @Override
    public void removeChild(Object container, Object child, Transaction t) {
        assert (listChildren(container).contains(child));
        Pane containerPane = (Pane) container;
        Node childNode = (Node) child;
        Element parentE = Element.forNode(containerPane);
        Element childE = Element.forNode(childNode);

        Prop childProp = getIndexedChildProp(container);
        assert (parentE != null);
        assert (childE != null);
        assert (childProp != null);

        // Only the child-list entry is removed. The child's layout constraints are left as they
        // are.
        t.removeElementChildFromList(parentE, childE, childProp);
    }

    @Override
    public Prop getIndexedChildProp(Object component) {
        assert getInstanceClass().isInstance(component);
        assert (component instanceof Pane);
        // The children property of the pane is the indexed child property. addChild and
        // removeChild rely on it being non-null.
        return StageUtils.getChildrenProperty((Pane) component);
    }

    @Override
    public Collection<PropUtils.LayoutConstraint<?>> getLayoutConstraints() {
        return PropUtils.LayoutConstraint.getApplicableConstraints(Collections.
                singleton(getInstanceClass()));
    }
}
