/*
 * Holds the value that a property should have on a bean, together with how that value was written
 * in FXML (an input type and text), the comments attached to the property, and a state-control
 * mode. apply writes the value onto the bean only when it differs from the current value, the bean
 * is live, and the container does not control the property. Reset values go through CssUtils. For
 * a few transparent properties, getValue rereads the value live from the bean. cloneFor rebuilds
 * the property, value, reset flag, FXML input and control type for the same bean.
 */
package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.css.CssUtils;
import com.oracle.javafx.authoring.persist.FxmlAstLoadListener;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.persist.SaveFxml;
import com.oracle.javafx.authoring.util.Utils;

import java.util.Collections;
import java.util.List;

/**
 * Represents the value that a nested or top-level property is expected to <b>have</b> on a
 * JavaFX object.
 *
 */
public final class TargetPropertyValue extends PersistenceItem  {

    /**
     * Types of these constants follow ModelPropertyType but more constants can be added if necessary.
     */
    static public enum FxmlInputType {
        I18NKEY, BINDINGS, SPECIAL, EXPRESSION, HANDLER, VALUE, UNKNONW_TYPE_VALUE,
        AT_DEFAULT_PROPERTY; // Once set, setFxmlInput no longer changes the input type.

        /**
         * Maps BINDING, EXPRESSION, I18N and HANDLER to their constants; every other model type
         * maps to VALUE, so SPECIAL and AT_DEFAULT_PROPERTY never come from here.
         */
        static public FxmlInputType valueOf(ModelProperty.ModelPropertyType modelType) {
            switch (modelType) {
                case BINDING:                
                    return BINDINGS;
                case EXPRESSION:
                    return EXPRESSION;
                case I18N:
                    return I18NKEY;
                case HANDLER:
                    return HANDLER;
                default:
                    return VALUE;
            }
        }
    };

    /**
     * One shared empty list stands for "no comments", so the comment getters never return null.
     */
    private final static List<String> NOCOMMENTS = Collections.emptyList();
    private final ModelProperty property;
    /**
     * Under UNKNONW_TYPE_VALUE this holds an unresolved FXML AST item instead of a real value.
     */
    private Object value;
    // when set, apply() goes through CssUtils for a property
    private final boolean isResetValue;

    private FxmlInputType fxmlInputType = FxmlInputType.VALUE;
    // set when fxmlInputType is *not* VALUE
    private String fxmlInput = null;

    // Comments associated with the property but not the value:
    private List<String> footerComments = NOCOMMENTS;
    private List<String> headerComments = NOCOMMENTS;

    public TargetPropertyValue(Prop property, Object modelObject, Object value) {
        this(ModelProperty.of(property), modelObject, value, false);
    }

    public TargetPropertyValue(Prop property, Object modelObject, Object value, boolean isResetValue) {
        this(ModelProperty.of(property), modelObject, value, isResetValue);
    }

    public TargetPropertyValue(PropUtils.LayoutConstraint<?> constraint,
            Object modelObject, Object value) {
        this(ModelProperty.of(constraint), modelObject, value, false);
    }

    public TargetPropertyValue(PropUtils.LayoutConstraint<?> constraint,
            Object modelObject, Object value, boolean isResetValue) {
        this(ModelProperty.of(constraint), modelObject, value, isResetValue);
    }

    public TargetPropertyValue(ModelProperty property, Object bean, Object value) {
        this(property, bean, value, false);
    }

    /**
     * The other constructors end here; they build the ModelProperty from a Prop or layout
     * constraint and default isResetValue to false.
     */
    public TargetPropertyValue(ModelProperty property, Object bean, Object value, boolean isResetValue) {
        super(bean, FxmlItemType.PROPERTY);
        this.property = property;
        this.value = value;
        this.isResetValue = isResetValue;
    }

   /**
    * Get TargetPropertyValue instance
    */
    @Override
    public TargetPropertyValue getTargetPropertyValue() {
        return this;
    }

   /**
    * Get parsing fxml element from AST
    */
    @Override
    public SaveFxml.XmlPreservedElement getXmlPreservedElement() {
        // Property items carry no preserved XML element.
        return null;
    }

    public FxmlInputType getFxmlInputType() {
        return fxmlInputType;
    }

    public String getFxmlInput() {
        return fxmlInput;
    }

