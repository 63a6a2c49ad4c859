package com.oracle.javafx.authoring.presenters.valueeditors;

public class SlotValueFloatEditor extends SlotValueStringEditor {

    @Override
    public boolean setValue(Object value) {
        // Stored as text; a null value becomes the string "null", which later fails to parse.
        return super.setValue("" + value);
    }

    @Override
    public Object getValue() {
        if (getText() != null) {
            try {
                return toNumber(getText());
            } catch (Throwable e) {
                return getModelValue();
            }
        }
        // No text gives null, not zero.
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
