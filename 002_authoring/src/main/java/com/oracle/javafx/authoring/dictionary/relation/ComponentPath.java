package com.oracle.javafx.authoring.dictionary.relation;

import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition.ChildName;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.ContainerComponentDefinition;
import com.oracle.javafx.authoring.runtime.AbstractElement;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.Utils;

import java.util.Collections;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.TabPane;

/**
 * An immutable, validated path of component references, starting at a root
 * component that has no parent and continuing through each child in turn.
 */
public final class ComponentPath {

    /**
     * The only empty list a path may hold. The constructor asserts this, so every empty path holds
     * this same list.
     */
    private static final List<ComponentReference> NOTHING = Collections.emptyList();

    /**
     * Must stay below NOTHING. Static fields initialize in order, so declared first it would pass
     * a null list to the constructor.
     */
    public static final ComponentPath EMPTY = new ComponentPath(NOTHING);
    private final List<ComponentReference> path;

    /**
     * A null or empty parent yields a one-element path, so the leaf must then qualify as a root.
     */
    private static List<ComponentReference> concat(final ComponentPath parent, final ComponentReference leaf) {
        assert leaf != null;
        List<ComponentReference> list;
        if (parent == null || parent.isEmpty()) {
            list = Collections.singletonList(leaf);
        } else {
            list = Utils.newList();
            list.addAll(parent.path);
            list.add(leaf);
            list = Collections.unmodifiableList(list);
        }
        return list;
    }

    /**
     * Each reference's parent must be the very same object (identity) as the previous reference's
     * child. The first reference must have a null parent.
     */
    public boolean isConsistent() {
        ComponentReference previous = null;
        for (final ComponentReference c : path) {
            final Object parent = (previous == null) ? null : previous.getChildComponent();
            if ((previous != null) && (parent == null)) {
                return false;
            }
            if (c.getParentComponent() != parent) {
                return false;
            }
            if (!c.isConsistent()) {
                return false;
            }
            previous = c;
        }
        return true;
    }

    private static boolean isRoot(final ComponentReference ref) {
        final Object child = ref.getChildComponent();
        final Object parent = ref.getParentComponent();
        if (parent != null) {
            return false;
        }
        // A root has no parent and is an abstract element that nothing refers to.
        return AbstractElement.isAbstractElement(child) && (AbstractElement.forObj(child) != null) && AbstractElement.forObj(child).findReferents().isEmpty();
    }

    /**
     * Returns a path of length 1 whose only reference points at {@code projectRoot}.
     * @param projectRoot a JavaFX scene graph node
     * @return a path with {@code projectRoot} as its root
     */
    public static ComponentPath root(final Node projectRoot) {
        assert (Element.forNode(projectRoot) != null) && (Element.forNode(projectRoot).getContainer() == null);
        final ComponentReference root = new ComponentIndexedReference(null, projectRoot);
        return new ComponentPath(Collections.singletonList(root));
    }

    public static ComponentPath make(final ComponentPath parent, final ComponentReference leaf) {
        assert leaf != null;
        return new ComponentPath(concat(parent, leaf));
    }

    public static ComponentPath make(final List<ComponentReference> path) {
        assert path != null;
        if (path.isEmpty()) {
            return EMPTY;
        }
        // A longer list is copied so that later changes to the caller's list cannot reach this
        // path.
        return new ComponentPath((path.size() == 1) ? Collections.singletonList(path.get(0)) : Collections.unmodifiableList(Utils.newList(path)));
    }

    private ComponentPath(final List<ComponentReference> unmodifiablePath) {
        assert unmodifiablePath != null;
        assert !unmodifiablePath.isEmpty() || (unmodifiablePath == NOTHING);
        assert unmodifiablePath.isEmpty() || isRoot(unmodifiablePath.get(0));
        this.path = unmodifiablePath;
        // This check walks the whole path on every construction, including for appends and
        // truncations.
        assert isConsistent() : "Path is not consistent: " + this + "\n" + "content: " + path;
    }

    public Object getTargetChild() {
        return isEmpty() ? null : getTargetReference().getChildComponent();
    }

    public boolean isEmpty() {
        return this.path.isEmpty();
    }

    public Node getNearestParentNode() {
        return path.isEmpty() ? null : getNearestParentNode(getTargetReference());
    }

    public ComponentPath getNearestParentNodePath() {
        final Node node = getNearestParentNode();
        assert node != null;
        final int index = getComponentIndex(node);
        assert index != -1;
        // index + 1 keeps the reference whose child is the node. For example, index 2 keeps three
        // references.
        return this.truncatePathAtIndex(index + 1);
    }

    /**
     * Prefers a node inside ref itself, child before parent. Failing that, it takes the last node
     * found in the references before ref. If ref is not in the path, every reference is scanned.
     */
    public Node getNearestParentNode(final ComponentReference ref) {
        assert ref != null;
        Node nearest = getNodeInReference(ref);
        if (nearest == null) {
            // Else we now need to go up the path to find the nearest node.
            for (final ComponentReference inPathRef : path) {
                if (inPathRef.equals(ref)) {
                    break;
                } else {
                    final Node node = getNodeInReference(inPathRef);
                    if (node != null) {
                        nearest = node;
                    }
                }
            }
        }
        assert nearest != null;
        return nearest;
    }

