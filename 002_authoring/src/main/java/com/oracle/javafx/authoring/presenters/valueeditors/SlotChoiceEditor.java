/*
 * Edits an enum-typed property through a choice box. setType must be called once; it fills the
 * items with the enum's constants. Selecting an item pushes the value through updateValue, and
 * setValue picks the matching item by equals.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.Style;
import com.oracle.javafx.authoring.controls.SmartChoiceBox;
import com.oracle.javafx.authoring.metadata.PropertyMeta;
import com.oracle.javafx.authoring.util.Utils;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;

public class SlotChoiceEditor extends SlotValueEditor {

    private Class<?> clazz;

    public void setEditable(boolean editable) {
    }

    public SlotChoiceEditor(Frame frame, String slot) {
        super(frame, slot);
    }

    class SlotChoiceBox extends SmartChoiceBox<Object> {

        private final InvalidationListener selectionListener = new InvalidationListener() {
            @Override
            public void invalidated(Observable valueModel) {
                // A selected index of -1 means the selection was cleared, as setValue does for
                // null or undeterminate values, so no value is pushed then.
                if (SlotChoiceBox.this.getSelectionModel().getSelectedIndex() != -1) {
                    updateValue();
                }
            }
        };

        SlotChoiceBox() {
            Style.configure(this);
            getStyleClass().addAll("info");
            Utils.makeLayoutStretchable(this);
            getSelectionModel().selectedItemProperty().addListener(selectionListener);
        }
    }
    /**
     * Built when the instance is created, so setType and setValue can fill and select it at any
     * time.
     */
    private SlotChoiceBox node = new SlotChoiceBox();

    @Override
    public Node getNode() {
        return isBindingMode() ? super.getNode() : node;
    }

    public ChoiceBox<Object> getChoiceBox() {
        return node;
    }

    @Override
    public void setValue(Object v) {
        if (v == null || isUndeterminate(v)) {
            this.node.getSelectionModel().clearSelection();
        } else {
            int i = this.node.getItems().indexOf(v);
            this.node.getSelectionModel().select(i);
        }
    }

    @Override
    public Object getValue() {
        // Returns null while nothing is selected.
        Object sel = this.node.getSelectionModel().getSelectedItem();
        if (sel == null) {
            return null;
        }
        return sel;
    }

    @Override
    public Class<?> getValueType() {
        return clazz;
    }

    /**
     * Accepts only one call; a second call throws IllegalArgumentException. The Type must be a
     * Class, or the cast fails, and it must be an enum, so that getEnumConstants yields the items
     * in declaration order.
     */
    public void setType(Type clazz) {
        assert (clazz != null);
        if (this.clazz != null) {
            throw new IllegalArgumentException("Type already set to " + this.clazz);
        }
        this.clazz = (Class) clazz;
        PropertyMeta prop0 = getPropertySeq().get(0);
        List<Object> seq = this.node.getItems();
        assert (this.clazz.isEnum());
        seq.clear();

        List<? extends Object> options = Arrays.asList(this.clazz.getEnumConstants());
        seq.addAll(options);
    }
}
