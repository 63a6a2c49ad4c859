/*
 * Makes a node swing from its top-left corner and then drop to the bottom of the scene. starting()
 * measures the scene, builds a fresh Rotate transform and timeline, attaches the transform to the
 * node, then calls the superclass. stopping() detaches that same transform and puts translateY and
 * opacity back, and the node must be in a scene when starting() runs.
 */
package com.gluonhq.charm.glisten.animation;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.scene.transform.Rotate;
import javafx.util.Duration;

/**
 * Creates a hinge animation about the top-left corner of a node, making it fall
 * as if it were hanging from a hinge.
 */
public class HingeTransition extends CachedTimelineTransition {

    /**
     * Created anew on each start; stopping() removes it by identity, so only this run's transform
     * leaves the node.
     */
    private Rotate rotateTransform;    

    public HingeTransition(Node node) {
        this(node, false);
    }

    public HingeTransition(Node node, boolean opacityInterpolated) {
        this(node, opacityInterpolated, Duration.seconds(1));
    }

    public HingeTransition(Node node, boolean opacityInterpolated, Duration duration) {
        super(node, null, true, opacityInterpolated);
        setCycleDuration(duration);
        setDelay(Duration.seconds(0.2));
    }

    @Override
    protected void starting() {
        final double sceneHeight = node.getScene().getHeight();
        final double nodeY = node.localToScene(0, 0).getY();
        // Vertical distance from the node's local origin to the scene's bottom edge: a node at
        // scene y 200 in an 800-high scene gets 600.
        final double landingPoint = sceneHeight - nodeY;
        // Zero angle with the pivot at local (0, 0), the top-left corner the node hangs from.
        rotateTransform = new Rotate(0, 0, 0);
        
        timeline = new Timeline();
        
        final KeyFrame key1 = new KeyFrame(Duration.millis(0),
                new KeyValue(rotateTransform.angleProperty(), 0, Interpolator.EASE_BOTH)
        );

        // The angle swings 0, 80, 60, 80, 60 degrees, clockwise on screen, before the fall.
        final KeyFrame key2 = new KeyFrame(Duration.millis(200),
                new KeyValue(rotateTransform.angleProperty(), 80, Interpolator.EASE_BOTH)
                );        

        final KeyFrame key3 = new KeyFrame(Duration.millis(400),
                new KeyValue(rotateTransform.angleProperty(), 60, Interpolator.EASE_BOTH)
                );        

        final KeyFrame key4 = new KeyFrame(Duration.millis(600),
                new KeyValue(rotateTransform.angleProperty(), 80, Interpolator.EASE_BOTH)
                );        

        final KeyFrame key5 = new KeyFrame(Duration.millis(800),
                new KeyValue(node.opacityProperty(), 1, Interpolator.EASE_BOTH),
                new KeyValue(node.translateYProperty(), 0, Interpolator.EASE_BOTH),
                new KeyValue(rotateTransform.angleProperty(), 60, Interpolator.EASE_BOTH)
                );        

        // Between 800 and 1000 ms the node falls by landingPoint and, if opacity is interpolated,
        // also fades from 1 to 0.
        final KeyFrame key6 = new KeyFrame(Duration.millis(1000),
                new KeyValue(node.opacityProperty(), isOpacityInterpolated() ? 0 : 1, Interpolator.EASE_BOTH),
                new KeyValue(node.translateYProperty(), landingPoint, Interpolator.EASE_BOTH),
                new KeyValue(rotateTransform.angleProperty(), 60, Interpolator.EASE_BOTH)
                );         

        timeline.getKeyFrames().addAll(key1, key2, key3, key4, key5, key6);

        node.getTransforms().add(rotateTransform);
        super.starting();
    }

    @Override
    protected void stopping() {
        super.stopping();
        node.getTransforms().remove(rotateTransform);
        node.setTranslateY(0);
        node.setOpacity(1);
    }
}
