/*
 * A multi-line string editor built on a three-row SmartTextArea. An action from the area clears
 * the null flag and reports the value. In i18n mode the text is shown without its leading %, and
 * getText adds the % back, so the model holds "%key" while the user edits "key".
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.controls.SmartTextArea;
import com.oracle.javafx.authoring.controls.SmartTextAreaBuilder;

import java.util.Map;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.TextInputControl;

public class SlotValueStringMultiLineEditor extends SlotValueStringEditor {

    public SlotValueStringMultiLineEditor(Frame m, String name) {
        super(m, name);
    }

    public  SlotValueStringMultiLineEditor(Frame m, String name, Map<String, Object> constants) {
        super(m, name, constants);
    }
    
    @Override
    protected TextInputControl makeSlotNode() {
        final EventHandler<ActionEvent> handler = new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                setNullValue(false);
                updateValue();
            }
        };

        // This assigns the subclass field during the super constructor; the field has no
        // initializer, so the assignment is not reset afterwards.
        node = SmartTextAreaBuilder.create()
                .id(getSlotName() + "TextArea")
                .prefRowCount(3).build();
        node.setOnAction(handler);
        return node;
    }

    @Override
    protected void setText(String val) {
        // The leading % is stripped only in i18n mode; getText adds it back.
        if (isI18nMode()) {
            val = getI18nKeyWithoutPercent(val);
        }
        node.setTextAndReselect(val);
    }

    @Override
    protected void setEditable(boolean editable) {
        node.setEditable(editable);
    }

    @Override
    public Node getNode() {
        if (isBindingMode()) {
            return super.getNode();
        }
        return node;
    }
    private SmartTextArea node;

    @Override
    protected String getText() {
        String val = node.getText();
        if (isI18nMode()) {
            // For example, typing "title" in i18n mode yields "%title". Unlike the single-line
            // editor, the text is not trimmed.
            val = "%" + val;
        }
        return val;
    }
}
