/*
 * Shows a Class value read-only as its fully qualified name in a label with a matching tooltip;
 * getValue returns that text as a String, not a Class.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.Tooltip;

public class SlotValueClassEditor extends SlotValueEditor {
    private Label label = new Label();

    public SlotValueClassEditor(Frame frame, String slot) {
        super(frame, slot);
        // A middle ellipsis keeps both the start of the package and the end of the simple name
        // visible.
        label.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
    }

    @Override
    public Class<?> getValueType() {
        return Class.class;
    }

    @Override
    public void setValue(Object value) {
        // value must be a Class; for example, String.class shows as "java.lang.String".
        String fullClassName = ((Class<?>)value).getName();
        label.setText(fullClassName);
        label.setTooltip(new Tooltip(fullClassName));
    }

    @Override
    public Node getNode() {
        return isBindingMode() ?  super.getNode() : label;
    }

    @Override
    public Object getValue() {
        return label.getText();
    }

}
