/*
 * Stores and reads per-node values by name in the node's JavaFX properties map.
 */
package com.oracle.javafx.authoring.stage;

import java.util.Map;

import javafx.scene.Node;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class NodeStorage {

    // Not instantiated
    private NodeStorage() {
        assert false;
    }

    public static void put(
        @Nonnull Node node,
        @Nonnull String name,
        @Nullable Object value) {
        final Map<Object, Object> properties = node.getProperties();
        // A null value removes the entry, so get returns null both for a removed name and for one
        // never stored.
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    @CheckForNull
    public static Object get(
        @Nonnull Node node,
        @Nonnull String name) {
        return node.getProperties().get(name);
    }

}
