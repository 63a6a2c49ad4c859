package com.gluonhq.charm.glisten.animation;

import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Slides a node down from its place to far below, fading it out if opacity is interpolated.
 */
public class FadeOutDownBigTransition extends FadeBigTransition {

    public FadeOutDownBigTransition(Node node, boolean opacityInterpolated) {
        // The length defaults to one second.
        this(node, opacityInterpolated, Duration.seconds(1));
    }

    public FadeOutDownBigTransition(Node node, boolean opacityInterpolated, Duration duration) {
        // Out, vertical, sign 1: ends a scene height plus its own height below.
        super(node, opacityInterpolated, duration, false, true, 1);
    }
}
