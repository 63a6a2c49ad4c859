package com.gluonhq.impl.charm.settings.editor;

import com.gluonhq.charm.glisten.control.settings.Option;
import com.gluonhq.charm.glisten.control.settings.OptionEditorBase;

import java.util.List;

import javafx.beans.property.Property;
import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;

/**
 * Editor for enum options: a combo box listing the given constants, bound to its value.
 */
final class EnumEditor extends OptionEditorBase {

    EnumEditor(Option option, ComboBox control, List<?> values) {
        super(option, control);
        // Items are set after the binding, so the combo box holds the option's value before its
        // list is filled.
        control.setItems(FXCollections.observableArrayList(values));
    }

    @Override
    public final Property valueProperty() {
        // Called from the base constructor, so it relies only on getEditor().
        return ((ComboBox) getEditor()).valueProperty();
    }
}
