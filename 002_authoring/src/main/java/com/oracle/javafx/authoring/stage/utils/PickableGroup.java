/*
 * A Group that hit-tests its own subtree at a point in its local coordinates, using JavaFX's
 * internal picking helpers rather than a scene-level pick.
 */
package com.oracle.javafx.authoring.stage.utils;

import com.sun.javafx.geom.PickRay;
import com.sun.javafx.scene.NodeHelper;
import com.sun.javafx.scene.input.PickResultChooser;

import javafx.scene.Group;
import javafx.scene.Node;

public class PickableGroup extends Group {

    public PickableGroup() {
    }

    public PickableGroup(Node node) {
        super(node);
    }

    /**
     * Exposes JavaFX's own node picking so callers can hit-test this group at local
     * coordinates.
     */
    public Node pickNodeLocal(double localX, double localY) {
        PickResultChooser result = new PickResultChooser();
        // Clip distances of negative and positive infinity keep any depth from excluding a node.
        PickRay ray = new PickRay(localX, localY, 1, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        NodeHelper.pickNodeLocal(this, ray, result);
        return result.getIntersectedNode();
    }
}
