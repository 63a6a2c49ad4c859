/*
 * Edits a boolean property with a check box. Any change to the selected state pushes the value
 * through updateValue. The read-only flag is mirrored into the disabled state, once in the
 * constructor and again on every change.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.controls.SmartCheckBox;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.scene.Node;

public class SlotValueBooleanEditor extends SlotValueEditor {

    public SlotValueBooleanEditor(Frame frame, String slot) {
        super(frame, slot);
        this.node.selectedProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable valueModel) {
                updateValue();
            }
        });
        this.readOnlyProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable valueModel) {
                doDisable();
            }
        });
        doDisable();
    }

    private void doDisable() {
        this.node.setDisable(isReadOnly());
    }
    /**
     * Field initialisers run before the rest of the constructor body, so node is already set when
     * the constructor adds its listener.
     */
    private SmartCheckBox node = new SmartCheckBox();

    @Override
    public void setValue(Object value) {

        // An undeterminate value shows the check box as indeterminate and keeps its selected
        // state; null changes nothing.
        if (isUndeterminate(value)) {
            node.setIndeterminate(true);
        } else if (value != null) {
            node.setIndeterminate(false);
            node.setSelected((Boolean) value);
        }
    }

    /**
     * Returns the selected flag even while the check box shows as indeterminate.
     */
    @Override
    public Object getValue() {
        return node.isSelected();
    }

    @Override
    public Class<?> getValueType() {
        return Boolean.class;
    }

    @Override
    public Node getNode() {
        return isBindingMode() ? super.getNode() : node;
    }

}
