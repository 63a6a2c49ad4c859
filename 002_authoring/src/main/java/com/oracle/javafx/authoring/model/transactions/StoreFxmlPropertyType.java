package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.model.ObjectListener;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ElementModel;
import com.oracle.javafx.authoring.runtime.ModelProperty;
import com.oracle.javafx.authoring.runtime.TargetPropertyValue;

/**
 * Action that stores a FXML input type and string into a property.
 * <p>
 * To use this class, just construct it and call apply on it, like this:
 * <pre>
 *      new StoreFxmlPropertyType(element, bean, property, fxmlInputType, fxmlInput);
 * </pre>
 * <p>
 * This action is different from SetPropertyAction,
 * in that the property is NOT set with a value - only the TargetPropertyValue is updated
 * in the element.
 * 
 */
public class StoreFxmlPropertyType extends StorePropertyTarget {

    private final TargetPropertyValue.FxmlInputType fxmlInputType;
    private final String fxmlInput;

    public StoreFxmlPropertyType(Element element, Object bean,
                                 Prop property, TargetPropertyValue.FxmlInputType type,
                                 String fxmlInput) {
        this(element, bean, ModelProperty.of(property), type, fxmlInput);
    }
    
    public StoreFxmlPropertyType(Element element, Object bean,
                                 ModelProperty property, TargetPropertyValue.FxmlInputType type,
                                 String fxmlInput) {
        super(element, bean, property);
        this.fxmlInputType = type;
        this.fxmlInput = fxmlInput;
        // The description is only used in toString. For example: [text="%key" (I18NKEY)].
        setDescription("[" + property.getFxmlName() + "=\"" + fxmlInput + "\""
                           + " (" + fxmlInputType + ")]");
    }

    @Override
    public String getFxmlInput() {
        return fxmlInput;
    }

    @Override
    public TargetPropertyValue.FxmlInputType getFxmlInputType() {
        return this.fxmlInputType;
    }

    /**
     * Prefers the value already held in the element's target record. When no record exists, it
     * reads the live property.
     */
    @Override
    public Object getNewValue() {
        TargetPropertyValue tpv
                = ElementModel.findPropertyTarget(getElement(), getTarget(), getProperty());
        if (tpv != null) {
            return tpv.getValue();
        }

        // no target yet - fall back to the property's current value
        return getProperty().get(getTarget());
    }

    @Override
    @SuppressWarnings("AccessingNonPublicFieldOfAnotherObject")
    protected void notifyObjectChange(ObjectListener.ActionType type) {
        // Listeners get a Prop only when the model property wraps one. Otherwise they are passed
        // null.
        final Prop prop = getProperty().isProp() ? getProperty().getProp() : null;
        getTransactionManager().notifyChange(this, type, getElement(), getTarget(), prop);
    }

}
