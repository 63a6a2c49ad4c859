/*
 * Wraps another slot editor with a check box that shows whether that editor's model value is set
 * and lets the user set or clear it. A customizer contributes its preview and any other editor its
 * node, placed beside the check box, and value get, set and update calls go straight to the
 * wrapped editor. Checking the box seeds a value: the current model value, otherwise an empty
 * string for a string editor or the first item for a choice editor. Unchecking sets null. refresh
 * syncs the box from the model before refreshing the wrapped editor.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.controls.SmartCheckBox;
import com.oracle.javafx.authoring.controls.SmartCheckBoxBuilder;
import com.oracle.javafx.authoring.metadata.PropertyMeta;
import com.oracle.javafx.authoring.util.Utils;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ObservableBooleanValue;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.layout.HBox;

public class CheckboxAddedEditor extends SlotValueEditor {

    private HBox hbox;
    private SmartCheckBox checkBox;
    private SlotValueEditor basicLayoutEditor;
    private PropertyMeta prop;

    public CheckboxAddedEditor(Frame frame, SlotValueEditor basicLayoutEditor, PropertyMeta prop) {
        super(frame, prop.getName());
        // Must be assigned before createCheckbox, whose id and refresh both read the wrapped
        // editor.
        this.basicLayoutEditor = basicLayoutEditor;
        this.prop = prop;
        createCheckbox();
        hbox = new HBox();
        hbox.setSpacing(5);
        hbox.setAlignment(Pos.CENTER);
        Node basicLayoutEditorNode;
        if (basicLayoutEditor instanceof SlotValueCustomizer) {
            // A customizer shows its compact preview here rather than its full content.
            basicLayoutEditorNode = ((SlotValueCustomizer) basicLayoutEditor).getValuePreview();
        } else {
            basicLayoutEditorNode = basicLayoutEditor.getNode();
        }

        // Don't constraint preferred or min widths.
        if (basicLayoutEditorNode instanceof Control) {
            ((Control) basicLayoutEditorNode).setPrefWidth(0);
        }

        Utils.makeLayoutStretchable(basicLayoutEditorNode);

        hbox.getChildren().addAll(basicLayoutEditorNode, checkBox);
        // Takes over the wrapped editor's properties so this editor reports the same ones.
        getPropertySeq().addAll(basicLayoutEditor.getPropertySeq());
    }

    @Override
    public Node getNode() {
        if (isBindingMode()) {
            return super.getNode();
        }
        return hbox;
    }

    @Override
    public Object getValue() {
        return basicLayoutEditor.getValue();
    }

    @Override
    public void setValue(Object value) {
        basicLayoutEditor.setValue(value);
    }

    @Override
    public void updateValue() {
        basicLayoutEditor.updateValue();
    }

    @Override
    public Class<?> getValueType() {
        return Double.class;
    }

    @Override
    public void refresh() {
        Object modelValue = basicLayoutEditor.getModelValue();
        // A set, determinate model value means checked and enabled.
        if ((modelValue != null) && !isUndeterminate(modelValue)) {
            checkBox.setSelected(true);
            checkBox.setDisable(false);
        } else {
            checkBox.setSelected(false);
            // With no value, a string editor keeps the box enabled only while it holds non-empty
            // text; any other editor disables it.
            if (basicLayoutEditor instanceof SlotValueStringSimpleEditor) {
                if (isTextEmpty()) {
                    checkBox.setDisable(true);
                } else {
                    checkBox.setDisable(false);
                }
            } else {
                checkBox.setDisable(true);
            }
        }
        basicLayoutEditor.refresh();
    }

    private boolean isTextEmpty() {
        if (basicLayoutEditor instanceof SlotValueStringSimpleEditor) {
            Object val = basicLayoutEditor.getValue();
            // A null value counts as empty, like an empty string.
            if ((val == null)
                    || ((val instanceof String) && ((String) val).isEmpty())) {
                return true;
            }
        }
        return false;
    }

    private void createCheckbox() {
        // The id comes from the wrapped editor's slot name.
        checkBox = SmartCheckBoxBuilder.create()
                .id(basicLayoutEditor.getSlotName())
                .build();
        // Runs before the listener is added, so setting the initial state writes no value back.
        refresh();

        checkBox.selectedProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable valueModel) {
                // valueModel is the check box's selectedProperty.
                boolean checked = ((ObservableBooleanValue) valueModel).getValue();
                if (checked) {
                    checkBox.setDisable(false);
                    if (basicLayoutEditor.getModelValue() == null) {
                        if (basicLayoutEditor instanceof SlotValueStringSimpleEditor) {
                            setValue("");
                        } else if (basicLayoutEditor instanceof SlotChoiceEditor) {
                            SlotChoiceEditor editor = (SlotChoiceEditor) basicLayoutEditor;
                            // Seeds the first item in the choice box's list.
                            setValue(editor.getChoiceBox().getItems().get(0));
                        }
                    } else {
                        setValue(basicLayoutEditor.getModelValue());
                    }
                } else {
                    setValue(null);
                }
                // Pushes whatever was just set through the wrapped editor's updateValue.
                updateValue();
            }
        });
    }
}
