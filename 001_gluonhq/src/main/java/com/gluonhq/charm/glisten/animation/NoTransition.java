package com.gluonhq.charm.glisten.animation;

import javafx.animation.Transition;
import javafx.util.Duration;

/**
 * A transition that changes nothing. Its duration is above zero: a zero-length transition never
 * turns RUNNING and then STOPPED, and listeners on its status would never hear it end.
 */
public class NoTransition extends Transition {

    public NoTransition() {
        // Any positive length lets the status change; one millisecond keeps the transition all but
        // instant.
        setCycleDuration(Duration.millis(1));
    }

    @Override
    protected void interpolate(double frac) {
    }
}
