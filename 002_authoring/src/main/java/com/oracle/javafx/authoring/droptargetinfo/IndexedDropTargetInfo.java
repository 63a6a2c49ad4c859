/*
 * Describes a drop into a container's ordered child list at a given index, where -1 means after
 * the last child. Each query gets the target object from the path and looks up its definition in
 * ComponentDictionary by runtime class. It treats the target as a container only when that
 * definition is a ContainerComponentDefinition, and returns false otherwise. dropComponents turns
 * the stored index into concrete positions for addChild, records the changes in the given
 * Transaction and returns one appended path per dropped component.
 */
package com.oracle.javafx.authoring.droptargetinfo;

import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.ContainerComponentDefinition;
import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.model.transactions.Transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * DropTargetInfo implementation for the most common use cases for linear
 * containers. It requires only an
 * index, where -1 means last index.
 *
 */
public class IndexedDropTargetInfo extends DropTargetInfo {

    /** Index of the target composition point, 0 to n-1 or -1 to append as last element.*/
    private final int index;

    /**
     * Creates a simple anchor for drop operations into a composition point for
     * an object.
     *
     * @param path
     *            a component removal path to the target compoent of the drop
     * @param index
     *            index at which sourceComponents are added. -1 appends to the
     *            end.
     */
    public IndexedDropTargetInfo(ComponentPath path, int index) {
        super(path);
        // The index is not range-checked here; dropComponents passes it on as given unless it is
        // -1 or the container positions children itself.
        this.index = index;
    }

    /**
     * Returns index at which sourceComponents are added. -1 appends to the end.
     * @return index at which sourceComponents are added.
     * -1 appends to the end.
     */
    public int getIndex() {
        return this.index;
    }

    @Override
    public boolean containsComponents(List<Object> sourceComponents) {
        assert sourceComponents != null;
        assert sourceComponents.size() >= 1;
        // The definition comes from the current target object, so the answer reflects the children
        // it holds now.
        Object targetComponent = getTargetPath().getTargetChild();
        Class targetClass = targetComponent.getClass();
        ComponentDefinition def = ComponentDictionary.lookupDefinition(targetClass);
        boolean result;
        if (def instanceof ContainerComponentDefinition) {

            ContainerComponentDefinition cdef = (ContainerComponentDefinition) def;
            List<?> actualChildren = cdef.listChildren(targetComponent);
            Object firstCandidate = sourceComponents.get(0);
            // Each candidate found among the children is counted, so a candidate listed twice is
            // counted twice, matching a list size that also counts it twice.
            int findCount = 0;
            for (Object candidateChild : sourceComponents) {
                if (actualChildren.contains(candidateChild)) {
                    findCount++;
                }
            }
            // With a fixed index only the first candidate's position is checked: index 2 matches
            // when the first candidate is the third child, and the others need only be present
            // somewhere. With -1, presence alone decides.
            if (index != -1) {
                result = findCount == sourceComponents.size()
                        && actualChildren.indexOf(firstCandidate) == index;
            } else {
                result = findCount == sourceComponents.size();
            }
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public boolean acceptComponents(List<Object> sourceComponents) {
        assert sourceComponents != null;
        assert sourceComponents.size() >= 1;
        Object targetComponent = getTargetPath().getTargetChild();
        Class targetClass = targetComponent.getClass();
        ComponentDefinition def = ComponentDictionary.lookupDefinition(targetClass);
        boolean result;
        if (def instanceof ContainerComponentDefinition) {
            ContainerComponentDefinition cdef = (ContainerComponentDefinition) def;
            // Whether the children fit is left entirely to the container definition, and the
            // stored index plays no part.
            result = cdef.canAddChildren(targetComponent, sourceComponents);
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public List<ComponentPath> dropComponents(List<Object> sourceComponents, Transaction t) {
        // Callers are expected to have checked acceptComponents first, and this check runs only
        // when assertions are enabled.
        assert acceptComponents(sourceComponents);
        assert t != null;
        Object targetComponent = getTargetPath().getTargetChild();
        Class targetClass = targetComponent.getClass();
        ContainerComponentDefinition cdef = ComponentDictionary.lookupContainerDefinition(targetClass);
        int destIndex;
        // For such containers the stored index is ignored and -1 is passed for every dropped
        // child.
        if (cdef.isChildPositioningSupported()) {
            // Always append
            destIndex = -1;
        } else if (getIndex() == -1) {
            // -1 is resolved to the current child count: with 3 children the first dropped
            // component gets 3 and a second gets 4.
            destIndex = cdef.listChildren(targetComponent).size();
        } else {
            destIndex = getIndex();
        }

        List<ComponentPath> result = new ArrayList<>();
        for (Object candidateChild : sourceComponents) {
            cdef.addChild(targetComponent, candidateChild, destIndex, t);
            result.add(getTargetPath().append(candidateChild));
            // Incrementing keeps dropped components in list order, so index 1 with two components
            // yields positions 1 and 2, while -1 stays -1 for every child.
            if (destIndex != -1) {
                destIndex++;
            }
        }
        return result;
    }

    @Override
    public boolean isChildPositioningSupported() {
        Object targetComponent = getTargetPath().getTargetChild();
        Class targetClass = targetComponent.getClass();
        ComponentDefinition def = ComponentDictionary.lookupDefinition(targetClass);
        boolean result;
        if (def instanceof ContainerComponentDefinition) {
            ContainerComponentDefinition cdef = (ContainerComponentDefinition) def;
            // This reports the container definition's flag, which is the same flag dropComponents
            // checks to decide whether the index is ignored.
            result = cdef.isChildPositioningSupported();
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public String toString() {
        return "IndexedDropTargetInfo: "
                + getTargetPath()
                + "   index: " + index;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (o == this) {
            result = true;
        } else if (o instanceof IndexedDropTargetInfo) {
            IndexedDropTargetInfo other = (IndexedDropTargetInfo) o;
            result = super.equals(other);
            // Equal targets need the same path and the same index, and hashCode mixes in the index
            // so that equal objects hash alike.
            result = result && getIndex() == other.getIndex();
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = 23 * hash + this.index;
        return hash;
    }


}
