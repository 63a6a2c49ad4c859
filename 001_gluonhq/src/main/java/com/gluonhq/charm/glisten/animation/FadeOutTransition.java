package com.gluonhq.charm.glisten.animation;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Fades a node out, from opaque to transparent.
 */
public class FadeOutTransition extends CachedTimelineTransition {

    public FadeOutTransition(Node node) {
        this(node, Duration.seconds(1));
    }

    public FadeOutTransition(Node node, Duration duration) {
        super(node, null);
        setCycleDuration(duration);
        setDelay(Duration.seconds(0.2));
    }

    @Override
    protected void starting() {
        timeline = new Timeline(
                new KeyFrame(Duration.millis(0), new KeyValue(node.opacityProperty(), 1, WEB_EASE)),
                new KeyFrame(Duration.millis(1000), new KeyValue(node.opacityProperty(), 0, WEB_EASE)));
        super.starting();
    }
}
