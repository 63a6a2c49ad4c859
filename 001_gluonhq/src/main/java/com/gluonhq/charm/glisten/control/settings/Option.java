package com.gluonhq.charm.glisten.control.settings;

import java.util.Optional;
import java.util.function.Function;

import javafx.beans.property.Property;

/**
 * A setting: a caption and the property holding its value. The editor that edits it is chosen
 * from the value's type, unless the option brings its own editor factory.
 */
public class Option<T> {

    private final String caption;
    private final Property<T> value;
    private final Function<Option<T>, OptionEditor<T>> editorFactory;

    /**
     * Without an editor factory, the editor is chosen from the value's type.
     */
    public Option(String caption, Property<T> value) {
        this(caption, value, null);
    }

    /**
     * editorFactory may be null.
     */
    public Option(String caption, Property<T> value, Function<Option<T>, OptionEditor<T>> editorFactory) {
        this.caption = caption;
        this.value = value;
        this.editorFactory = editorFactory;
    }

    public String getCaption() {
        return caption;
    }

    public Property<T> valueProperty() {
        return value;
    }

    /**
     * Empty when the option was built without a factory.
     */
    public Optional<Function<Option<T>, OptionEditor<T>>> editorFactoryProperty() {
        return Optional.ofNullable(editorFactory);
    }

}
