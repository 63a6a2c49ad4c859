/*
 * Resize handles drawn as one Box over a bounds rectangle. The rectangle comes from the node's
 * shape bounds at construction and can be replaced with setBounds; getNodeBounds returns it
 * whatever node is passed. Once the Box exists, updates move its corners instead of rebuilding.
 */
package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.NodeSequence;
import com.oracle.javafx.authoring.StageView;

import javafx.scene.Node;

import javax.annotation.Nonnull;

// Handles for resizing a node.
public final class ResizeHandles extends NodeHandles {
    private FxRectangle bounds;

    private Box box;

    public ResizeHandles(@Nonnull StageView editor,
                         @Nonnull Node node) {
        super(editor);

        setNode(node);

        // Calls the superclass version because this class's override would return the field, which
        // is still null.
        bounds = super.getNodeBounds(node);
    }

    public void setBounds(FxRectangle bounds) {
        this.bounds = bounds;
    }

    @Override
    protected FxRectangle getNodeBounds(
            Node node) {
        return bounds;
    }

    /**
     * Overridden because {@code Box.update} can be invoked rather than
     * re-creating the handles once they exist.
     */
    @Override
    public void updateNodeBounds(Node node) {
        if (box == null) {
            super.updateNodeBounds(node);
        } else {
            FxRectangle b = getNodeBounds(node);
            box.update(b.x, b.y, b.x + b.width, b.y + b.height);
        }
    }

    @Override
    protected void addHandles(
            @Nonnull Node child,
            NodeSequence parentSeq) {
        assert box == null;

        FxRectangle b = getNodeBounds(child);
        // Box takes two corners: x 10, y 20, width 30 and height 40 give (10, 20) and (40, 60).
        box = new Box(editor,
                child,
                b.x, b.y, b.x + b.width, b.y + b.height,
                parentSeq,
                true);
    }
}
