/*
 * Describes ComboBox as a control that can be edited in place. Whatever the mouse event, the combo
 * box itself is both the edit target and the node whose bounds place the inline editor. Its
 * presentation info is its prompt text, or null for instances that are not a ComboBox.
 */
package com.oracle.javafx.authoring.dictionary.definition;

import com.oracle.javafx.authoring.dictionary.definition.base.BaseControlComponentDefinition;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.input.MouseEvent;

public class ComboBoxComponentDefinition extends BaseControlComponentDefinition {

    public ComboBoxComponentDefinition() {
        super(ComboBox.class);
    }
    
    @Override
    public boolean isInlineEditable() {
        return true;
    }

    @Override
    public Object getInlineEditableTarget(Object component, MouseEvent mouseEvent) {
        assert component instanceof ComboBox;
        return component;
    }
    
    @Override
    public Node getInlineEditorBounds(Object component, MouseEvent me) {
        assert component instanceof ComboBox;
        return (Node) component;
    }

    @Override
    public String getPresentationInfo(Object instance) {
        String info = null;
        if (instance instanceof ComboBox) {
            final ComboBox cc = (ComboBox) instance;
            info = cc.getPromptText();
        }
        return info;
    }    
}
