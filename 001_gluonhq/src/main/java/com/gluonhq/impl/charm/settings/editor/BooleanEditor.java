package com.gluonhq.impl.charm.settings.editor;

import com.gluonhq.charm.glisten.control.settings.Option;
import com.gluonhq.charm.glisten.control.settings.OptionEditorBase;
import com.gluonhq.impl.charm.listview.ToggleSwitchSkin;

import javafx.beans.property.Property;
import javafx.scene.control.ToggleButton;

/**
 * Editor for boolean options: a toggle button drawn as a switch, bound to its selected property.
 */
final class BooleanEditor extends OptionEditorBase {

    BooleanEditor(Option option, ToggleButton control) {
        super(option, control);
        control.getStyleClass().add("toggle-switch");
        // Set after the binding, so the switch already shows the option's value.
        control.setSkin(new ToggleSwitchSkin(control));
    }

    @Override
    public final Property valueProperty() {
        // Called from the base constructor, so it reads the node only through getEditor(), which
        // is set first.
        return ((ToggleButton) getEditor()).selectedProperty();
    }
}
