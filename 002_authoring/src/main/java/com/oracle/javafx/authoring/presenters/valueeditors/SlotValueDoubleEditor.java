/*
 * Edits a Double slot as text. The displayed number is rounded only while the slot is read-only,
 * and switching editability reapplies the value so the rounding appears or disappears. Text that
 * does not parse reverts the field to the model value.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.util.PixelRounding;

import java.util.Map;

public class SlotValueDoubleEditor extends SlotValueStringSimpleEditor {

    public SlotValueDoubleEditor(Frame frame, String slotName) {
        super(frame, slotName);
    }

    public SlotValueDoubleEditor(Frame frame, String slotName, Map<String, Object> constants) {
        super(frame, slotName, constants);
    }

    @Override
    public void setValue(Object value) {
        // Rounding applies only to Double values in read-only mode, so editable fields keep full
        // precision.
        if (isReadOnly() && (value instanceof Double)) {
            value = PixelRounding.DISPLAY.round((Double) value);
        }
        super.setValue(value);
    }

    @Override
    public Object getValue() {

        // The marker enum is returned instead of a number so callers can tell the mixed-value
        // state from an empty field.
        if (isUndeterminate()) {

            return valueType.UNDETERMINATE;
        }

        // An empty field yields null, which the base class rejects for primitive properties by
        // restoring the model value.
        if (getText() == null || getText().equals("")) {

            return null;

        } else {

            try {

                return Double.parseDouble(getText());

            } catch (Throwable e) {

                // On a parse failure, such as the text "abc", the field is reset to the model
                // value and that value is returned, so the model is written with what it already
                // holds.
                Object value = getModelValue();
                setValue(value);
                return value;
            }
        }
    }

    @Override
    public Class<?> getValueType() {
        return Double.class;
    }

    @Override
    protected void setEditable(boolean editable) {
        super.setEditable(editable);
        // Reapplies the current value (the model value when becoming editable) so the read-only
        // rounding in setValue takes effect or is dropped.
        setValue(editable && !isUndeterminate() ? getModelValue() : getValue());
    }
}
