package com.oracle.javafx.authoring.presenters.valueeditors;

/**
 * Choice editor for enum-typed slots.
 */
public class SlotValueEnumEditor extends SlotChoiceEditor {

    @Override
    public Class getValueType() {
        return Enum.class;
    }
}
