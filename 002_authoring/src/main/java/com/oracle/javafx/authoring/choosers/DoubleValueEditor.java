package com.oracle.javafx.authoring.choosers;

import com.oracle.javafx.authoring.controls.SmartTextFieldBuilder;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.Slider;
import javafx.scene.control.SliderBuilder;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

/**
 * Double value editor
 */
public class DoubleValueEditor {

    /**
     * valueProperty is the committed value, published only when no slider drag or left/right key
     * press is in progress. liveValueProperty follows every change.
     */
    private ObjectProperty<Double> valueProperty = new SimpleObjectProperty<>(0.0);
    private ObjectProperty<Double> liveValueProperty = new SimpleObjectProperty<>(0.0);

    private final Double textFieldWidth = 42.0; // Default size for text field

    private Slider slider;

    private TextField textField;

    /**
     * Re-entrance guard for setValue: slider.setValue inside setValue fires the slider listener
     * with the same value, which is then ignored.
     */
    private double updatingValue = -1000.0;
    private boolean updating = false;
    private boolean pressedOnSlider = false;
    private boolean pressedOnLeftRight = false;


    /**
     * Constructs a slider from 0 .. 1
     *
     * @param initValue
     */
    public DoubleValueEditor(double initValue) {
        this(initValue, 0.0, 1.0);
    }

    public DoubleValueEditor(double initValue, double min, double max) {
        // Checked only when assertions are enabled.
        assert initValue >= min && initValue <= max;

        slider = SliderBuilder.create()
                            //It's changed by a user with a mouse or an arrow key.
                            .min(min)
                            .max(max)
                            .build();
        // Keyboard steps are a tenth of the range, for example 0.1 for 0..1.
        slider.setBlockIncrement((max-min)/10.0);
        slider.valueProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable valueModel) {
                setValue(slider.getValue());
            }
        });
        //so setValue to valueProperty will be published after mouse release.
        slider.addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                pressedOnSlider = true;
            }
        });

        slider.addEventHandler(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                pressedOnSlider = false;
                // Commits the value reached while dragging once the mouse is released.
                if (valueProperty.getValue() != liveValueProperty.getValue()) {
                    valueProperty.setValue(liveValueProperty.getValue());
                }
            }
        });
        //so setValue to valueProperty will be published after arrow key release.
        slider.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<Event>() {
            @Override
            public void handle(Event evt) {
                KeyCode code = ((KeyEvent)evt).getCode();
                // Only LEFT and RIGHT defer the commit. Any other key clears the flag, so its
                // changes publish immediately.
                pressedOnLeftRight = KeyCode.LEFT.equals(code) || KeyCode.RIGHT.equals(code);
            }
        });
        slider.addEventHandler(KeyEvent.KEY_RELEASED, new EventHandler<Event>() {
            @Override
            public void handle(Event evt) {
                if (pressedOnLeftRight && valueProperty.getValue() != liveValueProperty.getValue()) {
                    valueProperty.setValue(liveValueProperty.getValue());
                }
                pressedOnLeftRight = false;
            }
        });

        textField = SmartTextFieldBuilder.create()
                                     .minWidth(textFieldWidth)
                                     .maxWidth(textFieldWidth)
                                     .build();
        textField.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Unparsable or out-of-range text is swallowed, and the field is reset to the live
                // value's text.
                boolean updated = false;
                try {
                    double newValue = getDouble(textField.getText());
                    if (validate(newValue)) {
                        setValue(newValue);
                        updated = true;
                    }
                } catch (Exception e) { //Nothing to do.
                }
                if (!updated) {
                    textField.setText(getText(liveValueProperty.getValue()));
                }
            }
        });

        // Runs through setValue so both properties, the field and the slider start in step. The
        // properties fire only if initValue differs from their 0.0 default.
        setValue(initValue);
    }


    public ObjectProperty<Double> liveValueProperty() {
        return liveValueProperty;
    }

    public ObjectProperty<Double> valueProperty() {
        return valueProperty;
    }


    public Slider getSlider() {
        return slider;
    }

    public TextField getTextField() {
        return textField;
    }

    public double getValue() {
        return liveValueProperty.getValue();
    }

    /**
     * Sets the current value
     * @param value
     */
    void setValue(final double value) {
        // A different value arriving mid-update is replayed on the FX thread once the current
        // update has finished, rather than dropped.
        if (updating && updatingValue != value) {
            //To avoid handling multiple sequential events during listening was disabled due to updating an UI.
            final double updatedValue = value;
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    setValue(updatedValue);
                }
            });
        } else if (!updating) {
            updating = true;
            updatingValue = value;
            if (liveValueProperty.getValue().doubleValue() != value) {
                liveValueProperty.setValue(value);
            }
            // During a drag or arrow-key press only the live value moves; the release handlers
            // commit it.
            if (!pressedOnLeftRight && !pressedOnSlider
                && valueProperty.getValue().doubleValue() != value)
            {
                valueProperty.setValue(value);
            }
            textField.setText(getText(value));
            slider.setValue(value);
            // Cleared last, so the slider listener fired by the slider.setValue call above is
            // ignored.
            updating = false; //Listening was also disabled during updating UI.
        }
    }

    /**
     * Subclasses should override if they want to format numeric values
     * as text differently
     * @param d
     * @return
     */
    protected String getText(double d) {
        return String.valueOf(d);
    }

    /**
     * Subclasses should override if they want to parse the incoming text differently
     * @param s The string to parse
     * @return
     */
    protected double getDouble(String s) {
        return Double.valueOf(s);
    }

    /**
     * Subclasses can override if the validation rules for this are different
     * @param d Value to validate
     * @return
     */
    protected boolean validate(double d) {
        // Both slider bounds are inclusive.
        return d >= slider.getMin() && d <= slider.getMax();
    }
}
