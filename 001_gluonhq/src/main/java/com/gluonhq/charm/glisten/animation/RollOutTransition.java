/*
 * Rolls a node out to the right: from its normal place it shifts right by its own width and turns
 * 120 degrees, and it can fade out as well. starting() rebuilds the timeline before calling the
 * superclass. stopping() puts translateX, rotate and opacity back to their normal values.
 */
package com.gluonhq.charm.glisten.animation;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Creates a roll out of a node towards the right, with an optional fade out.
 */
public class RollOutTransition extends CachedTimelineTransition {

    public RollOutTransition(Node node) {
        this(node, false);
    }

    public RollOutTransition(Node node, boolean opacityInterpolated) {
        this(node, opacityInterpolated, Duration.seconds(1));
    }

    public RollOutTransition(Node node, boolean opacityInterpolated, Duration duration) {
        super(node, null, true, opacityInterpolated);
        setCycleDuration(duration);
        setDelay(Duration.seconds(0.2));
    }

    @Override
    protected void starting() {
        timeline = new Timeline();
        // Width comes from the local bounds at start time, so a 150-wide node ends 150 units to
        // the right.
        final double translateXValue = node.getBoundsInLocal().getWidth();
        
        final KeyFrame key1 = new KeyFrame(Duration.millis(0),
                new KeyValue(node.opacityProperty(), 1, WEB_EASE),
                new KeyValue(node.translateXProperty(), 0, WEB_EASE),
                new KeyValue(node.rotateProperty(), 0, WEB_EASE)
        );

        final KeyFrame key2 = new KeyFrame(Duration.millis(1000),
                new KeyValue(node.opacityProperty(), isOpacityInterpolated() ? 0 : 1, WEB_EASE),
                new KeyValue(node.translateXProperty(), translateXValue, WEB_EASE),
                new KeyValue(node.rotateProperty(), 120, WEB_EASE)
                );        

        timeline.getKeyFrames().addAll(key1, key2);
        super.starting();
    }

    @Override
    protected void stopping() {
        super.stopping();
        // Without these resets the node would stay displaced, turned and possibly invisible after
        // the run.
        node.setTranslateX(0);
        node.setRotate(0);
        node.setOpacity(1);
    }
}
