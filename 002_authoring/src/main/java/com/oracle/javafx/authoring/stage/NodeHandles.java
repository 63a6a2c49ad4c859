/*
 * Keeps the handles drawn for one node in a single container Group. addHandles(node) builds a new
 * group and places it on the node with positionStuff. It then lets the subclass fill the group
 * through the abstract addHandles(node, sequence) callback, brings it to front and adds it to the
 * editor's legacy selection group. removeHandles and every rebuild first take the current
 * container out of its parent Group and clear the field, so the old group does not stay on screen.
 * Bound updates rebuild the handles instead of moving them.
 */
package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.NodeSequence;
import com.oracle.javafx.authoring.StageView;
import com.oracle.javafx.authoring.runtime.Element;
import com.oracle.javafx.authoring.util.Utils;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.util.Callback;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

// Manages handles that are attached to some node.
public abstract class NodeHandles extends Handles {
    /**
     * Null until handles are built, and null again after they are removed.
     */
    private Group containerGroup;

    private Node node;

    public NodeHandles(StageView editor) {
        super(editor);
    }

    public Node getNode() {
        return node;
    }

    protected final void setNode(Node node) {
        this.node = node;
    }

    /**
     * True for the tracked node itself. For a node that has an Element, true only when that
     * element's own node is the argument. Otherwise true only when the argument is the tracked
     * node's direct parent.
     */
    @Override
    public boolean isRelevant(Node node) {
        if (this.node == node) {
            return true;
        }
        Element element = Element.forNode(node);
        if (element != null) {
            return element.getNode() == node;
        }
        return this.node.getParent() == node;
    }

    @Override
    protected void removeHandles() {
        // getParent yields null when the container is not inside a Group; in that case only the
        // field is cleared.
        Group parent = getParent(containerGroup);
        if (parent != null) {
            NodeSequence.deleteFromGroup(parent, containerGroup);
        }
        containerGroup = null;
    }

    @Override
    protected void addHandles() {
        if (containerGroup != null) {
            // Drop any existing handles before re-creating them.
            Group parent = getParent(containerGroup);
            if (parent != null) {
                NodeSequence.deleteFromGroup(parent, containerGroup);
            }
            containerGroup = null;
        }

        addHandles(node);
    }

    @Override
    public void updateNodeBounds() {
        updateNodeBounds(getNode());
    }

    public void updateNodeBounds(Node node) {
        if (containerGroup != null) {
            // Handles are re-created rather than repositioned.
            Group parent = getParent(containerGroup);
            if (parent != null) {
                NodeSequence.deleteFromGroup(parent, containerGroup);
            }
            containerGroup = null;
        }
        addHandles(node);
    }

    protected double getScaleX(@Nonnull Node node) {
        return node.getScaleX();
    }

    protected double getScaleY(@Nonnull Node node) {
        return node.getScaleY();
    }

    public Group findSelectionGroup(Node node) {
        // The argument is ignored: the result is the current container, or null when no handles
        // exist.
        return containerGroup;
    }

    protected FxRectangle getNodeBounds(Node node) {
        return TransformHandler.getShapeBounds(node);
    }

    protected abstract void addHandles(
        @Nonnull Node node,
        NodeSequence       handlesContent
    );

    protected Group addHandles(@Nonnull Node node) {
        // The field is set before positionStuff and the subclass callback run, so code called from
        // them already sees the new container.
        containerGroup = new Group();
        containerGroup.setId("NodeHandles.containerGroup#" + System.identityHashCode(containerGroup));
        assert node != null;
        positionStuff(node, containerGroup);
        // The subclass creates its handle nodes through the sequence passed to this callback,
        // which fills the new container.
        NodeSequence.replaceContent(containerGroup, new Callback<NodeSequence, Void>() {

            @Override
            public Void call(final NodeSequence handles) {
                addHandles(node, handles);
                return null;
            }
        });
        Utils.toFront(containerGroup);
        Group parent = editor.getLegacySelectionGroup();
        // With no selection group the container is returned unattached; a later removal then finds
        // no parent Group and only clears the field.
        if (parent != null) {
            NodeSequence.addToGroup(parent, containerGroup);
        }
        return containerGroup;
    }

    @CheckForNull
    protected Group getParent(@Nonnull Node node) {
        Node p = node.getParent();
        // Only a Group parent counts; any other Parent type yields null, as does a missing parent.
        if (p != null && p instanceof Group) {
            final Group parent = (Group)p;
            return parent;
        }
        return null;
    }

    // Hooks of the tool-based surface's handles (RotateHandles, NodeSetHandles).

    /** Places the handle container on the node again, e.g. after the node turned or moved. */
    protected void positionAllGroups() {
        // Does nothing when no handles are shown or no node is set.
        if (containerGroup != null && getNode() != null) {
            positionStuff(getNode(), containerGroup);
        }
    }

    /** The rotation the handles are drawn with: the node's own rotation angles. */
    protected double getNodeRotation(Node node) {
        return TransformHandler.getAgregatedRotateAngles(node);
    }
}
