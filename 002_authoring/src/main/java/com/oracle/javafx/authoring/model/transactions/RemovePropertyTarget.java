/*
 * Removes the property target that ElementModel finds for an element, bean and model property, and
 * puts it back on reverse. apply records whether a target existed and, if so, keeps its value,
 * FXML input type and FXML input before asking ModelTracker to remove it. The tracker receives the
 * action itself, so the restore in reverse can read those saved values through the getters.
 */
package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.model.Handle;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ElementModel;
import com.oracle.javafx.authoring.runtime.ModelProperty;
import com.oracle.javafx.authoring.runtime.ModelTracker;
import com.oracle.javafx.authoring.runtime.TargetPropertyValue;

/**
 * Remove a property target action.
 */
public class RemovePropertyTarget extends AbstractAction {

    private final Handle<Element> elementH;
    private final Handle<Object> beanH;
    private final ModelProperty property;
    private String description = "";
    private TargetPropertyValue.FxmlInputType oldInputType = null;
    private String oldFxmlInput = null;
    private Object oldTargetValue;
    /**
     * Set by each apply. When it is false, reverse does nothing, because no target was removed.
     */
    boolean targetRemoval = false;

    /**
     * Creates a new RemovePropertyTarget instance with the specified core parameters
     */
    public RemovePropertyTarget(Element element, Object bean, ModelProperty property) {
        this.elementH = Handle.make(element);
        this.beanH = Handle.make(bean);
        this.property = property;
    }

    @Override
    public void apply() throws Exception {
        TargetPropertyValue propertyTarget = ElementModel.findPropertyTarget(getElement(), getTarget(), getProperty());
        targetRemoval = (propertyTarget != null);
        // With no target found, nothing is removed and the saved fields keep their earlier values,
        // which are null on the first apply.
        if (propertyTarget == null) {
            return;
        }
        // Save it for undoing the action.
        oldTargetValue = propertyTarget.getValue();
        oldInputType = propertyTarget.getFxmlInputType();
        oldFxmlInput = propertyTarget.getFxmlInput();

        // Runs after the three values are saved, so they are captured before the tracker removes
        // the target.
        ModelTracker.impl_removeTargetPropertyFor(this, propertyTarget);
    }

    @Override
    public void reverse() throws Exception {
        if (targetRemoval) {
            ModelTracker.impl_addTargetPropertyFor(this);
        }
    }

    @Override
    public Element getElement() {
        return elementH.get();
    }

    @Override
    public Object getTarget() {
        return beanH.get();
    }

    public ModelProperty getProperty() {
        return property;
    }

    /**
     * Holds the removed target's value from the last apply that found a target, not the property's
     * own value.
     */
    public Object getOldValue() {
        return oldTargetValue;
    }

    public TargetPropertyValue.FxmlInputType getOldFxmlInputType() {
        return oldInputType;
    }

    public String getOldFxmlInput() {
        return oldFxmlInput;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " {" + "element=" + getElement() + ", bean=" + getTarget() + ", property=" + property + ", description=" + description
                + '}';
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
