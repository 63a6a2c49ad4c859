package com.oracle.javafx.authoring.library;

import com.oracle.javafx.authoring.Frame;

import javafx.scene.Node;

/**
 * Object that builds {@link Node} from library item.
 *
 */
public interface ElementBuilder {

    /**
     * Build the element with the specfied {@code param}.
     *
     * @param param The parameter.
     * @return The new element.
     */
    Node build(Frame param);
}
