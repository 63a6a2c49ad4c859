/*
 * Describes Accordion for the authoring dictionary. Its children are read from the pane list, and
 * only TitledPane candidates are accepted. Adds and removes are recorded through the transaction
 * against the indexed PANES property rather than by editing the Accordion directly. Both the
 * parent and the child must already have an Element, as the asserts in addChild and removeChild
 * require.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.definition.base.ParentControlComponentDefinition;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.Utils;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.TitledPane;

public class AccordionComponentDefinition extends ParentControlComponentDefinition {

    
    @Override
    public Class<? extends Accordion> getInstanceClass() {
        return Accordion.class;
    }
    
    /**
     * @treatAsPrivate
     */
    @Override
    public List<? extends Node> listChildren(Object container) {
        assert container instanceof Accordion;
        Accordion accordion = (Accordion) container;
        return Utils.newList(accordion.getPanes());
    }
    
    /**
     * Returns whether or not the specified component can be added as a child of the specified
     * container. 
     *
     * @treatAsPrivate
     */
    @Override
    public boolean canAddChild(Object container, Object candidateChild, 
            int candidateIndex) {
        assert container instanceof Accordion;
        // The candidate index is ignored, so any position is accepted; a null candidate fails the
        // instanceof test and is rejected.
        return candidateChild instanceof TitledPane;
    }

    /**
     * Adds a new child component to a container, or moves an existing one.
     *
     * @treatAsPrivate
     */
    @Override
    public void addChild(Object parent, Object child, int index, Transaction t) {        
        assert canAddChild(parent, child, index);
        Element parentE = Element.forNode((Accordion) parent);
        Element childE = Element.forNode((TitledPane) child);
        assert parentE != null;
        assert childE != null;
        // The insertion index is passed on unchanged, and the property comes from
        // getIndexedChildProp, so add and remove act on the same list.
        t.addElementChildToList(parentE, childE, getIndexedChildProp(parent), index);
    }
    
    /**
     * Removes an existing child component from a container.
     *
     * @treatAsPrivate
     */
    @Override
    public void removeChild(Object parent, Object child, Transaction t) {
        // Unlike addChild, no canAddChild check is asserted here; the casts throw
        // ClassCastException if the parent is not an Accordion or the child not a TitledPane.
        Element parentE = Element.forNode((Accordion) parent);
        Element childE = Element.forNode((TitledPane) child);
        assert parentE != null;
        assert childE != null;
        t.removeElementChildFromList(parentE, childE, getIndexedChildProp(parent));
    }
    
    @Override
    public Prop getIndexedChildProp(Object component) {
        assert getInstanceClass().isInstance(component);
        assert component instanceof Accordion;
        return PropUtils.Accordion_PANES;
    }
}
