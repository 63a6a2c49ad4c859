package com.oracle.javafx.authoring.stage.utils;

import javafx.scene.Group;
import javafx.scene.Node;

public class PickableGroup extends Group {

    public PickableGroup() {
    }

    public PickableGroup(Node node) {
        super(node);
    }

    /**
     * Exposes the protected impl_pickNodeLocal so callers can hit-test this group at local
     * coordinates.
     */
    public Node pickNodeLocal(double localX, double localY) {
        return super.impl_pickNodeLocal(localX, localY);
    }
}
