/*
 * Edits a javafx Duration slot through a text field. Pressing Enter parses the text into a
 * Duration, stores it and pushes it to the model through updateValue. Incoming model values are
 * stored and shown as text, and in binding mode the base class's binding display replaces the
 * field.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Style;
import com.oracle.javafx.authoring.controls.SmartTextField;
import com.oracle.javafx.authoring.util.Utils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.util.Duration;

public class SlotValueDurationEditor extends SlotValueEditor {

    public SlotValueDurationEditor(Frame frame, String slotName) {
        super(frame, slotName);
        // The node field initializers have already run by this point, because they run right after
        // the superclass constructor returns.
        Style.configure(node, true);
    }

    class MyTextField extends SmartTextField {

        MyTextField() {
            setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // The typed setValue overload stores the parsed Duration without rewriting the
                    // text; updateValue then reads it back through getValue.
                    SlotValueDurationEditor.this.setValue(Utils.stringToDuration(getText()));
                    SlotValueDurationEditor.this.updateValue();
                }
            });
        }
    }

    private TextField node = new MyTextField();
    /**
     * Starts at zero so getValue returns a Duration before any model value arrives.
     */
    private Duration value = Duration.millis(0);

    @Override
    public Duration getValue() {
        return value;
    }

    public void setValue(Duration value) {
        this.value = value;
    }

    @Override
    public void setValue(Object value) {
        // Expects a Duration and shows it formatted by Utils.durationToString, so the text
        // reflects the stored value rather than the exact typing.
        setValue((Duration) value);
        node.setText(Utils.durationToString(getValue()));
    }

    @Override
    public Class<?> getValueType() {
        return Duration.class;
    }

    @Override
    public Node getNode() {

        if (isBindingMode()) {

            return super.getNode();
        }

        return node;
    }
}
