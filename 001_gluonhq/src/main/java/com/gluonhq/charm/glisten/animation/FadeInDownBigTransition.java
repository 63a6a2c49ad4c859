package com.gluonhq.charm.glisten.animation;

import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Slides a node down into place from far above, fading it in if opacity is interpolated.
 */
public class FadeInDownBigTransition extends FadeBigTransition {

    public FadeInDownBigTransition(Node node, boolean opacityInterpolated, Duration duration) {
        // In, vertical, sign -1: starts a scene height plus its own height above.
        super(node, opacityInterpolated, duration, true, true, -1);
    }
}
