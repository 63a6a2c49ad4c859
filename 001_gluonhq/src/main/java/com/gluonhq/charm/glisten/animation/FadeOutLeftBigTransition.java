package com.gluonhq.charm.glisten.animation;

import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Slides a node from its place to far to the left, fading it out if opacity is interpolated.
 */
public class FadeOutLeftBigTransition extends FadeBigTransition {

    public FadeOutLeftBigTransition(Node node, boolean opacityInterpolated, Duration duration) {
        // Out, horizontal, sign -1: ends a scene width plus its own width to the left.
        super(node, opacityInterpolated, duration, false, false, -1);
    }
}
