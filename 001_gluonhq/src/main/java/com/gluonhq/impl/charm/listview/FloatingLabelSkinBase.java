/*
 * Lays out a TextInput as an inner text control, with an optional float label drawn over it and an
 * optional error label below it. rebuildChildren recreates the children whenever the float text or
 * the error validator changes. Before each rebuild it unbinds the inner control's prompt text,
 * text and listeners, then binds them again. A 200 ms transition shrinks the float label and lifts
 * it. The animationStarted flag, cleared on every focus change, stops layoutChildren from
 * overwriting the position the transition computes until the next focus change.
 */
package com.gluonhq.impl.charm.listview;

import com.gluonhq.charm.glisten.control.TextInput;

import javafx.animation.Transition;
import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.scene.control.Label;
import javafx.scene.control.SkinBase;
import javafx.scene.control.TextInputControl;
import javafx.util.Duration;

/**
 * It creates a Skin with an input {@code TextInputControl}, an optional floating Label
 * and an optional error Label. It is meant to be extended for the specific type of
 * TextInputControl passed as argument.
 */
public abstract class FloatingLabelSkinBase extends SkinBase<TextInput> {

    /**
     * Set on the TextInput while the error validator returns non-empty text, and cleared
     * otherwise.
     */
    static final PseudoClass errorPseudoClass = PseudoClass.getPseudoClass("error");

    protected TextInput textInput = null;
    TextInputControl inputControl;
    Label floatLabel;
    Label errorLabel;
    private double floatLayoutX;
    private double floatLayoutY;
    private boolean animationStarted;
    private double floatPadding = 0.0d;
    /**
     * At frac 1 the label is scaled to 0.77 and lifted by 10 * 0.23 = 2.3 px. With a preferred
     * width of 100 it also shifts left by (100 - 77) / 2 = 11.5, since scaling happens about the
     * label's centre. The requestLayout call makes layoutChildren apply floatLayoutX and
     * floatLayoutY.
     */
    private Transition floatTransition = new Transition() {
        {
            setCycleDuration(Duration.millis(200.0d));
        }

        @Override
        protected void interpolate(double frac) {
            double scale = 1.0d - (frac * .23d);
            floatLabel.setScaleX(scale);
            floatLabel.setScaleY(scale);

            double w = floatLabel.prefWidth(-1.0d);
            double h = floatLabel.prefHeight(-1.0d);
            // Reduces to w * scale, the visible size after scaling.
            w = w - (w * (1.0d - scale));
            h = h - (h * (1.0d - scale));

            floatLayoutX = (snappedLeftInset() + inputControl.getPadding().getLeft() + floatPadding) - (floatLabel.prefWidth(-1.0) - w) / 2.0d;
            floatLayoutY = (snappedTopInset() + inputControl.getPadding().getTop() - 10.0d * (frac * .23d)) - (floatLabel.prefHeight(-1.0) - h);
            textInput.requestLayout();
        }
    };

    /**
     * Clearing animationStarted lets the next layout pass decide afresh. A focused, unscaled label
     * starts the animation; an unfocused, empty, shrunk label is reset.
     */
    private final ChangeListener<Boolean> focusListener = (ov, t, t1) -> {
        textInput.pseudoClassStateChanged(PseudoClass.getPseudoClass("focused"), t1);
        animationStarted = false;
        textInput.requestLayout();
    };
    /**
     * Registered only when a validator exists. A null or empty result clears the error
     * pseudo-class, and the result is still copied into errorLabel.
     */
    private final ChangeListener<String> textListener = (obs, ov, nv) -> {
        if (getSkinnable().getErrorValidator() != null) {
            String errorText = getSkinnable().getErrorValidator().apply(nv);
            errorLabel.setText(errorText);
            textInput.pseudoClassStateChanged(errorPseudoClass, (errorText != null && !errorText.isEmpty()));
        }
    };

    /**
     * Makes a field that already holds text float its label without gaining focus, once the inner
     * control gets a height.
     */
    private final ChangeListener<Number> heightListener = (obs, oldVal, newVal) -> {
        if (!inputControl.getText().isEmpty()) {
            floatTransition.playFromStart();
            animationStarted = true;
        }
    };

    FloatingLabelSkinBase(TextInput control, TextInputControl inputControl, double floatPadding) {
        super(control);

        this.textInput = control;
        this.inputControl = inputControl;
        control.setFocusTraversable(false);
        this.floatPadding = floatPadding;

        rebuildChildren();

        // These listeners stay attached for the skin's lifetime, and each change rebuilds every
        // child.
        control.floatTextProperty().addListener(f -> rebuildChildren());
        control.errorValidatorProperty().addListener(f -> rebuildChildren());
    }

