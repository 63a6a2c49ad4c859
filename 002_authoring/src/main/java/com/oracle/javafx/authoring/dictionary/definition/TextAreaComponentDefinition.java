package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.definition.base.BaseControlComponentDefinition;

import javafx.scene.Node;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseEvent;

/**
 * This class implements the definition of the Text Area control.
 *
 * As TextArea is a leaf that extends TextInputControl, it can be inline edited.
 *
 */
public class TextAreaComponentDefinition extends BaseControlComponentDefinition {

    /**
     * Creates a new instance.
     */
    public TextAreaComponentDefinition() {
        super(TextArea.class);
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
     * The control itself is both the edit target and the editor bounds, because TextArea edits its
     * own text; the mouse position does not matter.
     */
    @Override
    public Object getInlineEditableTarget(Object component, MouseEvent mouseEvent) {
        assert (component instanceof TextArea);
        return component;
    }

    @Override
    public Node getInlineEditorBounds(Object component, MouseEvent mouseEvent) {
        assert (component instanceof TextArea);
        return (TextArea) component;
    }

}
