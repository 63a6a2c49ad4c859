/*
 * Base for slot value editors, linking a GUI control to one property across one or more selected
 * objects. Listeners on objectHolders and propertySeq track the current object and derive the
 * read-only, i18n and binding modes. refresh and setInitialValue pull model values into the GUI
 * with modelChange raised, which makes updateValue a no-op and so stops GUI writes echoing back.
 * updateValue pushes the GUI value to every holder, either inside an undoable transaction or
 * directly; direct writes record the original values in oldValues, so the next transaction can
 * restore them first and record a single change from the original.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Action;
import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.css.CssUtils;
import com.oracle.javafx.authoring.metadata.PropertyMeta;
import com.oracle.javafx.authoring.metadata.SyntheticProperty;
import com.oracle.javafx.authoring.model.transactions.Transaction;
import com.oracle.javafx.authoring.panels.SlotEditorMaker;
import com.oracle.javafx.authoring.panels.SlotEditorMaker.ObjectHolder;
import com.oracle.javafx.authoring.persist.PropUtils;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.runtime.ModelProperty;
import com.oracle.javafx.authoring.runtime.ModelTracker;
import com.oracle.javafx.authoring.util.Utils;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

/**
 * Value editors handle the GUI for getting or setting a slot's value.
 *
 * Value editors can hold references to several objects. If their values
 * differ, the ValueEditor is undetermined (it shows an "-" as value).
 */
public abstract class SlotValueEditor {

    /**
     * Prompt text shown by handleUndeterminate in text fields.
     */
    public static final String UNDETERMINATE_STR = "-";
    private Frame frame;
    private final String slotName;

    /**
     * Its only constant is used as an identity-compared marker value meaning "the selected objects
     * disagree".
     */
    public enum valueType {

        UNDETERMINATE
    };

    // states
    private boolean undeterminate = false;
    private boolean i18nMode = false;
    private boolean bindingMode = false;
    private Object fxObject;
    private ObservableList<ObjectHolder> objectHolders = FXCollections.observableArrayList();
    private BooleanProperty readOnlyProperty = new SimpleBooleanProperty();
    private ObservableList<PropertyMeta> propertySeq = FXCollections.observableArrayList();
    private String id;
    /**
     * Raised while the editor writes model values into its own GUI; updateValue and setModelValue
     * return immediately while it is set, which breaks the GUI-to-model-to-GUI loop.
     */
    private boolean modelChange = false;

    /**
     * One entry per holder, captured at the first direct (non-transaction) write and cleared when
     * the next transaction restores them.
     */
    protected final ObservableList<Object> oldValues = FXCollections.observableArrayList();
    /**
     * Binding-mode display, built once by getNode.
     */
    private Node node;
    private TextField bindingTf;

    /**
     * All value editors are instantiated with a Frame and a slot name.
     *
     * @param frame
     * @param slotName
     */
    public SlotValueEditor(Frame frame, String slotName) {
        this.frame = frame;
        this.slotName = slotName;

        // Only the last holder's object is tracked, and a reload happens only when that object's
        // identity changes.
        objectHolders.addListener(new ListChangeListener<ObjectHolder>() {

            @Override
            public void onChanged(Change<? extends ObjectHolder> c) {

                // A cleared holder list keeps the previously tracked object.
                if (objectHolders.size() == 0) {
                    return;
                }

                Object newFxObject = objectHolders.get(objectHolders.size() - 1).getFxObject();

                if (fxObject != newFxObject) {

                    fxObject = newFxObject;

                    onChange();
                    setReadOnly(SlotValueEditor.this.isReadOnly());
                }
            }
        });

        propertySeq.addListener(new ListChangeListener<PropertyMeta>() {

            @Override
            public void onChanged(Change<? extends PropertyMeta> c) {

                boolean readOnly = false;
                // Modes are reset first so that a previous selection's mode does not survive the
                // recomputation.
                i18nMode = false;
                bindingMode = false;
                ModelProperty.ModelPropertyType type = null;
                for (PropertyMeta prop : propertySeq) {

                    // A mode is chosen only if every property with a model property reports the
                    // same type; for example, one I18N and one BINDING property leave the type
                    // null and neither mode is set.
                    if (prop.getModelProperty() != null) {

                        if (type == null) {

                            type = prop.getModelProperty().getModelPropertyType(prop.getInstance());
                        } else if (type != prop.getModelProperty().getModelPropertyType(prop.getInstance())) {
                            type = null;
                            break;
                        }

                    }

                    // The first read-only property makes the whole editor read-only and stops the
                    // scan, so later properties are not checked for type.
                    if (prop.isReadOnly()) {
                        readOnly = true;
                        break;
                    }
                }

                setReadOnly(readOnly);

                if (type == ModelProperty.ModelPropertyType.I18N) {

                    i18nMode = true;

                } else if (type == ModelProperty.ModelPropertyType.BINDING) {

                    bindingMode = true;
                }
            }
        });
    }

