/*
 * Wraps one node and derives its chain of ancestors, so that two wrapped nodes can be compared to
 * find the deepest node they share in the scene graph.
 */
package com.oracle.javafx.authoring.stage.v2.handles;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;

public class NodePath {

    private final Node node;

    public NodePath(Node node) {
        assert node != null;
        this.node = node;
    }

    public Node getNode() {
        return node;
    }

    public List<Node> getNodeList() {
        // Each parent is inserted at index 0, so the list runs from the root down to the node. For
        // example, root R containing P containing N gives [R, P, N]. The list is never empty.
        List<Node> result = new ArrayList<Node>();
        result.add(node);
        for (Parent p = node.getParent(); p != null; p = p.getParent()) {
            result.add(0, p);
        }
        return result;
    }

    /**
     * Compares the two chains by identity from the root down and returns the last shared element.
     * [R, P, A] against [R, P, B] gives P. [R, P] against [R, P, A] runs out at the shorter list
     * and gives P. Different roots give null.
     */
    public Node commonAncestorWith(NodePath other) {
        assert other != null;
        List<Node> thisNodeList = getNodeList();
        List<Node> otherNodeList = other.getNodeList();
        int minSize = Math.min(thisNodeList.size(), otherNodeList.size());
        int i;
        for (i = 0; i < minSize; i += 1) {
            if (thisNodeList.get(i) != otherNodeList.get(i)) {
                break;
            }
        }
        Node result;
        if (i < minSize) {
            if (i > 0) {
                result = thisNodeList.get(i - 1);
            } else {
                result = null;
            }
        } else {
            assert thisNodeList.get(minSize - 1) == otherNodeList.get(minSize - 1);
            result = thisNodeList.get(minSize - 1);
        }

        return result;
    }

}
