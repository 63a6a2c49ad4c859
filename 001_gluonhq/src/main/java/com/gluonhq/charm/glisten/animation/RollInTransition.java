/*
 * Rolls a node in from the left: it starts shifted left by its own width and turned -120 degrees,
 * then ends at zero offset and zero rotation. The timeline is rebuilt on each start before the
 * superclass starting() runs.
 */
package com.gluonhq.charm.glisten.animation;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Creates a roll in of a node from the left, with an optional fade in.
 */
public class RollInTransition extends CachedTimelineTransition implements HideableTransition {

    public RollInTransition(Node node) {
        this(node, false);
    }

    public RollInTransition(Node node, boolean opacityInterpolated) {
        this(node, opacityInterpolated, Duration.seconds(1));
    }

    public RollInTransition(Node node, boolean opacityInterpolated, Duration duration) {
        super(node, null, true, opacityInterpolated);
        setCycleDuration(duration);
        setDelay(Duration.seconds(0.2));
    }

    @Override
    protected void starting() {
        timeline = new Timeline();
        // Read at start time; a node 200 wide starts 200 units to the left of its place.
        final double translateXValue = -node.getBoundsInLocal().getWidth();
        
        // With opacity interpolation off, opacity is held at 1 throughout, so only the movement
        // shows.
        final KeyFrame key1 = new KeyFrame(Duration.millis(0),
                new KeyValue(node.opacityProperty(), isOpacityInterpolated() ? 0 : 1, WEB_EASE),
                new KeyValue(node.translateXProperty(), translateXValue, WEB_EASE),
                new KeyValue(node.rotateProperty(), -120, WEB_EASE)
        );

        // The end values are the node's normal state, so a finished run leaves the node in place.
        final KeyFrame key2 = new KeyFrame(Duration.millis(1000),
                new KeyValue(node.opacityProperty(), 1, WEB_EASE),
                new KeyValue(node.translateXProperty(), 0, WEB_EASE),
                new KeyValue(node.rotateProperty(), 0, WEB_EASE)
                );        

        timeline.getKeyFrames().addAll(key1, key2);
        super.starting();
    }

}