    public Frame getFrame() {
        return this.frame;
    }

    /**
     * Moves the editor to another frame (subclasses that hand the frame on to their parts
     * override this and call it).
     */
    public void setFrame(Frame frame) {
        this.frame = frame;
    }

    public String getSlotName() {
        return this.slotName;
    }

    /**
     * Is the slot read only?
     *
     * @return true if read only. false otherwise.
     */
    public final boolean isReadOnly() {
        return readOnlyProperty.getValue();
    }

    /**
     * Checks if the value editor is undetermined.
     *
     * A value editor is undetermined if one or more objects on a list of objects
     * holding a certain value are different. (If the values are not all the same.)
     *
     * A GUI element will get a different representation if the editor is
     * undetermined.
     *
     * @return true if undetermined
     */
    public boolean isUndeterminate() {
        return undeterminate;
    }

    /**
     * Identity test against the marker, so only valueType.UNDETERMINATE matches.
     */
    public boolean isUndeterminate(Object value) {
        return value == valueType.UNDETERMINATE;
    }

    public void setUndeterminate(boolean undeterminate) {
        this.undeterminate = undeterminate;
    }

    /**
     * As long as an editor is undeterminate, the value of the editor is not set
     * yet. To signal this in a GUI, a representation for undetermined can be set
     * in an initialization method or when the slot controller gets updated.
     *
     * @param node the GUI node that gets initialized. By default this can be a
     * TextField or a ChoiceBox, but you can write your own handling code for more
     * complex GUI nodes.
     */
    public void handleUndeterminate(Node node) {
        if (!isUndeterminate()) {
            return;
        }

        // The text is emptied and "-" is shown only as a prompt, so the marker never becomes real
        // field text that could be read back as a value.
        if (node instanceof TextField) {
            ((TextField) node).setText("");
            ((TextField) node).setPromptText(UNDETERMINATE_STR);
        } else if (node instanceof ChoiceBox<?>) {
            ((ChoiceBox<?>) node).getSelectionModel().clearSelection();
        }
    }

    public void setReadOnly(boolean val) {
        readOnlyProperty.setValue(val);
    }

    public ObservableBooleanValue readOnlyProperty() {
        return readOnlyProperty;
    }

    /**
     * Removes all listeners from the value editor.
     */
    public void removeListeners() {
    }

    public ObservableList<PropertyMeta> getPropertySeq() {
        return propertySeq;
    }

