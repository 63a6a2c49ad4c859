package com.oracle.javafx.authoring.controls;

import javafx.scene.Node;

/**
 * A row made of one node without a label; LabelValuePane spans it over the whole row width.
 */
public class LabelValueNode extends BunElement {
    private final Node node;

    /**
     * The name goes to BunElement; the node is kept as given.
     */
    public LabelValueNode(String name, Node node) {
        super(name);
        this.node = node;
    }

    public Node getNode() {
        return node;
    }
}
