package com.gluonhq.charm.glisten.control.settings;

import javafx.beans.property.Property;
import javafx.scene.Node;

/**
 * Base of the option editors. The editor's value is bound both ways to the option's value, so it
 * starts with the option's value and every edit goes straight into the option.
 */
public abstract class OptionEditorBase<T> implements OptionEditor<T> {

    private final Node editor;

    /**
     * The binding is made here, so valueProperty() is called before the subclass constructor
     * body runs; it may only rely on getEditor().
     */
    public OptionEditorBase(Option<T> option, Node editor) {
        this.editor = editor;
        // bindBidirectional first copies the option's value into the editor's property, so the
        // option's value wins at the start.
        valueProperty().bindBidirectional(option.valueProperty());
    }

    @Override
    public final Node getEditor() {
        return editor;
    }

    @Override
    public abstract Property<T> valueProperty();

    @Override
    public T getValue() {
        // Reads through the bound property, so it matches the option's value.
        return valueProperty().getValue();
    }

    @Override
    public void setValue(T value) {
        valueProperty().setValue(value);
    }

}