    public ObservableList<ObjectHolder> getObjectHolders() {
        return objectHolders;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    protected boolean getModelChange() {
        return modelChange;
    }

    protected void setModelChange(boolean modelChange) {
        this.modelChange = modelChange;
    }

    /**
     * Exceptions from reloading the model value are logged here instead of propagating into the
     * list-change notification.
     */
    private void onChange() {
        try {
            changeListener.invalidated(null);

        } catch (Exception ex) {
            Utils.println("onChange", ex);
        }
    }

    /**
     * Reads the model value with modelChange raised and discards it; only SlotValueCustomizer
     * subclasses get a visible effect through the preview update. The finally block lowers the
     * flag even if the read throws.
     */
    private final InvalidationListener changeListener = new InvalidationListener() {
        @Override
        public void invalidated(Observable valueModel) {
            try {
                setModelChange(true);
                getModelValue();

                if (SlotValueEditor.this instanceof SlotValueCustomizer) {

                    // preview
                    ((SlotValueCustomizer) SlotValueEditor.this).updateValuePreview();
                }

            } finally {
                setModelChange(false);
            }
        }
    };

    /**
     * Updates the GUI value of the value editor (an update sets the current model
     * value but will not cause the model itself to be updated).
     */
    public void refresh() {
        // Writes the model value into the GUI without triggering a model write, then refreshes a
        // customizer preview.
        try {
            setModelChange(true);
            Object val = getModelValue();

            // Groups as (named slot and value is a list, null or of getValueType) or marker, so
            // the marker is applied even for an unnamed slot; a value of the wrong type, for
            // example a String for a Double editor, is skipped.
            if (!getSlotName().equals("")
                    && (val instanceof ObservableList
                    || val == null
                    || getValueType().isInstance(val))
                    || isUndeterminate(val)) {

                setValue(val);
            }

            if (this instanceof SlotValueCustomizer) {

                // preview
                ((SlotValueCustomizer) SlotValueEditor.this).updateValuePreview();
            }

        } finally {
            setModelChange(false);
        }
    }

    public void setInitialValue(Object value) {

        // The undeterminate flag follows the incoming value, and the write below happens with
        // modelChange raised so it is not pushed back to the model.
        setUndeterminate(isUndeterminate(value));

        setModelChange(true);
        setValue(value);
        setModelChange(false);
    }

    public abstract void setValue(Object value);

    public abstract Object getValue();

    public abstract Class<?> getValueType();

    /**
     * Returns the Node of this value editor. This can be a GUI node (like a TextField)
     * or it can be a node that wraps a GUI node and represents additional
     * functionality for this node.
     *
     * @return the node of the value editor.
     */
    public Node getNode() {

        // Built only in binding mode and only once; outside binding mode this returns null until
        // it has been built, so subclasses return their own control in that case.
        if (isBindingMode() && node == null) {

            bindingTf = new TextField();

            bindingTf.setText(getBindingExpression());
            // A zero preferred width keeps the field from sizing itself by its text.
            bindingTf.setPrefWidth(0);

            Utils.makeLayoutStretchable(bindingTf);

            bindingTf.setEditable(false);
            bindingTf.getStyleClass().add("read-only");

            HBox hbox = new HBox(5);
            hbox.setAlignment(Pos.CENTER);
            hbox.getChildren().addAll(new Label("${"), bindingTf, new Label("}"));

            node = hbox;
        }

        return node;
    }

    /**
     * Unchecked cast to whatever the caller expects, so a mismatched type fails at the call site
     * with ClassCastException.
     */
    protected <T> T getModelValue() {
        return (T) getModelValue(0);
    }

    @SuppressWarnings("unchecked")
    protected Object getModelValue(int i) {

        // Returns null when there is no holder at index i, for example before any selection.
        if (getObjectHolders().size() <= i) {
            return null;
        }

        Object value;

        // With several properties the combined value of all holders is read by the first
        // property's name, whatever i is.
        if (getPropertySeq().size() > 1) {

            value = SlotEditorMaker.getHoldersValue(objectHolders, getPropertySeq().get(0).getName());

        } else if (getPropertySeq().size() == 1) {

            // With exactly one property, propertySeq is indexed by i, so only index 0 is valid in
            // this branch.
            Object obj = getObjectHolders().get(i).getFxObject();
            value = getPropertySeq().get(i).getValue(obj);

        } else {

            // Without property metas, the holder's meta for the slot name is read with a null
            // object.
            value = getObjectHolders().get(i).
                    getPropertyMeta(getSlotName()).
                    getValue(null); // TODO set obj (here: null)
        }

        return value;
    }

    protected boolean isSynthetic() {
        return getPropertySeq().size() >= 1
                && getPropertySeq().get(0) instanceof SyntheticProperty;
    }

    /**
     * Synthetic properties are written directly, without an undoable transaction.
     */
    protected void updateValue() {
        if (modelChange) {
            return;
        }

        boolean useTransaction = !isSynthetic();
        updateValue(useTransaction);
    }

    protected void updateValue(boolean useTransaction) {
        if (getSlotName() == null || fxObject == null) {
            return;
        }

        // Once the user edits, every selected object receives the same value, so the mixed state
        // ends.
        setUndeterminate(false);

        Object value = getValue();
        setModelValue(value, useTransaction);
    }

    protected void setModelValue(Object value, boolean useTransaction) {
        if (modelChange) {
            return;
        }

        if (getSlotName() == null || fxObject == null) {
            return;
        }

        // Each holder is checked against its own property; an invalid constraint or a null for a
        // primitive restores the GUI from the model and writes nothing, so for instance clearing a
        // primitive double field reverts it.
        for (int i = 0; i < getObjectHolders().size(); i++) {

            // check value
            if (getPropertySeq().size() >= 1) {

                PropertyMeta prop = getPropertySeq().get(i);

                if ((prop.getConstraint() != null
                        && !prop.getConstraint().valid(value))
                        || (prop.getModelProperty() != null
                        && prop.getModelProperty().isPrimitive()
                        && value == null)) {

                    setModelChange(true);

                    setValue(getModelValue());

                    setModelChange(false);

                    return;
                }
            }
        }

        if (useTransaction) {

            // Before a transaction, each holder whose saved original differs from its current
            // model value is written back directly. The transaction then records a change from the
            // original value, so undo returns to the state before any direct writes.
            if (oldValues != null && oldValues.size() > 0) {

                for (int i = 0; i < getObjectHolders().size(); i++) {

                    Object oldValue = oldValues.get(i);

                    // Holders whose saved original is null are not restored.
                    if (oldValue != null && !oldValue.equals(getModelValue(i))) {

                        Object obj = getObjectHolders().get(i).getFxObject();

                        if (getPropertySeq().size() > 0) {

                            try {
                                getPropertySeq().get(i).setValue(obj, oldValue);

                            } catch (Exception ex) {
                                Utils.println("Can't set value of " + getPropertySeq().get(i)
                                        + " to " + oldValue, ex);
                            }

                        } else {

                            PropUtils.set(obj, getSlotName(), oldValue);
                        }
                    }
                }

                oldValues.clear();
            }

            // The transaction is labelled with the first property's display name when it has one,
            // otherwise with its name.
            PropertyMeta property = getPropertySeq().get(0);
            assert !property.isReadOnly();

            // use nicer name
            String propertyName = property.getDisplayName() != null
                    ? property.getDisplayName() : property.getName();

            Transaction t = getFrame().getProject().
                    getTransactionManager().
                    create("transaction.change", propertyName); // NOI18N

            // CSS error listening spans exactly the property writes and is stopped before the
            // transaction closes.
            CssUtils.startListeningToCssErrors(getFrame().getProject());

            try {

                for (int i = 0; i < getObjectHolders().size(); i++) {

                    ObjectHolder holder = getObjectHolders().get(i);

                    Object obj = holder.getFxObject();

                    PropertyMeta prop = getPropertySeq().get(i);

                    // Writes go to the property's own instance when it has one, otherwise to the
                    // holder's object.
                    Object target = (prop.getInstance() == null ? obj : prop.getInstance());

                    ModelProperty ref = prop.getModelProperty();
                    if (ref == null) {

                        throw new IllegalArgumentException("Property reference can't be null for property " + prop.getName());
                    }

                    // The element passed to the transaction is the nearest Node on the holder's
                    // component path.
                    Node n = holder.getComponentPath().getNearestParentNode();
                    Element elem = Element.forNode(n);

                    // In i18n mode the value must be a String; a key that fails validation throws,
                    // which sends control to the rollback below.
                    if (isI18nMode()) {

                        // i18n mode
                        if (!ModelTracker.validate(target, ref, ModelProperty.ModelPropertyType.I18N, (String) value)) {
                            throw new IllegalArgumentException("I18N key cannot start with '%'");
                        }

                        t.setFxmlPropertyString(elem, target, ref, ModelProperty.ModelPropertyType.I18N, (String) value);

                    } else {

                        t.setIfDifferent(elem, holder.getComponentPath(), target, ref, value);
                    }
                }

                CssUtils.stopListeningToCssErrors(getFrame().getProject());

                t.close();

            } catch (Throwable e) {

                // Any failure is logged, the transaction is rolled back and the GUI is reloaded
                // from the model under modelChange, so the editor shows what the model still
                // holds.
                Utils.println(e.getMessage(), e);

                t.rollback();

                setModelChange(true);

                setValue(getModelValue());

                setModelChange(false);

            } finally {
                // Closes the transaction unless it is already closed.
                if (!t.isClosed()) {
                    t.close();
                }
            }

        } else {

            // Originals are saved only for indices not yet recorded. For example, direct writes of
            // 20 and then 30 over a model value of 10 keep 10 as the saved original until the next
            // transaction restores it.
            for (int i = 0; i < getObjectHolders().size(); i++) {

                // save the old value of the first time, don't do it every time
                if (oldValues.size() <= i) {
                    oldValues.add(getModelValue(i));
                }
            }

            for (int i = 0; i < getObjectHolders().size(); i++) {

                Object obj = getObjectHolders().get(i).getFxObject();

                if (getPropertySeq().size() > 0) {

                    try {
                        getPropertySeq().get(i).setValue(obj, value);

                    } catch (Exception ex) {
                        Utils.println("Can't set value of " + getPropertySeq().get(i)
                                + " to " + value, ex);
                    }

                } else {
                    PropUtils.set(obj, getSlotName(), value);
                }
            }

            // The GUI is reloaded from the model so it shows the value that the properties
            // actually accepted.
            setModelChange(true);

            setValue(getModelValue());

            setModelChange(false);
        }
    }

    /**
     * Returns a new empty list on each call.
     */
    public ObservableList<Action> contentActions() {
        return FXCollections.observableArrayList();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[" + getSlotName() + "]";
    }

    protected void setI18nMode(boolean mode) {
        this.i18nMode = mode;
    }

    public boolean isI18nMode() {
        return this.i18nMode;
    }

    public boolean isBindingMode() {
        return this.bindingMode;
    }

    protected String getBindingExpression() {

        for (PropertyMeta pm : getPropertySeq()) {

            ModelProperty mp = pm.getModelProperty();

            if (mp != null && mp.isProp()) {

                String fxmlString = mp.getFxmlInputString(pm.getInstance());

                // Only text of the form "${...}" counts, and the delimiters are stripped, so
                // "${foo.bar}" yields "foo.bar"; the first matching property wins, and null means
                // no property holds a binding.
                if (fxmlString != null && fxmlString.startsWith("${") && fxmlString.endsWith("}")) {

                    return fxmlString.substring(2, fxmlString.length() - 1);
                }

            }
        }

        return null;
    }
}
