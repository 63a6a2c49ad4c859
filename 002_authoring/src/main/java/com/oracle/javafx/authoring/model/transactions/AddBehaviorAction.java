/*
 * Adds a behavior to an element as a SetPropertyAction on Element's "behaviors" property. The new
 * value is the old list plus the behavior, and the old value is a copy of the old list. apply and
 * reverse here only link the behavior to the element or unlink it.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Behavior;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.CollectionBuilder;

import java.util.ArrayList;
import java.util.List;

public class AddBehaviorAction extends SetPropertyAction {
    private final Behavior behavior;
    
    AddBehaviorAction(Element element, Behavior behavior) {
        // The element's behavior list is read at construction time, not at apply time.
        this(element, element.getBehaviors(), behavior);
    }
    
    private AddBehaviorAction(Element element, List<Behavior> old, Behavior behavior) {
        // Both values are separate ArrayList copies, so later changes to the element's own list do
        // not alter the recorded old and new values.
        super(element, element, Prop.of(Element.class, "behaviors"),
                CollectionBuilder.make(new ArrayList<>(old)).add(behavior).build(),
                new ArrayList<>(old));
        
        this.behavior = behavior;
    }

    @Override
    public void apply() throws Exception {
        behavior.setElement(getElement());
    }

    @Override
    public void reverse() throws Exception {
        behavior.setElement(null);
    }

    public Behavior getBehavior() {
        return behavior;
    }
}
