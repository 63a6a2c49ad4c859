package com.oracle.javafx.authoring.dictionary.definition.base;

import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Element;

import java.util.EnumSet;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.Region;

/**
 * base ComponentDefinition for JavaFX Region entities, with child positioning either user or container controlled
 */
public abstract class BaseRegionComponentDefinition extends BaseContainerComponentDefinition {

    /**
     * Two modes: children placed by the user (free x/y) or laid out by the container itself; only
     * USER_CONTROLLED allows positionChild and positionResizeChild.
     */
    public static enum ChildPositioning {
        USER_CONTROLLED, CONTAINER_CONTROLLED;

        public boolean isChildPositioningSupported() {
            return (this == USER_CONTROLLED);
        }

        /**
         * Inverse of isChildPositioningSupported, so valueOf(p.isChildPositioningSupported())
         * always returns p.
         */
        public static ChildPositioning valueOf(boolean isChildPositioningSupported) {
            if (isChildPositioningSupported) {
                return ChildPositioning.USER_CONTROLLED;
            } else {
                return ChildPositioning.CONTAINER_CONTROLLED;
            }
        }
    }
    //--- instance variables
    private final boolean childPositioningSupported;

    //--- constructors
    public BaseRegionComponentDefinition(ChildPositioning childPositioning) {
        // Only the boolean is kept; the enum value is not retained, so isChildPositioningSupported
        // is fixed for the life of the definition.
        childPositioningSupported = childPositioning.isChildPositioningSupported();
    }

    /**
     * Narrowed to Region so the casts in resize and positionResizeChild hold for every instance
     * this definition accepts.
     */
    @Override
    public abstract Class<? extends Region> getInstanceClass();

    //--- ContainerComponentDefinition implementation

    @Override
    public Class<? extends Object> getChildrenClass() {
        return Node.class;
    }

    @Override
    public abstract List<? extends Object> listChildren(Object container);

    @Override
    public abstract boolean canAddChild(Object container, Object child, int index);

    //--- No Named Children

    @Override
    public Object getNamedChild(Object component, ChildName childName) {
        // Regions expose no named children; canHaveNamedChild and canSetNamedChild return false to
        // match, so setNamedChild is never reached through them.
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
        throw new UnsupportedOperationException("" + component + " does not accept any named child");
    }

    @Override
    public Prop getNamedChildProp(Object component, ChildName childName) {
        return null;
    }

    //========== Child Positioning

    @Override
    public boolean isChildPositioningSupported() {
        return childPositioningSupported;
    }

    /**
     * Moves the child of an arranged container. <p> {@code isChildPositioningSupported} needs to return true. <p> This moves the
     * child to a new location specified by the top-left corner measured in its container's coordinate system.
     *
     * @param container the container containing the subject child
     * @param child the container's child to be moved
     * @param x the new x value for the child
     * @param y the new y value for the child
     * @param t the transaction to undo the positioning
     */
    @Override
    public void positionChild(Object container, Object child, double x, double y, Transaction t) {
        // These asserts run before the supported check, so with assertions enabled a foreign child
        // fails here rather than with the unsupported message.
        assert child instanceof Node;
        assert listChildren(container).contains((Node) child);

        /*
         * Since container can handles children by itself, this is usually
         * performed by changing a Prop that contains all of the positions of
         * its children.
         */
        if (!isChildPositioningSupported()) {
            // Container-controlled regions lay out children themselves, so explicit positioning is
            // refused.
            throw new UnsupportedOperationException(getInstanceClass() + " does not support child positioning");
        }
        // Even when positioning is supported this method always throws; callers that need
        // placement go through positionResizeChild.
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void resize(Object component, double w, double h, Transaction t) {
        assert component instanceof Region;
        assert getInstanceClass().isInstance(component);

        Region n = (Region) component;
        // Element is only looked up to assert the node is known to the runtime; its value is not
        // otherwise used.
        Element e = Element.forNode(n);
        assert e != null;
        // Resizing changes only the preferred size and leaves min and max untouched, so the
        // region's layout container still decides the final size.
        resizeWithPrefSize(n, w, h,
            EnumSet.of(SizeType.PREF_SIZE),
            EnumSet.allOf(SizeConstraints.class),
            t);
    }

    /**
     * Positions and resizes the child into its container's rectangular frame. <p> {@code isChildPositioningSupported} needs to
     * return true. <p> This positions AND resizes the component to have a new bounding box of [x,y,w,h] measured in its container
     * coordinate system.
     *
     * @param container the container containing the subject child
     * @param child the container's child to be moved
     * @param x the new x value for the child
     * @param y the new y value for the child
     * @param w the new width
     * @param h the new height
     * @param t the transaction to undo the positioning
     *
     */
    @Override
    public void positionResizeChild(Object container, Object child, double x, double y, double w, double h, Transaction t) {
        assert container instanceof Region;
        assert child instanceof Node;
        assert getInstanceClass().isInstance(container);
        assert getChildrenClass().isInstance(child);
        // Callers must check isChildPositioningSupported first; with assertions off the request
        // goes to the superclass unchecked.
        assert isChildPositioningSupported();
        super.positionResizeChild(container, child, x, y, w, h, t);
    }
}
