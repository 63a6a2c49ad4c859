/*
 * Reorders an element's behaviors as a property change on "behaviors". It stores fresh ArrayList
 * copies of the new and old lists, so later edits to the caller's lists do not alter what apply
 * and reverse set.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Behavior;
import com.oracle.javafx.authoring.runtime.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class ReorderBehaviorAction extends SetPropertyAction {

    public ReorderBehaviorAction(Element element, List<Behavior> behaviors) {
        // The element's current behaviors list is taken as the old value.
        this(element, element.getBehaviors(), behaviors);
    }

    private ReorderBehaviorAction(Element element, List<Behavior> old,
            List<Behavior> behaviors) {
        super(element,
              element,
              Prop.of(Element.class, "behaviors"),
              new ArrayList<>(behaviors),
              new ArrayList<>(old));
        // Both lists must hold the same behaviors when compared as sets, so only order may differ.
        // Duplicate counts are not compared.
        assert new HashSet<>(old).equals(new HashSet<>(behaviors));
    }

    @Override
    public void apply() throws Exception {
        // setAll replaces the contents of the element's existing list rather than assigning a new
        // list.
        getElement().getBehaviors().setAll((Collection<Behavior>) getNewValue());
    }

    @Override
    public void reverse() throws Exception {
        getElement().getBehaviors().setAll((Collection<Behavior>) getOldValue());
    }

}
