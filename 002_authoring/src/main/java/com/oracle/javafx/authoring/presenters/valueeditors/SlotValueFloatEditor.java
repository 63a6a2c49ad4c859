/*
 * Edits a Double slot through the superclass's string editor: values are shown as text and parsed
 * back with Double.parseDouble.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;

public class SlotValueFloatEditor extends SlotValueStringSimpleEditor {

    public SlotValueFloatEditor(Frame frame, String slotName) {
        super(frame, slotName);
    }

    @Override
    public void setValue(Object value) {
        // The value is shown in its string form; a null value appears as the text "null".
        super.setValue("" + value);
    }

    @Override
    public Object getValue() {
        // When there is no text the result is null. Text that does not parse falls back to the
        // current model value, so an invalid entry leaves the slot unchanged.
        if (getText() != null) {
            try {
                return toNumber(getText());
            } catch (Throwable e) {
                return getModelValue();
            }
        }
        return null;
    }

    @Override
    public Class<?> getValueType() {
        return Double.class;
    }

    protected double toNumber(String text) {
        return Double.parseDouble(text);
    }
}