    /**
     * Checks, with assertions only, that the text fits the type. For example, I18NKEY accepts
     * "%title" but rejects "%%title" and null.
     */
    public void setFxmlInput(FxmlInputType type, String fxmlInput) {
        // Check coherency:
        switch (type) {
        case I18NKEY:
            assert (fxmlInput != null && fxmlInput.startsWith("%") && !fxmlInput.startsWith("%%"));
            break;
        case BINDINGS:
            assert (fxmlInput != null && !fxmlInput.isEmpty());
            break;
        case HANDLER:
            assert (fxmlInput != null && !fxmlInput.isEmpty() && type == FxmlInputType.HANDLER);
            break;
        }
        // The check reads the old type, so the call that first sets AT_DEFAULT_PROPERTY takes
        // effect; after that, both the type and the text stay frozen.
        if (fxmlInputType != FxmlInputType.AT_DEFAULT_PROPERTY) {
           // Ignored once AT_DEFAULT_PROPERTY is set
            fxmlInputType = type;
            this.fxmlInput = fxmlInput;
        }
    }

    /**
     * Skips the AT_DEFAULT_PROPERTY freeze and marks the value as an unresolved AST item.
     */
    public void setUnknownValue(FxmlAstLoadListener.XmlAstItem value) {
        fxmlInputType = FxmlInputType.UNKNONW_TYPE_VALUE;
        this.value = value;
    }

    public List<String> getFooterComments() {
        return footerComments;
    }

    public void setFooterComments(List<String> footerComments) {
        // Null or empty input becomes NOCOMMENTS, one entry becomes a singleton list, and more
        // entries become an unmodifiable list built by Utils.newList.
        this.footerComments = (footerComments != null && !footerComments.isEmpty())
                ?(footerComments.size() == 1)
                    ? Collections.singletonList(footerComments.get(0))
                        : Collections.unmodifiableList(Utils.newList(footerComments))
                            :  NOCOMMENTS;
    }

    public List<String> getHeaderComments() {
        return headerComments;
    }

    public void setHeaderComments(List<String> headerComments) {
        this.headerComments = (headerComments != null && !headerComments.isEmpty())
                ?(headerComments.size() == 1)
                    ? Collections.singletonList(headerComments.get(0))
                        : Collections.unmodifiableList(Utils.newList(headerComments))
                            :  NOCOMMENTS;
        // Header comments are not allowed on iterable Prop properties.
        assert (this.headerComments.isEmpty() || !property.isProp() || !property.getProp().isIterable());
    }

    public boolean isResetValue() {
        return isResetValue;
    }

    @Override
    public ModelProperty getProperty() {
        return property;
    }

    /*package*/ void setValue(Object value) {
        // Reset values must not be replaced. At the default property of a Prop that is neither
        // iterable nor a map, the owner's Model content is updated as well.
        assert (!isResetValue);
        if (fxmlInputType == FxmlInputType.AT_DEFAULT_PROPERTY) {
            assert (property.isProp());
            Prop prop = property.getProp();
            if (!prop.isIterable() && !prop.isMap()) {
                Model ownerModel = Model.get(getBean());
                ownerModel.setContent(value);
            }
        }
        // AST items may be stored only under UNKNONW_TYPE_VALUE.
        assert (!(value instanceof FxmlAstLoadListener.XmlAstItem) || fxmlInputType == FxmlInputType.UNKNONW_TYPE_VALUE);
        this.value = value;
    }

    /**
     * Returns the value that the property is expected to have.
     *
     * Careful with transparent properties; bean manages lifecycle then.
     */
    public Object getValue() {
        final Object bean = getBean();
        // Transparent properties overwrite the cached value with the bean's current one on each
        // read, so the bean's state wins.
        if (isTransparent() && bean != null) {
            value = property.get(bean);
        }
        return value;
    }

    private boolean isTransparent() {
        return property.isFor(PropUtils.SplitPane_DIVIDER_POSITIONS)
                || property.isFor(PropUtils.TitledPane_EXPANDED)
                || property.isFor(PropUtils.Accordion_EXPANDED_PANE)
                || property.isFor(PropUtils.Toggle_SELECTED);
    }


    /**
     * Only Prop-based properties can be container controlled; dynamic ones always report false.
     */
    public boolean isContainerControlled() {
        return property.isProp()
                && ModelTracker.isContainerControlled(getBean(), property.getProp());
    }

