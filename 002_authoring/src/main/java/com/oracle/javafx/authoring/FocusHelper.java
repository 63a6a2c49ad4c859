package com.oracle.javafx.authoring;

import com.sun.javafx.scene.traversal.TraversalEngine;

import javafx.scene.Parent;

/**
 * Static helpers for keyboard focus traversal. The class is never instantiated.
 */
public class FocusHelper {

    private FocusHelper() {
        // Never called.
        assert false;
    }

    /**
     * Configures the root node of a scene graph so that when repeatedly pressing
     * the tab key, the focus doesn't leave the scene graph.
     */
    public static void keepTraversabilityInside(Parent root) {
        // A traversal engine installed on the root makes Tab cycle inside this scene graph instead
        // of leaving it.
        final TraversalEngine engine = StageFactory.createTraversalEngine(root, null);
        Deprecation.setTraversalEngine(root, engine);
    }

}
