package com.oracle.javafx.authoring.dictionary.relation;

import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.model.Handle;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Element;

import java.lang.ref.Reference;
import java.util.Collection;

import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;

/**
 * A ComponentReference identifies a child component of a parent component. The two types of
 * references are indexed references and named references.
 * <p>
 * The parent component is null only for the root of a hierarchy.
 */
public abstract class ComponentReference {
    /**
     * Reached only through getParentComponent(); null marks the root of a hierarchy.
     */
    private final Handle<Object> parentComponent;

    ComponentReference(final Object parentComponent) {
        assert (parentComponent == null) || (ComponentDictionary.lookupDefinition(parentComponent.getClass(), false) != null);

        assert assertExpectedType(parentComponent, true);
        // Only the two subclasses in this package are allowed.
        assert this.getClass().getPackage() == ComponentReference.class.getPackage() : "Warning: Component references must not be defined outside " + ComponentReference.class.getPackage().getName();
        assert this instanceof ComponentIndexedReference || this instanceof ComponentNamedReference : "Warning: component references must use Handles: new subclasses must conform to this pattern";
        this.parentComponent = Handle.make(parentComponent);
    }

    /**
     * The container of this child component.
     *
     * @return the parentComponent.
     */
    public Object getParentComponent() {
        return parentComponent.get();
    }

    public ComponentDefinition getParentDefinition() {
        final Object parent = getParentComponent();
        // Null for a root reference.
        return parent == null ? null : ComponentDictionary.lookupDefinition(parent.getClass());
    }

    public ComponentDefinition getChildDefinition() {
        final Object child = getChildComponent();
        return child == null ? null : ComponentDictionary.lookupDefinition(child.getClass());
    }

    /**
     * The childComponent referenced by this object
     *
     * @return the childComponent.
     */
    public abstract Object getChildComponent();

    /**
     * The Prop of the parent container through which the child component is reached.
     * Used as a cursor into the child.
     *
     * @return the Prop.
     */
    public abstract Prop getChildProp();

    /**
     * Evaluates the reference, returning true if the state is consistent.
     * @return true iff the reference is consistent.
     */
    public abstract boolean isConsistent();

    /**
     * Compute the hashCode for this component reference. It uses
     * the hashCodes of the parent and child component.
     *
     * @return the hashCode.
     */
    @Override
    public int hashCode() {
        // Uses the components' own hashCode while equals uses identity. Equal references hold the
        // same objects, so they still hash alike.
        int hash = 3;
        hash = 29 * hash + (this.getParentComponent() != null ? this.getParentComponent().hashCode() : 0);
        hash = 29 * hash + (this.getChildComponent() != null ? this.getChildComponent().hashCode() : 0);
        return hash;
    }

    /**
     * Checks to see if two component references are equal. They are equal if they
     * are of the same class and have the same parent and child components.
     *
     * @return if the component references are equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ComponentReference)) {
            return false;
        }
        final ComponentReference ref = (ComponentReference) obj;
        // Identity on both components, not the index or name, so an indexed reference stays equal
        // after its child changes position.
        return (ref.getClass() == this.getClass()) && (this.getChildComponent() == ref.getChildComponent()) && (this.getParentComponent() == ref.getParentComponent()); // they have to be the same class and have the same children in order to be equal, but we don't need to check the index and name for that computation.
    }

    String toRDN() {
        final Prop p = getChildProp();
        String propName = p == null ? "???" : getChildProp().name;
        boolean isIterable = p == null ? false : p.isIterable();
        final Object parent = getParentComponent();
        final Object child = getChildComponent();
        final StringBuilder sb = new StringBuilder();
        if (parent == null) {
            sb.append(getChildComponent());
        } else if (p == null) {
            sb.append('[').append(parent).append("]->[").append(child).append(']');
        } else if (!isIterable) {
            sb.append(propName).append("=[").append(child).append(']');
        } else {
            sb.append(propName).append("(@item=[").append(child).append("])");
        }
        return sb.toString();
    }

    /**
     * @return an RDN-like form of this reference.
     */
    @Override
    public String toString() {
        return toRDN();
    }

    /**
     * Always returns true so the call can sit inside an assert, and its checks run only when
     * assertions are enabled. Wrappers such as Handle, Element, Reference or Collection are
     * rejected, so only bare components get stored.
     */
    static boolean assertExpectedType(final Object component, final boolean allowsNull) {
        if (allowsNull && component == null) {
            return true;
        }
        assert component != null;
        assert !(component instanceof Handle);
        assert !(component instanceof Element);
        assert !(component instanceof ComponentReference);
        assert !(component instanceof Reference);
        assert !(component instanceof Collection);
        assert component instanceof Node || component instanceof Tab || component instanceof TableColumn || component instanceof ToggleGroup || component instanceof Tooltip || component instanceof ContextMenu || component instanceof Menu
                || component instanceof MenuItem;
        return true;
    }

}
