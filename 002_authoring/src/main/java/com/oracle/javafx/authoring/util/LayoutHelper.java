package com.oracle.javafx.authoring.util;

import javafx.scene.Node;

public class LayoutHelper {

    public static void positionNode(Node node, double x, double y) {
        // TODO: rounding
        node.setLayoutX((int) x - node.getLayoutBounds().getMinX());
        node.setLayoutY((int) y - node.getLayoutBounds().getMinY());
    }

    /**
     * Attempts to resize the node to the specified width and height and returns
     * {@code true} in case of success, {@code false} otherwise.
     * 
     * @return whether the node could actually be resized
     */
    public static boolean resizeNode(Node node, double width, double height) {
        boolean resized = false;
        // Non-resizable nodes ignore resize(), so false tells the caller the size did not change.
        if (node.isResizable()) {
            node.resize(width, height);
            resized = true;
        }
        return resized;
    }
}
