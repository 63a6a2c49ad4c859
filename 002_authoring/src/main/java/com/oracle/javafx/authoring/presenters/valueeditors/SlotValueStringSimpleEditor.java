/*
 * A single-line string editor that uses a text field when no constants map is given, or an
 * editable combo box listing the constant names when one is. The node's type decides the branch in
 * setText, getText, setPromptText and setEditable. The combo box shows constant names while the
 * model gets constant values: setText maps a value to its name, and getText maps a name back to
 * its value. setValue picks prompt text for undeterminate or empty strings before the base class
 * sets the text.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.controls.SmartComboBox;
import com.oracle.javafx.authoring.controls.SmartComboBoxBuilder;
import com.oracle.javafx.authoring.controls.SmartTextField;
import com.oracle.javafx.authoring.controls.SmartTextFieldBuilder;
import com.oracle.javafx.authoring.util.Utils;

import java.util.Map;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

public class SlotValueStringSimpleEditor extends SlotValueStringEditor {

    public SlotValueStringSimpleEditor(Frame m, String name) {
        super(m, name);
    }

    public SlotValueStringSimpleEditor(Frame m, String name, boolean displayOnly) {
        super(m, name, displayOnly, null);
    }

    public SlotValueStringSimpleEditor(Frame m, String name, Map<String, Object> constants) {
        super(m, name, constants);
    }

    private boolean hasConstants() {
        // Any non-null map, even an empty one, selects the combo box.
        return  getConstants() != null;
    }

    public boolean isTextField() {
        return node instanceof SmartTextField;
    }

    public boolean isComboBox() {
        return node instanceof SmartComboBox;
    }

    @Override
    protected Node makeSlotNode() {
        if (!hasConstants()) {
            EventHandler<ActionEvent> handler = new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // In the undeterminate state an empty field commits nothing, so pressing Enter
                    // does not overwrite the differing values with "".
                    if (isUndeterminate() && getText().isEmpty()) 
                        return;
                    
                    setNullValue(false);
                    updateValue();
                }
            };

            node = SmartTextFieldBuilder.create()
                    .id(getSlotName() + "TextField")
                    .onAction(handler)
                    .build();
        } else {
            node = SmartComboBoxBuilder.create()
                    .id(getSlotName() + "ComboBox")
                    .editable(true)
                    .build();

            final SmartComboBox comboBox = (SmartComboBox) node;

            // The list shows only the names; getText turns a chosen name back into its value.
            comboBox.getItems().addAll(getConstants().keySet());

            comboBox.setOnAction(new EventHandler<ActionEvent>() {

                @Override
                public void handle(ActionEvent event) {
                    // Commits straight through setModelValue rather than updateValue, after
                    // clearing the undeterminate and null flags.
                    setUndeterminate(false);
                    setNullValue(false);
                    setModelValue(getValue(), true);

                }
            });
        }
        return node;
    }

    @Override
    protected void setText(String val) {
        if (isTextField()) {
            if(isI18nMode()){
                val = getI18nKeyWithoutPercent(val);
            }
            ((SmartTextField) node).setTextAndReselect(val);
        } else {
            String str = val;
            SmartComboBox comboBox = (SmartComboBox) node;
            final TextField comboBoxEditor = comboBox.getEditor();

            // The model-change flag is raised only while the combo box is filled, and lowered
            // afterwards.
            setModelChange(true);
            // With constants {"Small" -> 10}, the value "10" shows "Small", while "12" has no
            // match and is shown as it is.
            String constantName = getConstantName(str);
            if (constantName != null) {
                comboBox.setValue(constantName);
                comboBox.getEditor().setText(constantName);
                comboBoxEditor.selectAll();
            } else {
                comboBox.setValue(str);
                comboBox.getEditor().setText(str);
                comboBoxEditor.selectAll();
            }

            setModelChange(false);
        }
    }
    
    @Override
    public void setValue(Object value) {
        // Mixed values across several objects show "-" as the prompt.
        if (isUndeterminate(value)) {
            setPromptText("-");
        }else if(value instanceof String){
          // The key is substituted here so the emptiness check applies to it; the base setValue
          // repeats the same substitution.
          if(getModelChange()){//i18n key
              String i18nKey = getI18nKey();
              if(i18nKey != null){
                  value = i18nKey;
              }
          }
          // An empty string gets a localized prompt so the field does not look blank.
          if(((String)value).isEmpty()){
              setPromptText(Utils.getI18N().getString("side.prompttext.empty"));
          }
        }
        
        super.setValue(value);
    }

    
    protected void setPromptText(String val) {
        if (isTextField()) {
            ((SmartTextField) node).setPromptText(val);
        } else {
            ((SmartComboBox) node).setPromptText(val);
        }
    }

    @Override
    protected void setEditable(boolean editable) {
        if (isTextField()) {
            ((SmartTextField) node).setEditable(editable);
        } else {
            ((SmartComboBox) node).setEditable(editable);
        }
    }

    @Override
    protected String getText() {
        if (isTextField()) {
            // Text field input is trimmed, and in i18n mode the % marker is put back in front.
            String val = ((SmartTextField) node).getText().trim();
            if (isI18nMode()) {
                val = "%" + val;
            }
            return val;
        } else {
            String val = Utils.valueAsString(((ComboBox) node).getValue());
            if (val != null) {
                val = val.trim();
            }
            //a constant name is replaced by its value
            Object constantValue = getConstants().get(val);
            // With constants {"Small" -> 10}, choosing "Small" returns "10"; a typed text that is
            // not a name is returned trimmed.
            if (constantValue != null) {
                val = Utils.valueAsString(constantValue);
            }

            return val;
        }
    }
    private Node node;

    @Override
    public Node getNode() {
        if (isBindingMode()) {
            return super.getNode();
        }
        return node;
    }

    public String getConstantName(String valueStr) {
        // A linear scan that compares string forms; if two constants share a string form, the
        // first in key iteration order wins.
        for (String name : getConstants().keySet()) {
            //constant values are compared by their string form
            if (Utils.valueAsString(getConstants().get(name)).equals(valueStr)) {
                return name;
            }
        }
        return null;
    }

    /**
     * Uses the same string comparison as getConstantName, but reports only whether a match exists.
     */
    public boolean constantsContainsValue(String valueStr) {
        for (Object value : getConstants().values()) {
            if (Utils.valueAsString(value).equals(valueStr)) {
                return true;
            }
        }
        return false;
    }
}
