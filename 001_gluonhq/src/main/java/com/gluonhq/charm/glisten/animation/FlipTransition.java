/*
 * Plays a 3D turn of a node around its vertical axis, and rebuilds its keyframes each time the
 * animation starts. starting() fills the inherited timeline field and calls the superclass, then
 * sets the rotation axis to Y and swaps in a perspective camera after saving the scene's old one.
 * stopping() reverses these changes, so the node must be in a scene whenever either method runs.
 */
package com.gluonhq.charm.glisten.animation;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.Camera;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.transform.Rotate;
import javafx.util.Duration;

/**
 * Creates a 3D flip animation around the Y-Axis, in multiple stages
 * interpolated in one second.
 */
public class FlipTransition extends CachedTimelineTransition {

    /**
     * Scene camera that was in place before the flip, restored in stopping(). It is null when the
     * scene used its default camera, and setCamera(null) brings that default back.
     */
    private Camera previousCamera;    
    
    public FlipTransition(Node node) {
        this(node, Duration.seconds(1));
    }

    public FlipTransition(Node node, Duration duration) {
        super(node, null);
        
        setCycleDuration(duration);
        setDelay(Duration.seconds(0.2));
    }

    @Override
    protected void starting() {
        timeline = new Timeline();
        
        final KeyFrame key1 = new KeyFrame(Duration.millis(0),
                new KeyValue(node.rotateProperty(), 0, Interpolator.EASE_OUT),
                new KeyValue(node.translateZProperty(), 0, Interpolator.EASE_OUT)
        );

        // Rotation runs 0, -170, -190, -360 degrees, one full turn, while translateZ pushes the
        // node 150 units back and holds it there between 400 and 500 ms.
        final KeyFrame key2 = new KeyFrame(Duration.millis(400),
                new KeyValue(node.translateZProperty(), -150, Interpolator.EASE_OUT),
                new KeyValue(node.rotateProperty(), -170, Interpolator.EASE_OUT)
                );        

        final KeyFrame key3 = new KeyFrame(Duration.millis(500),
                new KeyValue(node.translateZProperty(), -150, Interpolator.EASE_IN),
                new KeyValue(node.rotateProperty(), -190, Interpolator.EASE_IN),
                new KeyValue(node.scaleXProperty(), 1, Interpolator.EASE_IN),
                new KeyValue(node.scaleYProperty(), 1, Interpolator.EASE_IN)
                );        

        final KeyFrame key4 = new KeyFrame(Duration.millis(800),
                new KeyValue(node.translateZProperty(), 0, Interpolator.EASE_IN),
                new KeyValue(node.rotateProperty(), -360, Interpolator.EASE_IN),
                new KeyValue(node.scaleXProperty(), 0.95, Interpolator.EASE_IN),
                new KeyValue(node.scaleYProperty(), 0.95, Interpolator.EASE_IN)
                );        

        final KeyFrame key5 = new KeyFrame(Duration.millis(1000),
                new KeyValue(node.scaleXProperty(), 1, Interpolator.EASE_IN),
                new KeyValue(node.scaleYProperty(), 1, Interpolator.EASE_IN)
                );        
 
        timeline.getKeyFrames().addAll(key1, key2, key3, key4, key5);
        super.starting();

        node.setRotationAxis(Rotate.Y_AXIS);
        previousCamera = node.getScene().getCamera();
        // The perspective camera is what makes the Y rotation and translateZ look
        // three-dimensional instead of flat.
        node.getScene().setCamera(new PerspectiveCamera());
    }

    @Override
    protected void stopping() {
        super.stopping();
        node.setRotate(0);
        // Z is the default rotation axis of a node, so later rotate-based transitions find it
        // unchanged.
        node.setRotationAxis(Rotate.Z_AXIS);
        node.getScene().setCamera(previousCamera);
    }
}
