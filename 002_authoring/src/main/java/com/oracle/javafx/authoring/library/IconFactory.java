package com.oracle.javafx.authoring.library;

import javafx.scene.Node;

/*
 * For each library item to produce an icon when needed.
 */

public interface IconFactory {

    /**
     * Called whenever an item needs an icon node of width w and height h.
     */
    public Node makeIcon(double w, double h);
}
