/*
 * Edits a numeric slot with a slider and a three-column text field side by side, keeping the two
 * in step. When the property list changes, the first property's range constraint sets the slider's
 * min, max and block increment and a rounding factor. When the object holders change, the model
 * value is loaded between setModelChange(true) and setModelChange(false). Slider moves are
 * rounded, echoed into the text field and pushed with updateValue(false); a finished drag or a
 * typed entry pushes with updateValue(true). Typed text is parsed, wrapped by an optional modulo
 * and checked against the constraint, and rejected text reverts to the slider's value.
 */
package com.oracle.javafx.authoring.presenters.valueeditors;

import com.oracle.javafx.authoring.Frame;
import com.oracle.javafx.authoring.controls.SmartTextField;
import com.oracle.javafx.authoring.controls.SmartTextFieldBuilder;
import com.oracle.javafx.authoring.metadata.PropertyMeta;
import com.oracle.javafx.authoring.panels.SlotEditorMaker;
import com.oracle.javafx.authoring.util.Utils;
import com.sun.javafx.beans.metadata.ConstraintMetaData;
import com.sun.javafx.beans.metadata.RangeConstraintMetaData;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class BoundedNumberEditor extends SlotValueEditor {

    private ConstraintMetaData constraint;
    private HBox hbox;
    /**
     * Zero turns wrapping off; a positive value makes toNumber wrap typed numbers into [0,
     * modulo).
     */
    private double modulo = 0;
    private static final int DIGITS = 3;
    /**
     * Rounded power of ten of the range's upper end; together with DIGITS it fixes the factor in
     * rounding.
     */
    private long order;
    private long rounding;

    private Slider slider;
    private SmartTextField textField;
    /**
     * Slider value when the last press began, compared on release to decide whether anything
     * changed.
     */
    private double beforePressValue;

    public BoundedNumberEditor(Frame frame, String slotName) {
        super(frame, slotName);
        createSlider();
        createTextField();
        hbox = new HBox();
        hbox.setSpacing(5);
        hbox.setAlignment(Pos.CENTER);
        HBox.setHgrow(slider, Priority.ALWAYS);
        HBox.setHgrow(textField, Priority.NEVER);
        hbox.getChildren().addAll(slider, textField);
        ObservableList<PropertyMeta> seq = getPropertySeq();
        seq.addListener(new ListChangeListener<PropertyMeta>() {

            @Override
            public void onChanged(ListChangeListener.Change<? extends PropertyMeta> c) {
                if (getPropertySeq().size() == 0) {
                    return;
                }
                // The first property's constraint must be a RangeConstraintMetaData, or this cast
                // throws.
                RangeConstraintMetaData rangeConstraint = (RangeConstraintMetaData) getPropertySeq().get(0).getConstraint();
                constraint = rangeConstraint;
                order = Math.round(Math.log10(rangeConstraint.getTo()));
                rounding = 1;
                // rounding = 10^(DIGITS - order - 1): for to = 1, order 0, two passes give 100, so
                // two decimals; for to = 100, order 2, no passes, so 1 and whole numbers; larger
                // ranges also stay at 1.
                for (int i = 0; i < DIGITS - order - 1; i++) {
                    rounding *= 10;
                }
                double minValue = rangeConstraint.getFrom();
                double maxValue = rangeConstraint.getTo();
                slider.setMin(minValue);
                slider.setMax(maxValue);
                // One keyboard step is a tenth of the range, e.g. 10 for 0..100.
                slider.setBlockIncrement((maxValue - minValue) / 10);
            }
        });

        ObservableList<SlotEditorMaker.ObjectHolder> seq2 = getObjectHolders();
        seq2.addListener(new ListChangeListener<SlotEditorMaker.ObjectHolder>() {

            @Override
            public void onChanged(ListChangeListener.Change<? extends SlotEditorMaker.ObjectHolder> c) {
                if (getObjectHolders().size() == 0) {
                    return;
                }
                setModelChange(true);
                setValue(getModelValue());
                setModelChange(false);
            }
        });
    }

    private void createSlider() {
        slider = new Slider();

        // Don't constraint preferred or pref widths.
        slider.setPrefWidth(0.0);
        Utils.makeLayoutStretchable(slider);
        slider.valueProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable valueModel) {
                if (getSlotName() == null) {
                    return;
                }
                // With rounding 100, 0.4567 becomes round(45.67) / 100 = 0.46. Setting the rounded
                // value invalidates again only if it differs, and that second pass rounds to the
                // same number, so this re-entry stops after one level.
                double roundedValue = (double) Math.round(slider.getValue() * rounding) / rounding;
                slider.setValue(roundedValue);
                textField.setTextAndReselect(Utils.valueAsString(slider.getValue()));
                // Runs on every move; the pressed listener below pushes once more with true when
                // the drag ends.
                updateValue(false);
            }
        });
        slider.pressedProperty().addListener(new InvalidationListener() {

            @Override
            public void invalidated(Observable valueModel) {
                if (slider.isPressed()) {
                    beforePressValue = slider.getValue();
                } else {
                    // A click that doesn't move the slider pushes nothing on release.
                    if (beforePressValue != slider.getValue()) {
                        updateValue(true);
                    }
                }
            }
        });

        // hide the slider when it is 30 pixels wide or narrower
        slider.widthProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable valueModel) {
                // Hides the slider at 30 pixels or less; the call after the listener applies the
                // same rule to the starting width.
                slider.setVisible(slider.getWidth() > 30);
            }
        });
        slider.setVisible(slider.getWidth() > 30);
    }

    private void createTextField() {
        textField = SmartTextFieldBuilder.create()
                .prefColumnCount(DIGITS)
                .onAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent t) {
                        // Fires when the field's action is triggered, not on every keystroke.
                        updateEditor();
                    }
                }).build();
    }

    private void updateEditor() {
        try {
            if (textField.getText() != null) {
                double v = toNumber(textField.getText());
                // Before the property list supplies a constraint, constraint is null; the
                // resulting exception lands in the catch below and the text reverts.
                if (constraint.valid(v)) {
                    // Slider clamps its value to [min, max], so the range is widened first to keep
                    // the typed value intact.
                    updateMinMax(v);
                    slider.setValue(toNumber(textField.getText()));
                    updateValue(true);
                } else {
                    textField.setTextAndReselect(Utils.valueAsString(slider.getValue()));
                }
            }
        } catch (Throwable e) {
            textField.setTextAndReselect(Utils.valueAsString(slider.getValue()));
        }
    }

    @Override
    public Node getNode() {
        if (isBindingMode()) {
            return super.getNode();
        }
        return hbox;
    }

    public double getModulo() {
        return modulo;
    }

    public void setModulo(double modulo) {
        this.modulo = modulo;
    }

    @Override
    public void setValue(Object value) {
        if (value == null) {
            return;
        }
        // An undeterminate value shows "-" and leaves the slider where it was.
        if (isUndeterminate(value)) {
            textField.setTextAndReselect("-");
            return;
        }
        // Model updates are ignored while the user holds the slider, so an incoming value can't
        // pull the thumb during a drag.
        if (!slider.isPressed()) {
            double val = ((Number) value).doubleValue();
            updateMinMax(val);
            slider.setValue(val);
            if ((textField.getText() != null) && textField.getText().equals("")) {
                textField.setTextAndReselect("0");
            } else {
                textField.setTextAndReselect(Utils.valueAsString(val));
            }
        }
    }

    /**
     * Stretches only the bound that n lies outside: for range 0..10, 15 sets max to 15 and -3 sets
     * min to -3; values inside change nothing.
     */
    private void updateMinMax(double n) {
        if (n < slider.getMin()) {
            slider.setMin(n);
        } else if (n > slider.getMax()) {
            slider.setMax(n);
        }
    }

    @Override
    public Object getValue() {
        return slider.getValue();
    }

    @Override
    public Class<?> getValueType() {
        return Double.class;
    }

    /**
     * With modulo 360, "400" gives 40 and "-30" gives -30 % 360 = -30, then +360 = 330.
     * Unparseable text throws NumberFormatException to the caller.
     */
    protected double toNumber(String text) {
        double val = Double.parseDouble(text);
        if (getModulo() > 0) {
            val = val % getModulo();
            if (val < 0) {
                val += getModulo();
            }
        }
        return val;
    }
}
