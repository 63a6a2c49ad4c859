/*
 * Spins a node into place about its centre using its own rotate property, from -200 degrees to 0,
 * and can fade it in. The timeline is rebuilt on each start before the superclass starting() runs.
 */
package com.gluonhq.charm.glisten.animation;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Creates a rotation from -200 degrees to 0 degrees about the node's center,
 * with an optional fade in.
 */
public class RotateInTransition extends CachedTimelineTransition implements HideableTransition {

    public RotateInTransition(Node node) {
        this(node, false);
    }

    public RotateInTransition(Node node, boolean opacityInterpolated) {
        this(node, opacityInterpolated, Duration.seconds(1));
    }

    public RotateInTransition(Node node, boolean opacityInterpolated, Duration duration) {
        super(node, null, true, opacityInterpolated);
        setCycleDuration(duration);
        setDelay(Duration.seconds(0.2));
    }

    @Override
    protected void starting() {
        timeline = new Timeline();
       
        // Going from -200 up to 0, the node turns 200 degrees clockwise into place.
        final KeyFrame key1 = new KeyFrame(Duration.millis(0),
                new KeyValue(node.opacityProperty(), isOpacityInterpolated() ? 0 : 1, WEB_EASE),
                new KeyValue(node.rotateProperty(), -200, WEB_EASE)
        );

        // The end state is rotate 0 and opacity 1, so a finished run leaves the node unrotated and
        // fully visible.
        final KeyFrame key2 = new KeyFrame(Duration.millis(1000),
                new KeyValue(node.opacityProperty(), 1, WEB_EASE),
                new KeyValue(node.rotateProperty(), 0, WEB_EASE)
                );        

        timeline.getKeyFrames().addAll(key1, key2);
        super.starting();
    }
}
