package com.oracle.javafx.authoring.droptargetinfo;

import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.model.transactions.Transaction;

import java.util.Arrays;
import java.util.List;

/**
 * Defines the target of a drop operation during a drag and drop. Classes that
 * extend this class are produced during the
 * transfer-over phase of the drag and drop. They are produced not only for the
 * actual target of the drop but also for
 * possible alternative drop locations while the user hovers over related target
 * nodes. For example, if there is 8 px
 * gap between objects, the library could produce 3 DropTargetInfo objects -
 * upper component (into which full leef objects
 * can be dropped), gap (into which gaps can be dropped) and lower component.
 * <p>
 * A drop operation identifies a target and source. The source of the drop
 * operation is specified as a list of components
 * (objects stored in some array). The target of a drop operation is identified
 * by a drop target object, a DropTargetInfo.
 * A DropTargetInfo has an actual target component and a specific target point
 * or location in or around that target component.
 * <p>
 * DropTargetInfo should be a static definition, because how the library decides
 * to place components hinges on this
 * data, and the current triggering compoent with its children may be different
 * when users actually performs a drop.
 * Additionally, when position is reported, it is relative to the target
 * component.
 * <p>
 * Design of modified drag and drop paradigm: If we want to support drags that
 * modify the source object while it is being
 * dropped, and want a generic drag and drop system, some consideration has to be
 * made for components that support absolute
 * positions, but in particular the object that is being dragged cannot exist in
 * the targets list of children components
 * during a drag and drop. Here are the conditions to be considered in the
 * design.
 * <ol>
 * <li>There must be a static source and drop target state that is used to
 * produce the modifications of the object being
 * dragged. The source of the drag should not be modified on mouse over,
 * otherwise we lose the original object while we
 * are dragging around. Therefore the target of the drop operation can't include
 * the source object for a modifying drag and
 * drop.</li>
 * <li>Default case: during a regular mouse over of a drop target component,
 * where does the real object go, there I cant
 * have the dragged object as a target.</li>
 * <li>We have to accomodate hit testing on the source of a drag to decide where
 * to remove it.</li>
 * </ol>
 */
public abstract class DropTargetInfo {

    /** This identifies the target of the drop operations for this drop target.*/
    private final ComponentPath targetPath;

    /**
     * Creates a drop target object for the designated path
     * @param targetPath a component path to the target component of the drop operation.
     */
    public DropTargetInfo(ComponentPath targetPath) {
        // The path is the identity used by equals, hashCode and toString, so it must be present
        // from construction; with assertions off a null is stored and later calls fail on it.
        assert targetPath != null;
        this.targetPath = targetPath;
    }

    /**
     * Returns a component removal path that identifies the target of drop
     * operations for this drop target.
     * @return a component removal path that identifies the target of drop
     * operations for this drop target.
     */
    public ComponentPath getTargetPath() {
        // Subclasses read the target component through this path rather than holding the
        // component, so each call resolves against the path as it stands now.
        return this.targetPath;
    }

    /**
     * Checks whether this drop target currently has the sourceComponents as children.
     * This may seem similar to acceptComponents, but whereas acceptComponents asks whether,
     * under normal circumstances, this object can be added to this target, this method asks
     * whether it currently has these objects as children at the designated position.
     * <p>
     * This is code that relies on the current state of an element, whereas acceptComponents must
     * use the future state of the Element, which can be different due to the dragover in progress.
     * <p>
     * Container drop target implementations should implement drop indication, where the drop target
     * indicates that components presently refer to it as their parent. To implement drop indication
     * you can use this method.
     *
     * @param sourceComponents components whose added status is checked to this drop target.
     * 
     * @return true if this target already contains the sourceComponents as children at the designated positions.
     */
    public abstract boolean containsComponents(List<Object> sourceComponents);

    /**
     * Returns true if drop of some number of components to this target is possible.
     * @param sourceComponents  objects that can be dropped over this dropTarget.
     * @return true if drop of dropComponent to this target is possible.
     */
    public abstract boolean acceptComponents(List<Object> sourceComponents);

    /**
     * Drops the components to this target. This method does not
     * only drop at an index position, but must actually drop the object. If an object was there,
     * it must be replaced.
     *
     * @param sourceComponents  component to be dropped
     * @param t transaction which tracks this operation for undo
     * @return the paths of the dropped components
     */
    public abstract List<ComponentPath> dropComponents(List<Object> sourceComponents, Transaction t);


    /**
     * Reports whether the target places children by their own position instead of by list order;
     * when true, callers cannot rely on an index to place dropped components.
     */
    public abstract boolean isChildPositioningSupported();


    /**
     * Convenience method to check if we can drop a single component.
     * @param component used in a drag and drop operation.
     * @return true if it can be dropped to this target.
     */
    public boolean acceptComponent(Object component) {
        // Wraps the single component in a fixed-size one-element list, so subclasses that assert a
        // non-empty list are satisfied.
        return acceptComponents(Arrays.asList(component));
    }

    /**
     * Convenience method to drop a single component.
     * @param component used in a drag and drop operation.
     * @param t transaction which tracks this operation for undo
     * @return the path of the dropped component
     */
    public ComponentPath dropComponent(Object component, Transaction t) {
        // A one-element list is passed so that subclasses that reject more than one component
        // still accept this call.
        List<Object> comp = Arrays.asList(component);
        List<ComponentPath> result = dropComponents(comp, t);
        // Every drop is expected to yield exactly one path per dropped component; only the first
        // is returned, so extra paths would be silently dropped with assertions off.
        assert result.size() == 1;
        return result.get(0);
    }

    @Override
    public String toString() {
        return "Target path: " + targetPath;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if(o == this) {
            result = true;
        } else if(o instanceof DropTargetInfo) {
            DropTargetInfo other = (DropTargetInfo) o;
            // Only the path is compared here; subclasses add their own fields, and equality is not
            // symmetric between a base match and a subclass that compares more.
            result = getTargetPath().equals(other.getTargetPath());
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Kept consistent with equals, which compares only the target path; the null branch cannot
        // be reached after the constructor assertion but keeps hashing total.
        hash = 97 * hash + (this.targetPath != null ? this.targetPath.hashCode() : 0);
        return hash;
    }

}
