/*
 * Removes a behavior from its element as a SetPropertyAction on Element's "behaviors" property.
 * The new value is a copy of the old list with the behavior removed, and the old value is a copy
 * of the old list. apply and reverse here only unlink the behavior or relink it.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Behavior;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.CollectionBuilder;

import java.util.ArrayList;
import java.util.List;

public class DeleteBehaviorAction extends SetPropertyAction {
    private final Behavior behavior;
    
    DeleteBehaviorAction(Behavior behavior) {
        // The element is read from the behavior before apply clears it, and getElement later
        // returns that element so reverse can relink it.
        this(behavior.getElement(), behavior, behavior.getElement().getBehaviors());
    }
    
    private DeleteBehaviorAction(Element element, Behavior behavior, List<Behavior> old) {
        super(element, element, Prop.of(Element.class, "behaviors"),
                CollectionBuilder.make(new ArrayList<>(old)).remove(behavior).build(),
                new ArrayList<>(old));
        
        this.behavior = behavior;
    }

    @Override
    public void apply() throws Exception {
        behavior.setElement(null);
    }

    @Override
    public void reverse() throws Exception {
        behavior.setElement(getElement());
    }

    public Behavior getBehavior() {
        return behavior;
    }
}
