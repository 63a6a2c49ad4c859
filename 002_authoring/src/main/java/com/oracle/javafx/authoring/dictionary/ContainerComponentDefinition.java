package com.oracle.javafx.authoring.dictionary;

import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;

import java.util.Collection;
import java.util.List;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;

/**
 * Describe aspects of how to manage components that can have child
 * components.
 */
public interface ContainerComponentDefinition extends ComponentDefinition {
    
    /**
     * Return the list of children for a given parent.  It is permitted 
     * to pass in a component of the wrong class, in which case the 
     * behavior is undefined.
     *
     * @param parentComponent The component whose children we wish
     * to know about.
     * @return List of Objects that are children of the parent.
     */
    public List<? extends Object> listChildren(Object parentComponent);
    
    /**
     * @return the base Java class of all child objects 
     */
    public Class<? extends Object> getChildrenClass();
        
    /**
     * Get the prop instance corresponding to the indexed children
     * @param parentComponent
     * @return
     */
    public Prop getIndexedChildProp(Object parentComponent);
    /**
     * Can the given child be added into the container at the corresponding
     * index? This function should return true even when 
     * {@link #isChildPositioningSupported} is false, as most callbacks from 
     * the DnD system depend on this.
     * 
     * @param parentComponent Component to be checked
     */
    public boolean canAddChild(Object parentComponent, Object childComponent, int index);
    
    /**
     * Can the given child be placed into the container at the corresponding
     * index, possibly replacing an existing item? 
     * 
     * @param parentComponent Component to be checked
     */
    public boolean canReplaceChild(Object parentComponent, Object childComponent, int index);

    /**
     * Can all the given children be added into the container in the order
     * given?
     * @param parentComponent Component to be checked
     */
    public boolean canAddChildren(Object parentComponent, Collection<? extends Object> childComponents);
    
    /**
     * Add the given child to the parent component.
     * @param parentComponent Component to which it will be added
     * @param childComponent Component to add
     * @param index Index position within parent component
     */
    public void addChild(Object parentComponent, Object childComponent, int index, Transaction t);
    
    /**
     * Remove the given child from the parent container.
     * @param childComponent
     */
    public void removeChild(Object parentComponent, Object childComponent, Transaction t);

    /**
     * Determine whether this container type can position independently
     * Some parts of the DnD system only respond to drag events for these
     * containers.
     * 
     * open Q: when this returns false but isContainerControlled(Prop.X) returns 
     * true for all X coordinate related properties, then what? Is that setup
     * legal?
     */
    public boolean isChildPositioningSupported();
    
    /**
     * Set the given child of the target component at the closest
     * offset to the coordinate input. This function may be called on 
     * components that do not support repositioning via {@link #isContainerControlled},
     * in which case the default behavior will be to wait and only perform
     * relocation as part of the DnD's drop functionality. Components that do accept
     * child positioning will generally define a PROP_LAYOUTX and PROP_LAYOUTY prop that
     * will be set in this callback. 
     * 
     * @param parentComponent
     * @param childComponent 
     * @param x Target x offset
     * @param y Target y offset
     */
    public void positionChild(Object parentComponent, Object childComponent, double x, double y, Transaction t);

    /**
     * Set bounds of the children containers to the respective bounds of the boundsMap.
     * 
     * Note: This method should not be called on layout panes for this will present
     * a conflict because layout panes have constraints that need to be handled alongwith
     * configuring Prop mappings.
     * 
     * This design method is used to design the trivial layouts of containers that can hold
     * user components, i.e; ScrollPanes, Groups and Panels
     *
     * @param parentComponent Component whose bounds are to be configured
     * @param childComponent 
     * @param x required change in x
     * @param y required change in y
     * @param width required width;
     * @param height required height ;
     * @param t An appropriate transaction to modify the commands and execute
     * them at the time of performing the DnD.
     */
    public void positionResizeChild(Object parentComponent, Object childComponent,
            double x, double y, double width, double height, Transaction t);
    

    
    /** 
     * Create an empty container for this component type. A minimal
     * container is an instance of the correct type with all prop and constraint
     * properties unset (with tagged exceptions). A container may be registered 
     * before it has been added to the scene graph.
     * 
     * @return A pre-registered container for use as a component.
     */
    public Parent createEmptyContainer();

    /**
     * Wrap the given set of children in the container. Callers should wrap
     * {@link IllegalStateException}s and report them as compilation errors.
     * 
     * @param parentElement
     * @param path
     * @param children Collection of newly-created elements to wrap into a 
     * container. Each element must be of this components child type.
     * @param newBounds
     * @param t Transaction which will accept all modifications to remove
     * the children and add the wrapped pane. If the transaction is null,
     * no modifications to the existing tree or recipe should be made.
     */
    
    public void wrap(Element parentElement, ComponentPath path, List<Element> children, 
            Bounds newBounds, Transaction t);

    /**
     * Replace this container with all its children at the same level in 
     * the document hierarchy.
     *  
     * @param path Reference to the container to be unwrapped
     * @param t Transaction that will capture the removal of the container and
     * addition of the children at the appropriate indices. this should be null,
     * if no modification of the element tree is required.
     */
    public void unwrap(ComponentReference path, Transaction t);
    
     /**
      * Unwraps selected child container from parentComponent
      * @param target Reference to the child container to be unwrapped
      * @param t Transaction that will capture the removal of the container and
      * addition of the children at the appropriate indices. this should be null,
      * if no modification of the element tree is required.
      */
    public void unwrapChild(ComponentReference target, Transaction t);

    /**
     * Replace the given children in the given container with a container
     * holding the set of children.
     * 
     * @param element Element holding the children
     * @param path
     * @param children Children to be wrapped
     * @param newBounds
     * @param t Transaction that will capture the removal of the container and
     * addition of the new wrapping container at the appropriate index. this should be null,
     * if no modification of the element tree is required.
     */
    public void wrapChildren(Element element, ComponentPath path, List<Element> children, 
            Bounds newBounds, Transaction t);
    
    
    /**
     * Returns the approved layout constraints by the ContainerComponentDefinition
     */
    public Collection<PropUtils.LayoutConstraint<?>> getLayoutConstraints();
            
    /**
     * Checks whether a container can fit a child when properties 
     * of the container are applied to the child accordingly
     * @param container
     * @param child
     * @return 
     */
    public boolean containerCanFitChild(Node container, Node child);

    /**
     * Checks whether a container's structure can hold more than one node
     * given the semantics of the structure.
     */
    public boolean canHaveOnlyOneChild(Object container);
    
}
