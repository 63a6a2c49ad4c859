/*
 * Describes a drop that sets one named child slot of the target component instead of adding to a
 * list of children. Each check looks up the target's ComponentDictionary definition by runtime
 * class and works with exactly one source component, rejecting lists of any other size.
 * dropComponents writes the slot through that definition within the given Transaction and returns
 * a single path that ends in the child name.
 */
package com.oracle.javafx.authoring.droptargetinfo;

import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.model.transactions.Transaction;

import java.util.Arrays;
import java.util.List;

/**
 * DropTargetInfo implementation for named properties.
 *
 */
public class NamedDropTargetInfo extends DropTargetInfo {

    /** The property name.*/
    private final ComponentDefinition.ChildName childName;

    /**
     * Creates a drop target for a named property of the target component.
     * @param targetPath path to the target component
     * @param childName target property name to set.
     */
    public NamedDropTargetInfo(ComponentPath targetPath, ComponentDefinition.ChildName childName) {
        super(targetPath);
        this.childName = childName;
    }

    /**
     * Returns target property name to set.
     * @return target property name to set.
     */
    public ComponentDefinition.ChildName getChildName() {
        return childName;
    }

    @Override
    public boolean containsComponents(List<Object> sourceComponents) {
        assert sourceComponents != null;
        assert sourceComponents.size() >= 1;

        boolean result;
        // A named slot holds one object, so a list of several components is never reported as
        // present.
        if (sourceComponents.size() != 1) {
            result = false;
        } else {
            Object targetComponent = getTargetPath().getTargetChild();
            Class targetClass = targetComponent.getClass();
            ComponentDefinition def = ComponentDictionary.lookupDefinition(targetClass);
            Object candidateChild = sourceComponents.get(0);
            // The candidate is compared by identity with the object now in the slot, so an equal
            // but distinct object does not count.
            result = candidateChild == def.getNamedChild(targetComponent, getChildName());
        }
        return result;
    }

    @Override
    public boolean acceptComponents(List<Object> sourceComponents) {
        assert sourceComponents != null;
        assert sourceComponents.size() >= 1;

        boolean result;
        // Drops of several components are refused before the definition is consulted.
        if (sourceComponents.size() != 1) {
            result = false;
        } else {
            Object targetComponent = getTargetPath().getTargetChild();
            Class targetClass = targetComponent.getClass();
            ComponentDefinition def = ComponentDictionary.lookupDefinition(targetClass);
            Object candidateChild = sourceComponents.get(0);
            result = def.canSetNamedChild(targetComponent, getChildName(), candidateChild);
        }
        return result;
    }

    @Override
    public List<ComponentPath> dropComponents(List<Object> sourceComponents, Transaction t) {
        // Only the first component is used, since acceptComponents, checked by this assertion,
        // limits the list to one.
        assert acceptComponents(sourceComponents);
        assert t != null;
        Object targetComponent = getTargetPath().getTargetChild();
        Class targetClass = targetComponent.getClass();
        ComponentDefinition def = ComponentDictionary.lookupDefinition(targetClass);
        Object candidateChild = sourceComponents.get(0);
        def.setNamedChild(targetComponent, getChildName(), candidateChild, t);
        // The returned path is extended with the child name rather than with the dropped object,
        // unlike the indexed target, which appends each component.
        return Arrays.asList(getTargetPath().append(getChildName()));
    }

    @Override
    public boolean isChildPositioningSupported() {
        // A named slot has no positions of its own, so this is always false regardless of the
        // target's definition.
        return false;
    }

    @Override
    public String toString() {
        return "NamedDropTargetInfo: " 
                + getTargetPath() 
                + "   childName: " + childName;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (o == this) {
            result = true;
        } else if (o instanceof NamedDropTargetInfo) {
            NamedDropTargetInfo other = (NamedDropTargetInfo) o;
            result = super.equals(other);
            // Child names are compared by reference. hashCode is inherited and uses only the
            // target path, which equal objects always share.
            result = result && getChildName() == other.getChildName();
        } else {
            result = false;
        }
        return result;
    }

}
