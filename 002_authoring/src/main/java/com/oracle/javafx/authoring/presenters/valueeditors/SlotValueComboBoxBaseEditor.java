/*
 * Abstract editable combo-box editor built on SlotValueStringEditor. makeSlotNode creates the
 * combo box; subclasses supply the suggestions through getContent, which is reloaded each time the
 * popup opens. Choosing or entering a value clears the undeterminate state and commits through
 * updateValue. setText copies model text into both the value and the editor, bracketed by
 * setModelChange(true) and setModelChange(false).
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.controls.SmartComboBoxBuilder;
import com.oracle.javafx.authoring.util.Utils;

import java.util.Collection;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

public abstract class SlotValueComboBoxBaseEditor extends SlotValueStringEditor {

    /**
     * Assigned only in makeSlotNode. setText, setPromptText, setEditable, getText and getNode use
     * it without a null check, so makeSlotNode must have run before any of them.
     */
    private ComboBox<Object> comboBox;

    public SlotValueComboBoxBaseEditor(Frame frame, String slot) {
        super(frame, slot);
    }

    public SlotValueComboBoxBaseEditor(Frame frame, String slot, boolean displayOnly) {
        super(frame, slot, displayOnly, null);
    }

    public SlotValueComboBoxBaseEditor(Frame frame, String slot, Map<String, Object> constants) {
        super(frame, slot, constants);
    }

    protected abstract Collection<String> getContent();

    @Override
    protected Node makeSlotNode() {
        comboBox = SmartComboBoxBuilder.create()
                .id(getSlotName() + "ComboBox")
                .editable(true)
                .build();

        comboBox.setOnShowing(new EventHandler<Event>() {
            /**
             * Refreshes the items from the current content each time the
             * popup is shown.
             */
            @Override
            public void handle(Event event) {
                // setAll replaces the old items entirely, so suggestions removed from getContent
                // disappear.
                comboBox.getItems().setAll(getContent());
            }
        });

        comboBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The undeterminate state is cleared first, so updateValue treats the edit as a
                // real value.
                setUndeterminate(false);
                updateValue();
            }
        });
        return comboBox;
    }

    /**
     * Does nothing when the combo box is not editable. An undeterminate value shows "-" as the
     * prompt, and an empty string shows the localised empty prompt; a null val reaches isEmpty
     * unless the value is undeterminate.
     */
    @Override
    protected void setText(String val) {
        String str = val;
        if (comboBox.isEditable()) {
            setModelChange(true);
            if (isUndeterminate()) {
                setPromptText("-");
            } else if (str.isEmpty()) {
                //TODO propably this behaviour should be included in SmartCB
                setPromptText(Utils.getI18N().getString("side.prompttext.empty"));
            }
            final TextField comboBoxEditor = comboBox.getEditor();
            comboBox.setValue(str);
            // set the editor text as well as the value
            comboBox.getEditor().setText(str);
            // Selects all the editor text, so typing replaces the shown value instead of appending
            // to it.
            comboBoxEditor.selectAll();
            setModelChange(false);

        }
    }

    protected void setPromptText(String val) {
        comboBox.setPromptText(val);
    }

    @Override
    protected void setEditable(boolean editable) {
        comboBox.setEditable(editable);
    }

    /**
     * Converts the combo box value, which may be typed text or a chosen item, through
     * Utils.valueAsString.
     */
    @Override
    protected String getText() {
        return Utils.valueAsString(comboBox.getValue());
    }

    @Override
    public Node getNode() {
        return isBindingMode() ? super.getNode() : comboBox;
    }
}
