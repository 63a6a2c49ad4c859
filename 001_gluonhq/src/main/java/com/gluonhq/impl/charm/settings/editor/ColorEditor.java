/*
 * Adapts a ColorPicker to the option editor contract, so the picker's value and the option's value
 * stay bound both ways.
 */
package com.gluonhq.impl.charm.settings.editor;

import com.gluonhq.charm.glisten.control.settings.Option;
import com.gluonhq.charm.glisten.control.settings.OptionEditorBase;

import javafx.beans.property.Property;
import javafx.scene.control.ColorPicker;

/**
 * Editor for Color options, bound to the color picker's value.
 */
final class ColorEditor extends OptionEditorBase {

    ColorEditor(Option option, ColorPicker control) {
        super(option, control);
    }

    @Override
    public final Property valueProperty() {
        // Returns the picker's own property, so the binding ties the option straight to what the
        // picker shows.
        return ((ColorPicker) getEditor()).valueProperty();
    }
}
