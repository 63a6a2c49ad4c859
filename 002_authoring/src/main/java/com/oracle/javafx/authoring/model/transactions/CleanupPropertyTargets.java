/*
 * Removes property targets of a bean through ModelTracker and restores them on reverse. apply
 * keeps whatever the tracker returns as the removed list, and reverse asks the tracker to restore
 * only when that list is non-null. The tracker receives the action itself, so it can read the
 * element, bean, property and removed list through the getters.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.model.Handle;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ModelTracker;
import com.oracle.javafx.authoring.runtime.PersistenceItemList;

/**
 * Clean up property targets of a bean action.
 */
public class CleanupPropertyTargets extends AbstractAction {

    private final Handle<Element> elementH;
    private final Handle<Object> beanH;
    private final Prop property;
    /**
     * Defaults to the empty string and changes only through setDescription.
     */
    private String description = "";
    /**
     * Null until apply runs; if apply leaves it null, reverse does nothing.
     */
    private PersistenceItemList removed = null;

    /**
     * Creates a new CleanupPropertyTargets instance with the specified core parameters
     */
    public CleanupPropertyTargets(Element element, Object bean) {
        // Passes a null property, so the property field stays null.
        this(element, bean, null);
    }

    public CleanupPropertyTargets(Element element, Object bean, Prop property) {
        this.elementH = Handle.make(element);
        this.beanH = Handle.make(bean);
        this.property = property;
    }

    @Override
    public Element getElement() {
        return elementH.get();
    }

    @Override
    public Object getTarget() {
        return beanH.get();
    }

    public Prop getProperty() {
        return property;
    }

    @Override
    public void apply() throws Exception {
        this.removed = ModelTracker.impl_cleanupPropertyTargets(this);
    }

    @Override
    public void reverse() throws Exception {
        if (removed != null) {
            ModelTracker.impl_restorePropertyTargets(this);
        }
    }

    public String getDescription() {
        return description;
    }

    public Object getBean() {
        return beanH.get();
    }

    public PersistenceItemList getRemoved() {
        return removed;
    }

    @Override
    public String toString() {
        return "CleanupPropertyTargets{" + "element=" + elementH + "bean=" + beanH + "description=" + description + '}';
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
