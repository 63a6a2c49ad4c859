package com.oracle.javafx.authoring.dictionary;

import com.oracle.javafx.authoring.CoverageCritical;
import com.oracle.javafx.authoring.KeepUnused;
import com.oracle.javafx.authoring.dictionary.relation.ComponentReference;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;

import java.util.List;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.input.DataFormat;
import javafx.scene.input.MouseEvent;

/**
 * Describes each component we recognize and defines the functions
 * needed to create, delete and manipulate components in the 
 * design view.
 */
@CoverageCritical
public interface ComponentDefinition {

    /**
     * Return the class object for the component being described.
     */
    public Class<? extends Object> getInstanceClass();

    /**
     * Describes the mask of horizontal and vertical sizing allowed
     * for this component class.  Used to decide whether selection
     * rectangles should be visible.
     */
    public Set<Sizing> getSizingMask(Object component);

    /**
     * Process a user request to change the size of the component. The supplied
     * height/width may have positive, negative, or NaN values for either
     * parameter; NaN indicates that no operation should be performed for that
     * axis.
     *
     * @param component Component to be resized
     * @param w Desired screen width
     * @param h Desired screen height
     */
    public void resize(Object component, double w, double h, Transaction t);

    /**
     * Changes the sizing of a resizable component so that it resizes along with
     * its parent container (if one exists) which can be it's grandparent or
     * further up in the tree.
     *
     * @param component Component to be resized to fit its ancestral hierarchy
     */
    public void fitToParent(Object component, Object parentComponent, Transaction t);

    /**
     * Checks that the given component can use its computed widths and heights
     * i.e. component can change its size with that of its parent container.
     *
     * @param component Component that is to be checked
     * @return true if it can resize along with its closest ancestor which is
     * resizable in Properties.
     */
    public boolean canFitToParent(Object component);

    /**
     * Checks if the selected container component can be unwrapped.
     *
     * @param r componentReference of the container to unwrap
     * @return true if the selected container can be unwrapped
     */
    public boolean canUnwrapTargetComponent(ComponentReference r);

    /**
     * Changes the sizing of a component to be the computed sizes
     * i.e. component can automatically resize itself to the sizes required by
     * its content.
     *
     * @param component Component that is to be resized
     */
    public void useComputedSizes(Object component, Transaction t);

    /**
     * Checks if the given component can resize itself to the computed sizes of
     * its current content.
     *
     * @param component Component that is to be checked
     * @return true if it can resize itself to the computed sizes.
     */
    public boolean canUseComputedSizes(Object component);

    /**
     * Checks if a property should be displayed in the property sheet as
     * "null."
     * @param p The property to be checked
     * @param state The state of the property (is it on the node, in
     * the model, or elsewhere?)
     *
     * @return true if the property is controlled by the parent (and
     * thus should be shown as inactive and null).
     */
    public boolean isContainerControlled(Object container, Prop p, PropertyLocation state);

    /**
     * Checks if a component is inline editable
     *
     * @return true if a component is inline editable
     */
    public boolean isInlineEditable();

    /**
     * For an inline editable component, return the node that is the inline
     * editable target of the event.
     *
     * @param container the enclosing component
     * @param e mouse event
     * @return The editable target node or null if not an inline editable target
     * for this event.
     */
    public Object getInlineEditableTarget(Object container, MouseEvent e);

    /**
     * For an inline editable component, return the node to which
     * the inline editor should be applied.
     *
     * @param component the source node of an inline editor.
     * @param event mouse event
     * @return The node whose bounds the inline editor should use,
     * or null if not an editing source for this event.
     */
    public Node getInlineEditorBounds(Object component, MouseEvent event);

    
    /**
     * @return a short string representing the given component or null
     * if there is nothing notable to say other than the type of the object
     */
    public String getPresentationInfo(Object component);

    /**
     * Determine whether or not a component can have a child component with the
     * given name. Does not take into account whether the child has already been
     * assigned. For example, a TableViewComponentDefinition can have
     * "PLACEHOLDER" children, but not "GRAPHIC" children.
     *
     * @param parentComponent Target component
     * @param childName Name of the proposed child object
     * @return true if the component can have a child of the given named.
     */
    public boolean canHaveNamedChild(Object parentComponent, ChildName childName);

