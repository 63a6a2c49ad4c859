/*
 * Turns Transition status changes into starting() and stopping() hooks, and ties a running
 * animation to the app lifecycle: a lifecycle pause pauses it and a resume plays it again.
 */
package com.gluonhq.charm.glisten.animation;

import com.gluonhq.charm.down.Services;
import com.gluonhq.charm.down.plugins.LifecycleEvent;
import com.gluonhq.charm.down.plugins.LifecycleService;

import javafx.animation.Animation;
import javafx.animation.Transition;

/**
 * Base transition that calls starting() on RUNNING, except when resuming from PAUSED, and
 * stopping() on STOPPED, and follows the app lifecycle while running.
 */
public abstract class MobileTransition extends Transition {
    
    /**
     * Kept in fields so removeListener gets the same instances that addListener registered.
     */
    private final Runnable pauseListener = () -> pause();
    private final Runnable resumeListener = () -> play();
    
    public MobileTransition() {
        statusProperty().addListener((observable, oldStatus, newStatus) -> {
            switch (newStatus) {
                case RUNNING:
                    // play() after a lifecycle pause moves the status from PAUSED to RUNNING;
                    // skipping starting() then avoids registering the listeners twice.
                    if (oldStatus != Animation.Status.PAUSED) {
                        starting();
                    }
                    break;
                case STOPPED:
                    stopping();
                    break;
                case PAUSED:
                default:
                    break;
            }
        });
    }
    
    protected void starting() {
        // When no LifecycleService is available the Optional is empty and nothing is registered.
        Services.get(LifecycleService.class).ifPresent(lcs -> {
            lcs.addListener(LifecycleEvent.PAUSE, pauseListener);
            lcs.addListener(LifecycleEvent.RESUME, resumeListener);
        });
    }

    protected void stopping() {
        Services.get(LifecycleService.class).ifPresent(lcs -> {
            lcs.removeListener(LifecycleEvent.PAUSE, pauseListener);
            lcs.removeListener(LifecycleEvent.RESUME, resumeListener);
        });
    }
    
}