    @Override
    /*package*/ void apply() {
        // Properties that cannot be applied, Node_PROPERTIES and MenuItem_STYLE_CLASS are never
        // written.
        if (!property.canApply()) {
            return;
        }

        // check specific PROPERTY cases
        if (property.isProp()) {
            if (PropUtils.Node_PROPERTIES.equals(property.getProp())) { 
                return;
            } 
            if (PropUtils.MenuItem_STYLE_CLASS.equals(property.getProp())) {
                // menu item style class is not applied
                return;
            }
        }

        final Object newval = getValue();
        // Unresolved AST items are never pushed onto the bean.
        if (newval instanceof FxmlAstLoadListener.XmlAstItem) {
            return;
        }
        final Object bean = getBean();
        final Object curval = (bean == null) ? null : property.get(bean);
        // Null-safe equality: for example, null against null counts as the same, so nothing is
        // written.
        final boolean same = (newval == null) ? (curval == null) : newval.equals(curval);

        // Don't modify a property already set by a container.
        if (!same && !isContainerControlled() && bean != null) {
            // Reset values are written through CssUtils.setProperty; all others through
            // property.set.
            if (isResetValue && property.isProp()) {
                CssUtils.setProperty(bean, property.getProp(), newval);
            } else {
                property.set(bean, newval);
            }
        }
    }

    /**
     * A Prop asks Model for the model of that value in its slot; a dynamic property gives the
     * value's own Model, or null for a null value.
     */
    public Model getValueModel() {
        Object val = getValue();
        if (property.isProp()) {
            return Model.getModelForProp(getBean(), property.getProp(), val);
        }
        // dynamic property
        return (val != null) ? Model.get(val) : null;
    }

    @Override
    public TargetPropertyValue clone() {
        return cloneFor(getBean());
    }

    @Override
    /*package*/ TargetPropertyValue cloneFor(final Object bean) {
        // Precondition: the bean is this item's own bean. A collected or null bean yields no
        // clone.
        assert (bean == getBean());
        if (bean == null) {
            return null;
        }
        final TargetPropertyValue cloned = new TargetPropertyValue(property, bean, value, isResetValue);
        // The clone starts at VALUE, so this call copies any type, AT_DEFAULT_PROPERTY included,
        // and repeats the consistency assertions.
        cloned.setFxmlInput(fxmlInputType, fxmlInput);
        cloned.controlType = controlType;
        return cloned;
    }

    @Override
    public String toString() {
        // Shows the raw value for VALUE input, otherwise the FXML text in quotes; a trailing " *"
        // marks a container-controlled property.
        return property.toStringFor(getBean()) + " => " + 
                (fxmlInputType == FxmlInputType.VALUE ? value : "\""+fxmlInput+"\"")
                    + ( isContainerControlled() ? " *" : "");
    }

    public static Iterable<TargetPropertyValue> filter(Iterable<PersistenceItem> items) {
        return new Utils.SubTypeIterable<>(items, TargetPropertyValue.class);
    }

    // State control of the value (runtime/ComponentState, StateValues, ElementStates).

    /**
     * How a value of the Master pseudo-state controls its property: STATE_DRIVEN values are
     * replaced by the value of the current state, a FREE value holds in every state.
     */
    public static enum ControlType {
        STATE_DRIVEN, FREE
    }

    /**
     * A new value is state driven until it is marked free.
     */
    private ControlType controlType = ControlType.STATE_DRIVEN;

    public ControlType getControlType() {
        return controlType;
    }

    public void setControlType(ControlType controlType) {
        // Null is rejected only when assertions are enabled.
        assert controlType != null;
        this.controlType = controlType;
    }

    public boolean isFree() {
        return controlType == ControlType.FREE;
    }

    public void setFree(boolean free) {
        setControlType(free ? ControlType.FREE : ControlType.STATE_DRIVEN);
    }

    /**
     * A key value that tweens the property of the bean to this target value, for the transition
     * to a state.
     */
    @SuppressWarnings("unchecked")
    public javafx.animation.KeyValue makeKeyValue() {
        // Needs a Prop-based property: the Prop's model for the bean is cast to a WritableValue
        // and tweened toward getValue().
        javafx.beans.value.WritableValue<Object> target =
                (javafx.beans.value.WritableValue<Object>) property.getProp().model(getBean());
        return new javafx.animation.KeyValue(target, getValue());
    }
}
