package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.model.HandleOrConstant;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ModelProperty;
import com.oracle.javafx.authoring.runtime.TargetPropertyValue;

/**
 * Action that stores a value into a property target of a bean. 
 * <p>
 * To use this class, just construct it and call apply on it, like this:
 * <pre>
 *      new StorePropertyTargetValue(element, bean, property, value);
 * </pre>
 * <p>
 * This action is different from SetPropertyAction, in that the property
 * is NOT set with a value - only the TargetPropertyValue is updated
 * in the element.
 * 
 */
public class StorePropertyTargetValue extends StorePropertyTarget {

    private final HandleOrConstant newValueH;

    /**
     * Constructor for storing a value into a property.
     *
     * @param element The container of the property.
     * @param bean The object to bind the property value to.
     * @param property The property to set.
     * @param value The value to set
     */
    public StorePropertyTargetValue(Element element, Object bean,
                                    Prop property, Object value) {
        this(element, bean, ModelProperty.of(property), value);
    }
    
    /**
     * Constructor for storing a value into a property.
     *
     * @param element The container of the property.
     * @param bean The object to bind the property value to.
     * @param property The property to set.
     * @param value The value to set
     */
    public StorePropertyTargetValue(Element element, Object bean,
                                    ModelProperty property, Object value) {
        super(element, bean, property);
        // The value is kept through a handle and resolved on each getNewValue call.
        this.newValueH = HandleOrConstant.make(value);
    }

   @Override
    public Object getNewValue() {
        return newValueH.get();
    }

    @Override
    public String getFxmlInput() {
        // value does not need fxmlInput
        return null;
    }

    @Override
    public TargetPropertyValue.FxmlInputType getFxmlInputType() {
        return TargetPropertyValue.FxmlInputType.VALUE;
    }

    @Override
    public String toString() {
        return "StorePropertyTarget{" + "element=" + getElement()
               + ", bean=" + getTarget()
               + ", property=" + getProperty()
               + ", description=" + getDescription() + '}';
    }
}
