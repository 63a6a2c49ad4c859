package com.gluonhq.charm.glisten.animation;

import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Slides a node from its place to far to the right, fading it out if opacity is interpolated.
 */
public class FadeOutRightBigTransition extends FadeBigTransition {

    public FadeOutRightBigTransition(Node node, boolean opacityInterpolated, Duration duration) {
        // Out, horizontal, sign 1: ends a scene width plus its own width to the right.
        super(node, opacityInterpolated, duration, false, false, 1);
    }
}
