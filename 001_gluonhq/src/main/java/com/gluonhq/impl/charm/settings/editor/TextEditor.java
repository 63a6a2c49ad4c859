/*
 * Edits a string option in a text field whose text property serves directly as the option value,
 * so every keystroke is immediately the new value. Focusing the field selects all of its text on a
 * later pulse.
 */
package com.gluonhq.impl.charm.settings.editor;

import com.gluonhq.charm.glisten.control.settings.Option;
import com.gluonhq.charm.glisten.control.settings.OptionEditorBase;

import javafx.application.Platform;
import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;

final class TextEditor extends OptionEditorBase {

    TextEditor(Option option, TextField control) {
        super(option, control);
        TextInputControl editor = (TextInputControl) getEditor();
        editor.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (newValue) {
                Platform.runLater(() -> editor.selectAll());
            }
        });
    }

    @Override
    public final void setValue(Object value) {
        // The cast makes a non-String value throw ClassCastException before the text is touched.
        String text = (String) value;
        ((TextField) getEditor()).setText(text);
    }

    @Override
    public final Property valueProperty() {
        return ((TextField) getEditor()).textProperty();
    }
}
