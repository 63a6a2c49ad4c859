/*
 * Adapts a JavaFX DatePicker to the option editor contract, so the picker's date and the option's
 * value stay bound both ways.
 */
package com.gluonhq.impl.charm.settings.editor;

import com.gluonhq.charm.glisten.control.settings.Option;
import com.gluonhq.charm.glisten.control.settings.OptionEditorBase;

import javafx.beans.property.Property;
import javafx.scene.control.DatePicker;

/**
 * Editor for LocalDate options, bound to the date picker's value.
 */
final class DateEditor extends OptionEditorBase {

    DateEditor(Option option, DatePicker control) {
        super(option, control);
    }

    @Override
    public final Property valueProperty() {
        // Returns the picker's own property, so the binding ties the option straight to the date
        // the picker shows.
        return ((DatePicker) getEditor()).valueProperty();
    }
}
