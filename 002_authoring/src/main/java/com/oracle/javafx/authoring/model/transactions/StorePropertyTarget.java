package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.model.Handle;
import com.oracle.javafx.authoring.model.HandleOrConstant;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ElementModel;
import com.oracle.javafx.authoring.runtime.ModelProperty;
import com.oracle.javafx.authoring.runtime.ModelTracker;
import com.oracle.javafx.authoring.runtime.TargetPropertyValue;

/**
 * Abstract class for storing the target information for a Property.
 * <p>
 * To use a subclass, just construct it and call apply on it, like this: <pre>
 * new StorePropertyTargetValue(element, bean, property, value);
 * </pre>
 * <p>
 * This action is different from SetPropertyAction, in that the property is NOT set
 * with a value - only the TargetPropertyValue is updated in the element.
 */
public abstract class StorePropertyTarget extends AbstractAction {

    private final Handle<Element> elementH;
    private final Handle<Object> beanH;
    private final ModelProperty property;

    // A short description that can be short as a property name. Used for debugging
    private String description = ""; //$NON-NLS-1$

    private TargetPropertyValue.FxmlInputType oldInputType = null;
    private String oldFxmlInput = null;
    /**
     * True when apply() found no target record and created one. reverse() then removes that record
     * instead of restoring it.
     */
    boolean targetCreation = false;

    private HandleOrConstant oldTargetValueH = null;

    /**
     * Super class constructor for storing a property target.
     *
     * @param element The container of the property.
     * @param bean The object to bind the property value to.
     * @param property The property to set.
     */
    protected StorePropertyTarget(Element element, Object bean,
                                  ModelProperty property) {
        this.elementH = Handle.make(element);
        this.beanH = Handle.make(bean);
        this.property = property;
    }

    @Override
    public void apply() throws Exception {

        TargetPropertyValue propertyTarget
                = ElementModel.findPropertyTarget(getElement(), getTarget(), getProperty());

        targetCreation = (propertyTarget == null);
        if (targetCreation) {
            ModelTracker.impl_addTargetPropertyFor(this);
        } else {
            // The old state is captured only on the first apply, so a redo keeps the original and
            // not this action's own value.
            if (oldTargetValueH == null) {
                oldTargetValueH = HandleOrConstant.make(propertyTarget.getValue());
                oldInputType = propertyTarget.getFxmlInputType();
                oldFxmlInput = propertyTarget.getFxmlInput();
            }

            Object value = getNewValue();
            ModelTracker.impl_changeTargetPropertyFor(this, propertyTarget,
                                                      value, getFxmlInputType(), getFxmlInput());
        }
        return;
    }

    private Object getOldTargetValue() {
        // we remember the oldTargetValue even if it's null, so we have a Handle object,
        // but not attached to a real object
        return oldTargetValueH == null ? null : oldTargetValueH.get();
    }

    @Override
    public void reverse() throws Exception {

        ModelProperty prop = getProperty();
        TargetPropertyValue propertyTarget
                = ElementModel.findPropertyTarget(getElement(), getTarget(), prop);
        // The record may have been removed in the meantime. It is recreated only if this action
        // did not create it.
        if (propertyTarget == null) {
            if (!targetCreation) {
                // don't recreate any target values if the old target is still null
                if ((!prop.isLayoutConstraint()) || (getOldTargetValue() != null)) {
                    ModelTracker.impl_recreateTargetPropertyFor(this, getOldTargetValue(),
                                                                oldInputType, oldFxmlInput);
                }
            }
        } else {
            // A record this action created is removed. Otherwise the captured old value, type and
            // input are put back.
            if (targetCreation) {
                ModelTracker.impl_removeTargetPropertyFor(this, propertyTarget);
            } else {
                ModelTracker.impl_changeTargetPropertyFor(this, propertyTarget,
                                                          getOldTargetValue(),
                                                          oldInputType, oldFxmlInput);

            }
        }
        return;
    }

    @Override
    public Element getElement() {
        return elementH.get();
    }

    /**
     * Returns the bean that the property will be bound to
     *
     * @return the bean
     */
    @Override
    public Object getTarget() {
        return beanH.get();
    }

    public ModelProperty getProperty() {
        return property;
    }

    /**
     * Returns the value that will be set in the target bean.
     *
     * @return the value to be set in the target bean
     */
    public abstract Object getNewValue();


    public abstract TargetPropertyValue.FxmlInputType getFxmlInputType();

    /**
     * Returns the expression for use in the FXML.
     * @return the expression
     */
    public abstract String getFxmlInput();

    /**
     * Only set after apply() has run against an existing target record. Until then it is null.
     */
    public String getOldFxmlInput() {
        return oldFxmlInput;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
               + " {"
               + "element=" + getElement()
               + ", bean=" + getTarget()
               + ", property=" + property
               + ", description=" + description
               + '}';
    }

    /**
     * Subclasses should set a long-ish description
     *
     * @param description the description used in toString()
     */
    public void setDescription(String description) {
        this.description = description;
    }

}
