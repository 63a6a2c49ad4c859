package com.oracle.javafx.authoring.model.transactions;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ModelProperty;
import com.oracle.javafx.authoring.runtime.TargetPropertyValue;

import java.util.ResourceBundle;

/**
 * An undoable edit for setting a property to the value of an i18nKey expression. The user sets an
 * i18nKey expression when the property should directly get its value from the project's resource
 * bundle. The source of the property is the i18nKey expression.
 */
public class StoreI18NKey extends StoreFxmlPropertyType {

    private Object oldValue;

    public StoreI18NKey(Element element, Object bean, Prop property, String fxmlInput) {
        this(element, bean, ModelProperty.of(property), fxmlInput);
    }
    
    public StoreI18NKey(Element element, Object bean,
                        ModelProperty property, String fxmlInput) {
        super(element, bean, property, TargetPropertyValue.FxmlInputType.I18NKEY, fxmlInput);
        // The input has to be a single-% key. The "%%" and "\%" forms are excluded.
        assert fxmlInput.startsWith("%")
                && !fxmlInput.startsWith("%%") && ! fxmlInput.startsWith("\\%") ;
    }

    /**
     * Returns the String that is referenced by the fxmlInput key in the project's resource bundle.
     *
     * @return the resource string for the key
     */
    @Override
    public Object getNewValue() {

        Project project = getProject();
        ResourceBundle resources = project.getResourceBundle();

        // Drops the leading '%' to get the bundle key. ResourceBundle.getString throws
        // MissingResourceException for an unknown key.
        return resources.getString(getFxmlInput().substring(1));
    }

    @Override
    public void apply() throws Exception {
        ModelProperty prop = getProperty();
        // The old live value is only captured when it can be read. reverse() checks the same
        // condition before restoring it.
        if ((prop.canApply())
            && prop.isReadable()) {
            oldValue = prop.get(getTarget());
        }

        // The target record is updated first, and then the live property is set.
        super.apply();
        if (prop.canApply()) {
            prop.set(getTarget(), getNewValue());
        }
    }

    @Override
    public void reverse() throws Exception {

        ModelProperty prop = getProperty();

        // The target record is restored before the live value is written back.
        super.reverse();

        if ((prop.canApply())
            && prop.isReadable()) {
            prop.set(getTarget(), oldValue);
        }
    }
}
