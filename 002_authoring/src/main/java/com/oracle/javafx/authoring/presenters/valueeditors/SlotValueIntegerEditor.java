/*
 * Edits an Integer property through the string editor it extends, converting in both directions.
 * setValue formats ordinary values with Utils.valueAsString, and passes mixed markers and null
 * through unchanged. getValue turns empty text into null and unparsable text back into the model's
 * value.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.util.Utils;

import java.util.Map;

// Editor for Integer values.
public class SlotValueIntegerEditor extends SlotValueStringSimpleEditor {
    
    public SlotValueIntegerEditor(Frame frame, String slotName){
        super(frame, slotName);
    }
    
    public SlotValueIntegerEditor(Frame frame, String slotName, Map<String, Object> constants) {
        super(frame, slotName, constants);
    }    
    
    @Override
    public void setValue(Object value) {
        if (value != null) {
            if (isUndeterminate(value)) {
                super.setValue(value);
            } else {
                super.setValue(Utils.valueAsString(value));
            }
        } else {
            super.setValue(null);
        }
    }

    @Override
    public Object getValue() {
        if (getText() == null || getText().equals("")) {
            // Empty text means no value, not zero.
            return null;
        }
        try {
            // For example "42" gives 42, while "4.2" fails to parse and returns the model value
            // instead of raising.
            return toInteger(getText());
        } catch (Throwable ex) {
            // fall back to the model value for unparsable text
            return getModelValue();
        }
    }

    @Override
    public Class<?> getValueType() {
        return Integer.class;
    }
    
    protected int toInteger(String text){
        return Integer.parseInt(text);
    }    
}