    void bindInput() {
        this.inputControl.promptTextProperty().bind(textInput.promptTextProperty());
        inputControl.textProperty().bindBidirectional(textInput.textProperty());
        inputControl.focusedProperty().addListener(focusListener);
    }

    /**
     * Removing every listener here keeps repeated rebuilds from registering focusListener,
     * textListener or heightListener twice.
     */
    void unbindInput() {
        if (inputControl != null) {
            if (inputControl.promptTextProperty().isBound()) {
                inputControl.promptTextProperty().unbind();
            }
            if (inputControl.textProperty().isBound()) {
                inputControl.textProperty().unbindBidirectional(this.textInput.textProperty());
            }
            inputControl.focusedProperty().removeListener(focusListener);
            inputControl.textProperty().removeListener(textListener);
            inputControl.heightProperty().removeListener(heightListener);
        }
    }

    /**
     * Unbinding must precede bindInput, or each rebuild would stack another copy of every binding
     * and listener.
     */
    void rebuildChildren() {
        getChildren().clear();
        unbindInput();

        getChildren().add(inputControl);

        bindInput();

        if (!textInput.getFloatText().isEmpty()) {
            // Releases the previous label's font binding before that label is replaced.
            if (floatLabel != null && floatLabel.fontProperty().isBound()) {
                floatLabel.fontProperty().unbind();
            }
            this.floatLabel = new Label(this.textInput.getFloatText());
            this.floatLabel.getStyleClass().setAll("float");
            this.floatLabel.setFocusTraversable(false);
            this.floatLabel.setMouseTransparent(true);
            this.floatLabel.fontProperty().bind(inputControl.fontProperty());
            getChildren().add(this.floatLabel);

            inputControl.heightProperty().addListener(heightListener);
        }

        if (textInput.getErrorValidator() != null) {
            this.errorLabel = new Label();
            this.errorLabel.setFocusTraversable(false);
            this.errorLabel.getStyleClass().setAll("error");
            inputControl.textProperty().addListener(textListener);
            getChildren().add(errorLabel);
        }
    }

    @Override
    protected void layoutChildren(double contentX, double contentY,
                                  double contentWidth, double contentHeight) {

        double w = contentWidth + (snappedLeftInset() + snappedRightInset());
        // The 10 px shift leaves room for the float label and matches the 10 px that
        // computePrefHeight reserves.
        double y = floatLabel == null ? snapPosition(contentY) : snapPosition(contentY) + 10;

        double inputHeight = inputControl.prefHeight(contentWidth);
        inputControl.resizeRelocate(0.0d, y, w, inputHeight);

        if (floatLabel != null) {
            if (!animationStarted) {
                // A scale of exactly 1 means the label is resting. If focused, it starts to float;
                // otherwise it sits inside the field at the padding plus floatPadding, 10 px down.
                if (floatLabel.getScaleX() == 1.0) {
                    if (inputControl.isFocused()) {
                        floatTransition.playFromStart();
                        animationStarted = true;
                    } else {
                        floatLayoutX = snappedLeftInset() + inputControl.getPadding().getLeft() + floatPadding;
                        floatLayoutY = snappedTopInset() + inputControl.getPadding().getTop() + 10.0d;
                    }
                } else if (!inputControl.isFocused() && inputControl.getText().isEmpty()) {
                    floatLabel.setScaleX(1.0);
                    floatLabel.setScaleY(1.0);
                    floatLayoutX = snappedLeftInset() + inputControl.getPadding().getLeft() + floatPadding;
                    floatLayoutY = snappedTopInset() + inputControl.getPadding().getTop() + 10.0d;
                }
            }
            floatLabel.resizeRelocate(floatLayoutX, floatLayoutY, floatLabel.prefWidth(-1.0), floatLabel.prefHeight(-1.0));
        }
        if (errorLabel != null) {
            // Placed 5 px below the input, matching the 5 px added in computePrefHeight.
            errorLabel.resizeRelocate(contentX, y + inputHeight + 5, errorLabel.prefWidth(-1.0), errorLabel.prefHeight(-1.0));
        }
    }

    @Override
    protected double computePrefHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        // Mirrors layoutChildren: 10 px for the float label offset plus the error label's height
        // and 5 px gap.
        double floatHeight = (floatLabel == null) ? 0 : 10;
        double errorHeight = (errorLabel == null) ? 0 : errorLabel.prefHeight(-1.0d) + 5;
        return topInset + inputControl.prefHeight(width) + floatHeight + errorHeight + bottomInset;
    }
}
