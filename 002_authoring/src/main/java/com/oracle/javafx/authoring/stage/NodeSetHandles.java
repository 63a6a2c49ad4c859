/*
 * Maintains one handle group per node for a set of nodes that a subclass supplies through
 * getNodes(). Each node's group comes from the superclass addHandles(node) and is recorded in
 * groupMap. Refreshing a node removes its old group from the parent and adds a new one. Corner
 * hit-testing and selection-group lookup both read the same map.
 */
package com.oracle.javafx.authoring.stage;

import com.oracle.javafx.authoring.NodeSequence;
import com.oracle.javafx.authoring.StageView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.OverridingMethodsMustInvokeSuper;

public abstract class NodeSetHandles extends NodeHandles {
    public NodeSetHandles(StageView editor) {
        super(editor);
    }

    protected abstract Collection<? extends Node> getNodes();

    /**
     * Keyed by node identity of the handled nodes; each value is the group most recently built for
     * that node.
     */
    protected Map<Node, Group> groupMap = new HashMap<>();

    @Override
    public boolean isRelevant(Node node) {
        // Compares by reference, so only the exact node instances returned by getNodes() count as
        // relevant.
        for (Node handleNode : getNodes()) {
            if (handleNode == node) {
                return true;
            }
        }
        return false;
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    public void attach() {
        // Attaching builds groups for every current node through the same path used for later
        // refreshes.
        updateNodeBounds(getNodes());
    }

    @Override
    protected void removeHandles() {
        for (Group group : groupMap.values()) {
            Group parent = getParent(group);
            if (parent != null) {
                NodeSequence.deleteFromGroup(parent, group);
            }
        }
        // Clearing after removal lets the next addHandles start from an empty map.
        groupMap.clear();
    }

    @Override
    protected void addHandles() {
        for (Node node : getNodes()) {
            Group group = groupMap.get(node);
            if (group != null) {
                Group parent = getParent(group);
                if (parent != null) {
                    NodeSequence.deleteFromGroup(parent, group);
                }
            }
            addHandles(node);
        }
    }

    @Override
    public void updateNodeBounds() {
        updateNodeBounds(getNodes());
    }

    /**
     * Nodes not in the argument keep their old groups, so a caller can refresh only some of them.
     */
    public void updateNodeBounds(Collection<? extends Node> nodes) {
        for (Node node : nodes) {
            Group group = groupMap.get(node);
            if (group != null) {
                Group parent = getParent(group);
                if (parent != null) {
                    NodeSequence.deleteFromGroup(parent, group);
                }
            }
            addHandles(node);
        }
    }

    @CheckForNull
    @Override
    public Node getClosestCorner(double mouseX, double mouseY, double maxDistance) {
        Node candidate = null;
        // Distances are compared squared, which avoids a square root. For example, maxDistance 5
        // accepts a corner 3 and 4 units away, since 9+16 <= 25.
        double candidateDistance = maxDistance * maxDistance;
        Point2D scenePos = editor.localToScene(mouseX, mouseY);

        for (Group group : groupMap.values()) {
            // Handle bounds are in the group's space, so the pointer is converted there before
            // measuring.
            Point2D local = group.sceneToLocal(scenePos);
            double x = local.getX();
            double y = local.getY();
            for (Node handle : NodeSequence.getChildren(group)) {
                // Nested groups are skipped; only direct children with a corner role count.
                if (handle instanceof Group) {
                    continue;
                }
                ControlPointRole role = getRole(handle);
                if (role == null || !role.isCorner()) {
                    continue;
                }
                Bounds bounds = handle.getBoundsInParent();

                double deltaX = (bounds.getMinX() + bounds.getMaxX()) / 2 - x;
                double deltaY = (bounds.getMinY() + bounds.getMaxY()) / 2 - y;
                double distanceSquare = deltaX * deltaX + deltaY * deltaY;
                // Using <= lets a later handle at an equal distance replace an earlier one.
                if (distanceSquare <= candidateDistance) {
                    candidate = handle;
                    candidateDistance = distanceSquare;
                }
            }
        }

        return candidate;
    }

    @Override
    public Group findSelectionGroup(Node node) {
        return groupMap.get(node);
    }

    @Override
    protected void positionAllGroups() {
        for (Map.Entry<Node, Group> entry : groupMap.entrySet()) {
            Node node = entry.getKey();
            Group group = entry.getValue();
            // positionStuff is called once per mapped node, so subclasses decide how each group is
            // placed.
            positionStuff(node, group);
        }
    }

    @Override
    protected Group addHandles(@Nonnull Node node) {
        // Recording the group here is what makes later refreshes and removeHandles find it.
        Group group = super.addHandles(node);
        groupMap.put(node, group);
        return group;
    }
}
