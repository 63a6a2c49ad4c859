package com.gluonhq.charm.glisten.animation;

import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Slides a node into place from far to the left, fading it in if opacity is interpolated.
 */
public class FadeInLeftBigTransition extends FadeBigTransition {

    public FadeInLeftBigTransition(Node node, boolean opacityInterpolated, Duration duration) {
        // In, horizontal, sign -1: starts a scene width plus its own width to the left.
        super(node, opacityInterpolated, duration, true, false, -1);
    }
}
