/*
 * Base for string-valued slot editors. Subclasses supply the control through makeSlotNode and move
 * text through setText and getText, while this class handles the read-only state, null tracking
 * and i18n keys. Read-only is forced when the editor is display-only, or when the property of any
 * edited object is container-controlled according to ModelTracker. setValue maps null and
 * undeterminate values to empty text. During a model change it shows the property's %-prefixed
 * i18n key instead of the resolved text. The nullValue flag lets getValue return null rather than
 * an empty string.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.controls.HierarchyTraversalEventDispatcher;
import com.oracle.javafx.authoring.metadata.PropertyMeta;
import com.oracle.javafx.authoring.panels.SlotEditorMaker;
import com.oracle.javafx.authoring.persist.Prop;
import com.oracle.javafx.authoring.runtime.ModelProperty;
import com.oracle.javafx.authoring.runtime.ModelTracker;
import com.oracle.javafx.authoring.util.Utils;

import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.scene.Node;

public abstract class SlotValueStringEditor extends SlotValueEditor {

    /**
     * Fixed at construction; when true, computeReadOnly always returns true, so setReadOnly(false)
     * has no effect.
     */
    private final boolean displayOnly;
    private Map<String, Object> constants;//named constant values, keyed by display name

    public SlotValueStringEditor(Frame m, String name) {
        this(m, name, false, null);
    }

    public SlotValueStringEditor(Frame m, String name, boolean displayOnly) {
        this(m, name, displayOnly, null);
    }

    public SlotValueStringEditor(Frame m, String name, Map<String, Object> constants) {
        this(m, name, false, constants);
    }

    public SlotValueStringEditor(Frame m, String name, boolean displayOnly, Map<String, Object> constants) {
        super(m, name);
        this.displayOnly = displayOnly;
        this.constants = constants;
        // makeSlotNode runs inside this constructor, before any subclass constructor body, so it
        // can rely only on state this class has already set, such as constants.
        node = makeSlotNode();
        Utils.makeLayoutStretchable(node);
        node.setEventDispatcher(new HierarchyTraversalEventDispatcher(node));
        // Keeps the control's editability in step with every later change to readOnly.
        readOnlyProperty().addListener(new InvalidationListener() {

            @Override
            public void invalidated(Observable valueModel) {
                setEditable(!isReadOnly());
            }
        });
        // This comes after displayOnly and node are assigned, because setReadOnly reads both of
        // them.
        setReadOnly(displayOnly);//initialize readOnly property
        // Set directly as well, since the listener runs only when the property is invalidated, not
        // for a value that stays the same.
        setEditable(!isReadOnly());//update slot UI
    }

    @Override
    final public void setReadOnly(boolean readOnly) {
        // A requested false cannot override a computed true: setReadOnly(false) on a
        // container-controlled property still ends read-only.
        readOnly |= computeReadOnly();
        String cssClass = "read-only";
        // Checked first so this method adds the style class at most once.
        boolean alreadyAdded = node.getStyleClass().contains(cssClass);
        if (readOnly) {
            node.setFocusTraversable(false);
            if (!alreadyAdded) {
                node.getStyleClass().add(cssClass);
            }
        } else {
            node.setFocusTraversable(true);
            if (alreadyAdded) {
                node.getStyleClass().remove(cssClass);
            }
        }
        super.setReadOnly(readOnly);
    }

    private boolean computeReadOnly() {
        if (displayOnly) {
            return true;
        }
        // Returns on the first match. Properties without a model property, or whose model property
        // is not a Prop, are skipped.
        for (PropertyMeta pm : getPropertySeq()) {
            ModelProperty mp = pm.getModelProperty();
            if (mp != null && mp.isProp()) {
                Prop prop = mp.getProp();
                for (SlotEditorMaker.ObjectHolder holder : getObjectHolders()) {
                    Object fxObject = holder.getFxObject();
                    if (ModelTracker.isContainerControlled(fxObject, prop)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Make this control editable. This is an abstract method rather than a call to the underlying TextInputControl
     * because this editor may have a different underlying Control, depending on whether it is editable and has
     * constants or not.
     *
     * @param editable
     */
    abstract protected void setEditable(boolean editable);

    abstract protected Node makeSlotNode();

    @Override
    public void setValue(Object value) {
        String strValue = Utils.valueAsString(value);
        // The null check comes after the conversion, and null is shown as empty text while
        // nullValue is set.
        if (value == null) {
            nullValue = true;
            strValue = "";
        } else {
            nullValue = false;
            // An undeterminate value shows empty text and leaves the undeterminate flag unchanged.
            if (isUndeterminate(value)) {
                strValue = "";
            } else {
                setUndeterminate(false);
                //i18n string
                if (getModelChange()) {//i18n key
                    // For example, a property whose FXML input is "%greeting" shows "%greeting"
                    // instead of its translated text.
                    String i18nKey = getI18nKey();
                    if (i18nKey != null) {
                        strValue = i18nKey;
                    }
                }

            }
        }
        setText(strValue);
    }
    /**
     * Set by setValue and setNullValue; while it is true, getValue returns null whatever the
     * control shows.
     */
    private boolean nullValue = false;

    protected boolean isNullValue() {
        return nullValue;
    }

    //Return the i18n key including its leading %
    protected String getI18nKey() {
        // The first property whose FXML input string starts with % supplies the key.
        for (PropertyMeta pm : getPropertySeq()) {
            ModelProperty mp = pm.getModelProperty();
            if (mp != null && mp.isProp()) {
                String fxmlString = mp.getFxmlInputString(pm.getInstance());
                if (fxmlString != null && fxmlString.startsWith("%")) {
                    return fxmlString;
                }
            }
        }
        return null;
    }

    /**
     * For example, "%title" becomes "title", while "%%title" and "title" are returned unchanged.
     */
    protected String getI18nKeyWithoutPercent(String key) {
        //a leading "%%" is not treated as an i18n marker
        if (key.startsWith("%") && !key.startsWith("%%")) {
            return key.substring(1);
        }
        return key;
    }

    protected void setNullValue(boolean nullValue) {
        this.nullValue = nullValue;
    }

    abstract protected void setText(String val);

    abstract protected String getText();

    @Override
    public Object getValue() {
        // Distinguishes an unset value from an empty string, since getText alone would give "".
        if (nullValue) {
            return null;
        }
        return getText();
    }

    @Override
    public Class<?> getValueType() {
        return String.class;
    }

    protected Map<String, Object> getConstants() {
        return constants;
    }

    private Node node;

}
