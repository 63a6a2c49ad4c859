package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.css.CssUtils;

public class SlotValueStyleEditor extends SlotValueStringMultiLineEditor {

    public SlotValueStyleEditor(Frame frame, String slotName) {
        super(frame, slotName);
    }

    @Override
    protected void setModelValue(Object value, boolean useTransaction) {
        String style = (String)value;
        boolean ok = CssUtils.checkStyle(getFrame().getProject(), style);
        if (ok) {
            super.setModelValue(value, useTransaction);
        } else {
            // We put back the original value
            setModelChange(true);
            setValue(getModelValue());
            setModelChange(false);
        }
    }


}
