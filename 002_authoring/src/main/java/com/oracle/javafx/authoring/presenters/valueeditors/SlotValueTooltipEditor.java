package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;

import javafx.scene.control.Tooltip;

/**
 * Tooltip slot edited as plain text; a Tooltip is built from the text when the value is read back.
 */
public class SlotValueTooltipEditor extends SlotValueStringSimpleEditor {

    /*
     * Rather than treating a tooltip as a object editor, treat it as a String
     * simple editor (this is a special case as with the text of a button for example)
     */
    public SlotValueTooltipEditor(Frame frame, String slotName) {
        super(frame, slotName);
    }

    @Override
    public void setValue(Object value) {
        Object val = (value == null) ? null : ((Tooltip)value).getText();
        super.setValue(val);
    }

    @Override
    public Object getValue() {
        // Empty or null text means no tooltip at all.
        if (getText() == null || getText().equals("")) {
            return null;
        }
        try {
            // If building the Tooltip fails, the current model value is returned, which leaves the
            // slot unchanged.
            return new Tooltip(getText());
        } catch (Throwable e) {
            // Back to old value
            return getModelValue();
        }
    }

    @Override
    public Class<?> getValueType() {
        return Tooltip.class;
    }
}
