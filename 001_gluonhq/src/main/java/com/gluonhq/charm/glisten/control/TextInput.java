package com.gluonhq.charm.glisten.control;

import java.util.function.Function;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Control;

/**
 * Base of the text field controls: the text, a prompt text, a float text shown as a label above
 * the input, and a validator that maps the text to an error message (null or empty for none).
 */
public abstract class TextInput extends Control {

    /**
     * Starts as an empty string, not null.
     */
    private final StringProperty text = new SimpleStringProperty(this, "text", "");
    public final StringProperty textProperty() { return text; }
    public final String getText() { return text.get(); }
    public final void setText(String value) { text.set(value); }

    /**
     * Empty by default, like the text.
     */
    private final StringProperty promptText = new SimpleStringProperty(this, "promptText", "");
    public final StringProperty promptTextProperty() { return promptText; }

    /**
     * Empty by default; the skins read it as non-null.
     */
    private final StringProperty floatText = new SimpleStringProperty(this, "floatText", "");
    public final StringProperty floatTextProperty() { return floatText; }
    public final String getFloatText() { return floatText.get(); }

    /**
     * Null by default, which means no validation. A function that returns null or empty also means
     * no error.
     */
    private final ObjectProperty<Function<String, String>> errorValidator = new SimpleObjectProperty<>(this, "errorValidator");
    public final ObjectProperty<Function<String, String>> errorValidatorProperty() { return errorValidator; }
    public final Function<String, String> getErrorValidator() { return errorValidator.get(); }

}
