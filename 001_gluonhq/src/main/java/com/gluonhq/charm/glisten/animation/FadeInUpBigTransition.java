package com.gluonhq.charm.glisten.animation;

import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Slides a node up into place from far below, fading it in if opacity is interpolated.
 */
public class FadeInUpBigTransition extends FadeBigTransition {

    public FadeInUpBigTransition(Node node, boolean opacityInterpolated, Duration duration) {
        // In, vertical, sign 1: starts a scene height plus its own height below.
        super(node, opacityInterpolated, duration, true, true, 1);
    }
}
