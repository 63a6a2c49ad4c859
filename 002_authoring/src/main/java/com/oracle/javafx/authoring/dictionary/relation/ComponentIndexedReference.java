package com.oracle.javafx.authoring.dictionary.relation;

import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.ContainerComponentDefinition;
import com.oracle.javafx.authoring.model.Handle;
import com.oracle.javafx.authoring.persist.Prop;

/**
 * Identifies the child by its position in the parent's child list. The position is looked up again
 * on every call rather than stored, so it follows the child when siblings are added, removed or
 * reordered.
 */
public final class ComponentIndexedReference extends ComponentReference {
    private final Handle<Object> childComponent;

    /**
     * Constructs an indexed reference to an indexed child.
     * @param parentComponent the parent component
     * @param childComponent the indexed child of the parent component
     */
    public ComponentIndexedReference(final Object parentComponent, final Object childComponent) {
        super(parentComponent);
        assert childComponent != null;
        assert ComponentDictionary.lookupDefinition(childComponent.getClass(), false) != null : "No ComponentDefinition found for " + childComponent.getClass().getSimpleName();
        // The parent needs a container definition because the index comes from that definition's
        // child list.
        assert (parentComponent == null || ComponentDictionary.lookupContainerDefinition(parentComponent.getClass(), false) != null) : "No ComponentDefinition found for " + parentComponent.getClass().getSimpleName();
        assert assertExpectedType(childComponent, false);
        this.childComponent = Handle.make(childComponent);
        // Runs after childComponent is set. The prop depends only on the parent, and a root
        // reference (null parent) has none.
        assert (parentComponent == null) || (this.getChildProp() != null);
    }

    @Override
    public boolean isConsistent() {
        if (getParentComponent() == null) {
            return true;
        }
        // A child that has been removed from its parent gives -1 here, so the reference reports
        // itself inconsistent.
        return getChildIndex() >= 0;
    }

    /**
     * Gets the index of the child within the parent component.
     *
     * @return the index, or -1 if there is no parent component
     */
    public int getChildIndex() {
        final Object parentComponent = getParentComponent();

        final int result;
        if (parentComponent == null) {
            result = -1;
        } else {
            final Class parentClass = parentComponent.getClass();
            final ContainerComponentDefinition definition = ComponentDictionary.lookupContainerDefinition(parentClass);
            // Returns -1 when the parent no longer lists the child.
            result = definition.listChildren(parentComponent).indexOf(getChildComponent()); // FIXME: not efficient, computing on every request
        }
        return result;
    }

    @Override
    public Object getChildComponent() {
        return childComponent.get();
    }

    /**
     * The Prop that is the index-able child prop of the parent container for the component.
     * Used as a cursor into the child.
     *
     * @return the Prop.
     */
    @Override
    public Prop getChildProp() {
        final Object parentComponent = getParentComponent();
        if (parentComponent == null) {
            return null;
        } else {
            final ContainerComponentDefinition definition = ComponentDictionary.lookupContainerDefinition(parentComponent.getClass());
            return definition.getIndexedChildProp(parentComponent);
        }
    }

    @Override
    public String toString() {
        // For a root reference this prints "child #-1".
        return getClass().getSimpleName() + ": " + getParentComponent() + "-> child #" + getChildIndex() + "-> " + getChildComponent();
    }

}
