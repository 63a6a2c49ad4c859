package com.gluonhq.charm.glisten.animation;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Creates a scaling of a node by increasing its size about 10% in the first
 * half of the animation, and then restoring it back to its original size in
 * the second half.
 */
public class PulseTransition extends CachedTimelineTransition {

    /**
     * One second by default; key frame times below are set against one second.
     */
    public PulseTransition(Node node) {
        this(node, Duration.seconds(1));
    }

    public PulseTransition(Node node, Duration duration) {
        super(node, null);
        setCycleDuration(duration);
        setDelay(Duration.seconds(0.2));
    }

    @Override
    protected void starting() {
        // A new timeline is built each start, so the scale keyframes always start and end at 1.
        timeline = new Timeline();
        
        final KeyFrame key1 = new KeyFrame(Duration.millis(0),
                new KeyValue(node.scaleXProperty(), 1, WEB_EASE),
                new KeyValue(node.scaleYProperty(), 1, WEB_EASE));

        // Peak at the midpoint: scale 1.1, i.e. 10% larger.
        final KeyFrame key2 = new KeyFrame(Duration.millis(500),
                new KeyValue(node.scaleXProperty(), 1.1, WEB_EASE),
                new KeyValue(node.scaleYProperty(), 1.1, WEB_EASE));        

        final KeyFrame key5 = new KeyFrame(Duration.millis(1000),
                new KeyValue(node.scaleXProperty(), 1, WEB_EASE),
                new KeyValue(node.scaleYProperty(), 1, WEB_EASE));        
 
        timeline.getKeyFrames().addAll(key1, key2, key5);
        // The key frames must be added before the superclass start uses the timeline.
        super.starting();
    }
}
