/*
 * Lets Text nodes be edited inline: the editable target and the node that bounds the editor are
 * both the Text itself.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.definition.base.NodeComponentDefinition;

import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

public class TextComponentDefinition extends NodeComponentDefinition {

    public TextComponentDefinition() {
        super(Text.class);
    }

    @Override
    public boolean isInlineEditable() {
        return true;
    }

    @Override
    public Object getInlineEditableTarget(Object component, MouseEvent mouseEvent) {
        assert component instanceof Text;
        return component;
    }

    /**
     * A non-Text component fails the assertion, or throws ClassCastException if assertions are
     * off.
     */
    @Override
    public Node getInlineEditorBounds(Object component, MouseEvent mouseEvent) {
        assert component instanceof Text;
        return (Text) component;
    }
}
