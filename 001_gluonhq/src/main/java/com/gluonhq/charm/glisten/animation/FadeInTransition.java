package com.gluonhq.charm.glisten.animation;

import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Fades a node in, from transparent to opaque.
 */
public class FadeInTransition extends FadeTransitionBase {

    public FadeInTransition(Node node) {
        this(node, Duration.seconds(1));
    }

    public FadeInTransition(Node node, Duration duration) {
        // From 0, the opacity runs from 0 to 1 - 0 = 1.
        super(node, duration, 0);
    }
}