    /**
     * Determine whether or not a component can have a child component with the
     * given value for the name. For example, a TabComponentDefinition cannot
     * have a graphic child unless the properties specify that the tab is to
     * have a graphic.
     *
     * @param parentComponent Target component
     * @param childName Name of the proposed child object
     * @param childInstance The proposed child object, if known. Used to
     * discriminate different types of nodes being assigned to the same
     * childname.
     * @return true if the child component can be set for this object.
     */
    public boolean canSetNamedChild(Object parentComponent, ChildName childName, Object childInstance);

    /**
     * Get a named child from a parent.
     *
     * @param parentComponent
     * @param childName
     * @return null if no child is defined for this name.
     */
    public Object getNamedChild(Object parentComponent, ChildName childName);

    /**
     * Add a named component to the parent component.
     * @param parentComponent
     * @param childName
     * @param child May be null, indicating that this child should be removed
     */
    public void setNamedChild(Object parentComponent, ChildName childName, Object child, Transaction t);
    
    /**
     * Get the prop instance corresponding to this named child.
     * @param parentComponent
     * @param childName
     * @return the prop for the named child
     */
    public Prop getNamedChildProp(Object parentComponent, ChildName childName);

    /**
     * @return a list of data formats for the different types of data that may
     * be returned by the component for clipboard use.
     */
    public List<DataFormat> getClipboardDataFormat();

    /**
     * Retrieve data for the specified format from the component for use in the
     * clipboard operation.
     *
     * @param component
     * @param dataFormat the format of data to be retrieved
     * @return the data for the clipboard in the specified format
     */
    public Object getClipboardData(Object component, DataFormat dataFormat);
    
    /**
     * Where a layout constraint is looked for: on the live node, in the element's model, or
     * either. ANYWHERE is the logical OR of the other two.
     */
    public static enum PropertyLocation {

        ON_NODE,
        IN_MODEL,
        ANYWHERE;

        /**
         * The owner must be non-null for every case; ON_NODE hands it straight to the constraint.
         */
        public boolean isSet(PropUtils.LayoutConstraint<?> constraint, Node owner) {
            switch (this) {
                case ON_NODE:
                    return constraint.isSetFor(owner);
                case IN_MODEL:
                    Element e = Element.forNode(owner);
                    // The node must have an Element. With assertions disabled, a missing one
                    // throws NullPointerException on the next line instead.
                    assert (e != null);
                    return e.isSetInModel(constraint);
                case ANYWHERE:
                    // The node is checked first and || short-circuits. When the constraint is set
                    // on the node, the Element lookup and its assertion are skipped, so a node
                    // without an Element only works in that case.
                    return ON_NODE.isSet(constraint, owner) || IN_MODEL.isSet(constraint, owner);
            }
            // Reached only if a constant is added without a case here. Java needs this return
            // because it does not treat the switch as exhaustive.
            return false;
        }

        /**
         * Same rules as the Node overload, but the owner is already an Element. IN_MODEL needs no
         * lookup, and ON_NODE checks the Element's node.
         */
        public boolean isSet(PropUtils.LayoutConstraint<?> constraint, Element owner) {
            switch (this) {
                case ON_NODE:
                    return constraint.isSetFor(owner.getNode());
                case IN_MODEL:
                    return owner.isSetInModel(constraint);
                case ANYWHERE:
                    return ON_NODE.isSet(constraint, owner) || IN_MODEL.isSet(constraint, owner);
            }
            return false;
        }
    }

    public static enum Sizing {

        HORIZONTAL,
        VERTICAL,
        SCALE
    }

    /**
     * Declaration order matters: ComponentDictionary.lookupChildReference tries these names in
     * this order and returns the first slot holding the child. Reordering can change which named
     * reference is produced when one child is reachable under two names.
     */
    public static enum ChildName {
        GRAPHIC,
        TOP,
        BOTTOM,
        LEFT,
        RIGHT,
        CENTER,
        @KeepUnused
        XAXIS,
        @KeepUnused
        YAXIS,
        PLACEHOLDER,
        TOOLTIP,
        CONTEXT_MENU
    };
}
