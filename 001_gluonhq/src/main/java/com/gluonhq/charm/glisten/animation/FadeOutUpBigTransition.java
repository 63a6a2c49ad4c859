package com.gluonhq.charm.glisten.animation;

import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Slides a node up from its place to far above, fading it out if opacity is interpolated.
 */
public class FadeOutUpBigTransition extends FadeBigTransition {

    public FadeOutUpBigTransition(Node node, boolean opacityInterpolated, Duration duration) {
        // Out, vertical, sign -1: ends a scene height plus its own height above.
        super(node, opacityInterpolated, duration, false, true, -1);
    }
}
