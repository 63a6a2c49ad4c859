/*
 * Fades the node's opacity: each start builds a new two-frame timeline on the one second key-frame
 * scale, which the parent rescales to the given duration after a 0.2 second delay.
 */
package com.gluonhq.charm.glisten.animation;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Common part of FadeInTransition and FadeOutTransition: the node's opacity runs from one end to
 * the other.
 */
abstract class FadeTransitionBase extends CachedTimelineTransition {

    /**
     * 0 or 1; the end value is 1 - from, so 0 fades in and 1 fades out.
     */
    private final double from;

    FadeTransitionBase(Node node, Duration duration, double from) {
        super(node, null);
        this.from = from;
        setCycleDuration(duration);
        setDelay(Duration.seconds(0.2));
    }

    @Override
    protected void starting() {
        timeline = new Timeline(
                new KeyFrame(Duration.millis(0), new KeyValue(node.opacityProperty(), from, WEB_EASE)),
                new KeyFrame(Duration.millis(1000), new KeyValue(node.opacityProperty(), 1 - from, WEB_EASE)));
        super.starting();
    }
}
