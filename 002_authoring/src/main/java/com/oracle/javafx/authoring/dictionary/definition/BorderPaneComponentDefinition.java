/*
 * Describes BorderPane, whose children live only in its five named slots (center, top, right,
 * bottom, left) instead of an indexed list. getNamedChildProp maps each slot to its persisted
 * property, and canHaveNamedChild asserts that mapping. setNamedChild writes a slot through the
 * transaction once canSetNamedChild agrees. The indexed child operations report no children and
 * refuse additions, while removal goes through the dictionary's generic delete of the child's
 * reference.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.ComponentDefinition;
import com.oracle.javafx.authoring.dictionary.ComponentDictionary;
import com.oracle.javafx.authoring.dictionary.definition.base.BaseComponentDefinition;
import com.oracle.javafx.authoring.dictionary.definition.base.BaseRegionComponentDefinition;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.BorderPane;

public class BorderPaneComponentDefinition extends BaseRegionComponentDefinition {

    public BorderPaneComponentDefinition() {
        // The BorderPane, not the user, decides where its children go, so CONTAINER_CONTROLLED is
        // passed to the base class.
        super(ChildPositioning.CONTAINER_CONTROLLED);
    }

    @Override
    public Class<? extends BorderPane> getInstanceClass() {
        return BorderPane.class;
    }

    @Override
    public Collection<PropUtils.LayoutConstraint<?>> getLayoutConstraints() {
        // Offers only the layout constraints that apply to BorderPane itself, computed from a
        // one-element set holding the instance class.
        return PropUtils.LayoutConstraint.getApplicableConstraints(Collections.singleton(getInstanceClass()));
    }
    
    @Override
    public void resize(Object component, double w, double h, Transaction t) {
        assert getInstanceClass().isInstance(component) : 
                component+" is not an instance of "+getInstanceClass();
        // Delegates to resizeWithPrefSize with PREF_SIZE as the only size type and every
        // SizeConstraints value enabled.
        resizeWithPrefSize((BorderPane)component, w, h, 
                EnumSet.of(BaseComponentDefinition.SizeType.PREF_SIZE),
                EnumSet.allOf(BaseComponentDefinition.SizeConstraints.class), t);
    }

    @Override
    public Object getNamedChild(Object component, ChildName childName) {
        assert getInstanceClass().isInstance(component) : 
                component+" is not an instance of "+getInstanceClass();
        BorderPane bp = (BorderPane) component;
        // Each slot case re-asserts canHaveNamedChild; the default branch covers every other
        // ChildName, asserts that it is unsupported, and returns null.
        switch (childName) {
            case CENTER:
                assert canHaveNamedChild(component, childName);
                return bp.getCenter();
            case TOP:
                assert canHaveNamedChild(component, childName);
                return bp.getTop();
            case RIGHT:
                assert canHaveNamedChild(component, childName);
                return bp.getRight();
            case BOTTOM:
                assert canHaveNamedChild(component, childName);
                return bp.getBottom();
            case LEFT:
                assert canHaveNamedChild(component, childName);
                return bp.getLeft();
            default:
                assert !canHaveNamedChild(component, childName);
                return null;
        }
    }

    @Override
    public boolean canHaveNamedChild(Object component, ChildName childName) {
        assert getInstanceClass().isInstance(component) : 
                component+" is not an instance of "+getInstanceClass();
        // Supported names are exactly the five slots; the assert keeps this set in step with
        // getNamedChildProp, so a supported name never maps to a null property.
        boolean res = EnumSet.of(ChildName.CENTER, ChildName.TOP, 
                ChildName.BOTTOM, ChildName.RIGHT, ChildName.LEFT)
                .contains(childName);
        assert !res || getNamedChildProp(component, childName) != null;
        return res;
    }

    @Override
    public boolean canSetNamedChild(Object component, ChildName childName, 
            Object child) {
        assert getInstanceClass().isInstance(component) : 
                component+" is not an instance of "+getInstanceClass();
        // Setting is allowed only into an empty slot and only with a Node, while a null child is
        // always accepted, which clears the slot. For example, placing a Button in an occupied TOP
        // slot returns false, but passing null for TOP returns true.
        return canHaveNamedChild(component, childName) &&
                (child == null || getNamedChild(component, childName) == null) &&
                (child == null || child instanceof Node);
    }

    @Override
    public void setNamedChild(Object component, ChildName childName, Object child, 
            Transaction t) {
        assert getInstanceClass().isInstance(component) : 
                component+" is not an instance of "+getInstanceClass();
        BorderPane bp = (BorderPane) component;
        assert Element.forNode(bp) != null;
        assert getNamedChildProp(component, childName) != null;
        assert canSetNamedChild(component, childName, child);
        // The slot is written through the transaction against the BorderPane's own Element, using
        // the property from getNamedChildProp, so setting a node and clearing with null take the
        // same path.
        t.setProperty(Element.forNode(bp), bp, 
                getNamedChildProp(component, childName), child, null);
    }
    
    @Override
    public Prop getNamedChildProp(Object component, ComponentDefinition.ChildName childName) {
        assert getInstanceClass().isInstance(component) : 
                component+" is not an instance of "+getInstanceClass();
        BorderPane bp = (BorderPane) component;
        switch (childName) {
            case CENTER:
                return PropUtils.BorderPane_CENTER;
            case TOP:
                return PropUtils.BorderPane_TOP;
            case RIGHT:
                return PropUtils.BorderPane_RIGHT;
            case BOTTOM:
                return PropUtils.BorderPane_BOTTOM;
            case LEFT:
                return PropUtils.BorderPane_LEFT;
            default:
                // Null marks a name as unsupported; canHaveNamedChild asserts the opposite for its
                // five names.
                return null;
        }
    }

    /**
     * @treatAsPrivate
     */
    @Override
    public List<? extends Object> listChildren(Object container) {
        assert getInstanceClass().isInstance(container) : 
                container+" is not an instance of "+getInstanceClass();
        // Slot children are not reported as an indexed list, so callers see an empty list even
        // when slots are filled.
        return Collections.emptyList();
    }

    /**
     * @treatAsPrivate
     */
    @Override
    public boolean canAddChild(Object container, Object candidateChild, 
            int candidateIndex) {
        assert getInstanceClass().isInstance(container) : 
                container+" is not an instance of "+getInstanceClass();
        // Always false: nothing can be inserted by index, which matches addChild throwing.
        return false;
    }

    @Override
    public Prop getIndexedChildProp(Object component) {
        assert getInstanceClass().isInstance(component) :
                component+" is not an instance of "+getInstanceClass();
        return null;
    }
    
    /**
     * @treatAsPrivate
     * @throws UnsupportedOperationException - BorderPane does not support 
     *     unnamed children, and there is no reasonable default. 
     */
    @Override
    public void addChild(Object container, Object child,
            int index, Transaction t) {
        assert getInstanceClass().isInstance(container) : container+" is not an instance of "+getInstanceClass();
        throw new UnsupportedOperationException("Not supported for BorderPane.");
    }

    @Override
    public void removeChild(Object container, Object child, Transaction t) {
        assert getInstanceClass().isInstance(container) : container+" is not an instance of "+getInstanceClass();
        // Removal is delegated to the dictionary, which looks up the reference from this container
        // to the child and deletes it in the same transaction, so a slot child can still be
        // removed even though addChild is unsupported.
        ComponentDictionary.delete(
                ComponentDictionary.lookupChildReference(container, child), t);
    }
    
}
