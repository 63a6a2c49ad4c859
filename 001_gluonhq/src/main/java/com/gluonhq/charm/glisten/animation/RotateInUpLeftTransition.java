/*
 * Swings a node into place around its bottom-left corner, from 90 degrees back to 0, and can fade
 * it in; it matches the down-left variant except for the opposite starting angle. starting()
 * builds a Rotate and timeline, attaches the Rotate and calls the superclass. stopping() detaches
 * it.
 */
package com.gluonhq.charm.glisten.animation;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.scene.transform.Rotate;
import javafx.util.Duration;

/**
 * Creates a rotation from 90 degrees to 0 degrees about a pivot point in the
 * bottom-left corner of the node, with an optional fade in.
 */
public class RotateInUpLeftTransition extends CachedTimelineTransition implements HideableTransition {

    /**
     * Replaced on each start so that stopping() removes this run's instance by identity.
     */
    private Rotate rotateTransform;
    
    public RotateInUpLeftTransition(Node node) {
        this(node, false);
    }

    public RotateInUpLeftTransition(Node node, boolean opacityInterpolated) {
        this(node, opacityInterpolated, Duration.seconds(1));
    }

    public RotateInUpLeftTransition(Node node, boolean opacityInterpolated, Duration duration) {
        super(node, null, true, opacityInterpolated);
        setCycleDuration(duration);
        setDelay(Duration.seconds(0.2));
    }

    @Override
    protected void starting() {
        // Pivot at local (0, bounds height), read once at start, so a later resize does not move
        // it during the run.
        rotateTransform = new Rotate(0, 0, node.getBoundsInLocal().getHeight());
        timeline = new Timeline();

        final KeyFrame key1 = new KeyFrame(Duration.millis(0),
                new KeyValue(node.opacityProperty(), isOpacityInterpolated() ? 0 : 1, WEB_EASE),
                new KeyValue(rotateTransform.angleProperty(), 90, WEB_EASE)
        );

        // Going from 90 to 0 turns the node counterclockwise on screen into its normal position.
        final KeyFrame key2 = new KeyFrame(Duration.millis(1000),
                new KeyValue(node.opacityProperty(), 1, WEB_EASE),
                new KeyValue(rotateTransform.angleProperty(), 0, WEB_EASE)
        );

        timeline.getKeyFrames().addAll(key1, key2);
        node.getTransforms().add(rotateTransform);
        super.starting();
    }

    @Override
    protected void stopping() {
        super.stopping();
        node.getTransforms().remove(rotateTransform);
    }

}
