package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.definition.base.BaseControlComponentDefinition;

import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

/**
 * This class implements the definition of the Text Field control.
 *
 * As TextField is a leaf that extends TextInputControl, it can be inline edited.
 *
 */
public class TextFieldComponentDefinition extends BaseControlComponentDefinition {

    /**
     * Creates a new instance.
     */
    public TextFieldComponentDefinition() {
        super(TextField.class);
    }

    /**
     * Return <code>true</code> since <code>TextInputControl</code> has inline
     * editing capability.
     */
    @Override
    public boolean isInlineEditable() {
        return true;
    }

    /**
     * The control itself is both the edit target and the editor bounds, because TextField edits
     * its own text; the mouse position does not matter.
     */
    @Override
    public Object getInlineEditableTarget(Object component, MouseEvent mouseEvent) {
        assert (component instanceof TextField);
        return component;
    }

    @Override
    public Node getInlineEditorBounds(Object component, MouseEvent mouseEvent) {
        assert (component instanceof TextField);
        return (TextField) component;
    }

}