    public List<ComponentReference> getPath() {
        return path;
    }

    public ComponentPath getParentPath() {
        final int size = path.size();
        if (size <= 1) {
            return ComponentPath.EMPTY;
        } else {
            // The sublist view of an unmodifiable list is itself unmodifiable and shares its
            // storage.
            return new ComponentPath(path.subList(0, path.size() - 1));
        }
    }

    public ComponentReference getTargetReference() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (o == null) {
            return false;
        } else if (o.getClass() == getClass()) {
            if (this.isEmpty()) {
                return ((ComponentPath) o).isEmpty();
            } else {
                return ((ComponentPath) o).path.equals(this.path);
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    /**
     * @return an RDN-like form of this path.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("/");
        for (final ComponentReference cr : path) {
            sb.append(cr.toRDN()).append("/");
        }

        return sb.toString();
    }

    /**
     * Finds the index of the reference in this path whose child is the given component.
     *
     * Returns -1 if this component is not present within the path.
     *
     * @param component the object to index
     * @return the index of the component in the path
     */
    public int getComponentIndex(final Object component) {
        final int lastIndex = path.size() - 1;
        assert component != null;
        assert ComponentDictionary.lookupDefinition(component.getClass()) != null;

        int i = 0; // numbered from 0
        // Compares by identity and stops at the last index. On a three-reference path without the
        // component, i ends at 2 and becomes -1.
        while ((path.get(i).getChildComponent() != component) && (i < lastIndex)) {
            i++;
        }
        if (path.get(i).getChildComponent() != component) {
            assert i == lastIndex;
            i = -1;
        }
        return i;
    }

    /**
     * Truncates the path at the specified index.
     * @param index bounded by {@code 1 <= index <= path.size()}
     * @return the new path
     */
    public ComponentPath truncatePathAtIndex(final int index) {
        // index counts the references kept, so 1 keeps only the root.
        assert 1 <= index : "index=" + index;
        assert index <= this.path.size();

        return new ComponentPath(this.path.subList(0, index));
    }

    /**
     * @return a new path that ends with the given reference, named child or indexed child.
     */
    public ComponentPath append(final Object indexedChild) {
        // Checked in this order: an existing reference, then a ChildName, otherwise an indexed
        // child of the current target.
        final ComponentReference target = (indexedChild instanceof ComponentReference) ? (ComponentReference) indexedChild : (indexedChild instanceof ChildName) ? new ComponentNamedReference(this.getTargetChild(),
                (ChildName) indexedChild) : new ComponentIndexedReference(this.getTargetChild(), indexedChild);

        return ComponentPath.make(this, target);
    }

    /**
     * @return a new path that ends with the specified ComponentReference.
     */
    public ComponentPath append(final ComponentReference target) {
        return ComponentPath.make(this, target);
    }

    /**
     * @return a new path that ends with the named child component.
     */
    public ComponentPath append(final ChildName name) {
        return ComponentPath.make(this, new ComponentNamedReference(this.getTargetChild(), name));
    }

    private static Node getNodeInReference(final ComponentReference ref) {
        final Node nearest;
        if (ref.getChildComponent() instanceof Node) {
            nearest = (Node) ref.getChildComponent();
        } else if (ref.getParentComponent() instanceof Node) {
            nearest = (Node) ref.getParentComponent();
        } else {
            nearest = null;
        }
        return nearest;
    }

    /**
     * Returns true if this path begins with the other path. For instance, if (this) is /rootNode/panel/grid/button
     * and (other) is /rootNode/panel,
     * then returns true.
     * @param other the path that must occur at the beginning of this (referenced) path.
     * @return true if  (this) starts with {@code other.path}
     */
    public boolean startsWith(final ComponentPath other) {
        assert other != null;
        final List<ComponentReference> otherPath = other.getPath();

        int i = 0;
        final int minSize = Math.min(path.size(), otherPath.size());
        // If other is longer than this path, i can never reach its size and the result is false.
        // An empty other gives true.
        while ((i < minSize) && path.get(i).equals(otherPath.get(i))) {
            i++;
        }
        return i == otherPath.size();
    }

    public ComponentPath getNearestContainer() {
        final ComponentPath result;
        final int i = getNearestContainerIndex();
        if (i == -1) {
            result = null;
        } else {
            result = truncatePathAtIndex(i + 1);
        }
        return result;
    }

    public int getNearestContainerIndex() {
        int result = -1;
        // Scans from the target toward the root and stops at the first container found.
        for (int i=path.size()-1; 0<= i && result == -1; --i) {
            final Class componentClass = path.get(i).getChildComponent().getClass();
            final ComponentDefinition def = ComponentDictionary.lookupDefinition(componentClass, false);
            if (def instanceof ContainerComponentDefinition) {
                result = i;
            }
        }
        return result;
    }

    public ComponentPath getNearestTabPane() {
        final ComponentPath result;
        final int i = getNearestTabPaneIndex();
        if (i == -1) {
            result = null;
        } else {
            result = truncatePathAtIndex(i + 1);
        }
        return result;
    }

    public int getNearestTabPaneIndex() {
        int result = -1;
        for (int i=path.size()-1; 0<= i && result == -1; --i) {
            final Object child = path.get(i).getChildComponent();
            if (child instanceof TabPane) {
                result = i;
            }
        }
        return result;
    }

}
