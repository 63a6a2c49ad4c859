package com.gluonhq.charm.glisten.animation;

import javafx.animation.Transition;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Scales a node up from nothing to its full size (expand), or down from full size to nothing.
 */
public class ShrinkExpandAnimation extends Transition {

    private final Node node;
    private final boolean expand;

    public ShrinkExpandAnimation(Node node, boolean expand) {
        this.node = node;
        this.expand = expand;
        setCycleDuration(Duration.millis(200));
    }

    @Override
    protected void interpolate(double frac) {
        // Expanding makes the scale equal frac; shrinking makes it 1 - frac, so frac 0.25 gives a
        // scale of 0.75.
        double scale = expand ? frac : 1 - frac;
        node.setScaleX(scale);
        node.setScaleY(scale);
    }
}
