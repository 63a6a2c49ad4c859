/*
 * A choice editor that reports Enum as its value type and leaves everything else to the
 * superclass.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;

public class SlotValueEnumEditor extends SlotChoiceEditor {

    public SlotValueEnumEditor(Frame frame, String slotName) {
        super(frame, slotName);
    }

    @Override
    public Class getValueType() {
        return Enum.class;
    }
}
