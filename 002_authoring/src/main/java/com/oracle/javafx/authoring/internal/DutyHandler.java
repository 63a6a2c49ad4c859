package com.oracle.javafx.authoring.internal;

/**
 * Things that can accept focus (receive keyboard/custom shortcuts)
 * implement this. During the transition of focus from one
 * zone to another, the previous duty handler is notified that it
 * is about to be taken off duty, so it can clean up and let go of registered
 * handlers on the current stage, for example.
 * <p>
 * If a class that implements this needs to register a handler with the current
 * stage, it must ensure that it cleans up after itself (unregisters the handler
 * as necessary), in the offDuty() method.
 *
 */
public interface DutyHandler {

    /**
     * Called when this handler takes focus; the returned flag is defined by implementations, not
     * by this interface.
     */
    public boolean onDuty();
    /**
     * Called before focus moves elsewhere; handlers registered on the stage must be removed here.
     */
    public void offDuty();

    public String getTitle();

}
