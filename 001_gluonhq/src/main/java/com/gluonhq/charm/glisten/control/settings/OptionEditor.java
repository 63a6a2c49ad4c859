package com.gluonhq.charm.glisten.control.settings;

import javafx.beans.property.Property;
import javafx.scene.Node;

/**
 * Edits the value of an option through a node.
 */
public interface OptionEditor<T> {

    Node getEditor();

    /**
     * The property that the node reads and writes. It holds the edited value.
     */
    Property<T> valueProperty();

    T getValue();

    void setValue(T value);

}
