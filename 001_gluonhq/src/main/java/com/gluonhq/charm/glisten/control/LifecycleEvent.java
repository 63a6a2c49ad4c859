package com.gluonhq.charm.glisten.control;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * Fired on a layer or a view as it is shown and hidden: SHOWING and SHOWN around showing, HIDING
 * and HIDDEN around hiding.
 */
public class LifecycleEvent extends Event {

    /**
     * The root type of the four lifecycle events, so a handler added for ANY receives all of them.
     */
    public static final EventType<LifecycleEvent> ANY = new EventType<>(Event.ANY, "LIFECYCLE");
    public static final EventType<LifecycleEvent> SHOWING = new EventType<>(ANY, "SHOWING");
    public static final EventType<LifecycleEvent> SHOWN = new EventType<>(ANY, "SHOWN");
    public static final EventType<LifecycleEvent> HIDING = new EventType<>(ANY, "HIDING");
    public static final EventType<LifecycleEvent> HIDDEN = new EventType<>(ANY, "HIDDEN");

    public LifecycleEvent(Object source, EventType<LifecycleEvent> eventType) {
        // Made without a target. Event.fireEvent copies the event onto the node it is fired on.
        super(source, null, eventType);
    }

}
