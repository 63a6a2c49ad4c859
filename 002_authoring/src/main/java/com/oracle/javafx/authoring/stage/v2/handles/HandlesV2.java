/*
 * Base for selection overlays that stores two facts on each handle node through its properties
 * map: the HandlesV2 that created it and its ControlPointRole. Given any such node, the static
 * accessors recover both without a separate lookup table.
 */
package com.oracle.javafx.authoring.stage.v2.handles;

import com.oracle.javafx.authoring.stage.ControlPointRole;

import javafx.scene.Node;

public abstract class HandlesV2<T extends Node> extends TrackerV4<T> {

    private static final String CONTROL_POINT_ROLE_PROPERTY_KEY = "ControlPointRole";
    private static final String HANDLES_PROPERTY_KEY = "HandlesObject";

    public HandlesV2(T target) {
        super(target);
    }

    /**
     * Passing null removes the entry, after which getHandles returns null for the node.
     */
    public static void setHandles(Node node, HandlesV2 handles) {
        assert node != null;
        if (handles == null) {
            node.getProperties().remove(HANDLES_PROPERTY_KEY);
        } else {
            node.getProperties().put(HANDLES_PROPERTY_KEY, handles);
        }
    }

    public static HandlesV2 getHandles(Node node) {
        assert node != null;
        Object result = node.getProperties().get(HANDLES_PROPERTY_KEY);
        assert result == null || (result instanceof HandlesV2);
        return (HandlesV2) result;
    }

    /**
     * UNDEFINED is never stored; it removes the entry instead. Because getRole maps a missing
     * entry back to UNDEFINED, clearing a role and setting UNDEFINED cannot be told apart.
     */
    public static void setRole(Node node, ControlPointRole role) {
        assert node != null;
        if (role == ControlPointRole.UNDEFINED) {
            node.getProperties().remove(CONTROL_POINT_ROLE_PROPERTY_KEY);
        } else {
            node.getProperties().put(CONTROL_POINT_ROLE_PROPERTY_KEY, role);
        }
    }

    public static ControlPointRole getRole(Node node) {
        assert node != null;
        Object result = node.getProperties().get(CONTROL_POINT_ROLE_PROPERTY_KEY);
        assert result == null || (result instanceof ControlPointRole);
        return result == null ? ControlPointRole.UNDEFINED : (ControlPointRole) result;
    }

}
