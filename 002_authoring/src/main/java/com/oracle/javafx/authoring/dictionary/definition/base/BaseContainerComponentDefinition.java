package com.oracle.javafx.authoring.dictionary.definition.base;

import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.ContainerComponentDefinition;
import com.oracle.javafx.authoring.dictionary.relation.ComponentIndexedReference;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.stage.NodePosition;
import com.oracle.javafx.authoring.stage.StageUtils;
import com.oracle.javafx.authoring.util.PixelRounding;
import com.oracle.javafx.authoring.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.AnchorPane;

/**
 * A base class that includes some of the common functionality shared by
 * container component definitions.
 */
public abstract class BaseContainerComponentDefinition extends BaseComponentDefinition implements
        ContainerComponentDefinition {

    @Override
    public boolean containerCanFitChild(Node component, Node child) {
        // only implemented by certain components
        return false;
    }

    @Override
    public boolean canAddChildren(Object container, Collection<? extends Object> candidateChildren) {
        // Counts the candidates this container accepts one by one, with -1 meaning no particular
        // index.
        int addable = 0;
        for (Object child : candidateChildren) {
            if (canAddChild(container, child, -1)) {
                addable++;
            }
        }
        // Single-child containers accept at most one addable candidate, and only while they are
        // still empty. With one addable candidate among three, the result is true if the container
        // has no children, even though not every candidate was addable.
        if (canHaveOnlyOneChild(container)) {
            if (addable > 1) {
                return false;
            } else if (addable > 0) {
                return listChildren(container).isEmpty();
            }
        }
        // Otherwise every candidate must be addable. An empty collection gives 0 == 0, so it is
        // accepted.
        return addable == candidateChildren.size();
    }

    @Override
    public boolean canReplaceChild(Object container, Object child, int at) {
        return canReplaceChildInContainer(this, container, child, at);
    }

    @Override
    public boolean canHaveOnlyOneChild(Object component) {
        // A container counts as single-child when its indexed child property exists but is not
        // iterable. A null property means no children at all, not a single one.
        Prop prop = getIndexedChildProp(component);
        return prop != null && !prop.isIterable();
    }

    /**
     * Sets the position of a child within the coordinate frame of its
     * container, using absolute (scene) coordinates. This method is only
     * meant for container definitions whose
     * {@link #isChildPositioningSupported childPositioningSupported}
     * property is set to <tt>true</tt>.
     * <p>
     * The position change is recorded in the specified {@code trans}
     * instance, with the position rounded to whole pixels.
     *
     * @param container
     *            the container, which must be a {@link Parent}
     *
     * @param child
     *            the child, whose position will be set. This object belongs
     *            to the list returned by {@link #listChildren(Object)} for
     *            the specified {@code container} argument.
     *
     * @param x
     *            the x-position of the child within the container, given
     *            as an absolute (scene) coordinate
     *
     * @param y
     *            the y-position of the child within the container, given
     *            as an absolute (scene) coordinate
     *
     * @param trans
     *            a transaction that collates all modifications to the
     *            child node
     *
     * @see #positionResizeChild(Object, Object, double, double, double,
     *              double, Transaction)
     */
    protected void setChildAbsolutePosition(Object container,
            Object child, double x, double y, Transaction trans) {

        assert container instanceof Parent;
        assert isChildPositioningSupported();

        assert child instanceof Node;
        assert listChildren(container).contains(child);

        Node childNode = (Node) child;
        Parent containerNode = (Parent) container;

        //
        // When we set the actual X,Y position of an object, we're
        // talking about its X,Y within the local coordinate system of the
        // container, but the coordinates we are given are in scene
        // coordinates. So we convert them to the container's local space.
        //
        Point2D position = containerNode.sceneToLocal(x, y);

        // Now subtract out the offset of the object within it's own layout
        Element childElement = Element.forNode(childNode);

        // since we're setting position we need to use layout bounds
        Bounds childBounds = childNode.getLayoutBounds();

        // Rounding to whole pixels happens here, so the stored x and y are always integers even
        // when the scene coordinates are not.
        NodePosition.setXYInTransaction(childElement, childNode,
                position.getX() - childBounds.getMinX(),
                position.getY() - childBounds.getMinY(),
                PixelRounding.INTEGER, trans);
    }

    @Override
    public void positionResizeChild(Object container, Object child, double x,
            double y, double width, double height, Transaction trans) {
        assert container instanceof Parent;
        assert child instanceof Node;
        assert listChildren(container).contains(child);
        assert StageUtils.getActorFor((Node) container) != null;
        assert isChildPositioningSupported();

        // set position first
        positionChild(container, child, x, y, trans);

        // set size second
        ComponentDefinition childDefinition =
                ComponentDictionary.getInstance().getDefinition(child.getClass());
        // Every child class must have a definition in the dictionary; resize is called on it
        // without a null guard.
        assert (childDefinition != null);
        childDefinition.resize(child, width, height, trans);
    }

    @Override
    public Parent createEmptyContainer() {
        throw new UnsupportedOperationException(
                "Creating empty container not supported for: " + getInstanceClass());
    }

    @Override
    public boolean canUnwrapTargetComponent(ComponentReference componentRef) {
        // Subclasses opt in through canUnwrap. Without that, every reference is refused before any
        // lookup is made.
        if (! canUnwrap()) {
            return false;
        }

        if (componentRef == null) {
            return false;
        }

        // Only indexed references can be unwrapped, because the children are later re-inserted by
        // index.
        if (!(componentRef instanceof ComponentIndexedReference)) {
            return false;
        }

        Object component = componentRef.getChildComponent();
        assert getInstanceClass().isInstance(component);
        // The assertion above already expects a matching instance. These runtime checks keep the
        // method returning false instead of failing when assertions are off.
        if (component == null) {
            return false;
        }

        if (!getInstanceClass().isInstance(component)) {
            return false;
        }

        Object container = componentRef.getParentComponent();
        if (container == null) {
            return false;
        }

        ComponentDefinition definition =
                ComponentDictionary.lookupDefinition(container.getClass());
        if (!(definition instanceof ContainerComponentDefinition)) {
            return false;
        }
        ContainerComponentDefinition newContainerDefinition =
                (ContainerComponentDefinition) definition;
        // The outer container must accept everything this container can hold. Otherwise the moved
        // children could not be added to it.
        if (!newContainerDefinition.getChildrenClass().isAssignableFrom(getChildrenClass())) {
            return false;
        }

        // The children must be Nodes, because unwrapping repositions and reparents them as scene
        // nodes.
        if (!Node.class.isAssignableFrom(getChildrenClass())) {
            return false;
        }

        // A single-child outer container can only take the place of exactly one child, at index 0.
        // Zero children, or two or more, are refused.
        if (newContainerDefinition.canHaveOnlyOneChild(container)) {
            List<?> children = listChildren(component);
            if (children.size() != 1) {
                return false;
            }
            return newContainerDefinition.canReplaceChild(container, children.get(0), 0);
        }

        // A multi-child outer container must accept all the current children together.
        return newContainerDefinition.canAddChildren(container, listChildren(component));
    }

    /**
     * Groups a collection of specified sibling nodes into a new parent
     * container. Grouping is not supported by default, so this
     * implementation always throws an {@code UnsupportedOperationException}.
     *
     * @param emptyComponent
     *            the empty parent container, which belongs to the
     *            <tt>{@link #getInstanceClass() instanceClass}</tt> of this
     *            container definition.
     *
     * @param oldParentPath
     *            the parent hierarchy of the <tt>children</tt>. The most
     *            specific parent is specified in the
     *            {@link ComponentPath#getTargetChild() targetChild} property
     *            of this <tt>oldParentPath</tt> argument.
     *
     * @param children
     *            the siblings that are to be removed from the parent
     *            denoted in the <tt>oldParentPath</tt> argument and then
     *            reparented to the container node specified in the
     *            <tt>emptyComponent</tt> argument.
     *
     * @param boundsInParent
     *            the bounds of the new parent container, relative to the
     *            parent of the <tt>oldParentPath</tt> argument.
     *
     * @param trans
     *            a transaction log that executes the group operation.
     */
    @Override
    public void wrap(Element emptyComponent,
            ComponentPath oldParentPath,
            List<Element> children,
            Bounds boundsInParent,
            Transaction trans) {
        throw new UnsupportedOperationException(
                "Grouping not supported for: " + getInstanceClass());
    }

    @Override
    public void unwrap(ComponentReference componentRef, Transaction trans) {
        throw new UnsupportedOperationException(
                "Operation not supported for: " + getInstanceClass());
    }

    @Override
    public void unwrapChild(ComponentReference componentRef, Transaction t) {
        assert (componentRef.getParentComponent() != null);
        assert (componentRef.getChildComponent() != null);

        assert getInstanceClass()
                .isInstance(componentRef.getParentComponent());

        // The parent's definition performs the move, because the parent is the container that
        // receives the unwrapped children.
        unwrapComponentReference(componentRef, t);
    }

    @Override
    public Collection<PropUtils.LayoutConstraint<?>> getLayoutConstraints() {
        return Collections.emptySet();
    }

    /**
     * Returns {@code true} if this component definition supports the unwrap
     * operation.
     * <p>
     * Component definitions that support unwrapping should override this
     * method to return {@code true}.
     * <p>
     * An implementation that calls {@link #unwrapChild unwrapChild} must
     * satisfy all of the following conditions:<br>
     * - {@link #canAddChild canAddChild} and {@link #listChildren listChildren}
     * must be implemented
     * <p>
     * - {@code removeChild} must also be implemented
     *
     * @return the boolean value
     */
    protected boolean canUnwrap() {
        return false;
    }

    /**
     * Unwraps this container {@code BaseContainerComponentDefinition}. <p> This
     * delegates to the {@link BaseContainerComponentDefinition#unwrapChild
     * unwrapChild} method of the parent's definition, which removes the child
     * node referenced in the {@code componentRef} from its parent and inserts
     * all of its children in its place.
     * @see BaseContainerComponentDefinition#canUnwrap()
     *
     * @param componentRef Reference to the component to be unwrapped. It is
     * expected that the child component matches 'this'
     * {@code BaseContainerComponentDefinition}.
     * @param trans The {@code Transaction} where the necessary changes should
     * be made
     */
    protected void unwrapThisComponent(ComponentReference componentRef,
            Transaction trans) {
        assert (componentRef != null);
        assert (componentRef.getChildComponent() != null);
        assert getInstanceClass()
                .isInstance(componentRef.getChildComponent());

        // Get the parent for this component and its ContainerComponentDefinition
        Object container = componentRef.getParentComponent();
        assert container != null;

        ContainerComponentDefinition definition =
                ComponentDictionary.lookupContainerDefinition(container.getClass());

        // Unwrapping is delegated to the parent container's definition, not handled by this one.
        // That is what lets the receiving container apply its own add and remove rules.
        definition.unwrapChild(componentRef, trans);
    }

    /**
     * Removes all anchors on each element in the collection.
     */
    protected static void removeAnchors(Collection<Element> elements,
            Transaction t) {
        // Anchors are the constraints that apply to AnchorPane. Only the Double-valued ones set on
        // each node are removed.
        Collection<Class<? extends Parent>> classes =
                Collections.singleton(AnchorPane.class);
        Set<PropUtils.LayoutConstraint<?>> anchors =
                PropUtils.LayoutConstraint.getApplicableConstraints(classes);
        for (Element e : elements) {
            for (PropUtils.LayoutConstraint<?> c : anchors) {
                if (c.isSetFor(e.getNode())
                        && c.returnType == Double.class) {
                    @SuppressWarnings("unchecked")
                    PropUtils.LayoutConstraint<Double> anchor = (PropUtils.LayoutConstraint<Double>) c;
                    t.removeAnchorFor(e, e.getNode(), anchor);
                }
            }
        }
    }

    /**
     * Returns the scene bounds of the children, offset by the common parent
     * bounds and converted from the new parent's coordinate system.
     *
     * @param newParent the new parent
     * @param children the children to get their bounds
     * @param commonParentBounds the commonParentBounds
     * @return the map
     */
    protected static Map<Element, Bounds> sceneBoundsMapBeforeUnwrap(
            Node newParent, List<Element> children,
            Bounds commonParentBounds) {
        // for each of the children get its bounds in scene coordinates,
        // and store this in a map for later use when setting up the
        // children under the new parent
        Map<Element, Bounds> childrenSceneBoundsMap =
                new IdentityHashMap<Element, Bounds>();
        for (Element e : children) {
            Bounds b = Utils.BoundSelector.BOUNDS_IN_CONTAINER.getBounds(e.getNode());
            // The child bounds are shifted by the unwrapped container's offset, giving positions
            // in the new parent's local space. With the child at (10,5) and the container at
            // (100,50), the result is (110,55) before conversion to the scene.
            Bounds fake = new BoundingBox(b.getMinX()
                    + commonParentBounds.getMinX(),
                    b.getMinY() + commonParentBounds.getMinY(),
                    b.getMinZ() + commonParentBounds.getMinZ(),
                    b.getWidth(),
                    b.getHeight(),
                    b.getDepth());
            // An identity map is used, so Element keys are compared by reference, not by equals.
            childrenSceneBoundsMap.put(e, newParent.localToScene(fake));
        }
        return childrenSceneBoundsMap;
    }

    /**
     * Determines whether an existing {@code container} whose definition is
     * specified in the first method argument {@code definition} may accept
     * a replacement {@code child} at the location specified by the
     * {@code at} parameter.
     *
     * @param definition the definition for {@code container}.
     * @param container the {@code container} which should be checked
     * @param child the replacement child
     * @param at the index where {@code child} is to be placed
     * @return true if {@code child} is an instance of the definition's
     *              children class and, for single-child containers,
     *              {@code at} is zero
     */
    public static boolean canReplaceChildInContainer(ContainerComponentDefinition definition,
            Object container,
            Object child,
            int at) {
        // definition must be compatible with container
        assert definition.getInstanceClass().isInstance(container);
        // The index is not range-checked for multi-child containers; only the class of the child
        // is checked.
        if (!definition.getChildrenClass().isInstance(child)) {
            return false;
        }
        if (definition.canHaveOnlyOneChild(container)) {
            return at == 0;
        }
        return true;
    }

    /**
     * Nodes without an Element, which are unmanaged, are left where they are and not reparented.
     */
    private static List<Element> elementsOf(List<?> contained) {
        List<Element> listE = Utils.newList();
        for (Object o : contained) {
            assert o instanceof Node;
            Element e = Element.forNode((Node) o);
            // if a node is not managed we don't reparent it
            if (e != null) {
                listE.add(e);
            }
        }
        return listE;
    }

    private static void unwrapComponentReference(
            ComponentReference componentRef,
            Transaction t) {

        Object elementToUnwrap = componentRef.getChildComponent();
        Object parent = componentRef.getParentComponent();

        assert elementToUnwrap != null;
        ContainerComponentDefinition oldContainerDefinition =
                ComponentDictionary.lookupContainerDefinition(elementToUnwrap.getClass());
        assert
                oldContainerDefinition.getInstanceClass().isInstance(elementToUnwrap);

        assert (t != null);
        assert (parent != null);

        ContainerComponentDefinition newContainerDefinition =
                ComponentDictionary.lookupContainerDefinition(parent.getClass());

        // Preconditions: the element is a direct child of the parent, and the parent accepts the
        // element's children, whether it holds one child or many.
        assert newContainerDefinition.listChildren(parent).contains(elementToUnwrap);
        List<?> contained =
                oldContainerDefinition.listChildren(elementToUnwrap);
        assert newContainerDefinition.getChildrenClass()
                .isAssignableFrom(oldContainerDefinition.getInstanceClass());
        assert newContainerDefinition.getChildrenClass()
                .isAssignableFrom(oldContainerDefinition.getChildrenClass());
        assert (newContainerDefinition.canHaveOnlyOneChild(parent)
                || newContainerDefinition.canAddChildren(parent, contained));
        assert (!newContainerDefinition.canHaveOnlyOneChild(parent)
                || newContainerDefinition.canReplaceChild(parent, contained.iterator().next(), 0));

        // convert the old container's children to elements
        List<Element> children = elementsOf(contained);

        // these will be the new locations
        Map<Element, Bounds> childrenSceneBoundsMap;
        if (newContainerDefinition.isChildPositioningSupported()) {
            assert (parent instanceof Node);

            // The offset is left null when the unwrapped object is not a Node. In that case
            // sceneBoundsMapBeforeUnwrap would fail when it uses the offset.
            Bounds boundsInContainer =
                    (elementToUnwrap instanceof Node)
                    ? Utils.BoundSelector.LAYOUT_BOUNDS_IN_CONTAINER.getBounds((Node) elementToUnwrap)
                    : null;
            // Scene positions are captured before any child moves, because the move changes the
            // parents and the coordinates they are measured in.
            childrenSceneBoundsMap = BaseContainerComponentDefinition
                    .sceneBoundsMapBeforeUnwrap((Node) parent, children, boundsInContainer);
        } else {
            childrenSceneBoundsMap = Collections.emptyMap();
        }

        // now reparent, we try and preserve their relative order
        int whereAt = newContainerDefinition.listChildren(parent).indexOf(elementToUnwrap);

        // when moving children into an AnchorPane from a different kind of
        // container, remove their anchor constraints
        if ( (! (elementToUnwrap instanceof AnchorPane)) && (parent instanceof AnchorPane)) {
            removeAnchors(children, t);
        }

        // if the parent can have only one child, the unwrapped element
        // must be removed from it before its children are moved in
        boolean doOnce = newContainerDefinition.canHaveOnlyOneChild(parent);
        // A single-child parent must drop the element first, so the child slot is free. In that
        // case the insert index is still 0.
        if (doOnce) {
            newContainerDefinition.removeChild(parent, elementToUnwrap, t);
        }

        // insert the children of the unwrapped element right where it
        // used to be
        for (Element e : children) {
            // The bounds are null when positioning is unsupported. They are read only under that
            // same condition below.
            Bounds b = childrenSceneBoundsMap.get(e);
            oldContainerDefinition.removeChild(elementToUnwrap, e.getNode(), t);
            // whereAt is incremented after each insert, so the children keep their original order.
            newContainerDefinition.addChild(parent, e.getNode(), whereAt++, t);
            if (newContainerDefinition.isChildPositioningSupported()) {
                newContainerDefinition.positionChild(parent, e.getNode(),
                        b.getMinX(), b.getMinY(), t);
            }
        }

        // remove the now empty element after the children have been moved,
        // otherwise it will be impossible to preserve relative order
        if (!doOnce) {
            // Removing the element last keeps it at whereAt + n, so the indices used above stay
            // valid.
            newContainerDefinition.removeChild(parent, elementToUnwrap, t);
        }
    }

    /**
     * Reparents a collection of specified sibling nodes into a new parent
     * container.
     * <p>
     * The operation consists of:
     * <ol>
     *   <li> Add the new (empty) parent container as a child to the parent
     *   denoted by the {@code oldParentPath} argument, at the lowest index
     *   of the siblings being reparented.
     *   <li> If supported by the old parent, position the new container
     *   using the scene position of the {@code childrenBounds} argument.
     *   <li> One-by-one, remove each sibling node (as specified by the
     *   <tt>children</tt> argument) from the old parent,
     *   and then add the node to the new parent container.
     *   <li> If supported by the new parent, position the sibling so that it
     *   keeps its previous location in the scene.
     * </ol>
     *
     * @param newEmptyGroup
     *            The new parent container. This argument must not have any
     *            children attached to it.
     *
     * @param oldParentPath
     *            The parent hierarchy of the sibling nodes, which are being
     *            reparented to the <tt>newEmptyGroup</tt> node. The most
     *            specific parent is specified through the expression:
     *            {@code oldParentPath.getTargetChild()}.
     *
     * @param children
     *            The sibling nodes that are to be removed from the parent
     *            denoted in the <i>oldParentPath</i> argument and then
     *            reparented to the <tt>newEmptyGroup</tt>.
     *
     * @param childrenBounds
     *            the bounds of the children that serve as the position hint
     *            to the new container. The bounds are relative to the nearest
     *            parent node of the <tt>oldParentPath</tt> argument.
     *
     * @param t
     *            a transaction log that executes the group operation. All
     *            model changes for this operation are enlisted under
     *            this transaction.
     */
    @Override
    public void wrapChildren(Element newEmptyGroup,
            ComponentPath oldParentPath,
            List<Element> children,
            Bounds childrenBounds,
            Transaction t) {

        // Reparenting is done by the old parent's definition. wrapInNewContainer dispatches to
        // this method.
        wrapReparentInNewContainer(newEmptyGroup,
                oldParentPath,
                children,
                childrenBounds,
                t);
    }

    /**
     * Helper method for subclass implementation of {@link #wrap(Element,
     * ComponentPath, List, Bounds, Transaction)} method.
     * This method defers implementation to oldParent's definition of
     * wrapChildren
     */
    protected void wrapInNewContainer(Element newEmptyGroup,
            ComponentPath oldParentPath,
            List<Element> children,
            Bounds childrenBounds,
            Transaction trans) {
        assert (oldParentPath != null);
        assert (childrenBounds != null);
        assert (children != null);
        assert (trans != null);

        Object oldParent = oldParentPath.getTargetChild();
        assert (oldParent != null);
        ContainerComponentDefinition oldParentDefinition =
                ComponentDictionary.lookupContainerDefinition(oldParent.getClass());
        // The old parent's definition controls the wrap, because it is the container being
        // restructured.
        oldParentDefinition.wrapChildren(newEmptyGroup, oldParentPath,
                children, childrenBounds, trans);

    }

    // reparent a group of children into a new parent container.
    private static void wrapReparentInNewContainer(Element newEmptyGroup,
            ComponentPath oldParentPath,
            List<Element> children,
            Bounds childrenBounds,
            Transaction t) {

        assert (newEmptyGroup != null);
        assert (newEmptyGroup.getNode() != null);

        // Definition for new parent container
        Object newParent = newEmptyGroup.getNode();
        ContainerComponentDefinition newParentDefinition =
                ComponentDictionary.lookupContainerDefinition(newParent.getClass());
        assert newParentDefinition
                .getInstanceClass().isInstance(newEmptyGroup.getNode());

        assert (oldParentPath != null);
        assert (childrenBounds != null);
        assert (children != null);
        assert (t != null);

        Object oldParent = oldParentPath.getTargetChild();
        assert (oldParent != null);
        ContainerComponentDefinition oldParentDefinition =
                ComponentDictionary.lookupContainerDefinition(oldParent.getClass());

        assert (oldParentDefinition.canHaveOnlyOneChild(oldParent)
                || oldParentDefinition.canAddChild(oldParent, newEmptyGroup.getNode(), -1));
        assert (!oldParentDefinition.canHaveOnlyOneChild(oldParent)
                || oldParentDefinition.canReplaceChild(oldParent, newEmptyGroup.getNode(), 0));

        Node parentNode = oldParentPath.getNearestParentNode();
        assert parentNode != null;

        // The position for the new container is taken from the children's bounds, converted from
        // the nearest parent node's space into the scene.
        Bounds boundsInScene = parentNode.localToScene(childrenBounds);
        Map<Element, Bounds> childrenSceneBoundsMap;
        if (newParentDefinition.isChildPositioningSupported()) {
            childrenSceneBoundsMap = new IdentityHashMap<Element, Bounds>();

            // for each of the children get its bounds in scene coordinates,
            // and store this in a map for later use when setting up the
            // children under the new parent
            for (Element e : children) {
                // Each child's scene bounds are captured before reparenting, so it can be put back
                // at the same visual place.
                Bounds b = e.getNode().getParent().localToScene(e.getNode()
                        .getBoundsInParent());
                childrenSceneBoundsMap.put(e, b);
            }
        } else {
            childrenSceneBoundsMap = Collections.emptyMap();
        }

        // the new parent is added at the lowest index of the children in
        // the old parent, so that their relative order is preserved
        List<?> oldChildren = oldParentDefinition.listChildren(oldParent);

        // When every old child is being wrapped, the lowest index must be 0, so the search is
        // skipped. For example, 5 old children with 2 wrapped start minIndex at 3, and the search
        // lowers it to the smallest index actually found.
        int minIndex = oldChildren.size() - children.size();
        if (minIndex > 0) {
            for (Element e : children) {
                minIndex = Math.min(minIndex, oldChildren.indexOf(e.getNode()));
            }
        } // else it will be zero and so we don't need to look at the
        // children list
        // if the old parent can have only one child, that child must be
        // removed before the new parent can be added
        boolean onlyOneChild = oldParentDefinition.canHaveOnlyOneChild(oldParent);
        // A single-child old parent has to free its slot before the group can be added to it.
        if (onlyOneChild) {
            assert (children.size() == 1);
            oldParentDefinition.removeChild(oldParent,
                    children.get(0).getNode(), t);
        }
        oldParentDefinition.addChild(oldParent, newEmptyGroup.getNode(),
                /* index = */ minIndex, t);
        if (oldParentDefinition.isChildPositioningSupported()) {
            oldParentDefinition.positionChild(oldParent, newEmptyGroup.getNode(),
                    boundsInScene.getMinX(),
                    boundsInScene.getMinY(), t);
        }

        // The forced layout gives the new group real bounds, so positionChild can work from them
        // for the children that follow.
        if (newEmptyGroup.getNode().getScene() != null) {
            // The node is in a scene so let's force a layout on it.
            Utils.forceLayout(newEmptyGroup.getNode());
        }

        // move each child into the new parent and restore its scene position
        for (Element e : children) {
            Bounds b = childrenSceneBoundsMap.get(e);
            if (onlyOneChild) {
                assert (children.size() == 1);
                // In the single-child case the child has already been removed, so it is only
                // attached to the group.
                t.addElementChild(newEmptyGroup, e);
            } else {
                oldParentDefinition.removeChild(oldParent, e.getNode(), t);
                t.addElementChild(newEmptyGroup, e);
            }
            if (newParentDefinition.isChildPositioningSupported()) {
                newParentDefinition.positionChild(newEmptyGroup.getNode(), e.getNode(),
                        b.getMinX(), b.getMinY(), t);
            }
        }

    }

    public static List<Node> wrappedChildrenNodes(ContainerComponentDefinition definition,
            Object component) {
        assert (definition.getInstanceClass().isInstance(component));
        List<Node> nodes = new ArrayList<Node>();
        for (Object o : definition.listChildren(component)) {
            // Only Node children that have an Element are returned, which matches what elementsOf
            // reparents.
            if (o instanceof Node && Element.forNode((Node) o) != null) {
                nodes.add((Node) o);
            }
        }
        return nodes;
    }
}
