package com.oracle.javafx.authoring.dictionary.relation;

import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDefinition.ChildName;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.persist.Prop;

/**
 * The child is fetched through its name on every call, so this reference follows whatever
 * component currently fills that named slot. Equality, inherited from ComponentReference, compares
 * the parent and child by identity and ignores the name.
 */
public final class ComponentNamedReference extends ComponentReference {
    private final ChildName childName;

    /**
     * Constructs a named reference to a named child.
     * @param parentComponent the parent component
     * @param childName the named child of the parent component
     */
    public ComponentNamedReference(final Object parentComponent, final ChildName childName) {
        super(parentComponent); // allows for null
        assert childName != null;
        this.childName = childName;
        // The base constructor accepts a null parent, but a named reference always needs one. This
        // check, like the others, runs only when assertions are enabled.
        assert parentComponent != null : "parent must not be null when child name is " + childName;
        assert this.getChildProp() != null;
    }

    @Override
    public boolean isConsistent() {
        // False once the named slot is empty, since getNamedChild then yields null.
        return getChildComponent() != null;
    }

    /**
     * The ChildName that references the child component.
     *
     * @return the ChildName.
     */
    public ChildName getChildName() {
        return childName;
    }

    /**
     * The Prop that is the child prop of the parent.
     * Used as a cursor into the child.
     *
     * @return the Prop.
     */
    @Override
    public Prop getChildProp() {
        final Object parentComponent = getParentComponent();
        final ComponentDefinition definition = ComponentDictionary.lookupDefinition(parentComponent.getClass());
        return definition.getNamedChildProp(parentComponent, childName);
    }

    @Override
    public Object getChildComponent() {
        final Object parentComponent = getParentComponent();
        final ComponentDefinition definition = ComponentDictionary.lookupDefinition(parentComponent.getClass());
        return definition.getNamedChild(parentComponent, childName);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + getParentComponent() + "-> child named " + childName + "-> " + getChildComponent();
    }

}
