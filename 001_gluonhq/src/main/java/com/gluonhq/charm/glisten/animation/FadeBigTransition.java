package com.gluonhq.charm.glisten.animation;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.DoubleProperty;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Common part of the Fade{In,Out}{Down,Left,Right,Up}Big transitions: the node slides between its
 * place and far outside the scene (one scene size plus its own away), fading if opacity is
 * interpolated.
 */
abstract class FadeBigTransition extends CachedTimelineTransition {

    private final boolean in;
    private final boolean vertical;
    private final int sign;

    /** sign: the direction, along the axis, of the far position (-1 up or left, 1 down or right). */
    FadeBigTransition(Node node, boolean opacityInterpolated, Duration duration, boolean in, boolean vertical, int sign) {
        super(node, null, true, opacityInterpolated);
        this.in = in;
        this.vertical = vertical;
        this.sign = sign;
        setCycleDuration(duration);
        setDelay(Duration.seconds(0.2));
    }

    @Override
    protected void starting() {
        Bounds b = node.getBoundsInLocal();
        // With no scene the distance is only the node's own size.
        double scene = node.getScene() == null ? 0 : vertical ? node.getScene().getHeight() : node.getScene().getWidth();
        // For example, a scene 600 tall, a node 100 tall and sign -1 give far = -700, which moves
        // the whole node above the top edge.
        double far = sign * (scene + (vertical ? b.getHeight() : b.getWidth()));
        DoubleProperty translate = vertical ? node.translateYProperty() : node.translateXProperty();
        // Without opacity interpolation both ends are 1, so only the slide shows.
        double faded = isOpacityInterpolated() ? 0 : 1;
        // This is rebuilt at every start, so the far point follows the current scene and node
        // sizes.
        timeline = new Timeline(
                new KeyFrame(Duration.millis(0),
                        new KeyValue(translate, in ? far : 0, WEB_EASE),
                        new KeyValue(node.opacityProperty(), in ? faded : 1, WEB_EASE)),
                new KeyFrame(Duration.millis(1000),
                        new KeyValue(translate, in ? 0 : far, WEB_EASE),
                        new KeyValue(node.opacityProperty(), in ? 1 : faded, WEB_EASE)));
        super.starting();
    }
}
