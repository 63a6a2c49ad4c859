package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.NodeSequence;
import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.runtime.Element;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.Group;
import javafx.scene.Node;

import javax.annotation.Nonnull;

/**
 * Handles for a multi-select.
 */
public final class MoveHandles extends NodeSetHandles {
    private final List<Element> actors;

    /**
     * Offset applied to the newBounds to yield the current bounds of each node.
     */
    private double dx;
    private double dy;
    private Map<Node,FxRectangle> newBounds;
    private Map<Node,Box> boxes;

    public MoveHandles(@Nonnull StageView editor, @Nonnull List<Element> actors) {
        super(editor);
        this.actors = actors;
        assert actors.size() > 0;
    }

    @Override
    protected Collection<Node> getNodes() {
        return Element.nodesFor(actors);
    }

    @Override
    protected FxRectangle getNodeBounds(Node node) {
        if (newBounds != null) {
            FxRectangle rect = newBounds.get(node);
            if (rect != null) {
                return rect;
            }
        }
        return super.getNodeBounds(node);
    }

    /**
     * A node missing from newBounds falls back to its real bounds. dx and dy only take effect when
     * a box is first created.
     */
    public void setNewBounds(Map<Node,FxRectangle> newBounds, double dx, double dy) {
        this.newBounds = newBounds;
        this.dx = dx;
        this.dy = dy;
        updateNodeBounds(Element.nodesFor(actors));
    }

    @Override
    protected void positionStuff(@Nonnull Node node, @Nonnull Group group) {
        // NO-ops: the boxes are already positioned in the right place. (We could make
        // some micro-optimization checks, but probably not worth the effort.)
    }

    @Override
    public void updateNodeBounds(Collection<? extends Node> nodes) {
        // On the first call the boxes are built through the superclass. Later calls only resize
        // existing boxes, so nodes added after the first call get no box.
        if (boxes == null) {
            // Initial set
            boxes = new HashMap<>(nodes.size() * 2);
            super.updateNodeBounds(nodes);
        } else {
            // Bounds update as we move the nodes: these are just boxes, so no need to clean up the old
            // content.
            for (Map.Entry<Node,Box> entry : boxes.entrySet()) {
                Node node = entry.getKey();
                Box box = entry.getValue();
                FxRectangle b = getNodeBounds(node);
                box.update(b.x, b.y, b.x + b.width, b.y + b.height);
            }
        }
    }

    @Override
    protected void addHandles(@Nonnull Node node, NodeSequence sequence) {
        // Each node gets exactly one box; a second add for the same node trips this assert.
        assert boxes.get(node) == null;
        FxRectangle b = getNodeBounds(node);
        // Only the top-left corner is shifted by dx and dy, so a nonzero offset changes the box
        // size as well as its position.
        Box box = new Box(editor, node, b.x + dx, b.y + dy, b.x + b.width, b.y + b.height, sequence, false);
        boxes.put(node, box);
    }
}
