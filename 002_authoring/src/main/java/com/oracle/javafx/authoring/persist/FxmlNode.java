/*
 * Wraps a scene-graph Node as an FxmlObject, reusing the wrapper that Element.lookup returns for
 * the node when there is one.
 */
package com.oracle.javafx.authoring.persist;

import com.oracle.javafx.authoring.runtime.Element;

import javafx.scene.Node;

public final class FxmlNode extends FxmlObject {

    public static FxmlNode get(Node node) {
        if (node == null) {
            return null;
        } else {
            final FxmlNode cached = Element.lookup(node);
            return cached != null ? cached : new FxmlNode(node);
        }
    }

    private FxmlNode(Node node) {
        super(node);
    }

    public void connect() {
        // A node that is not connectable takes its fx id from the node's id property.
        if (!isConnectable()) {
            setFxId(((Node) getObject()).getId());
        }
    }
}
