package com.gluonhq.charm.glisten.animation;

import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Fades a node out, from opaque to transparent.
 */
public class FadeOutTransition extends FadeTransitionBase {

    public FadeOutTransition(Node node) {
        this(node, Duration.seconds(1));
    }

    public FadeOutTransition(Node node, Duration duration) {
        // From 1, the opacity runs from 1 to 1 - 1 = 0.
        super(node, duration, 1);
    }
}
