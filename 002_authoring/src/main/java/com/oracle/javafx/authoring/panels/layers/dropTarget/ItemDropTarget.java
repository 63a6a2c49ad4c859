package com.oracle.javafx.authoring.panels.layers.dropTarget;

import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.droptargetinfo.DropTargetInfo;
import com.oracle.javafx.authoring.panels.layers.item.HierarchyItem;

/**
 * Contract for hierarchy drop handling. accept is called while hovering and returns null to
 * refuse. drop is then called with the info that accept returned.
 */
public interface ItemDropTarget {

    /**
     * Asks the item if it could be a drop target for a dragged HierarchyItem. If not, it will return null. If
     * yes, it will return a DropTargetInfo for the information of the target.
     *
     * @param dragged the HierarchyItem being dragged.
     * @param target the type of the dragged object
     * @param position the position where the dragged object will be dropped.
     * @return the target information, or null
     */
    public DropTargetInfo accept(HierarchyItem dragged, Object target, int position);

    /**
     * Asks the item if it could be a drop target for a dragged HierarchyItem as the named child childName.
     *
     * @return the target information, or null
     */
    public DropTargetInfo accept(HierarchyItem draggedItem, ComponentDefinition.ChildName childName);

    /**
     * Asks the position if it could be a drop target for a dragged object which is not added to the hierarchy
     * yet. If not, it will return null. If yes, it will return a DropTargetInfo for the information of the
     * target.
     *
     * @param obj the object being hovering on the hierarchy
     * @param target the type of the dragged object
     * @param position where object is being hovering
     */
    public DropTargetInfo accept(Object obj, Object target, int position);

    /**
     * Asks the item if it could be a drop target for a dragged object which is not added to the hierarchy
     * yet, as the named child childName. If not, it will return null. If yes, it will return a
     * DropTargetInfo for the information of the target.
     *
     * @param obj the object being dragged
     * @param childName the name of the child slot
     * @return the target information, or null
     */
    public DropTargetInfo accept(Object obj, ComponentDefinition.ChildName childName);

    /**
     * ask the item to do the actual drop work.
     *
     * @param dragged The HierarchyItem being dragged.
     * @param targetInfo the information of the target where drop will happen.
     */
    public boolean drop(HierarchyItem dragged, DropTargetInfo targetInfo);

    /**
     * ask the item to do the actual drop work for an object not yet in the hierarchy.
     *
     * @param dragged The object being dragged.
     * @param targetInfo the information of the target where drop will happen.
     */
    public boolean drop(Object dragged, DropTargetInfo targetInfo);

}
