package com.oracle.javafx.authoring.dictionary;

import com.oracle.javafx.authoring.dictionary.relation.ComponentPath;

import javafx.scene.Node;
import javafx.scene.control.TextInputControl;

/**
 * Holds one inline edit session: the target being edited, its path, the editor control and the
 * node that places the editor on the canvas.
 */
public class InlineEditComponent {
    private ComponentPath componentPath;
    private Node inlineEditorBounds;
    private Object inlineEditableTarget;
    private TextInputControl textInputControl;

    /**
     * Creates an InlineComponent to handle inline editing.
     *
     * @param componentPath of the component being inlined.
     * @param inlineEditableTarget to be edited. Could be the same as componentPath.getTargetChild().
     * @param textInputControl the control to be added as the view of the edit session.
     * @param inlineEditorBounds the bounds to place the TextInputControl in the canvas.
     */
    public InlineEditComponent(ComponentPath componentPath, Object inlineEditableTarget,
            TextInputControl textInputControl,
            Node inlineEditorBounds) {
        this.componentPath = componentPath;
        this.inlineEditableTarget = inlineEditableTarget;
        this.inlineEditorBounds = inlineEditorBounds;
        this.textInputControl = textInputControl;
    }

    /**
     * The component path to the component being inlined. Could be
     * the same node that is getInlineEditableTarget()
     *
     * @return ComponentPath to the component being inlined.
     */
    public ComponentPath getComponentPath() {
        return componentPath;
    }

    /**
     * The view of the editable session.
     *
     * @return Editor for the text.
     */
    public TextInputControl getTextInputControl() {
        return textInputControl;
    }

    /**
     * The text node to be edited. The property may not be "text".
     *
     * @return The node to get and set an editable property.
     */
    public Object getInlineEditableTarget() {
        return inlineEditableTarget;
    }

    /**
     * Describes bounds to place the TextInputControl into the canvas.
     *
     * @return The bounds to describe the position of the TextInputControl.
     */
    public Node getInlineEditorBounds() {
        return inlineEditorBounds;
    }
}
